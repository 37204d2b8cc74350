/*
 * Runs the activity once as a demonstration, asserting nothing: it meters the sound level for two
 * seconds, then runs one speech recognition per phrase of the "say" property.
 */
package com.renlatro.androidpluginpart2;

import android.os.SystemClock;

import com.renlatro.stubs.SpeechApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start: plays Unity's GameManager script on the activity under Robolectric (see README). */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        // Sends every log line, including the UnitySendMessage output, to standard output.
        ShadowLog.stream = System.out;
        AndroidPluginPart2Activity activity = Robolectric.buildActivity(AndroidPluginPart2Activity.class).setup().get();
        System.out.println("Started " + activity.getPackageName() + " " + activity.getLocalClassName());

        // The level, four times a second for 2 s.
        activity.startDBMeter("");
        activity.getAmplitude("");
        // Eight sleeps of 250 ms make the 2 s. Without the "mic" property the shadow hears
        // silence, so every level is 0.
        for (int quarter = 0; quarter < 8; quarter++) {
            SystemClock.sleep(250);
            activity.getAmplitude("");
        }
        activity.stopDBMeter("");
        activity.getAmplitude("");

        // Speech recognition with the app that the activity prefers; an empty phrase is silence.
        SpeechApp.install(activity, "com.google.android.googlequicksearchbox", 300207030);
        // The limit -1 keeps empty pieces. If the property is unset, there is one silent run, and
        // "open;" gives a phrase then silence.
        for (String phrase : System.getProperty("say", "").split(";", -1)) {
            activity.startASR("");
            SpeechApp.hear(phrase);
        }
    }
}
