/*
 * Builds Android dialogs for alerts requested from web page JavaScript, mapping each button to a
 * function call back into the WebView. Alerts with one to three buttons use the builder's own
 * button slots with a DialogClickListener each, while larger sets become a clickable list under a
 * combined title. The private helpers assemble a custom view: a rounded, themed background holding
 * a centered message with a gray divider placed below it by view id.
 */
package com.cytalor.platform.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.cytalor.platform.bean.AlertInfo;
import com.cytalor.platform.bean.ButtonInfo;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.drawable.DrawableCreater;

import java.util.ArrayList;

public class DialogCreater {
	/**
	 * Fixed view ids let RelativeLayout rules refer to sibling views; ID_MSG_VIEW anchors the
	 * divider's BELOW rule.
	 */
	private final static int ID_VDIVIDER = 10000;
	private final static int ID_HDIVIDER = 10010;
	private final static int ID_MSG_VIEW = 10086;

	private DialogCreater() {
	}

	public static Dialog createAlertFromJs(Context context,
			final WebView web, final AlertInfo alertInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The size checks exclude each other, so at most one branch runs; with zero buttons none
		// does and the dialog gets no title, message or buttons.
		if (alertInfo.buttons.size() == 1) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNeutralButton(alertInfo.buttons.get(0).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(0)));
		}

		if (alertInfo.buttons.size() == 2) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			// With two buttons the first list entry becomes the negative button and the second the
			// positive one; with three they fill negative, neutral and positive in list order.
			builder.setNegativeButton(alertInfo.buttons.get(0).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(0)));
			builder.setPositiveButton(alertInfo.buttons.get(1).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(1)));
		}

		if (alertInfo.buttons.size() == 3) {
			builder.setMessage(alertInfo.message);
			builder.setTitle(alertInfo.title);
			builder.setNegativeButton(alertInfo.buttons.get(0).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(0)));
			builder.setNeutralButton(alertInfo.buttons.get(1).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(1)));
			builder.setPositiveButton(alertInfo.buttons.get(2).button_title,
					new DialogClickListener(web, alertInfo.buttons.get(2)));
		}
		if (alertInfo.buttons.size() > 3) {
			// The message is not set next to the items; it is folded into the title instead, so
			// title "Shop" and message "Pick one" give "Shop: Pick one".
			builder.setTitle(alertInfo.title + ": " + alertInfo.message);
			builder.setItems(toCharSequences(alertInfo.buttons),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the tapped row, and rows match list order because
							// toCharSequences fills titles by index.
							ButtonInfo bi = alertInfo.buttons.get(which);
							if (!ButtonInfo.isNoCallback(bi)) {
								web.loadUrl("javascript: " + bi.button_callback
										+ "()");
							}
						}
					});

		}

		return builder.create();
	}

	private static RelativeLayout createCommonLayout(Context context,
			String msg) {
		RelativeLayout dialogView = new RelativeLayout(context);
		dialogView.setBackgroundDrawable(DrawableCreater
				.createDialogBackground(context));
		TextView msgView = new TextView(context);
		msgView.setText(msg);
		msgView.setTextColor(Color.BLACK);
		msgView.setTextSize(16F);
		msgView.setId(ID_MSG_VIEW);
		LayoutParams msgViewLayoutParams = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		msgViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Margins are given in dp and converted to pixels: 30 above and below, 10 at each side.
		msgViewLayoutParams.topMargin = Tools.dip2px(context, 30);
		msgViewLayoutParams.bottomMargin = Tools.dip2px(context, 30);
		msgViewLayoutParams.leftMargin = Tools.dip2px(context, 10);
		msgViewLayoutParams.rightMargin = Tools.dip2px(context, 10);
		dialogView.addView(msgView, msgViewLayoutParams);

		View hDivider = new View(context);
		hDivider.setBackgroundColor(0xffc8c8c8);
		hDivider.setId(ID_HDIVIDER);
		LayoutParams hDividerLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, Tools.dip2px(context, 2));
		hDividerLayoutParams.addRule(RelativeLayout.BELOW, ID_MSG_VIEW);
		dialogView.addView(hDivider, hDividerLayoutParams);

		return dialogView;
	}

	private static TextView createButton(Context context, final Dialog dialog,
			int textId, final View.OnClickListener click) {
		TextView button = new TextView(context);
		button.setText(textId);
		button.setTextColor(Color.BLUE);
		button.setTextSize(16F);
		// 0xffffff has a zero alpha byte, so this background is fully transparent.
		button.setBackgroundColor(0xffffff);
		// The wrapper dismisses the owning dialog first, then runs the caller's listener; either
		// may be null and is then skipped.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (click != null) {
					click.onClick(v);
				}
			}
		});
		button.setGravity(Gravity.CENTER);
		return button;
	}

	private static CharSequence[] toCharSequences(
			ArrayList<ButtonInfo> buttons) {
		CharSequence[] buttonNames = null;
		// Returns null for a null list and an empty array for an empty one; otherwise the titles
		// in list order.
		if (buttons == null) {
			buttonNames = null;
		} else {
			buttonNames = new CharSequence[buttons.size()];
			for (int i = 0; i < buttons.size(); i++) {
				buttonNames[i] = buttons.get(i).button_title;
			}
		}

		return buttonNames;
	}

}
