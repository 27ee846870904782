/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): an ad's switches. */
package aga.fdf.grd.libs.adsbase.ad.info;

public class AdSwitches {
	boolean clickEnabled, installEnabled;

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setInstallEnabled(boolean enabled) {
		installEnabled = enabled;
	}
}
