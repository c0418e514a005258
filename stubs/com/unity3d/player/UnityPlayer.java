// Stand-in for Unity's player (com.unity3d.player.UnityPlayer): Unity is not rebuilt. It holds the
// current activity the plug-ins use and writes each message sent to Unity to the Android log.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static final String LOG_TAG = "Unity";

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		// Only logged here, unlike Unity, which calls the named method on that GameObject.
		Log.i(LOG_TAG, gameObject + "." + method + "(" + message + ")");
	}
}
