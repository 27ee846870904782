/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the device info. The app key is not in the tree: it is empty. */
package aga.fdf.grd.libs.adsbase.core.device.info;

import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {
	private static String deviceId = "";

	public static void init(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId = id == null ? "" : id;
	}

	public static String getDeviceId() {
		return deviceId;
	}

	public static String getAppKey() {
		return "";
	}
}
