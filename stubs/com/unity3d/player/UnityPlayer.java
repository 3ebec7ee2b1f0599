/*
 * Stand-in for Unity's player class, which the Unity engine supplies when it loads the plugins.
 * Unity is not rebuilt here: this holds only what the plugins use. Whoever plays Unity sets
 * currentActivity, and each message sent to a game object is printed and kept in sentMessages.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
	public static Activity currentActivity;
	/** Every message sent, as "gameObject.methodName: message", oldest first. */
	public static final List<String> sentMessages = new ArrayList<String>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		String line = gameObject + "." + methodName + ": " + message;
		System.out.println(line);
		sentMessages.add(line);
	}
}
