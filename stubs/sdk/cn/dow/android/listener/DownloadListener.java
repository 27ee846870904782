/* Stand-in for the cn.dow.android offer-wall SDK (outside SDK, not rebuilt): the listener of its downloads. */
package cn.dow.android.listener;

public interface DownloadListener {
	void onProgressChange(int id, long total, long finished);

	void onDownloadFailed(int id, String error);
}
