// Stands in for the device's microphone here: it hears a WAV file, 16-bit PCM mono, named by the
// system property "mic", and silence when none is named.
package com.renlatro.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {

    private short[] samples = new short[0];
    private float rate = 1;
    private long started;
    private int heard;

    @Override
    @Implementation
    protected void start() {
        super.start();
        String mic = System.getProperty("mic");
        if (mic != null) {
            try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(mic))) {
                ByteOrder order = in.getFormat().isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
                ByteBuffer bytes = ByteBuffer.wrap(in.readAllBytes()).order(order);
                samples = new short[bytes.remaining() / 2];
                bytes.asShortBuffer().get(samples);
                rate = in.getFormat().getSampleRate();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot read mic " + mic, e);
            }
        }
        started = SystemClock.uptimeMillis();
        heard = -1;
    }

    /** Fails, as a device's does, when stopped before any audio was recorded. */
    @Override
    @Implementation
    protected void stop() {
        super.stop();
        // A device fails when no valid audio was received. This stub fails only when the uptime
        // clock has not moved since start, so any sleep between the two calls lets stop succeed.
        if (SystemClock.uptimeMillis() == started) {
            throw new RuntimeException("stop failed");
        }
    }

    /** The largest absolute sample heard since the previous call; 0 on the first call after start. */
    @Implementation
    protected int getMaxAmplitude() {
        int now = (int) Math.min(samples.length, (SystemClock.uptimeMillis() - started) * rate / 1000);
        int max = 0;
        for (int i = heard < 0 ? now : heard; i < now; i++) {
            max = Math.max(max, Math.abs(samples[i]));
        }
        heard = now;
        return max;
    }
}
