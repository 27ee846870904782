/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its toast, which shows on the main thread
 * whatever thread asks. */
package aga.fdf.grd.libs.adsbase.ui.widget;

import android.content.Context;
import android.widget.Toast;

import offerwall.Offers;

public class ToastHelper {
	private final Context context;
	private final String text;
	private final int duration;

	private ToastHelper(Context context, String text, int duration) {
		this.context = context;
		this.text = text;
		this.duration = duration;
	}

	public static ToastHelper makeText(Context context, String text, int duration) {
		return new ToastHelper(context, text, duration);
	}

	public void show() {
		Offers.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, text, duration).show();
			}
		});
	}
}
