package com.cytalor.platform.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landavik.lib.imageloader.widget.BaseLazyLoadImageView;
import com.landavik.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Frame;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import org.json.JSONObject;

/**
 * Title bar above the web pages, drawn from a Frame: background image, back control, icon and
 * title. The frame is the one NavService stored, unless a page has set its own with
 * setFrameOutside.
 * <p>
 * The children are added in a fixed order, which tests rely on:
 * 0 the background (BasicLazyLoadImageView filling the bar),
 * 1 the back control (a TextView showing the close word until the frame's back image has loaded,
 * then the image as its background and no text),
 * 2 the icon (BasicLazyLoadImageView, right of the back control),
 * 3 the title (TextView, centred).
 */
public class WebViewTitleBar extends RelativeLayout {

	/**
	 * Fixed ids, so the icon can be placed right of the back control. The bar itself gets 20000
	 * from its callers.
	 */
	private static final int BACK_ID = 20001;
	/**
	 * The icon is placed RIGHT_OF BACK_ID, so these ids must stay distinct from each other and
	 * from the bar's 20000.
	 */
	private static final int ICON_ID = 20002;

	/**
	 * Height of the back and icon images inside the 60dp bar.
	 */
	private static final int IMAGE_HEIGHT_DP = 40;

	/**
	 * Default bar colour while no background image is shown. It is dark because the app's theme
	 * draws light text by default.
	 */
	private static final int DEFAULT_BG_COLOR = 0xFF2B2B2B;

	private Context context;

	private BasicLazyLoadImageView background;
	private TextView back;
	private BasicLazyLoadImageView icon;
	private TextView title;

	/**
	 * Loads the back image. It is not part of the layout: its callback puts the image on the back
	 * control.
	 */
	private BasicLazyLoadImageView backLoader;

	/**
	 * The theme's text colours are captured before any frame colour is set, so applyFrame can
	 * restore them.
	 */
	private ColorStateList defaultTitleColors;
	private ColorStateList defaultBackColors;

	/**
	 * The frame NavService stored, or null when there is none or it does not parse.
	 */
	private Frame storedFrame;

	/**
	 * The frame a page set with setFrameOutside. While it is not null it is the one shown.
	 */
	private Frame outsideFrame;

	public WebViewTitleBar(Context context, View.OnClickListener backListener) {
		super(context);
		this.context = context;
		initView(backListener);
		// The preference is read once here; only clearOutsideFrame reads it again.
		storedFrame = readStoredFrame();
		applyFrame(storedFrame);
	}

	private void initView(View.OnClickListener backListener) {
		int imageHeight = Tools.dip2px(context, IMAGE_HEIGHT_DP);
		int margin = Tools.dip2px(context, 10);

		// 0: background
		background = new BasicLazyLoadImageView(context);
		background.setScaleType(ImageView.ScaleType.FIT_XY);
		background.setBackgroundColor(DEFAULT_BG_COLOR);
		addView(background, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// 1: back control
		back = new TextView(context);
		back.setId(BACK_ID);
		back.setGravity(Gravity.CENTER);
		back.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		back.setPadding(margin, 0, margin, 0);
		// With no image, the close word is still at least as tall as the images.
		back.setMinHeight(imageHeight);
		back.setOnClickListener(backListener);
		defaultBackColors = back.getTextColors();
		LayoutParams backParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		backParams.addRule(RelativeLayout.CENTER_VERTICAL);
		backParams.leftMargin = margin;
		addView(back, backParams);

		// backLoader is never added to the layout. Its request serial also drops a late back image
		// of an earlier frame.
		backLoader = new BasicLazyLoadImageView(context);
		backLoader.setImageLoadCompleteCallback(new BaseLazyLoadImageView.ImageLoadCompleteCallback() {
			@Override
			public boolean loadComplete(BaseLazyLoadImageView v, Drawable drawable) {
				showBackImage(drawable);
				// true keeps backLoader from setting the drawable on itself.
				return true;
			}
		});

		// 2: icon; adjustViewBounds keeps its proportions at the fixed height
		icon = new BasicLazyLoadImageView(context);
		icon.setId(ICON_ID);
		icon.setAdjustViewBounds(true);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LayoutParams iconParams = new LayoutParams(LayoutParams.WRAP_CONTENT, imageHeight);
		iconParams.addRule(RelativeLayout.RIGHT_OF, BACK_ID);
		iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
		iconParams.leftMargin = margin;
		addView(icon, iconParams);

		// 3: title, with side margins so a long title stops short of the back control and icon
		title = new TextView(context);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setSingleLine(true);
		title.setEllipsize(TextUtils.TruncateAt.END);
		defaultTitleColors = title.getTextColors();
		LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// 80 dp on each side leaves room for the back control and the icon at the left, and keeps
		// the title centred.
		titleParams.leftMargin = Tools.dip2px(context, 80);
		titleParams.rightMargin = Tools.dip2px(context, 80);
		addView(title, titleParams);
	}

	/**
	 * Shows the given frame in place of the stored one, until clearOutsideFrame. Null is the same
	 * as clearOutsideFrame.
	 */
	public void setFrameOutside(Frame frame) {
		if (frame == null) {
			clearOutsideFrame();
			return;
		}
		outsideFrame = frame;
		applyFrame(outsideFrame);
	}

	/**
	 * Goes back to the stored frame. The preference is read again, so a frame NavService saved
	 * since this bar was built is used.
	 */
	public void clearOutsideFrame() {
		outsideFrame = null;
		storedFrame = readStoredFrame();
		applyFrame(storedFrame);
	}

	private Frame readStoredFrame() {
		String json = PreferenceHelper.getTitleFrame(context);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new Frame(new JSONObject(json));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Resets every part to its default, then applies what the frame has. Each image request also
	 * replaces a load the previous frame may still have running, and an empty url cancels it, so
	 * a late image of an old frame is never shown. With a null frame only the defaults remain:
	 * the close word and no title.
	 */
	private void applyFrame(Frame frame) {
		String titleText = null;
		String fontColor = null;
		String backUrl = null;
		String iconUrl = null;
		String bgUrl = null;
		if (frame != null) {
			titleText = frame.getTitle();
			fontColor = frame.getFontColor();
			backUrl = frame.getBack();
			iconUrl = frame.getIcon();
			bgUrl = frame.getBg();
		}

		title.setText(isEmpty(titleText) ? "" : titleText);
		// The colours are reset first, so a frame without a colour does not keep the previous
		// frame's colour.
		title.setTextColor(defaultTitleColors);
		back.setTextColor(defaultBackColors);
		if (!isEmpty(fontColor)) {
			// An unparsable colour leaves the default colours.
			try {
				int color = Color.parseColor(fontColor);
				title.setTextColor(color);
				back.setTextColor(color);
			} catch (Exception e) {
			}
		}

		// The reset comes before the requests below. Deliveries are always posted to the main
		// thread, so even a cached image arrives after this method and is not wiped by it.
		showBackWord();
		icon.setImageDrawable(null);
		background.setImageDrawable(null);

		// A null url still raises the serial, which drops the earlier frame's pending back image.
		backLoader.requestDisplayURL(isEmpty(backUrl) ? null : UrlManager.getFullUrl(backUrl));
		icon.requestDisplayURL(isEmpty(iconUrl) ? null : UrlManager.getFullUrl(iconUrl));
		background.requestDisplayURL(isEmpty(bgUrl) ? null : UrlManager.getFullUrl(bgUrl));
	}

	/**
	 * Back control without an image: the close word, sized by its text.
	 */
	@SuppressWarnings("deprecation")
	private void showBackWord() {
		back.setBackgroundDrawable(null);
		back.setText(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_close));
		LayoutParams lp = (LayoutParams) back.getLayoutParams();
		lp.width = LayoutParams.WRAP_CONTENT;
		lp.height = LayoutParams.WRAP_CONTENT;
		back.setLayoutParams(lp);
	}

	/**
	 * Back control with the loaded image as its background and no text. It is sized to the image
	 * height with the image's proportions.
	 */
	@SuppressWarnings("deprecation")
	private void showBackImage(Drawable drawable) {
		int height = Tools.dip2px(context, IMAGE_HEIGHT_DP);
		// The square fallback is used when the drawable has no intrinsic size.
		int width = height;
		int w = drawable.getIntrinsicWidth();
		int h = drawable.getIntrinsicHeight();
		if (w > 0 && h > 0) {
			// For example, at density 2 the height is 80 px, so a 200x100 image gets a width of
			// 160 px.
			width = Math.round((float) w * height / h);
		}
		back.setText("");
		back.setBackgroundDrawable(drawable);
		LayoutParams lp = (LayoutParams) back.getLayoutParams();
		lp.width = width;
		lp.height = height;
		back.setLayoutParams(lp);
	}

	/**
	 * org.json turns a JSON null into the text "null", which is no value either.
	 */
	private static boolean isEmpty(String value) {
		return TextUtils.isEmpty(value) || "null".equals(value);
	}
}
