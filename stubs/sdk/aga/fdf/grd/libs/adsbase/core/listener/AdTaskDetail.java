/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the receiver of a download task's events. */
package aga.fdf.grd.libs.adsbase.core.listener;

public interface AdTaskDetail {
	void onTaskStart(int adId);

	void onTaskProgress(int adId, long total, long done, int percent, long speed);

	void onTaskSuccess(int adId);

	void onTaskFailed(int adId);
}
