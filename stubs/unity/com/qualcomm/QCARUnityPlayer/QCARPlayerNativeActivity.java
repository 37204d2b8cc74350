// Stands in for the Unity engine here: in a Unity project the engine supplies this class.
package com.qualcomm.QCARUnityPlayer;

import android.app.Activity;

/**
 * Empty here, so nothing hosts a Unity player, unlike the engine's class.
 */
public class QCARPlayerNativeActivity extends Activity {
}
