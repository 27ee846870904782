/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the usage record of a task app. */
package aga.fdf.grd.libs.adsbase.core.record;

public class AdRecord {
	String packageName, appName, extraText;
	int duration, type;

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}
}
