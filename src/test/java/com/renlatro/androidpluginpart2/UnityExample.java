package com.renlatro.androidpluginpart2;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host and this class plays the part of Unity's GameManager
 * script, calling the activity's public methods; each message Unity receives is printed as a line.
 * Run it with mvn -q test -Dtest=UnityExample [-Dmic=file.wav].
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        AndroidPluginPart2Activity activity = Robolectric.buildActivity(AndroidPluginPart2Activity.class).setup().get();
        System.out.println("Started " + activity.getPackageName() + " " + activity.getLocalClassName());

        // The level, four times a second for two seconds.
        activity.startDBMeter("");
        activity.getAmplitude("");
        for (int quarter = 0; quarter < 8; quarter++) {
            SystemClock.sleep(250);
            activity.getAmplitude("");
        }
        activity.stopDBMeter("");
        activity.getAmplitude("");
    }
}
