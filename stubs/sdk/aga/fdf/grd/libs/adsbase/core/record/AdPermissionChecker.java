/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its permission check: the app must declare INTERNET. */
package aga.fdf.grd.libs.adsbase.core.record;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

public class AdPermissionChecker {
	public static boolean checkPermission(Context context, Activity activity) {
		try {
			String[] permissions = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS).requestedPermissions;
			return permissions != null && Arrays.asList(permissions).contains(Manifest.permission.INTERNET);
		} catch (Exception e) {
			return false;
		}
	}
}
