/*
 * Tests the activity's sound-level meter by feeding ShadowMicrophone a generated WAV and reading
 * back what getAmplitude sends to Unity, which the UnityPlayer stub logs under the tag "Unity".
 * SystemClock.sleep advances Robolectric's uptime, which the shadow uses to count heard samples,
 * so every expected peak follows from the elapsed milliseconds.
 */
package com.renlatro.androidpluginpart2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.*;

@RunWith(RobolectricTestRunner.class)
public class DBMeterTest {

    private static final String LOUD = "GameManager.storeAmplitude: 12345.0";
    private static final String QUIET = "GameManager.storeAmplitude: 0.0";
    private AndroidPluginPart2Activity activity;

    @Before
    public void hearLoudStretch() throws Exception {
        // One second at 8000 Hz, silent but for a loud stretch from 300 to 310 ms.
        ByteBuffer wav = ByteBuffer.allocate(16000).order(ByteOrder.LITTLE_ENDIAN);
        // At 8 samples per millisecond, samples 2400 to 2479 span 300 to 310 ms. The absolute put
        // at byte 2*i leaves every other sample zero, and the largest absolute value, 12345, is
        // what LOUD expects.
        for (int i = 2400; i < 2480; i++) {
            wav.putShort(2 * i, (short) (i % 2 == 0 ? 12345 : -12000));
        }
        File mic = File.createTempFile("mic", ".wav");
        mic.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(wav.array()),
                new AudioFormat(8000, 16, 1, true, false), 8000), AudioFileFormat.Type.WAVE, mic);
        // ShadowMicrophone.start reads this path each time the recorder starts.
        System.setProperty("mic", mic.getPath());
        activity = Robolectric.buildActivity(AndroidPluginPart2Activity.class).setup().get();
    }

    /** What one getAmplitude sends Unity, or null for nothing. */
    private String poll() {
        ShadowLog.clear();
        activity.getAmplitude("");
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).findFirst().orElse(null);
    }

    @Test
    public void pollsSendThePeakSinceThePreviousPollUntilStopped() {
        activity.startDBMeter("");
        // The first poll after a start always gives 0. At 250 ms, samples 0 to 1999 are silent. At
        // 500 ms, samples 2000 to 3999 include the loud stretch.
        assertEquals(QUIET, poll());
        SystemClock.sleep(250);
        assertEquals(QUIET, poll());
        SystemClock.sleep(250);
        assertEquals(LOUD, poll());
        activity.stopDBMeter("");
        assertNull(poll());
    }

    @Test
    public void meterRunsOnlyBetweenStartAndStop() {
        assertNull(poll());

        activity.startDBMeter("");
        poll();
        SystemClock.sleep(250);
        // Had this restarted the recorder, the next poll would be its first and give 0, so LOUD
        // shows the running one was kept.
        activity.startDBMeter("");
        SystemClock.sleep(250);
        assertEquals("a second start keeps the running meter", LOUD, poll());

        activity.stopDBMeter("");
        activity.startDBMeter("");
        assertEquals(QUIET, poll());
        SystemClock.sleep(500);
        assertEquals("a start after stop measures again", LOUD, poll());
    }

    @Test
    public void failedStopOrStartLeavesNoMeterRunning() {
        activity.startDBMeter("");
        activity.stopDBMeter("");
        assertNull("a stop right after start fails but still stops", poll());
        // The path busy names no readable WAV, so the shadow's start throws. The exception does
        // not reach the test, and polls stay silent.
        System.setProperty("mic", "busy");
        activity.startDBMeter("");
        assertNull(poll());
    }
}
