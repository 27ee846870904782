/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its request signature. Nothing is decoded: the value is empty. */
package aga.fdf.grd.os.df.constants;

public class KeyPairs {
	public static String buildThirdPair() {
		return "";
	}
}
