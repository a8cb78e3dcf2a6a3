/*
 * Holds one report's unique id and sales value for SendEventTask to send.
 */
package com.landavik.tracking;

public final class AppEvent {
	final LandavikTracking tracking;
	String uniqueId;
	int sales;

	public AppEvent(LandavikTracking tracking, String uniqueId, int sales) {
		this.tracking = tracking;
		this.uniqueId = uniqueId;
		this.sales = sales;
	}

}
