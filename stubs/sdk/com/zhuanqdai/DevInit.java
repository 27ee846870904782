/* Stand-in for the com.zhuanqdai offer-wall SDK (outside SDK, not rebuilt): the wall itself.
 * Offers come from stubs/sdk/offers.json ("zhuanqdai"): maps with name, size, number (hundredths),
 * icon, text, setup_tips, pack_name and apk; each offer's "tasks" (task_id, task_type "0" sign /
 * "1" time / "2" install, text, number, date_diff "0" today / "1" tomorrow) make the task list.
 * A download fetches the offer's APK and then reports the reward of the offer or task. */
package com.zhuanqdai;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import offerwall.Offers;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevInit {
	public static void getList(Context context, final int page, final int size, final GetAdListListener listener) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				JSONArray offers = Offers.of("zhuanqdai");
				if (offers == null) {
					listener.getAdListFailed("offers unavailable");
					return;
				}
				List<Map<String, Object>> list = Offers.maps(offers);
				for (Map<String, Object> map : list) {
					map.remove("tasks");
				}
				listener.getAdListSucceeded(Offers.page(list, page, size));
			}
		});
	}

	public static void getTaskAdList(Context context, final GetAdTaskListListener listener) {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				JSONArray offers = Offers.of("zhuanqdai");
				if (offers == null) {
					listener.getAdListFailed("offers unavailable");
					return;
				}
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < offers.length(); i++) {
					JSONObject offer = offers.optJSONObject(i);
					JSONArray tasks = offer.optJSONArray("tasks");
					for (Map<String, Object> task : Offers.maps(tasks == null ? new JSONArray() : tasks)) {
						task.put("name", offer.optString("name"));
						task.put("icon", offer.optString("icon"));
						list.add(task);
					}
				}
				listener.getAdListSucceeded(list);
			}
		});
	}

	/** ADLIST finds the offer by its name, the task lists find the task by its task_id. */
	public static void download(Context context, String nameOrTaskId, AdType type, final OnAddPointsListener listener) {
		JSONArray offers = Offers.of("zhuanqdai");
		String url = null, name = null;
		int points = 0;
		for (int i = 0; offers != null && i < offers.length(); i++) {
			JSONObject offer = offers.optJSONObject(i);
			if (type == AdType.ADLIST && offer.optString("name").equals(nameOrTaskId)) {
				url = offer.optString("apk");
				name = offer.optString("name");
				points = offer.optInt("number");
			}
			JSONArray tasks = offer.optJSONArray("tasks");
			for (int j = 0; type != AdType.ADLIST && tasks != null && j < tasks.length(); j++) {
				if (tasks.optJSONObject(j).optString("task_id").equals(nameOrTaskId)) {
					url = offer.optString("apk");
					name = offer.optString("name");
					points = tasks.optJSONObject(j).optInt("number");
				}
			}
		}
		if (url == null) {
			listener.addPointsFailed("no such offer");
			return;
		}
		final String adName = name;
		final int reward = points;
		Offers.fetch(context, url, new Offers.Fetch() {
			@Override
			public void onProgress(long total, long done) {
			}

			@Override
			public void onDone(File file) {
				listener.addPointsSucceeded(String.valueOf(System.currentTimeMillis()), adName, reward);
			}

			@Override
			public void onFail(String message) {
				listener.addPointsFailed(message);
			}
		});
	}
}
