/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its initialisation: reads the device info. */
package aga.fdf.grd.os.setup;

import aga.fdf.grd.libs.adsbase.core.device.info.DeviceInfo;

import android.content.Context;

public class SdkInitializer {
	public static void init(Context context) {
		DeviceInfo.init(context);
	}
}
