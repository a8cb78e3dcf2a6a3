/*
 * Starts a Google purchase for one product as soon as it is constructed, with itself as the
 * listener, and then turns the purchase result into a broadcast and an optional finish callback.
 * On success it shows a loading dialog and reports the purchase and the backend order id through
 * PostPaymentTask. When that task answers, it broadcasts a success code, dismisses the dialog and
 * calls the handler. On failure it reports the order and error text through GetPayTypeTask,
 * broadcasts a failure code and calls the handler at once.
 */
package com.cytalor.platform.billing;

import android.app.Dialog;
import android.content.Context;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.billing.BillingListener;
import com.cytalor.billing.BillingUtils;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.http.GetPayTypeTask;
import com.cytalor.platform.http.PostPaymentTask;

public class GoogleWalletPay implements BillingListener {

	private String productId;
	private String orderId;
	private Context context;
	private Dialog dialog;
	private OnPayFinishHandler handler;

	/**
	 * 
	 * @param utils
	 *            BillingUtils类
	 * @param product_id
	 *            需要购买的商品的产品Id
	 * @param order_id
	 *            后台生成的订单Id
	 */
	public GoogleWalletPay(Context context, BillingUtils utils,
			String product_id, String order_id) {
		// The fields are assigned before pay is called because billingResult reads context,
		// productId, orderId and handler when the result arrives.
		this.context = context;
		productId = product_id;
		orderId = order_id;
		utils.pay(product_id, this);
	}

	/**
	 * 
	 * @param utils
	 *            BillingUtils类
	 * @param product_id
	 *            需要购买的商品的产品Id
	 * @param order_id
	 *            后台生成的订单Id
	 * @param handler
	 *            订购结束后的回调
	 */
	public GoogleWalletPay(Context context,BillingUtils utils,
			String product_id, String order_id, OnPayFinishHandler handler) {
		this.context = context;
		productId = product_id;
		orderId = order_id;
		this.handler = handler;
		utils.pay(product_id, this);
	}

	/**
	 * 设置交易结束后的回调
	 * 
	 * @param handler
	 */
	public void setOnPaySuccessHandler(OnPayFinishHandler handler) {
		// The handler is read when a result arrives, not at construction. A handler set here
		// before the callback replaces the constructor's, and null means no callback.
		this.handler = handler;
	}

	public interface OnPayFinishHandler {
		void onPayFinish();
	}

	@Override
	public void billingResult(Purchase info, IabResult result) {
		final BillingResult ret = new BillingResult();
		ret.product_id = productId;
		if (result.isSuccess()) {
			// Kept in a field so the PostPaymentTask callback, which runs later, can dismiss it.
			dialog = Tools.LoadingDialog(context);
			new PostPaymentTask(context, new PostPaymentTask.OnPostListener() {
				@Override
				public void onPostResult(final Purchase info, IabResult result) {
					LogHelp.i("billingResult", result.toString());
					Tools.sendBillingBroadcast(context, Constants.PAY_TYPE_GOOGLE, info, result,
							Constants.BILLING_SUCCESS, ret);

					if (dialog != null)
						dialog.dismiss();
					if (handler != null)
						handler.onPayFinish();
				}
			}, info, orderId).execute();
		} else {
			LogHelp.i("billingResult", result.toString());
			// A null purchase or result becomes an empty string, so the report is still sent when
			// the failure left no purchase.
			new GetPayTypeTask(context, orderId, info == null ? "" : info
					.getOrderId(), result == null ? "" : result.toString())
					.execute();
			Tools.sendBillingBroadcast(context, Constants.PAY_TYPE_GOOGLE, info, result,
					Constants.BILLING_FAIL, ret);
			if (handler != null)
				handler.onPayFinish();
		}

	}

}
