package com.bravevel.libaozhushou.utils;

import android.app.Activity;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * The one share/sign-in controller of the app and the share content it posts.
 */
public class YoumengShare {

	/**
	 * Created once per process and shared by every caller.
	 */
	public static UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	public static void configPlatforms(String url, String content, String title, Activity activity) {
		// The share text is content, one space, then url.
		mController.setShareContent(content + " " + url);
	}
}
