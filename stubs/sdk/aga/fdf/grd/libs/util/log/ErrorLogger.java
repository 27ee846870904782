/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its error log. */
package aga.fdf.grd.libs.util.log;

import android.util.Log;

import java.util.Arrays;

public class ErrorLogger {
	public static void log(String message, Object... args) {
		Log.e("ErrorLogger", message + Arrays.toString(args));
	}
}
