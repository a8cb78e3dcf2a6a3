/*
 * Callback interface that hands one integer result to its implementer.
 */
package com.cytalor.platform.listener;

public interface NoticeListener {

	void noticeResult(int result);
}
