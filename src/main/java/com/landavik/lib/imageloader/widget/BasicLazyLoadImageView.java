package com.landavik.lib.imageloader.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The plain lazy-load image view: all of the loading, caching and delivery comes unchanged from
 * BaseLazyLoadImageView.
 */
public class BasicLazyLoadImageView extends BaseLazyLoadImageView {

	public BasicLazyLoadImageView(Context context) {
		super(context);
	}

	/**
	 * Layout inflation uses this constructor; attrs pass unchanged to BaseLazyLoadImageView.
	 */
	public BasicLazyLoadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
