/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an ad's download addresses. */
package aga.fdf.grd.libs.adsbase.ad.info;

public class DownloadInfo {
	int versionCode;
	private String url, backupUrl;

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getBackupUrl() {
		return backupUrl;
	}

	public void setBackupUrl(String backupUrl) {
		this.backupUrl = backupUrl;
	}
}
