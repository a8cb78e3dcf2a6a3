// Stand-in for the cocos2d-x engine's activity: the engine is not rebuilt here. It only keeps
// track of the live activity, as the engine's does, so that the game's code can ask for it.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
	private static Cocos2dxActivity sInstance;

	/**
	 * The activity that is alive now, or null when there is none.
	 */
	public static Cocos2dxActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sInstance = this;
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this)
			sInstance = null;
		super.onDestroy();
	}
}
