package com.renlatro.androidpluginpart2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric is the Android host and this class plays the part of Unity's GameManager
 * script, calling the activity's public methods; each message Unity receives is printed as a line.
 * Run it with mvn -q test -Dtest=UnityExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        AndroidPluginPart2Activity activity = Robolectric.buildActivity(AndroidPluginPart2Activity.class).setup().get();
        System.out.println("Started " + activity.getPackageName() + " " + activity.getLocalClassName());
    }
}
