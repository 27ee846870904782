/* Stand-in for the com.cytenor offer-wall SDK (outside SDK, not rebuilt): its entry point.
 * Tasks come from stubs/sdk/offers.json ("cytenor", ZhuoenTask's field names); a download binds the
 * app's ZhuoenService and hands it the task, this stand-in's app id and the app's user id. */
package com.cytenor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;

import offerwall.Offers;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZhuoEnAd {
	/** The app id this stand-in reports to the SDK's server. */
	public static final String APP_ID = "zhuoen-standin";
	private static ZhuoEnAd instance;

	public interface GetAdListListener {
		void getAdListSucceeded(List<ZhuoenTask> list);

		void getAdListFailed(String errorMessage);
	}

	public interface GetAdTaskListListener {
		void getAdListSucceeded(List<ZhuoenTask> list);

		void getAdListFailed(String errorMessage);
	}

	/** Told with (name, packname, point) once ZhuoenService's FinishAdTask succeeds. */
	public interface OnAddPointsListener {
		void addZnPointsSucceeded(String name, String packname, String points);

		void addZnPointsFailed(String errorMessage);
	}

	public static synchronized ZhuoEnAd getInstance() {
		if (instance == null) {
			instance = new ZhuoEnAd();
		}
		return instance;
	}

	/** Tasks from the data file; with todayOnly, only those of days "0". Null when it cannot be read. */
	private static List<ZhuoenTask> tasks(boolean todayOnly) {
		JSONArray items = Offers.of("cytenor");
		if (items == null) {
			return null;
		}
		List<ZhuoenTask> list = new ArrayList<ZhuoenTask>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject o = items.optJSONObject(i);
			if (!todayOnly || "0".equals(o.optString("days"))) {
				list.add(new ZhuoenTask(o.optString("adid"), o.optString("taskid"), o.optString("adtype"),
						o.optString("name"), o.optString("packname"), o.optString("logo"), o.optString("description"),
						o.optString("size"), o.optString("text"), o.optString("starttips"), o.optString("point"),
						o.optString("unit"), o.optString("days"), o.optString("finishtime"), o.optString("applink"),
						o.optString("tasktype")));
			}
		}
		return list;
	}

	/** The download tasks doable today, page `page` (from 1) of `size`. */
	public void getCommAdList(Context context, final int page, final int size, final GetAdListListener listener) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				List<ZhuoenTask> list = tasks(true);
				if (list == null) {
					listener.getAdListFailed("offers unavailable");
				} else {
					listener.getAdListSucceeded(Offers.page(list, page, size));
				}
			}
		});
	}

	/** Every task, today's (days "0") and tomorrow's (days "1"). */
	public void getDeepAdList(Context context, final GetAdTaskListListener listener) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				List<ZhuoenTask> list = tasks(false);
				if (list == null) {
					listener.getAdListFailed("offers unavailable");
				} else {
					listener.getAdListSucceeded(list);
				}
			}
		});
	}

	public void download(final Context context, final ZhuoenTask task, final OnAddPointsListener listener) {
		final String userId = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("userId", "");
		context.getApplicationContext().bindService(new Intent(context, ZhuoenService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (binder instanceof ZhuoenService.ZhuoenBinder) {
					((ZhuoenService.ZhuoenBinder) binder).getService().download(context, task, listener, APP_ID, userId);
				} else if (listener != null) {
					listener.addZnPointsFailed("service unavailable");
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
	}
}
