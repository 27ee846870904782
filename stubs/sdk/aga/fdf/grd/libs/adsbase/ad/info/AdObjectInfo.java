/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an ad's data in a download task. */
package aga.fdf.grd.libs.adsbase.ad.info;

public class AdObjectInfo {
	private final String adId;
	final int type;
	AppInfo appInfo;
	private DownloadInfo downloadInfo;
	AdSwitches switches;

	public AdObjectInfo(String adId, int type) {
		this.adId = adId;
		this.type = type;
	}

	public String getAdId() {
		return adId;
	}

	public DownloadInfo getDownloadInfo() {
		return downloadInfo;
	}

	public void setAppInfo(AppInfo appInfo) {
		this.appInfo = appInfo;
	}

	public void setDownloadInfo(DownloadInfo downloadInfo) {
		this.downloadInfo = downloadInfo;
	}

	public void setSwitches(AdSwitches switches) {
		this.switches = switches;
	}
}
