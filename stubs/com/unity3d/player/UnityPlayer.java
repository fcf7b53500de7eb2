// Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (Unity is not rebuilt here): only the
// members that the plug-in calls. UnitySendMessage logs each message and keeps it, in order, in messages.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	/** The game's activity, set by UnityPlayerActivity. */
	public static Activity currentActivity;

	/** Every message sent to the game, as {gameObject, method, value}, oldest first. */
	public static final List<String[]> messages = new ArrayList<String[]>();

	public static void UnitySendMessage(String gameObject, String method, String value) {
		Log.d("Unity", "UnitySendMessage " + gameObject + " " + method + " " + value);
		messages.add(new String[] { gameObject, method, value });
	}
}
