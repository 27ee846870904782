/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its package check. */
package aga.fdf.grd.libs.common.system;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageChecker {
	public static boolean isInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
