/*
 * Builds one cell of the navigation bar from a NavItemInfo: an image loaded from its URL and, for
 * every position but 0, a 13 sp caption coloured by the optional textColor. A click first reports
 * the position to the ItemChangeListener, then for non-zero positions either shows the item's
 * dialog or acts on its type. Type handling starts TabActivity or PlatformMainActivity with the
 * full URL in the "url" extra, asks to confirm logout, or falls back to showing the floating icon
 * through MyWindowManager. Dialog buttons go through the same type handling, so each path ends in
 * an activity, a logout prompt or the icon coming back.
 */
package com.cytalor.platform.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavik.lib.imageloader.widget.BasicLazyLoadImageView;
import com.cytalor.platform.PlatformMainActivity;
import com.cytalor.platform.TabActivity;
import com.cytalor.platform.bean.NavButtonInfo;
import com.cytalor.platform.bean.NavDialogInfo;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

import java.util.ArrayList;

public class NavigationItemView extends LinearLayout implements android.view.View.OnClickListener {

	private String text;
	private int position;
	
	private ItemChangeListener change;
	
	private NavItemInfo itemInfo;
	
	private Context context;
	/**
	 * Builds no children and leaves context, item data and listener unset.
	 */
	public NavigationItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NavigationItemView(Context context, NavItemInfo info,String textColor, ItemChangeListener change) {
		super(context);
		this.context = context;
		text = info.getName();
		position = info.getPosition();
		this.change = change;
		this.itemInfo = info;
		setOrientation(LinearLayout.VERTICAL);
		setWeightSum(1.0f);
		setGravity(Gravity.CENTER);
		setOnClickListener(this);
		
		
		LinearLayout.LayoutParams lp_child_img;
		TextView textName = new TextView(context);
		BasicLazyLoadImageView img = new BasicLazyLoadImageView(context);
		// Position 0 gets a larger 35 dp image and no caption; other positions get a 26 dp image
		// above the text.
		if(position == 0)
			lp_child_img = new LayoutParams(Tools.dip2px(context, 35), Tools.dip2px(context, 35));
		else
			lp_child_img = new LayoutParams(Tools.dip2px(context, 26), Tools.dip2px(context, 26));
		
		lp_child_img.topMargin = Tools.dip2px(context, 5);
		img.requestDisplayURL(UrlManager.getFullUrl(info.getImageUrl()));
		
		img.setLayoutParams(lp_child_img);
		addView(img);
		
		if(position !=0){
			LinearLayout.LayoutParams lp_child = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			lp_child.topMargin = Tools.dip2px(context, 5);
			lp_child.bottomMargin = Tools.dip2px(context, 5);
			textName.setLayoutParams(lp_child);
			textName.setTextColor(Color.WHITE);
			textName.setText(text);
			textName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			textName.setGravity(Gravity.CENTER);
			// A colour string that Color.parseColor cannot read throws and is ignored, keeping the
			// white set above.
			if(!TextUtils.isEmpty(textColor))
				try {
					textName.setTextColor(Color.parseColor(textColor));
				} catch (Exception e) {}
			addView(textName);
		}
		setStateDrawable();
	}

	@SuppressWarnings("deprecation")
	private void setStateDrawable() {
		StateListDrawable sd = new StateListDrawable();
		// Pressed state shows black at alpha 0x7F, about half; states are matched in order, so the
		// empty catch-all entry must come last.
		sd.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(0x7F000000));
		sd.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
		setBackgroundDrawable(sd);
	}
 
	/**
	 * Receives the clicked item's position before that item runs its own action; NavigationView
	 * uses it to slide the bar out.
	 */
	public interface ItemChangeListener{
		public void change(int position);
	}

	@Override
	public void onClick(View v) {
		// The listener hears of the click before any action, so the bar starts closing even for
		// position 0, which does nothing else.
		change.change(position);
		if(position == 0){
			return;
		}else{
			NavDialogInfo dialogInfo = itemInfo.getDialog();
			if(dialogInfo == null){
				jumpByType(itemInfo.getType(),itemInfo.getWebUrl());
			}else{
				showDialog(dialogInfo);
			}
		}
	}
	
	private void showDialog(final NavDialogInfo dialogInfo){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The button count picks the layout: 0 shows nothing; 1 to 3 become neutral,
		// negative/positive or negative/neutral/positive buttons in list order; more than 3 become
		// a list of titles, with the message joined to the title.
		final int buttonNumber = dialogInfo.getButton().size();
		if(buttonNumber == 0)
			return;
		else if(buttonNumber == 1){
			NavButtonInfo bInfo = dialogInfo.getButton().get(0);
			builder.setNeutralButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
		}else if(buttonNumber == 2){
			NavButtonInfo bInfo = dialogInfo.getButton().get(0);
			builder.setNegativeButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			bInfo = dialogInfo.getButton().get(1);
			builder.setPositiveButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
		}else if(buttonNumber == 3){
			NavButtonInfo bInfo = dialogInfo.getButton().get(0);
			builder.setNegativeButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			bInfo = dialogInfo.getButton().get(1);
			builder.setNeutralButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			bInfo = dialogInfo.getButton().get(2);
			builder.setPositiveButton(bInfo.getButton_title(), new NavDialogClickListener(bInfo));
			
			builder.setMessage(dialogInfo.getMessage()).setTitle(dialogInfo.getTitle());
		}else if(buttonNumber > 3){
			builder.setItems(buttonInfoToStrings(dialogInfo.getButton()),new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					NavButtonInfo buttonInfo = dialogInfo.getButton().get(which);
					if(buttonInfo != null && !TextUtils.isEmpty(buttonInfo.getButton_url())){
						jumpByType(buttonInfo.getType(),buttonInfo.getButton_url());
					}else{
						MyWindowManager.getInstance(context).setVisibleTBIcon();
					}
				}
			});
			builder.setTitle(dialogInfo.getTitle()+": "+dialogInfo.getMessage());
		}
		AlertDialog dialog = builder.create();
		// The window type becomes TYPE_PHONE before show, so the dialog is added as a system-level
		// window.
		dialog.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_PHONE;
		dialog.show();
	}
	
	private void jumpByType(String type,String url){
		Intent intent = new Intent();
		// The URL is expanded by UrlManager before the type check, though only the two activity
		// types use it.
		intent.putExtra("url", UrlManager.getFullUrl(url));
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if(NavItemInfo.NAV_ITEM_TYPE_WEB.equals(type)){
			intent.setClass(context, TabActivity.class);
		}else if(NavItemInfo.NAV_ITEM_TYPE_SMALL_WEB.equals(type)){
			intent.setClass(context, PlatformMainActivity.class);
		}else if(NavItemInfo.NAV_ITEM_TYPE_LOGOUT.equals(type)){
			// Logout starts nothing here; the confirmation dialog decides what follows.
			showLogOutConfirm();
			return;
		}else{
			// Any other type opens nothing and brings back the floating icon.
			MyWindowManager.getInstance(context).setVisibleTBIcon();
			return;
		}
		context.startActivity(intent);
	}
	/**
	 * Serves one of the up to three fixed dialog buttons; a button with no URL just brings back
	 * the floating icon.
	 */
	private class NavDialogClickListener implements DialogInterface.OnClickListener{

		private NavButtonInfo buttonInfo;
		private NavDialogClickListener(NavButtonInfo buttonInfo) {
			super();
			this.buttonInfo = buttonInfo;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(buttonInfo != null && !TextUtils.isEmpty(buttonInfo.getButton_url())){
				jumpByType(buttonInfo.getType(),buttonInfo.getButton_url());
			}else{
				MyWindowManager.getInstance(context).setVisibleTBIcon();
			}
		}
	}
	
	private CharSequence[] buttonInfoToStrings(ArrayList<NavButtonInfo> buttonInfos){
		// Returns null for a null list; titles keep list order, so the index passed to the list
		// click matches getButton().get(which).
		CharSequence[] ret = null;
		if(buttonInfos == null)
			ret = null;
		else{
			ret = new CharSequence[buttonInfos.size()];
			for(int i = 0 ; i < buttonInfos.size() ; i++){
				ret[i] = buttonInfos.get(i).getButton_title();
			}
		}
		return ret;
	}
	
	private void showLogOutConfirm(){
		// Fixed English labels for the confirmation; the negative choice restores the floating
		// icon.
		String logoutConfirm = "Logout?";
		String yes = "YES";
		String no = "NO";
		MyWindowManager.getInstance(context).showConfirmDialog(context, logoutConfirm, yes, no,
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doLogout();
					}
				}, 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyWindowManager.getInstance(context).setVisibleTBIcon();
					}
				});
	}
	
	
	private void doLogout() {
		LoginUtil.getInstance().logout(context);
	}
}
