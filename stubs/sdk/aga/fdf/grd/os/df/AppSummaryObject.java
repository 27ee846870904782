/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an offer of the list, read from its item in stubs/sdk/offers.json. */
package aga.fdf.grd.os.df;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSummaryObject {
	final JSONObject json;

	AppSummaryObject(JSONObject json) {
		this.json = json;
	}

	public int getAdId() {
		return json.optInt("adId");
	}

	public String getAppName() {
		return json.optString("appName");
	}

	public String getPackageName() {
		return json.optString("packageName");
	}

	public String getIconUrl() {
		return json.optString("iconUrl");
	}

	public String getAppSize() {
		return json.optString("appSize");
	}

	public String getAdSlogan() {
		return json.optString("adSlogan");
	}

	public String getTaskSteps() {
		return json.optString("taskSteps");
	}

	/** In hundredths of a yuan. */
	public int getPoints() {
		return json.optInt("points");
	}

	/** 1: the main task can be done; 4: only extra tasks. */
	public int getAdTaskStatus() {
		return json.optInt("adTaskStatus");
	}

	public AppExtraTaskObjectList getExtraTaskList() {
		AppExtraTaskObjectList list = new AppExtraTaskObjectList();
		JSONArray tasks = json.optJSONArray("extraTasks");
		for (int i = 0; tasks != null && i < tasks.length(); i++) {
			list.add(new AppExtraTaskObject(tasks.optJSONObject(i)));
		}
		return list;
	}
}
