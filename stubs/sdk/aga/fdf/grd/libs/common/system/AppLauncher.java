/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its app launcher. */
package aga.fdf.grd.libs.common.system;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.URISyntaxException;

public class AppLauncher {
	/** Starts the package's launcher activity, if it has one. */
	public static void launch(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	/** Starts the intent URI, parsed with Intent.parseUri(uri, flags). */
	public static void launch(Context context, String uri, int flags, Bundle options) throws URISyntaxException {
		Intent intent = Intent.parseUri(uri, flags);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent, options);
	}
}
