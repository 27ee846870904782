/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the request info of an ad task. */
package aga.fdf.grd.libs.adsbase.js.request;

public class AdRequestInfo {
	String signature, deviceId, appKey, json;
	int type;

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setJson(String json) {
		this.json = json;
	}
}
