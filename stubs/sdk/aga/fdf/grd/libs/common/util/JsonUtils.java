/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its JSON helper, which swallows JSONException. */
package aga.fdf.grd.libs.common.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static void put(JSONObject json, String key, int value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
		}
	}

	public static void put(JSONObject json, String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
		}
	}
}
