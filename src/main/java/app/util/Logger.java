/*
 * Sends debug, error and info messages to android.util.Log under one shared tag, but only while
 * the static enabled flag is true; the flag starts false.
 */
package app.util;

import android.util.Log;

public class Logger
{
	public static String TAG = "HealthAppTag";
	public static boolean enabled = false;
	
	public static void debug(String text)
	{
		if (enabled == true)
		{
			Log.d(TAG, text);
		}
	}
	
	public static void error(String text)
	{
		if (enabled == true)
		{
			Log.e(TAG, text);
		}
	}
	
	public static void info(String text)
	{
		if (enabled == true)
		{
			Log.i(TAG, text);
		}
	}			
}
