package com.cytalor.platform.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.Tools;

/**
 * Root layout of the web activities. It holds the web frame and a centred error text, hidden until
 * a page fails to load.
 * <p>
 * Child order: whatever the activity adds itself keeps its place, and the error text always comes
 * right after the work frame, so it is drawn over it. addWorkFrame adds the frame and then the
 * error text; with no frame, the error text is added on the first showPageError. For TabActivity
 * that gives 0 title bar, 1 web frame, 2 error text; for PlatformMainActivity 0 web frame, 1 error
 * text.
 */
public class MainLayout extends RelativeLayout {

	private Context context;

	/**
	 * Created GONE in the constructor, added to the layout with the first work frame.
	 */
	private TextView errorText;

	public MainLayout(Context context) {
		super(context);
		this.context = context;
		initErrorText();
	}

	private void initErrorText() {
		errorText = new TextView(context);
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		errorText.setLayoutParams(lp);
		errorText.setGravity(Gravity.CENTER);
		// Dark grey, because the layout behind it is white or the light dialog colour, where the
		// theme's default light text would not show.
		errorText.setTextColor(0xFF666666);
		errorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		int padding = Tools.dip2px(context, 10);
		errorText.setPadding(padding, padding, padding, padding);
		errorText.setVisibility(View.GONE);
	}

	/**
	 * Adds the web frame with the layout params the caller has already set on it. The error text
	 * is kept right above it.
	 */
	public void addWorkFrame(View frame) {
		int errorIndex = indexOfChild(errorText);
		if (errorIndex < 0) {
			addView(frame);
			addView(errorText);
		} else {
			// A second frame goes just below the error text, so the text stays on top.
			addView(frame, errorIndex);
		}
	}

	/**
	 * Shows the error text over the frame. The layout itself is made visible too, because
	 * PlatformMainActivity hides it while a page loads and would otherwise show nothing at all.
	 */
	public void showPageError() {
		if (indexOfChild(errorText) < 0) {
			addView(errorText);
		}
		// Read each time, so a language received after this layout was built is used.
		errorText.setText(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_web_error));
		errorText.setVisibility(View.VISIBLE);
		setVisibility(View.VISIBLE);
	}
}
