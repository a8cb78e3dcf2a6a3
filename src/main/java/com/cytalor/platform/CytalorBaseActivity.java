package com.cytalor.platform;

import android.app.Activity;
import android.app.ProgressDialog;

import com.cytalor.platform.comm.LanguageUtil;

/**
 * Base of the SDK's screens: a loading dialog that the screens and their JS bridges show and
 * dismiss.
 */
public class CytalorBaseActivity extends Activity {
	private ProgressDialog loading;

	/**
	 * A new dialog is made only when none is showing, so repeated calls show one dialog.
	 * dismissLoading does nothing before the first call.
	 */
	public void showLoading() {
		if (loading == null || !loading.isShowing()) {
			loading = new ProgressDialog(this);
			loading.setCanceledOnTouchOutside(false);
			loading.setMessage(LanguageUtil.getString(this, LanguageUtil.STRING_ID.tb_dialog_message));
			loading.show();
		}
	}

	public void dismissLoading() {
		if (loading != null)
			loading.dismiss();
	}
}
