/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the usage records, kept in memory by package name. */
package aga.fdf.grd.libs.adsbase.core.record;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AdRecordDatabase {
	private static AdRecordDatabase instance;
	final Map<String, AdRecord> records = new HashMap<String, AdRecord>();

	public static synchronized AdRecordDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new AdRecordDatabase();
		}
		return instance;
	}

	public synchronized AdRecord findRecord(String packageName) {
		return records.get(packageName);
	}
}
