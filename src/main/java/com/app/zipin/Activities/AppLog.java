/*
 * Logs errors to Logcat with "Streamly " prefixed to the tag.
 */
package com.app.zipin.Activities;

import android.util.Log;

public class AppLog
{
	public static void error(String tag, String message)
	{
		Log.e("Streamly " + tag, message);
	}
}
