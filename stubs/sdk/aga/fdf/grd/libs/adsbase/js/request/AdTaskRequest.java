/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): a download task handed to AdCacheManager. */
package aga.fdf.grd.libs.adsbase.js.request;

import aga.fdf.grd.libs.adsbase.ad.info.AdObjectInfo;

public class AdTaskRequest {
	private AdObjectInfo adObjectInfo;
	AdRequestInfo requestInfo;
	int adSource, duration;
	boolean flagOne, flagTwo, flagThree;
	String extraText;

	public AdObjectInfo getAdObjectInfo() {
		return adObjectInfo;
	}

	public void setAdObjectInfo(AdObjectInfo adObjectInfo) {
		this.adObjectInfo = adObjectInfo;
	}

	public void setRequestInfo(AdRequestInfo requestInfo) {
		this.requestInfo = requestInfo;
	}

	public void setAdSource(int adSource) {
		this.adSource = adSource;
	}

	public void setFlagOne(boolean flag) {
		flagOne = flag;
	}

	public void setFlagTwo(boolean flag) {
		flagTwo = flag;
	}

	public void setFlagThree(boolean flag) {
		flagThree = flag;
	}

	public void setExtraText(String extraText) {
		this.extraText = extraText;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}
}
