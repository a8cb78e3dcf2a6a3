/*
 * Callback contract for purchase outcomes: one method receives an in-app billing purchase with its
 * result, the other a third-party billing status and result.
 */
package com.cytalor.platform.listener;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;
import com.cytalor.platform.bean.BillingResult;
import com.cytalor.platform.billing.BillingStatus;

public interface BillingResultListener {

	public void billingResult(Purchase purchase, IabResult result);

	public void thirdPartyBillingResult(BillingStatus status, BillingResult result);

}
