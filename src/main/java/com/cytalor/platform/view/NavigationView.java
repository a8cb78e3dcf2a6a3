/*
 * Draws the navigation bar: a horizontal row of NavigationItemView cells, one per entry of the
 * Navigation, over a background image stretched from the top to the row's bottom. scrollOut slides
 * the bar in from the left and schedules a slide-out after 5 seconds, while a click on any item
 * slides it out at once through change. When the slide-out ends the view is hidden and
 * MyWindowManager dismisses the bar; the floating icon comes back if the last position was 0.
 */
package com.cytalor.platform.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landavik.lib.imageloader.widget.BaseLazyLoadImageView;
import com.landavik.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

public class NavigationView extends RelativeLayout implements NavigationItemView.ItemChangeListener{
	private Context context;
	private Navigation info;
	private RelativeLayout main;
	private LinearLayout layout;
	private BasicLazyLoadImageView background;
	private Animation invisible;
	private Animation visible;
	private static final int ANIM_TYPE_VISITLE = -1;
	private static final int ANIM_TYPE_UN_VISITLE = 1;
	private static final int SHOW_TIME = 5000;
	
	private int type = ANIM_TYPE_UN_VISITLE;
	
	private int position;
	
	private Drawable layout_bg;
	
	public NavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView(context);
	}
	
	public NavigationView(Context context,Navigation info) {
		super(context);
		this.context = context;
		this.info = info;
		initView(context);
	}

	private void initView(Context context) {		
		controlInit(context);
	}
	/**
	 * 控件初始化
	 */
	private void controlInit(Context context) {
		main = new RelativeLayout(context);
		addView(main);
		
		// Fixed id so the background can be aligned to the bottom of the item row, which receives
		// this id below.
		final int layoutId = 10086;
		
		background = new BasicLazyLoadImageView(context);
		LayoutParams backLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The background spans from the top of main down to the row's bottom edge, making it
		// exactly as tall as the row.
		backLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM,layoutId);
		backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		// Half-transparent black shows until the background image arrives.
		background.setBackgroundColor(0x7F000000);
		
		background.setImageLoadCompleteCallback(new BaseLazyLoadImageView.ImageLoadCompleteCallback() {
			@Override
			public boolean loadComplete(BaseLazyLoadImageView v, Drawable drawable) {
				layout_bg = drawable;
				background.setBackgroundDrawable(layout_bg);
				return true;
			}
		});
		
		
		// Requires info and its background icon to be present.
		background.requestDisplayURL(UrlManager.getFullUrl(info.getNavigationBg().getPicUrl()));
		
		main.addView(background,backLayoutParams);
		
		LayoutParams rl = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout = new LinearLayout(context);
		layout.setLayoutParams(rl);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setId(layoutId);
		// The slide-in animation is built once and reused by every scrollOut.
		visible = animVisible(ANIM_TYPE_VISITLE);
		
		this.main.addView(layout);
		newLinearLayout();
	}
	
	private Animation animVisible(int type){	
		TranslateAnimation animation = null;
		if(type == ANIM_TYPE_VISITLE){
			// Slide-in starts one own width to the left and ends in place over 400 ms; the other
			// branch is the reverse, ending one width to the left.
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		}else{
			animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		}
		animation.setDuration(400);
		return animation;
	}
	
	public void ResourceDestory(){
		try {
			myHandler.removeCallbacks(removeRun);
			if(null != layout_bg)
				layout_bg.setCallback(null);
		} catch (Exception e) {
			
		}
	}
	
	private void newLinearLayout(){
		// Each cell gets zero width and weight 1, so N items share the row equally, at a height of
		// 62 dp.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				0, 
				Tools.dip2px(context, 62),
				1.0f);
		lp.gravity = Gravity.CENTER_VERTICAL;
		for(int i = 0 ; i < info.getNavigation().size() ; i++){
			NavigationItemView view = new NavigationItemView(context, info.getNavigation().get(i), info.getFontColor(),this);
			view.setLayoutParams(lp);
			layout.addView(view);
		}
	}
	
	public int getViewHeight(){
		return this.layout.getLayoutParams().height;
	}

	private Runnable removeRun = new Runnable() {
		
		@Override
		public void run() {
			setLayoutGone();
		}
	};
	
	private Handler myHandler = new Handler();
	
	private void setLayoutGone() {
		try {
			// Cancels the timed hide so a slide-out started by a click is not run again 5 seconds
			// later.
			myHandler.removeCallbacks(removeRun);
		} catch (Exception e) {
			
		}
		invisible = animVisible(ANIM_TYPE_UN_VISITLE);
		main.startAnimation(invisible);
		invisible.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				LogHelp.i("INVISIBLE onAnimationEnd");
				setVisibility(View.GONE);
				MyWindowManager.getInstance(context).dismissNavigationBar();
				LogHelp.i("animation end position: "+position);
				// position is 0 after scrollOut or after item 0 is clicked; only then is the
				// floating icon restored here.
				if(position == 0){
					MyWindowManager.getInstance(context).setVisibleTBIcon();
				}
			}
		});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// A configuration change removes the bar at once, with no animation, and shows the
		// floating icon.
		MyWindowManager.getInstance(context).destoryNavigationBar();
		MyWindowManager.getInstance(context).setVisibleTBIcon();
		super.onConfigurationChanged(newConfig);
	};

	@Override
	public void change(int position) {
		// Stores the clicked position for the slide-out end handler.
		this.position = position;
		type = 2;
		setLayoutGone();
	}
	
	public void scrollOut(){
		// Resetting position to 0 means a timed hide with no click restores the floating icon.
		position = 0;
		main.startAnimation(visible);
		myHandler.postDelayed(removeRun, SHOW_TIME);
	}
}
