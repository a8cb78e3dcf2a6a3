/*
 * Connects a web payment page to native billing. When the page picks a product, the code fetches
 * an order id from the game server and then starts a Google Wallet purchase. Payment outcomes that
 * the page reports itself are rebroadcast through Tools.sendBillingBroadcast as codes 10001 to
 * 10004. The isBilling flag is shared by the purchase flow, the retry dialog and the close
 * request: it blocks a second purchase and keeps the view open until onPayFinish or a cancel in
 * the retry dialog clears it.
 */
package com.cytalor.platform.js;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.CytalorBaseActivity;
import com.cytalor.platform.CytalorGameSDK;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.GoogleWalletPay;
import com.cytalor.platform.comm.LanguageUtil;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetGooglePayOrderIdTask;

import org.json.JSONObject;

public class BillingJavaScriptInterface extends JavaScriptInterface implements
		GoogleWalletPay.OnPayFinishHandler {
	private BillingUtils billingUtils;
	/**
	 * Set when a Google purchase starts, and cleared by onPayFinish or by cancelling the order-id
	 * retry dialog. While it is set, new purchase requests are ignored and close requests do not
	 * finish the activity.
	 */
	private boolean isBilling;
	/**
	 * Set by the success, failure and wait callbacks but not by cancel; read through hasAttempPay.
	 */
	private boolean attempPay;

	private String productId;

	public BillingJavaScriptInterface(CytalorBaseActivity activity,
			WebView webview, String url, BillingUtils billingUtils) {
		super(activity, webview, url);
		this.billingUtils = billingUtils;
	}

	@JavascriptInterface
	public void clickOnAndroidForPaymentInfo(final String product_Id) {
		LogHelp.i("clickOnAndroidForPaymentInfo", product_Id);
		// The flag is read here on the JavaScript bridge thread, but it is only set once the
		// runnable runs on the UI thread.
		if (isBilling) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isBilling = true;
				productId = product_Id;
				startGooglePay(product_Id);
			}

		});
	}

	@Override
	@JavascriptInterface
	public void clickOnAndroidForCloseView() {
		LogHelp.i("clickOnAndroidForCloseView");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Replaces the base close so the payment screen stays open while a purchase is in
				// progress.
				if (!isBilling) {
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPaySuccess(final String message) {
		LogHelp.i("clickOnAndroidForPaySuccess", message);
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					// Set before parsing, so a malformed message still counts as an attempt even
					// though nothing is broadcast.
					attempPay = true;
					JSONObject json = new JSONObject(message);
					BillingResult ret = BillingResult.fromJson(json);
					// Only price, currency and description are copied into the Purchase; the full
					// BillingResult is broadcast alongside it.
					Purchase purchase = new Purchase();
					purchase.setmPrice(ret.price);
					purchase.setmPrice_currency_code(ret.currency);
					purchase.setmDesc(ret.product_desc);
					// Success uses response 0 with broadcast code 10001; failure uses 6 with
					// 10002, cancel 1 with 10003, and wait sends no IabResult with 10004.
					IabResult result = new IabResult(0, "");
					Tools.sendBillingBroadcast(getActivity(), "third_party",
							purchase, result,
							10001, ret);
					if (CytalorGameSDK.getInstance().isClosePaymentView()) {
						getActivity().finish();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayFail(final String message) {
		LogHelp.i("clickOnAndroidForPayFail", message);
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				attempPay = true;
				IabResult result = new IabResult(6, "");
				BillingResult ret = new BillingResult();
				// If the message cannot be parsed, ret stays an empty BillingResult and the
				// failure is still broadcast.
				try {
					JSONObject json = new JSONObject(message);
					ret = BillingResult.fromJson(json);
				} catch (Exception e) {

				}
				Tools.sendBillingBroadcast(getActivity(), "third_party", null,
						result, 10002, ret);
				if (CytalorGameSDK.getInstance().isClosePaymentView()) {
					getActivity().finish();
				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayCancel(final String message) {
		LogHelp.i("clickOnAndroidForPayCancel");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Cancel neither sets attempPay nor finishes the activity, and a parse error means
				// no broadcast at all.
				try {
					JSONObject json = new JSONObject(message);
					BillingResult ret = BillingResult.fromJson(json);
					IabResult result = new IabResult(1, "");
					Tools.sendBillingBroadcast(getActivity(), "third_party", null, result,
							10003, ret);
				} catch (Exception e) {

				}
			}
		});
	}

	@JavascriptInterface
	public void clickOnAndroidForPayWait(final String message) {
		LogHelp.i("clickOnAndroidForPayWait");
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				attempPay = true;
				try {
					JSONObject json = new JSONObject(message);
					BillingResult ret = BillingResult.fromJson(json);
					Tools.sendBillingBroadcast(getActivity(), "third_party", null, null,
							10004, ret);
				} catch (Exception e) {

				}
			}
		});
	}

	private void startGooglePay(final String productId) {
		// A modal spinner stays up until the order-id request calls back.
		final ProgressDialog loading = ProgressDialog.show(getActivity(), "", LanguageUtil.getString(getActivity(),
				LanguageUtil.STRING_ID.tb_dialog_message), true);
		loading.setCanceledOnTouchOutside(false);
		GetGooglePayOrderIdTask.OnGooglePayOrderIdGet callback = new GetGooglePayOrderIdTask.OnGooglePayOrderIdGet() {

			@Override
			public void onGetOrderId(boolean success, String order_id) {
				loading.dismiss();
				if (success) {
					// GoogleWalletPay receives this object as its finish handler, through which
					// onPayFinish is reached.
					new GoogleWalletPay(getActivity(), billingUtils, productId, order_id, BillingJavaScriptInterface.this);
				} else {
					showGetGooglePayOrderIdFailure(productId);
				}
			}
		};
		Tools.getGooglePayOrderId(productId, CytalorGameSDK.getInstance()
				.getGameServer(getActivity()), getActivity(), callback);
	}

	private void showGetGooglePayOrderIdFailure(final String productId) {
		AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("Alert")
				.setCancelable(false)
				.setMessage(
						LanguageUtil
								.getString(getActivity(),
										LanguageUtil.STRING_ID.tb_failed_to_init_order))
				.setPositiveButton(
						LanguageUtil.getString(getActivity(),
								LanguageUtil.STRING_ID.tb_try_again),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Retry keeps isBilling set and repeats the whole order-id
								// request.
								startGooglePay(productId);
							}

						})
				.setNegativeButton(
						LanguageUtil.getString(getActivity(),
								LanguageUtil.STRING_ID.tb_cancel),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Only Cancel or a dialog cancel clears the busy flag; without
								// this the page could never start another purchase.
								isBilling = false;
							}

						}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				isBilling = false;
			}
		});
		dialog.show();
	}

	public boolean hasAttempPay() {
		return attempPay;
	}

	@Override
	public void onPayFinish() {
		// Frees the page to request another purchase; whether the activity also closes depends on
		// the SDK setting.
		isBilling = false;
		if (CytalorGameSDK.getInstance().isClosePaymentView()) {
			getActivity().finish();
		}
	}
}
