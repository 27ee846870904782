/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its download manager. A submitted task
 * downloads the ad's APK and reports start, progress, success or failure to the saved AdTaskDetail. */
package aga.fdf.grd.libs.adsbase.cache;

import aga.fdf.grd.libs.adsbase.ad.info.AdObjectInfo;
import aga.fdf.grd.libs.adsbase.ad.info.DownloadInfo;
import aga.fdf.grd.libs.adsbase.core.listener.AdTaskDetail;
import aga.fdf.grd.libs.adsbase.js.request.AdTaskRequest;
import aga.fdf.grd.libs.common.download.core.listener.AdTaskSnapshot;

import android.content.Context;

import java.io.File;

import offerwall.Offers;

public class AdCacheManager {
	private static AdCacheManager instance;
	private final Context context;
	private AdTaskDetail detail;

	private AdCacheManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized AdCacheManager getInstance(Context context) {
		if (instance == null) {
			instance = new AdCacheManager(context);
		}
		return instance;
	}

	public void saveDetail(AdTaskDetail detail) {
		this.detail = detail;
	}

	/** The stand-in keeps no snapshots. */
	public void saveSnapshot(AdTaskSnapshot snapshot) {
	}

	/** Downloads on a background thread; events go to receiver, or to the saved detail when it is null. */
	public void submitRequest(AdTaskRequest request, AdTaskDetail receiver) {
		final AdTaskDetail target = receiver != null ? receiver : detail;
		AdObjectInfo info = request.getAdObjectInfo();
		final int adId = Integer.parseInt(info.getAdId());
		DownloadInfo download = info.getDownloadInfo();
		String url = download.getUrl() != null && download.getUrl().length() > 0 ? download.getUrl() : download.getBackupUrl();
		final long start = System.currentTimeMillis();
		Offers.post(new Runnable() {
			@Override
			public void run() {
				target.onTaskStart(adId);
			}
		});
		Offers.fetch(context, url, new Offers.Fetch() {
			@Override
			public void onProgress(long total, long done) {
				long speed = done * 1000 / (System.currentTimeMillis() - start + 1);
				target.onTaskProgress(adId, total, done, total > 0 ? (int) (done * 100 / total) : 0, speed);
			}

			@Override
			public void onDone(File file) {
				target.onTaskSuccess(adId);
			}

			@Override
			public void onFail(String message) {
				target.onTaskFailed(adId);
			}
		});
	}
}
