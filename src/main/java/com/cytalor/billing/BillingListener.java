/*
 * Callback contract through which the outcome of a purchase, with its result, is handed back to
 * the caller.
 */
package com.cytalor.billing;

import com.cytalor.android.trivialdrivesample.util.IabResult;
import com.cytalor.android.trivialdrivesample.util.Purchase;

public interface BillingListener
{
	public void billingResult(Purchase purchase,IabResult result);
}
