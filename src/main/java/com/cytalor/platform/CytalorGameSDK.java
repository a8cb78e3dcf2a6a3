/*
 * Serves as the game-facing entry point: a lazily created singleton that stores settings through
 * PreferenceHelper, starts NavService on initialize, chooses silent or interactive login, and
 * routes purchases either through an order-id request followed by GoogleWalletPay or through
 * BillingActivity. Game server, server id and role id are kept both in fields and in preferences,
 * and each getter prefers the non-empty field, falling back to the stored value. The debug flag
 * and host live only in fields until login copies them to preferences, so they must be set before
 * login. onDestory clears the singleton, after which getInstance builds a fresh object whose
 * getters fall back to preferences.
 */
package com.cytalor.platform;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.billing.BillingActivity;
import com.cytalor.platform.billing.GoogleWalletPay;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.GuestLoginTask;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.SilenceLoginTask;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;
import com.cytalor.platform.manager.MyWindowManager;
import com.cytalor.platform.service.NavService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Cytalor 游戏平台extended
 * 
 * <br>
 * 对游戏提供SDK接口
 * 
 */
public class CytalorGameSDK {

	
	/**
	 * Creates the instance on the first call, rechecking inside the class lock; after onDestory
	 * sets the field to null, the next call builds a new object.
	 */
	public static CytalorGameSDK getInstance() {
		if (instance == null) {
			synchronized (CytalorGameSDK.class) {
				if (instance == null) {
					instance = new CytalorGameSDK();
				}
			}
		}
		return instance;
	}
	
	private CytalorGameSDK(){}
	
	/**
	 * Initialize the Cytalor Game Platform SDK
	 * 
	 * @param context
	 * @param appId
	 *            Android Client ID
	 * @param screenOrientation
	 *            options:<br>
	 *            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED: 这是默认值,由Android系统自己选择合适的方向,视设备而定<br>
	 *            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 横屏<br>
	 *            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 竖屏<br>
	 *            ActivityInfo.SCREEN_ORIENTATION_SENSOR 由物理感应器决定显示方向<br>
	 */
	public void initialize(Context context, String appId, int screenOrientation) {
		LogHelp.i("initialize", "appId: " + appId);
		LogHelp.i("initialize", "screenOrientation: " + screenOrientation);
		PreferenceHelper.setAppId(context, appId);
		PreferenceHelper.setScreenOrientation(context, screenOrientation);
		
		// Both values are stored first, then NavService is started through the application context
		// with the "initialize" flag set.
		Intent intent = new Intent(context.getApplicationContext(), NavService.class);
		intent.putExtra("initialize", true);
		context.getApplicationContext().startService(intent);
		
	}
	
	/**
	 * 登录：可无界面登录时静默登录，否则弹出登录框
	 * 
	 * @param context
	 */
	public void login(Context context) {
		// Debug settings reach preferences only here, so setEnableDebug and setDebugHost affect
		// login only when called before it.
		PreferenceHelper.setEnableDebug(context, enableDebug);
		PreferenceHelper.setDebugHost(context, debugHost);
		
		// Silent login runs only when a uid and a token are both stored; otherwise
		// PlatformMainActivity is opened.
		if(canSilentLogin(context)){
			SilenceLoginTask task = new SilenceLoginTask(context);
			task.execute();
		}else{
			Tools.intentActivity(context, PlatformMainActivity.class);
		}
	}
	
	public void guestLogin(Context context) {
		
		LogHelp.i("guestLogin");
		
		GuestLoginTask task = new GuestLoginTask(context);
		task.execute();
		
	}
	
	/**
	 * 能否无界面登录
	 * 
	 * @return
	 */
	public boolean canSilentLogin(Context context){
		// Both values must be non-empty; a null or empty uid or token forces the interactive path
		// in login.
		return !TextUtils.isEmpty(PreferenceHelper.getUid(context)) && !TextUtils.isEmpty(PreferenceHelper.getToken(context));
	}
	
	/**
	 * Held in memory only; login copies them to preferences and onDestory resets the flag to
	 * false.
	 */
	private boolean enableDebug;
	private String debugHost;
	
	/**
	 * 支付
	 * 
	 * @param context
	 * @param billingUtils
	 * @param productId
	 *            商品Id
	 */
	public void pay(final Context context, final BillingUtils billingUtils, final String productId) {
		
		// A purchase needs a game server from setGameServer or preferences; without one, nothing
		// is bought and the GAME_SERVER_NOT_EXIST status is broadcast.
		if(!TextUtils.isEmpty(getGameServer(context))){
			
			// Pay type "0" first fetches an order id and then pays through Google; this branch
			// casts context to Activity, so callers must pass an Activity. Any other pay type
			// opens BillingActivity with the product id as "pay_id".
			if(LoginUtil.getInstance().getPayType().equals("0")){
				
				((Activity)context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The modal spinner stays until the order-id callback dismisses it on
						// either outcome, and touches outside do not close it.
						final ProgressDialog loading = ProgressDialog.show(context, "", LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_dialog_message), true);
						loading.setCanceledOnTouchOutside(false);
						
						GetGooglePayOrderIdTask.OnGooglePayOrderIdGet callback = new GetGooglePayOrderIdTask.OnGooglePayOrderIdGet() {

							@Override
							public void onGetOrderId(boolean success, String order_id) {
								loading.dismiss();
								if (success) {
									// On success, payment is handed to a new GoogleWalletPay built
									// with the server's order id; the reference is not kept.
									GoogleWalletPay pay = new GoogleWalletPay(context, billingUtils, productId, order_id);
								} else {
									showGetGooglePayOrderIdFailure(context, billingUtils, productId);
								}
							}
						};
						
						// Sends the stored, URL-encoded game server string along with the product
						// id; the callback above decides the next step.
						Tools.getGooglePayOrderId(productId, getGameServer(context),
								context, callback);
						
					}
				});
				
			}else{
				context.startActivity(new Intent(context, BillingActivity.class).putExtra("pay_id", productId));
			}
			
		}else{
			//未设置游戏服，发送状态广播
			Tools.sendStatusBroadcast(context, Constants.GAME_SERVER_NOT_EXIST);
		}
	}
	
	private void showGetGooglePayOrderIdFailure(final Context context, final BillingUtils billingUtils, final String productId) {
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle("Alert").setMessage(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_failed_to_init_order)).setPositiveButton(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_try_again), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Try again reruns pay from the start, so the game server check and the pay type
				// are evaluated again; the cancel button has no listener and only closes the
				// dialog.
				pay(context, billingUtils, productId);
			}
		}).setNegativeButton(LanguageUtil.getString(context, LanguageUtil.STRING_ID.tb_cancel), null).show();
	}
	
	/**
	 * False until setPaymentFinishCloseView is called; this class only stores it and returns it
	 * from isClosePaymentView.
	 */
	private boolean isCloseView;
	/**
	 * 支付完成后是否自动关闭支付框
	 * 
	 * @param isCloseView
	 *            true 关闭,false 不关闭
	 */
	public void setPaymentFinishCloseView(boolean isCloseView) {
		this.isCloseView = isCloseView;
	}

	/**
	 * 查询支付完成后是否自动关闭支付框
	 * 
	 * @return
	 */
	public boolean isClosePaymentView() {
		return this.isCloseView;
	}
	
	/**
	 * 显示浮动按钮
	 * 
	 * @param context
	 */
	public void showNavigationbar(final Context context) {
		
		// The floating button is shown only to a logged-in user; otherwise the call does nothing.
		if(LoginUtil.getInstance().isLogin()){
			MyWindowManager.getInstance(context).setVisibleTBIcon();
		}
	}
	
	/**
	 * 关闭浮动按钮
	 * 
	 * @param context
	 */
	public void invisibleNavigationbar(Context context) {
		// Only hides the button and the bar; onDestoryNavigationbar destroys them instead.
		MyWindowManager.getInstance(context).dismisTbButton();
		MyWindowManager.getInstance(context).dismissNavigationBar();
	}

	/**
	 * 销毁浮动按钮
	 * 
	 * @deprecated
	 * @param context
	 */
	@Deprecated
	public void removeNavigationbar(Context context) {
		this.invisibleNavigationbar(context);
	}

	/**
	 * 完全销毁浮动按钮
	 * 
	 * @param context
	 */
	public void onDestoryNavigationbar(Context context) {
		MyWindowManager.getInstance(context).destoryNavigationBar();
		MyWindowManager.getInstance(context).destoryTbButton();
	}
	
	/**
	 * 用于判断返回时，当前程序是否在前台
	 * 
	 * @param context
	 * @return
	 */
	public boolean isInMyApp(Context context) {
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		boolean bool = false;
		String packageName = context.getPackageName();
		// Only the most recent task is examined; the result is true when its top activity's
		// component string contains this app's package name.
		List<ActivityManager.RunningTaskInfo> appTask = mActivityManager.getRunningTasks(1);
		if (appTask != null && appTask.size() > 0 && appTask.get(0).topActivity.toString().contains(packageName)) {
			bool = true;
		}
		return bool;
	}

	private static CytalorGameSDK instance = null;


	public boolean isEnableDebug() {
		return enableDebug;
	}
	
	public void setEnableDebug(boolean enableDebug) {
		this.enableDebug = enableDebug;
	}
	
	public String getDebugHost() {
		return debugHost;
	}
	
	/**
	 * Returns the same debugHost value as getDebugHost.
	 */
	public String getHost(){
	  return debugHost;
	 
	}
	
	public void setDebugHost(String debugHost) {
		this.debugHost = debugHost;
	}
	
	/**
	 * 当你想销毁SDK时，来调用此方法将SDK的所有内容销毁掉，否则浮标会一直显示着
	 * ( 使用此方法后你想重新使用SDK，需要重新调用initialize()方法进行初始化 )
	 * @param context
	 */
	public void onDestory(Context context){
		// Destroys the floating views, clears the debug flag and drops the singleton; values
		// already written to preferences remain for the next instance.
		onDestoryNavigationbar(context);
		
		enableDebug = false;
		
		instance = null;
	}

	private String gameServer;

	public String getGameServer(Context context) {
		// The value returned is the URL-encoded form written by setGameServer, whether it comes
		// from the field or from preferences.
		return !TextUtils.isEmpty(gameServer) ? gameServer : PreferenceHelper.getGameServer(context);
	}
	
	private String gameServerId;
	
	public String getGameServerId(Context context){
		return !TextUtils.isEmpty(gameServerId) ? gameServerId : PreferenceHelper.getGameServerId(context);
	}
	
	private String roleId;
	
	public String getRoleId(Context context){
		return !TextUtils.isEmpty(roleId) ? roleId : PreferenceHelper.getRoleId(context);
	}
	
	/**
	 * 设置游戏服信息，gameServerUrl值包含此玩家的游戏数据
	 * <br>eg. gameServerUrl值为 :  http://sdk.example/api/pay_gameid=game_test=order=B12345&paycode=测试
	 * @param context
	 * @param gameServerUrl
	 */
	public void setGameServer(Context context, String gameServerUrl) {
		try {
			this.gameServer = URLEncoder.encode(gameServerUrl, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding throws, gameServer keeps its previous value, and that value is what gets
			// saved below.
			e.printStackTrace();
		}
		PreferenceHelper.setGameServer(context, this.gameServer );
	}
	
	/**
	 * 若你的应用支持多游戏服登录，当玩家切换服务器或选择服务器时调用
	 * 
	 * @param context
	 * @param game_server_id	分区、服务器的id
	 * @param role_id	角色id
	 */
	public void reportGamePlay(final Context context, final String game_server_id, final String role_id){
		// Kept in memory and in preferences before the play-init request, so the getters still
		// return them after the singleton is recreated.
		this.gameServerId = game_server_id;
		this.roleId = role_id;
		PreferenceHelper.setGameServerId(context, game_server_id);
		PreferenceHelper.setRoleId(context, role_id);
		CytalorSDKHelper.playInit(context, game_server_id, role_id);
	}
	
	/**
	 * 游戏事件打点
	 * @param context
	 * @param event_code	事件标签
	 * @param event_val		事件值
	 * @param server_id		游戏服id
	 * @param client_ext	扩展信息
	 */
	public void eventUpload(final Context context, final String event_code, final String event_val, final String server_id, final String client_ext){
		CytalorSDKHelper.uploadEvent(context, event_code, event_val, server_id, client_ext);
	}
	
	@SuppressWarnings("unused")
	private String appendParam(HashMap<String, String> params){
		Set<String> keys = params.keySet();
		Iterator<String> keyIt = keys.iterator();
		StringBuilder sb = new StringBuilder();
		while(keyIt.hasNext()){
			String key = keyIt.next();
			sb.append("&")
			.append(key)
			.append("=")
			.append(URLEncoder.encode(params.get(key)));
		}
		return sb.toString();
	}
}
