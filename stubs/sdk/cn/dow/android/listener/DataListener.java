/* Stand-in for the cn.dow.android offer-wall SDK (outside SDK, not rebuilt): the listener of its lists; response[0] is a List<Map<String, Object>>. */
package cn.dow.android.listener;

public interface DataListener {
	void onResponse(Object... response);

	void onError(String error);
}
