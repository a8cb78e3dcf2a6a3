/*
 * Forwards broadcasts that carry a status code to a NoticeListener. The receiver registers itself
 * in its constructor for the package-scoped notice action and stays registered until onDestory.
 */
package com.cytalor.platform.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cytalor.platform.listener.NoticeListener;

/**
 * 和Activity之间通信的广播接收广播
 */
public class NoticeReceiver extends BroadcastReceiver {
	private Context context;
	private NoticeListener noticeListener;

	public NoticeReceiver(Context context, NoticeListener noticeListener) {
		this.context = context;
		this.noticeListener = noticeListener;
		RegisterReceiver();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without a status extra reaches the listener as -1.
		int status = intent.getIntExtra("status", -1);
		noticeListener.noticeResult(status);
	}

	public void onDestory() {
		try {
			// Any exception, such as one from a second unregister, is ignored.
			context.unregisterReceiver(this);
		} catch (Exception e) {
		}
	}

	private void RegisterReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(context.getPackageName()
				+ ".cytalor.action.notice");
		context.registerReceiver(this, intentFilter);
	}

}
