/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its click statistics. The stand-in sends no statistics. */
package aga.fdf.grd.os.stats.click.core;

import android.content.Context;

public class ClickTracker {
	public static void track(Context context) {
	}
}
