/* Stand-in for the com.zhuanqdai offer-wall SDK (outside SDK, not rebuilt): the listener of rewards (points in hundredths). */
package com.zhuanqdai;

public interface OnAddPointsListener {
	void addPointsSucceeded(String orderId, String adName, int points);

	void addPointsFailed(String errorMessage);
}
