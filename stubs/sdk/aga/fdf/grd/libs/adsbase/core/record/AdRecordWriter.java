/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the writer of usage records. */
package aga.fdf.grd.libs.adsbase.core.record;

import android.content.Context;

public class AdRecordWriter {
	public static void write(Context context, AdRecord record) {
		AdRecordDatabase database = AdRecordDatabase.getInstance(context);
		synchronized (database) {
			database.records.put(record.packageName, record);
		}
	}
}
