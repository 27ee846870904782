/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its hidden messages.
 * Nothing is decoded and no text is made up: the value is empty. */
package aga.fdf.grd.libs.adsbase.text;

public class MessageConstants {
	public static String getMaxLimitMessage() {
		return "";
	}
}
