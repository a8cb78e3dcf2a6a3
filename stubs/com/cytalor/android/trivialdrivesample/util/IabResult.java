// Part of the stand-in for Google Play in-app billing (not the real library): the outcome of one
// billing operation. Response 0 is success.
package com.cytalor.android.trivialdrivesample.util;

import java.io.Serializable;

public class IabResult implements Serializable {
	private static final long serialVersionUID = 1L;
	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = (message == null || message.length() == 0) ? "response " + response
				: message + " (response " + response + ")";
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage;
	}
}
