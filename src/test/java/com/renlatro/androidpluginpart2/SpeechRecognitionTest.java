/*
 * Tests how the activity drives Android speech recognition and reports it to Unity. SpeechApp
 * installs a fake recognition app and fires callbacks on the latest recognizer, and the logged
 * "Unity" messages are compared in order. The tests cover the callback texts, the recognizer
 * intent's extras, a fresh recognizer per start, the choice of service by package version, and the
 * text sent for errors and empty results.
 */
package com.renlatro.androidpluginpart2;

import static android.speech.RecognizerIntent.*;
import static android.speech.SpeechRecognizer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import com.renlatro.stubs.SpeechApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SpeechRecognitionTest {

    private static final String APP = "com.google.android.googlequicksearchbox";
    private final AndroidPluginPart2Activity activity = Robolectric.buildActivity(AndroidPluginPart2Activity.class).setup().get();

    private static List<String> sent() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).toList();
    }

    @Test
    public void heardPhraseIsSentToUnity() {
        // 300207030 is the lowest version the activity accepts, as the version test shows with
        // 300207029.
        SpeechApp.install(activity, APP, 300207030);
        activity.startASR("");
        SpeechApp.hear("open the door");

        assertEquals(List.of("GameManager.onReadyForSpeech: Ready For Speech",
                "GameManager.onBeginningOfSpeech: Beginning of Speech", "GameManager.onEndOfSpeech: End of Speech",
                "GameManager.onResultsReceived: open the door"), sent());
        Intent intent = shadowOf(getLatestSpeechRecognizer()).getLastRecognizerIntent();
        assertEquals("en-US", intent.getStringExtra(EXTRA_LANGUAGE));
        assertEquals(LANGUAGE_MODEL_FREE_FORM, intent.getStringExtra(EXTRA_LANGUAGE_MODEL));
        assertEquals(5, intent.getIntExtra(EXTRA_MAX_RESULTS, 0));
        assertEquals("com.renlatro.androidpluginpart2", intent.getStringExtra(EXTRA_CALLING_PACKAGE));
        SpeechRecognizer first = getLatestSpeechRecognizer();
        // The recognizer is destroyed once results arrive, so the next start must create a new
        // one.
        assertTrue(shadowOf(first).isDestroyed());
        activity.startASR("");
        assertNotSame(first, getLatestSpeechRecognizer());
    }

    @Test
    public void withoutSpeechAppNothingStarts() {
        activity.startASR("");
        // With no recognition app resolvable, startASR creates no recognizer and sends nothing.
        assertNull(getLatestSpeechRecognizer());
        assertEquals(List.of(), sent());
    }

    /** The recognition service that startASR picks, null for the system default. */
    private static ComponentName provider(int versionCode, boolean found) {
        AndroidPluginPart2Activity activity = Robolectric.buildActivity(AndroidPluginPart2Activity.class).setup().get();
        SpeechApp.install(activity, APP, versionCode);
        if (!found) {
            // The resolve infos added by install stay, so this checks that the activity also needs
            // the package itself to be found.
            shadowOf(activity.getPackageManager()).removePackage(APP);
        }
        activity.startASR("");
        return ReflectionHelpers.getField(activity, "recognitionProvider");
    }

    @Test
    public void preferredAppIsUsedFromItsMinimumVersion() {
        // One version below the minimum, or the right version with the package removed, leaves the
        // system default. Only both together give the SpeechService component that SpeechApp
        // registers.
        assertNull(provider(300207029, true));
        assertNull(provider(300207030, false));
        assertEquals(new ComponentName(APP, APP + ".SpeechService"), provider(300207030, true));
    }

    @Test
    public void errorsAndEmptyResultsAreSentAsText() {
        // The listener callbacks are called directly, with no recognizer started. -1 is no
        // SpeechRecognizer error code, so it gets the generic text, and a Bundle without
        // RESULTS_RECOGNITION gives "no results".
        activity.onError(ERROR_NO_MATCH);
        activity.onError(-1);
        activity.onResults(new Bundle());
        assertEquals(List.of("GameManager.onErrorReceived: No match",
                "GameManager.onErrorReceived: Didn't understand, please try again.",
                "GameManager.onResultsReceived: no results"), sent());
    }
}
