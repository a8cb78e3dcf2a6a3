/*
 * Serves as a dialog button handler that, when clicked, runs the button's named JavaScript
 * function in the given WebView unless the button is marked as having no callback.
 */
package com.cytalor.platform.dialog;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.cytalor.platform.bean.ButtonInfo;

public class DialogClickListener implements DialogInterface.OnClickListener {
	private WebView web;
	private ButtonInfo bi;

	public DialogClickListener(WebView web, ButtonInfo bi) {
		this.web = web;
		this.bi = bi;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!ButtonInfo.isNoCallback(bi)) {
			web.loadUrl("javascript: " + bi.button_callback + "()");
		}
	}
}
