/*
 * Reports a completed in-app purchase to the payment server and records it locally when the report
 * fails. The background step posts the purchase JSON, signature, order id, game server URL and
 * current user's uid, plus common parameters. On status 200 it copies price, currency and
 * description from the response into the Purchase and passes it to the listener; any other outcome
 * passes a null purchase with an error code, writes a record file through saveFileToPrivate and
 * asks CheckBillingHandler to check the saved records.
 */
package com.cytalor.platform.http;

import android.annotation.SuppressLint;
import android.content.Context;

import com.landavik.lib.async.PoolAsyncTask;
import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.billing.CheckBillingHandler;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class PostPaymentTask extends PoolAsyncTask<Void, Void, JSONObject> {

	public PostPaymentTask(Context context, OnPostListener onPostListener,
			Purchase purchase, String order_id) {
		this.context = context;
		this.onPostListener = onPostListener;
		this.purchase = purchase;
		orderId = order_id;
	}

	private Context context;
	private OnPostListener onPostListener;
	private Purchase purchase;
	private String orderId;

	/**
	 * Field delimiter for the saved record; RePostPaymentTask splits on the same "#=#" string to
	 * read it back.
	 */
	private final String separator = "#=#";

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected JSONObject doInBackground(Void... params) {
		HashMap<String, String> map = new HashMap<String, String>();
		// 支付用户
		map.put("pay_uid", LoginUtil.getInstance().getUid(context));
		map.put("PurchaseInfo", purchase.getOriginalJson());
		map.put("signture", purchase.getSignature());
		map.put("order_id", orderId);
		map.put("back_url", CytalorGameSDK.getInstance().getGameServer(context));
		map = Tools.appendParams(map, context);
		LogHelp.i("pay_uid", map.get("pay_uid"));
		LogHelp.i("PurchaseInfo", map.get("PurchaseInfo"));
		LogHelp.i("signture", map.get("signture"));
		LogHelp.i("back_url", map.get("back_url"));
		LogHelp.i("uid", map.get("uid"));
		LogHelp.i("app_id", map.get("app_id"));
		LogHelp.i("type", map.get("type"));
		LogHelp.i("device_id", map.get("device_id"));
		LogHelp.i("imei", map.get("imei"));
		LogHelp.i("msisdn", map.get("msisdn"));
		LogHelp.i("language", map.get("language"));
		LogHelp.i("os_version", map.get("os_version"));
		LogHelp.i("manufacturer", map.get("manufacturer"));
		LogHelp.i("sdkVersion", map.get("sdkVersion"));
		return HttpTools
				.httpPost(context, UrlManager.getHttpPostPayment(), map);
	}

	@Override
	protected void onPostExecute(JSONObject result) {
		if (result != null) {
			try {
				int status = result.getInt("status");
				if (status == 200) {
					if (!result.isNull("data")) {
						// data is parsed again from its string form, so it must hold a JSON
						// object; otherwise the JSONException path below reports failure.
						JSONObject jsonSkuDetail = new JSONObject(
								result.getString("data"));
						// Missing fields fall back to price "0", currency "USD" and an empty
						// description.
						String price = jsonSkuDetail.isNull("price") ? "0"
								: jsonSkuDetail.getString("price");
						String price_code = jsonSkuDetail
								.isNull("price_currency_code") ? "USD"
								: jsonSkuDetail.getString("price_currency_code");
						String desc = jsonSkuDetail.isNull("desc") ? ""
								: jsonSkuDetail.getString("desc");
						purchase.setmPrice(price);
						purchase.setmPrice_currency_code(price_code);
						purchase.setmDesc(desc);
					}
					// Status code 0 with an empty message is what this task passes for success,
					// even when data was absent.
					onPostListener.onPostResult(purchase, new IabResult(0, ""));
				} else {
					onPostListener.onPostResult(null, new IabResult(result
							.getInt("status"), result.getString("messages")));
					// 保存消息到本地
					saveFileToPrivate();
					CheckBillingHandler.getInstance(context).checkFileDir();
				}
			} catch (JSONException e) {
				// A malformed response and a null response both produce code 119 and the same
				// local save as a server rejection.
				onPostListener.onPostResult(null, new IabResult(119, ""));
				// 保存消息到本地
				saveFileToPrivate();
				CheckBillingHandler.getInstance(context).checkFileDir();
				e.printStackTrace();
			}
		} else {
			onPostListener.onPostResult(null, new IabResult(119, ""));
			// 保存消息到本地
			saveFileToPrivate();
			CheckBillingHandler.getInstance(context).checkFileDir();
		}
		super.onPostExecute(result);
	}

	/**
	 * 将订单信息保存到内部
	 */
	private void saveFileToPrivate() {
		// Records go in a tbg_payment directory beside the app's files directory, one file per
		// failure named tbg_payment_ followed by System.currentTimeMillis().
		String parentPath = context.getFilesDir().getParent();
		String absolutePath = parentPath + File.separator + "tbg_payment";
		File localFile = new File(absolutePath);
		localFile.mkdirs();
		String name = "tbg_payment_" + String.valueOf(System.currentTimeMillis());
		File newfile = new File(absolutePath + File.separator + name);
		try {
			// Mode "rwd" makes each content write go synchronously to the storage device before
			// write returns.
			RandomAccessFile raf = new RandomAccessFile(newfile, "rwd");
			// Eight fields in fixed order: app id, uid, token, purchase JSON, the literal
			// getSkuDetails, signature, game server URL and order id; RePostPaymentTask reads them
			// back by these positions.
			raf.write((Tools.getAppId(context) + separator
					+ LoginUtil.getInstance().getUid(context) + separator
					+ LoginUtil.getInstance().getToken(context) + separator
					+ purchase.getOriginalJson() + separator + "getSkuDetails"
					+ separator + purchase.getSignature() + separator
					+ CytalorGameSDK.getInstance().getGameServer(context)
					+ separator + orderId).getBytes());
			raf.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public interface OnPostListener {
		public void onPostResult(Purchase purchaseInfo, IabResult result);
	}
}
