// Stands in for the Unity engine here: in a Unity project the engine supplies this class.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    /** Logs each message that Unity would receive, as "object.method: message" under the tag "Unity". */
    public static void UnitySendMessage(String object, String method, String message) {
        // Only logs here. Unity's own method invokes the named method on the named GameObject.
        Log.i("Unity", object + "." + method + ": " + message);
    }
}
