/*
 * Writes info-level logs under one shared tag with a dashed prefix, only while CytalorGameSDK
 * reports debug enabled, checking that flag on every call.
 */
package com.cytalor.platform.comm;

import android.util.Log;

import com.cytalor.platform.CytalorGameSDK;

public class LogHelp
{
	public static void i(String key, String value)
	{
		if (CytalorGameSDK.getInstance().isEnableDebug())
		{
			Log.i("cytalorGameSDK", "--------------" + key + " = " + value);
		}
	}

	public static void i(String key)
	{
		if (CytalorGameSDK.getInstance().isEnableDebug())
		{
			Log.i("cytalorGameSDK", "--------------" + key);
		}
	}
}
