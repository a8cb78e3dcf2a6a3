/*
 * A lazily created, process-wide singleton. Its onDestory shuts down the payment retry handler,
 * then the SDK, then the login helper, in that order.
 */
package com.cytalor.platform.billing;

import android.content.Context;

import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.comm.LoginUtil;

public class ExitHandler {

	private static ExitHandler instance;

	private ExitHandler() {
	}

	public static ExitHandler getInstance() {
		if (instance == null) {
			synchronized (ExitHandler.class) {
				if (instance == null) {
					instance = new ExitHandler();
				}
			}
		}
		return instance;
	}

	public void onDestory(Context context) {
		CheckBillingHandler.getInstance(context).onDestory();
		CytalorGameSDK.getInstance().onDestory(context);
		LoginUtil.getInstance().onDestory();

	}
}
