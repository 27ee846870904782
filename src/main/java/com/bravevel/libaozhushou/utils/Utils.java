/*
 * Static helpers with no shared state, each taking the Context or view it works on. They cover
 * screen and bar sizes, device identifiers with empty-string fallbacks, EditText checks, bitmap
 * decoding with power-of-two downscaling, a countdown formatter, the cache file location, and
 * checks and launches of installed apps by package name. UpdateManager takes its download target
 * from getDiskCacheDir and reports failure through toast.
 */
package com.bravevel.libaozhushou.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;

/**
 * Static helpers shared by the screens: device ids, sizes, input checks, images, apps and toasts.
 */
public class Utils {

	public static void toast(String msg, Context context) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static int getStatusHeight(Context context) {
		// Looks up the platform's status_bar_height dimension by name; returns 0 when the resource
		// is absent.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}

	public static boolean translucentStatus(Activity activity) {
		// The translucent status flag exists from KitKat on; the result tells the caller whether
		// the window got it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			return true;
		}
		return false;
	}

	public static int getActionBarSize(Context context) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
			return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
		}
		// Falls back to 48dp when the theme has no action bar size.
		return dip2px(context, 48);
	}

	public static String getImei(Context context) {
		String id = null;
		try {
			// An exception from the telephony service is ignored and, like a null or empty id,
			// falls through to the Android ID; the result is never null.
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
		}
		if (id == null || id.length() == 0) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id == null ? "" : id;
	}

	public static String getLocalMacAddress(Context context) {
		String mac = null;
		try {
			WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			// Returns "" rather than null when the Wi-Fi service, its connection info or the
			// address is missing.
			mac = info == null ? null : info.getMacAddress();
		} catch (Exception e) {
		}
		return mac == null ? "" : mac;
	}

	public static boolean isSim(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return manager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static int dip2px(Context context, float dp) {
		// Rounds to nearest: 10dp at density 1.5 gives 15.5, cast to 15; 11dp gives 17.0, so 17.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static boolean checkIsEmpty(EditText edit) {
		// Only whitespace counts as empty, since the text is trimmed.
		return edit.getText().toString().trim().length() == 0;
	}

	public static boolean checkIsPhone(EditText edit) {
		// The trimmed text must be exactly 11 digits starting with 1.
		return edit.getText().toString().trim().matches("1\\d{10}");
	}

	public static boolean checkEqual(EditText edit1, EditText edit2) {
		// Compares untrimmed text, so a trailing space makes two entries differ.
		return edit1.getText().toString().equals(edit2.getText().toString());
	}

	public static Bitmap filterImage(String path) {
		return BitmapFactory.decodeFile(path);
	}

	// Decodes the file scaled down by a power of two until it fits w x h.
	public static Bitmap filterImage(int w, int h, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the image size into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Doubles the sample while halving once more would still reach w or h in either dimension.
		// For example, 4000x3000 into 1000x1000 stops at 4 (1000x750), since at 8 both sides fall
		// below 1000. A zero or negative w or h keeps sample 1.
		while (w > 0 && h > 0 && (options.outWidth / (sample * 2) >= w || options.outHeight / (sample * 2) >= h)) {
			sample *= 2;
		}
		return filterImage(path, sample);
	}

	public static Bitmap filterImage(String path, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	// Countdown text "mm:ss:hh" (minutes, seconds, hundredths) for the milliseconds left.
	public static String gernateTime(long millisLeft) {
		if (millisLeft < 0) {
			millisLeft = 0;
		}
		// Minutes are not capped at 60. For example, 125430 ms gives 2, then 125 % 60 = 5, then
		// 12543 % 100 = 43, so "02:05:43".
		return String.format("%02d:%02d:%02d", millisLeft / 60000, millisLeft / 1000 % 60, millisLeft / 10 % 100);
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}

	public static File getDiskCacheDir(Context context, String name) {
		File dir = null;
		// Prefers the app's external cache while storage is mounted; getExternalCacheDir can still
		// be null, so the internal cache is the fallback.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dir = context.getExternalCacheDir();
		}
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, name);
	}

	public static boolean isAppInstalled(String pkg, Context context) {
		try {
			context.getPackageManager().getPackageInfo(pkg, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isIntalledApp(Context context, String pkg) {
		return isAppInstalled(pkg, context);
	}

	public static void toWeixin(Context context) {
		launch(context, "com.tencent.mm");
	}

	public static void toQQ(Context context) {
		launch(context, "com.tencent.mobileqq");
	}

	private static void launch(Context context, String pkg) {
		// Does nothing when the package is not installed or has no launcher activity; NEW_TASK
		// lets a non-activity context start it.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
