/*
 * Fills app-wide static state when the process starts: creates the image directory that
 * ImageLoader reads and writes, decodes the tm drawable once, and converts 90 and 105 dp to pixels
 * for this screen.
 */
package com.bravevel.libaozhushou.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bravevel.libaozhushou.MainActivity;
import com.bravevel.libaozhushou.R;

import java.io.File;

public class MyApp extends Application {
	public static File imageFile;
	public static MainActivity mainActivity;
	public static Bitmap tm;
	public static String name;
	public static String photo;
	public static String userid;
	public static String nowScore;
	public static int dp90,dp105;
	public static boolean FromXSRW;
	@Override
	public void onCreate() {
		super.onCreate();
		imageFile = Utils.getDiskCacheDir(this, "image");
		if (!imageFile.exists()) {
			imageFile.mkdirs();
		}
		tm = BitmapFactory.decodeResource(getResources(),
				R.drawable.tm);
		dp90 = Utils.dip2px(this, 90);
		dp105 = Utils.dip2px(this, 105);
	}
}
