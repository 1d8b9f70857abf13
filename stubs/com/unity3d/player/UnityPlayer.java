// Stand-in for the Unity engine's UnityPlayer (the host, not rebuilt): it holds the current
// activity and, instead of reaching game objects, prints each message and keeps it for tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer
{
	public static Activity currentActivity;

	/** Every message sent, as "object.method(message)", in order. */
	public static final List<String> messages = new CopyOnWriteArrayList<String>();

	public static void UnitySendMessage( String gameObject, String method, String message )
	{
		String line = gameObject + "." + method + "(" + message + ")";
		System.out.println( "UnitySendMessage " + line );
		messages.add( line );
	}
}
