/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the receiver of download events,
 * which it hands to the DiyAppNotify listeners registered with DiyOfferWallManager. */
package aga.fdf.grd.os.df;

import aga.fdf.grd.libs.adsbase.core.listener.AdTaskDetail;
import aga.fdf.grd.libs.common.download.core.listener.AdTaskSnapshot;

public class InstallTracker implements AdTaskDetail, AdTaskSnapshot {
	private static InstallTracker instance;

	public static synchronized InstallTracker getInstance() {
		if (instance == null) {
			instance = new InstallTracker();
		}
		return instance;
	}

	/** The stand-in tracks no installs, so there is nothing to drop. */
	public void unTrackInstall(int adId) {
	}

	@Override
	public void onTaskStart(int adId) {
		for (DiyAppNotify listener : DiyOfferWallManager.listeners) {
			listener.onDownloadStart(adId);
		}
	}

	@Override
	public void onTaskProgress(int adId, long total, long done, int percent, long speed) {
		for (DiyAppNotify listener : DiyOfferWallManager.listeners) {
			listener.onDownloadProgressUpdate(adId, total, done, percent, speed);
		}
	}

	@Override
	public void onTaskSuccess(int adId) {
		DiyOfferWallManager.downloaded.add(adId);
		for (DiyAppNotify listener : DiyOfferWallManager.listeners) {
			listener.onDownloadSuccess(adId);
		}
	}

	@Override
	public void onTaskFailed(int adId) {
		for (DiyAppNotify listener : DiyOfferWallManager.listeners) {
			listener.onDownloadFailed(adId);
		}
	}
}
