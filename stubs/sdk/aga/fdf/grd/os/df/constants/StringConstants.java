/* Stand-in for the aga.fdf.grd offer-wall SDK (outside SDK, not rebuilt): its hidden texts.
 * Nothing is decoded and no text is made up: each value is empty. */
package aga.fdf.grd.os.df.constants;

public class StringConstants {
	public static String getEmptyAdObjectText() {
		return "";
	}

	public static String getApkUrlCheckText() {
		return "";
	}

	public static String getBackupUrlCheckText() {
		return "";
	}

	public static String getNullRequestInfoText() {
		return "";
	}

	public static String getLaunchErrorText() {
		return "";
	}
}
