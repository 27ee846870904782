/* Stand-in for the cn.dow.android offer-wall SDK (outside SDK, not rebuilt): the listener of its initialisation. */
package cn.dow.android.listener;

public interface DLoadListener {
	void onStart();

	void onSuccess();

	void onLoading();

	void onFail();
}
