/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): the listener of the install cap. */
package aga.fdf.grd.os.df;

public interface AdDownloadLimitListener {
	void onReachAdDownloadMaxLimit();
}
