/* Stand-in for the cn.dow.android offer-wall SDK (outside SDK, not rebuilt): the wall itself.
 * Offers come from stubs/sdk/offers.json ("dow"): maps with id, name, size, logo, point (hundredths),
 * brife_desc, pack_name, setup_tips, tasks (JSON text of [{"desc"}]), executable ("true": today) and apk. */
package cn.dow.android;

import android.content.Context;

import java.io.File;

import cn.dow.android.listener.DLoadListener;
import cn.dow.android.listener.DataListener;
import cn.dow.android.listener.DownloadListener;

import offerwall.Offers;

import org.json.JSONArray;

public class DOW {
	private static DOW instance;
	private DownloadListener downloadListener;

	public static synchronized DOW getInstance(Context context) {
		if (instance == null) {
			instance = new DOW();
		}
		return instance;
	}

	/** Reports success once the offers can be read. */
	public void init(String userId, final DLoadListener listener) {
		listener.onStart();
		Offers.post(new Runnable() {
			@Override
			public void run() {
				if (Offers.of("dow") != null) {
					listener.onSuccess();
				} else {
					listener.onFail();
				}
			}
		});
	}

	/** The stand-in keeps no wall session. */
	public void onAOWLaunch() {
	}

	/** The stand-in keeps no wall session. */
	public void onAOWExit() {
	}

	/** The stand-in reports no missions. */
	public void addMissionListener(Context context, DataListener listener) {
	}

	/** All offers; the stand-in has one page. */
	public void getNormalAdList(Context context, int page, DataListener listener) {
		list(listener);
	}

	/** The offers with sign-in tasks; the stand-in has one page. */
	public void getReopenAdList(Context context, int page, DataListener listener) {
		list(listener);
	}

	private void list(final DataListener listener) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				JSONArray offers = Offers.of("dow");
				if (offers == null) {
					listener.onError("offers unavailable");
				} else {
					listener.onResponse(Offers.maps(offers));
				}
			}
		});
	}

	public void registerDownLoadListener(DownloadListener listener) {
		downloadListener = listener;
	}

	/** Downloads the offer's APK, reporting progress to the registered listener. */
	public void download(Context context, final int id, String packageName) {
		JSONArray offers = Offers.of("dow");
		String url = null;
		for (int i = 0; offers != null && i < offers.length(); i++) {
			if (offers.optJSONObject(i).optInt("id") == id) {
				url = offers.optJSONObject(i).optString("apk");
			}
		}
		if (url == null) {
			fail(id, "no such offer");
			return;
		}
		Offers.fetch(context, url, new Offers.Fetch() {
			@Override
			public void onProgress(long total, long done) {
				if (downloadListener != null) {
					downloadListener.onProgressChange(id, total, done);
				}
			}

			@Override
			public void onDone(File file) {
			}

			@Override
			public void onFail(String message) {
				fail(id, message);
			}
		});
	}

	private void fail(final int id, final String message) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				if (downloadListener != null) {
					downloadListener.onDownloadFailed(id, message);
				}
			}
		});
	}
}
