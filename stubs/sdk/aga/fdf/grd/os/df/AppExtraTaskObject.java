/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an offer's extra task. */
package aga.fdf.grd.os.df;

import org.json.JSONObject;

public class AppExtraTaskObject {
	private final JSONObject json;

	AppExtraTaskObject(JSONObject json) {
		this.json = json;
	}

	public String getAdText() {
		return json.optString("adText");
	}

	/** In hundredths of a yuan. */
	public int getPoints() {
		return json.optInt("points");
	}

	/** 1: doable today; 0: tomorrow. */
	public int getStatus() {
		return json.optInt("status");
	}

	/** 3: the task app must run for getDurationSeconds(). */
	public int getEffMode() {
		return json.optInt("effMode");
	}

	public int getDurationSeconds() {
		return json.optInt("durationSeconds");
	}
}
