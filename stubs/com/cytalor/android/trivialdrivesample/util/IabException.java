// Part of the stand-in for Google Play in-app billing (not the real library): a failed billing
// operation, carrying its result.
package com.cytalor.android.trivialdrivesample.util;

public class IabException extends Exception {
	private static final long serialVersionUID = 1L;
	private final IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
