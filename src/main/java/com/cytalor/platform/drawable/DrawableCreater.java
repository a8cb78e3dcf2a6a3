/*
 * Creates the rounded background for dialogs, filled with the frame color stored in preferences
 * when it parses as a color, and with white when it is empty or cannot be parsed.
 */
package com.cytalor.platform.drawable;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;

public class DrawableCreater {
	private DrawableCreater() {
	}

	public static Drawable createDialogBackground(Context context) {
		GradientDrawable gd = new GradientDrawable();
		String color = PreferenceHelper.getWebViewFrameColor(context);
		if (!TextUtils.isEmpty(color)) {
			try {
				gd.setColor(Color.parseColor(color));
			} catch (Exception e) {
				gd.setColor(Color.WHITE);
			}
		}else {
			gd.setColor(Color.WHITE);
		}
		// Radius of 8 dp converted to pixels.
		gd.setCornerRadius(Tools.dip2px(context, 8));
		return gd;
	}
}
