/*
 * Four payment outcomes, each paired with a display name and a numeric code from 10001 to 10004.
 */
package com.cytalor.platform.billing;

public enum BillingStatus {
	CANCEL("CANCEL", 10003), SUCCESS("SUCCESS", 10001), FAIL("FAIL", 10002), WAIT(
			"WAIT", 10004);

	private BillingStatus(String name, int i) {
		statusName = name;
		this.status = i;
	}

	private String statusName;
	private int status;

	public String getStatusName() {
		return statusName;
	}

	public int getStatus() {

		return status;
	}
}
