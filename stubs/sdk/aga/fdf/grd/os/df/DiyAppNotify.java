/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the listener of download events. */
package aga.fdf.grd.os.df;

public interface DiyAppNotify {
	void onDownloadStart(int adId);

	void onDownloadProgressUpdate(int adId, long total, long done, int percent, long speed);

	void onDownloadSuccess(int adId);

	void onDownloadFailed(int adId);

	void onInstallSuccess(int adId);
}
