/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an offer's detail: its summary plus download data. The stand-in has one download address (key "apk"). */
package aga.fdf.grd.os.df;

import org.json.JSONObject;

public class AppDetailObject extends AppSummaryObject {
	AppDetailObject(JSONObject json) {
		super(json);
	}

	/** 0: download or open the app. */
	public int getAdForm() {
		return json.optInt("adForm", 0);
	}

	public String getAdKey() {
		return json.optString("adKey");
	}

	public int getAdDuration() {
		return json.optInt("adDuration");
	}

	public String getAdExtraText() {
		return json.optString("adExtraText");
	}

	public String getUrl() {
		return json.optString("apk");
	}

	public String getApkDownloadUrl() {
		return json.optString("apk");
	}

	public String getBackupDownloadUrl() {
		return json.optString("apk");
	}

	public String getGoogleAdDownloadUrl() {
		return json.optString("apk");
	}

	public int getVersionCode() {
		return json.optInt("versionCode", 1);
	}

	public int getClickSwitch() {
		return json.optInt("clickSwitch", 1);
	}

	public int getInstallSwitch() {
		return json.optInt("installSwitch", 1);
	}

	/** The stand-in has one ad source. */
	public int getAdSource() {
		return 0;
	}
}
