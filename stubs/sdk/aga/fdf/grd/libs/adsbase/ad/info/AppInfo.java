/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an ad's app. */
package aga.fdf.grd.libs.adsbase.ad.info;

public class AppInfo {
	String appName, packageName;

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
