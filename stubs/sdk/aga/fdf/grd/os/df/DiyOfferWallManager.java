/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its offer-wall manager.
 * Offers and the install cap come from stubs/sdk/offers.json ("aga", "agaInstallLimit"); a click goes to the
 * app's AdDownloadManager. */
package aga.fdf.grd.os.df;

import android.app.Activity;
import android.content.Context;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import offerwall.Offers;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiyOfferWallManager {
	/** Listeners told of download events by InstallTracker. */
	static final List<DiyAppNotify> listeners = new CopyOnWriteArrayList<DiyAppNotify>();
	/** The ad ids of the downloads the stand-in completed, one entry each, told by InstallTracker. */
	static final List<Integer> downloaded = new CopyOnWriteArrayList<Integer>();
	private static DiyOfferWallManager instance;
	private final Context context;

	private DiyOfferWallManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DiyOfferWallManager getInstance(Context context) {
		if (instance == null) {
			instance = new DiyOfferWallManager(context);
		}
		return instance;
	}

	/** Page `page` (from 1) of `size` offers; the stand-in has one list, whatever the type. */
	public void loadOfferWallAdList(int type, final int page, final int size, final AppSummaryDataInterface listener) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				JSONArray offers = Offers.of("aga");
				if (offers == null) {
					listener.onLoadAppSumDataFailed();
					return;
				}
				AppSummaryObjectList all = new AppSummaryObjectList();
				for (int i = 0; i < offers.length(); i++) {
					all.add(new AppSummaryObject(offers.optJSONObject(i)));
				}
				AppSummaryObjectList list = new AppSummaryObjectList();
				list.addAll(Offers.page(all, page, size));
				listener.onLoadAppSumDataSuccess(context, list);
			}
		});
	}

	public void registerListener(DiyAppNotify listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void loadAppDetailData(final AppSummaryObject summary, final AppDetailDataInterface listener) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				listener.onLoadAppDetailDataSuccess(context, new AppDetailObject(summary.json));
			}
		});
	}

	public void openOrDownloadApp(Activity activity, AppDetailObject detail) {
		AdDownloadManager.getInstance(context).onAdClick(activity, detail, null);
	}

	/** The wall's install cap ("agaInstallLimit" in offers.json) and, as times used, the completed downloads of
	 * its status-1 offers; null when the file cannot be read. */
	public LimitModel getLimitInfo() {
		JSONObject file = Offers.file();
		if (file == null) {
			return null;
		}
		JSONArray offers = file.optJSONArray("aga");
		int times = 0;
		for (int i = 0; i < offers.length(); i++) {
			if (offers.optJSONObject(i).optInt("adTaskStatus") == 1) {
				times += Collections.frequency(downloaded, offers.optJSONObject(i).optInt("adId"));
			}
		}
		return new LimitModel(file.optInt("agaInstallLimit"), times);
	}
}
