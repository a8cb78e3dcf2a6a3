/*
 * Static helpers for the SDK: device and app identifiers gathered from Android services, the
 * shared request parameters built from them, broadcasts for login status and billing results,
 * price and unit conversions, network checks, and file and image I/O. Paramet and appendParams
 * both pull the same values from LoginUtil, PreferenceHelper, CytalorGameSDK and the device
 * getters below, once as a URL query string and once as a map. Most getters swallow exceptions and
 * fall back to an empty string.
 */
package com.cytalor.platform.comm;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.bean.Navigation;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;

public class Tools {
	/**
	 * MD5加密
	 * 
	 * @param str加密对象
	 * @return String加密后的字串
	 */
	public static String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");

			messageDigest.reset();

			// Hashes the UTF-8 bytes. If the algorithm is missing the process exits. If the
			// encoding fails, the digest below is taken over no input.
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {

			System.exit(-1);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		for (int i = 0; i < byteArray.length; i++) {
			// Each byte becomes two lowercase hex digits, with a leading zero when toHexString
			// gives one digit (0x0a gives "0a"). So the 16-byte digest yields exactly 32
			// characters.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(
						Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		return md5StrBuff.substring(0, 32);
	}

	// return the device id
	public static String getDeviceID(Context context) {
		String android_id = "";
		try {
			// Any exception leaves the empty-string default. The neighbouring identifier getters
			// follow the same pattern.
			android_id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}
		return android_id;
	}

	// return wifi Mac_address
	public static String getLocalMacAddress(Context context) {
		String mac = "";

		try {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();// MAC地址
		} catch (Exception e) {
		}
		return mac;
	}

	// return IMEI
	public static String getIMEI(Context context) {
		String imei = "";
		try {
			imei = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		return imei;
	}

	// return the phone number of line 1
	public static String getMsisdn(Context context) {
		String msisdn = "";
		try {
			msisdn = ((TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE))
					.getLine1Number();
		} catch (Exception e) {
		}
		return msisdn;
	}

	// return OS version
	public static String getOsVersion() {
		String os = "";
		try {
			os = android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		return os;
	}

	// return manufacturer
	public static String getManufacturer() {
		String man = "";
		try {

			man = android.os.Build.MANUFACTURER;
		} catch (Exception e) {
		}
		return man;
	}

	// return model
	public static String getModel() {
		return android.os.Build.MODEL;
	}

	// return appversion
	public static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	// 获取埋点的event uid
	public static String getEventUid(Context context) {

		String time = String.valueOf(System.nanoTime());
		String deviceID = Tools.getDeviceID(context);
		String uid = LoginUtil.getInstance().getUid(context);
		StringBuilder sbBuilder = new StringBuilder();
		sbBuilder.append(time).append(deviceID).append(uid);
		// Concatenates nanoTime, device id and uid and keeps only the 32-bit String hash. The
		// result can be negative and is not guaranteed unique.
		int eventuid = sbBuilder.toString().hashCode();

		return String.valueOf(eventuid);
	}

	// 获取应用包名(如果没有,就用当前 activity 所在的包名)
	public static String getAppId(Context context) {

		String app_id = PreferenceHelper.getAppId(context);
		// The app id stored in preferences wins. The package name is used only when it is null or
		// empty.
		if (TextUtils.isEmpty(app_id)) {
			app_id = context.getPackageName();
		}

		return app_id;
	}

	// 访问网络弹出的View
	public static Dialog LoadingDialog(Context context) {
		// Shows the dialog immediately with no title and an indeterminate spinner. The caller owns
		// it and must dismiss it.
		ProgressDialog dialog = ProgressDialog.show(
				context,
				"",
				LanguageUtil.getString(context,
						LanguageUtil.STRING_ID.tb_dialog_message), true);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	// 吐司
	public static void toastStr(Context context, String str) {
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Appends a query string to url, so url must not already contain a "?". Values go through
	 * encode, except os_type and sdkVersion. A null value passes through encode unchanged and is
	 * appended as the text "null".
	 */
	public static String Paramet(String url, Context context) {
		StringBuilder sbBuilder = new StringBuilder(String.valueOf(url));
		sbBuilder.append("?").append("token=")
				.append(encode(LoginUtil.getInstance().getToken(context)))
				.append("&").append("uid=")
				.append(encode(LoginUtil.getInstance().getUid(context)))
				.append("&").append("app_id=").append(encode(getAppId(context)))
				.append("&").append("type=")
				.append(encode(String.valueOf(PreferenceHelper.getLoginType(context))))
				.append("&").append("device_id=")
				.append(encode(getDeviceID(context))).append("&")
				.append("imei=").append(encode(getIMEI(context))).append("&")
				.append("msisdn=").append(encode(getMsisdn(context)))
				.append("&").append("language=").append(encode(getLanguage()))
				.append("&").append("os_version=")
				.append(encode(getOsVersion())).append("&")
				.append("os_type=").append("android").append("&")
				.append("manufacturer=").append(encode(getManufacturer())).append("&")
				.append("sdkVersion=").append(Constants.SDK_VERSION).append("&")
				.append("server=").append(encode(CytalorGameSDK.getInstance().getGameServerId(context))).append("&")
				.append("role=").append(encode(CytalorGameSDK.getInstance().getRoleId(context)));
		return sbBuilder.toString();
	}

	public static HashMap<String, String> appendParams(
			HashMap<String, String> params, Context context) {
		// A null map is replaced with a new one. A non-null map is filled in place and returned,
		// and the common keys overwrite any caller values under the same names.
		if (params == null) {
			params = new HashMap<String, String>();
		}
		params.put("uid", LoginUtil.getInstance().getUid(context));
		params.put("token", LoginUtil.getInstance().getToken(context));
		params.put("app_id", getAppId(context));
		params.put("type", String.valueOf(PreferenceHelper.getLoginType(context)));
		params.put("device_id", getDeviceID(context));
		params.put("imei", getIMEI(context));
		params.put("msisdn", getMsisdn(context));
		params.put("language", getLanguage());
		params.put("os_version", getOsVersion());
		params.put("manufacturer", getManufacturer());
		params.put("sdkVersion", Constants.SDK_VERSION);
		params.put("server", CytalorGameSDK.getInstance().getGameServerId(context));
		params.put("role", CytalorGameSDK.getInstance().getRoleId(context));
		return params;
	}

	private static String encode(String paramet) {

		// Null or empty input is returned unchanged, without encoding.
		if (!TextUtils.isEmpty(paramet)) {
			try {
				paramet = URLEncoder.encode(paramet, "UTF-8");
			} catch (UnsupportedEncodingException e) {

				e.printStackTrace();
			}

		}
		return paramet;
	}

	public static void sendStatusBroadcast(Context context, int type) {

		Intent statusIntent = new Intent();
		// The action is prefixed with the host package name, so receivers must register for that
		// exact package-specific action.
		statusIntent.setAction(context.getPackageName()
				+ ".cytalor.action.notice");
		statusIntent.putExtra("status", type);
		context.sendBroadcast(statusIntent);
	}

	public static void sendBillingBroadcast(Context context, String pay_type,
			Purchase purchase, IabResult iabResult, int statu,
			BillingResult result) {

		Intent intent = new Intent();
		intent.setAction(context.getPackageName() + ".cytalor.action.billing");
		Bundle bundle = new Bundle();
		bundle.putString("pay_type", pay_type);
		bundle.putSerializable("purchase", purchase);
		bundle.putSerializable("IabResult", iabResult);
		// Receivers must read these exact key spellings.
		bundle.putInt("biiling_status", statu);
		bundle.putParcelable("billing_ret", result);
		intent.putExtras(bundle);
		// Only receivers holding the permission named by package name plus BILLING_PERMISSION get
		// this broadcast.
		context.sendBroadcast(intent, context.getPackageName() + Constants.BILLING_PERMISSION);
	}

	// 页面跳转
	public static void intentActivity(Context context, Class<?> cls) {
		Intent intentIn = new Intent(context, cls);
		context.startActivity(intentIn);
	}

	public static String resetPrice(String price) {
		String result = "";
		// Treats the last "." as the decimal point and adds ".00" when there is none.
		int lastIndex = price.lastIndexOf(".");
		if (lastIndex == -1) {
			price += ".00";
			lastIndex = price.lastIndexOf(".");
		}

		// Walks left from just before the dot until a non-digit, then keeps everything after it.
		// "US$4.99" stops at '$' and gives "4.99". If every character before the dot is a digit,
		// as in "100", no break occurs and the result is "".
		for (int i = lastIndex; --i >= 0;) {
			if (!Character.isDigit(price.charAt(i))) {
				result = price.substring(i + 1, price.length());
				break;
			}
		}
		return result;

	}

	public static String getLanguage() {

		Locale locale = Locale.getDefault();
		String countryCode = locale.getCountry();
		// Builds language-COUNTRY from the default locale, for example en and us give "en-US". An
		// empty country leaves a trailing "-".
		String language = locale.getLanguage() + "-"
				+ countryCode.toUpperCase();

		return language;
	}

	/**
	 * 根据路径从sd卡读出Drawable
	 * 
	 * @param path
	 *            图片路径
	 * @return Drawable
	 */
	public static Drawable readSDIMG(Context context, String path) {
		Drawable d = null;
		File picF = new File(path);

		InputStream is = null;
		try {
			is = new FileInputStream(picF);

			// Decodes the file as a drawable. Any failure is logged and null is returned, and the
			// stream is closed in every case.
			d = Drawable.createFromResourceStream(context.getResources(),
					null, is, "icon", null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return d;
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds positive values to nearest. 11dp at density 1.5
		// gives 16.5 + 0.5 = 17px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dp(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding in reverse: 17px at density 1.5 gives 11.33 + 0.5, truncated to 11dp.
		return (int) (pxValue / scale + 0.5f);
	}

	public static boolean hasNetwork(Context context) {
		ConnectivityManager mConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks only the active network. isNetworkAvailable instead accepts any network in the
		// CONNECTED state.
		NetworkInfo mNetworkInfo = mConnMgr.getActiveNetworkInfo();
		if (mNetworkInfo != null) {
			return mNetworkInfo.isAvailable();
		}
		return false;
	}

	public static boolean checkFile(Context context, Navigation info) {
		return true;
	}

	public static byte[] getImage(String path) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		// Connect timeout is 60 seconds. No read timeout is set.
		conn.setConnectTimeout(60 * 1000);
		conn.setRequestMethod("GET");
		InputStream inStream = conn.getInputStream();
		// Any status other than 200 returns null instead of the body.
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			return readStream(inStream);
		}
		return null;
	}

	public static byte[] readStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// Copies in 1 KB chunks until end of stream. It closes the caller's input stream as well
		// as its own buffer.
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();
	}

	/**
	 * 复制整个文件夹内容
	 * 
	 * @param oldPath
	 *            String 原文件路径 如：c:/fqf
	 * @param newPath
	 *            String 复制后路径 如：f:/fqf/ff
	 * @return boolean
	 */
	public static boolean copyFolder(String oldPath, String newPath) {

		try {
			File newDir = new File(newPath);
			// Creates the whole target path. It then tries chmod 777, first directly and then
			// through busybox, ignoring any failure of either command.
			if (!newDir.exists()) {
				// 如果文件夹不存在 则建立新文件夹
				File file = new File(newPath);
				file.mkdirs();

				// 设置目录权限为可读可写
				String[][] cmds = { { "chmod", "777", newPath },
						{ "busybox", "chmod", "777", newPath } };
				for (String[] cmd : cmds) {
					try {
						Runtime.getRuntime().exec(cmd);
					} catch (Exception ioe) {
					}
				}

			}

			File a = new File(oldPath);
			// If oldPath is not a readable directory, list returns null and the resulting
			// exception makes the method return false.
			String[] file = a.list();
			File temp = null;
			for (int i = 0; i < file.length; i++) {
				// Adds a separator only when the source path lacks a trailing one.
				if (oldPath.endsWith(File.separator)) {
					temp = new File(oldPath + file[i]);
				} else {
					temp = new File(oldPath + File.separator + file[i]);
				}

				// Copies only regular files at the top level. Subdirectories are not recursed
				// into.
				if (temp.isFile()) {
					FileInputStream input = new FileInputStream(temp);
					FileOutputStream output = new FileOutputStream(newPath
							+ File.separator + temp.getName());
					byte[] b = new byte[1024 * 5];
					int len;
					while ((len = input.read(b)) != -1) {
						output.write(b, 0, len);
					}
					output.flush();
					output.close();
					input.close();
				}

			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * 删除目录
	 * 
	 * @param folderPath
	 */
	public static void delFolder(String folderPath) {
		try {
			delAllFile(folderPath); // 删除完里面所有内容
			File myFilePath = new File(folderPath);
			// File.delete succeeds only on an empty directory, so the contents are cleared first.
			myFilePath.delete(); // 删除空文件夹
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 删除指定文件夹下所有文件
	 * 
	 * @param path
	 *            文件夹完整绝对路径
	 * @return
	 */
	public static boolean delAllFile(String path) {
		boolean flag = false;
		File file = new File(path);
		// Returns false for a missing path or a non-directory.
		if (!file.exists()) {
			return flag;
		}
		if (!file.isDirectory()) {
			return flag;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			// Deleting plain files does not change the result. It becomes true only when at least
			// one subdirectory was processed.
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				// Empties the subdirectory recursively, then removes it. delFolder clears it again
				// before deleting it.
				delAllFile(path + File.separator + tempList[i]);// 先删除文件夹里面的文件
				delFolder(path + File.separator + tempList[i]);// 再删除空文件夹
				flag = true;
			}
		}
		return flag;
	}

	public byte[] readFileData(String fileDir, String fileName, int size) {
		String dirPath = fileDir + File.separator + fileName;

		byte[] data = new byte[size];

		RandomAccessFile f;
		try {
			f = new RandomAccessFile(new File(dirPath), "r");
			// A single read may fill fewer than size bytes, and any unfilled tail stays zero. An
			// IOException returns null.
			f.read(data);
			f.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return data;

	}

	/**
	 * 获取网络状态
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// 如果仅仅是用来判断网络连接
			// 则可以使用 cm.getActiveNetworkInfo().isAvailable();
			NetworkInfo[] info = cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Returns true as soon as any network reports CONNECTED.
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public static void getGooglePayOrderId(String pay_id, String back_url,
			Context context,
			GetGooglePayOrderIdTask.OnGooglePayOrderIdGet call_back) {
		// Runs the request asynchronously. The order id arrives through call_back, not as a return
		// value.
		new GetGooglePayOrderIdTask(pay_id, back_url, context, call_back)
				.execute();

	}

}
