// Stand-in for the cocos2d-x engine's helper: there is no engine here to hand the network type
// to, so it is logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxHelper {
	public static final String TAG = "Cocos2dxHelper";

	public static void notifyNetworkType(int type) {
		Log.i(TAG, "notifyNetworkType " + type);
	}
}
