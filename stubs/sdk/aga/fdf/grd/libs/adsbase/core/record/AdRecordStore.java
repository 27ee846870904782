/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the request infos of task apps, kept in memory by package name. */
package aga.fdf.grd.libs.adsbase.core.record;

import aga.fdf.grd.libs.adsbase.js.request.AdRequestInfo;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdRecordStore {
	private static final Map<String, AdRequestInfo> infos = new HashMap<String, AdRequestInfo>();

	public static synchronized void saveRequestInfo(Context context, String packageName, AdRequestInfo info) {
		infos.put(packageName, info);
	}

	public static synchronized boolean hasRecord(Context context, String packageName) {
		return infos.containsKey(packageName);
	}
}
