/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its array helper. */
package aga.fdf.grd.libs.common.util;

public class ArrayUtils {
	/** True when the array has items and none of them is null or empty. */
	public static boolean isNotEmpty(String... array) {
		if (array == null || array.length == 0) {
			return false;
		}
		for (String s : array) {
			if (s == null || s.length() == 0) {
				return false;
			}
		}
		return true;
	}
}
