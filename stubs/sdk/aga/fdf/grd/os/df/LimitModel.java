/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the install cap. */
package aga.fdf.grd.os.df;

public class LimitModel {
	private final int installLimit;
	private final int installTimes;

	public LimitModel(int installLimit, int installTimes) {
		this.installLimit = installLimit;
		this.installTimes = installTimes;
	}

	public int getInstallLimit() {
		return installLimit;
	}

	public int getInstallTimes() {
		return installTimes;
	}
}
