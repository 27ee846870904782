// Stand-in for the Umeng social SDK's UMSocialService. No platform is reached: sign-in completes at
// once with an identity made from this device and the platform, and a share reports the post sent.
// Callbacks run synchronously on the caller's thread.
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;

public class UMSocialService {

	private static final String AVATAR = "http://www.giftshop.example/giftservice/files/avatar.png";

	public void setShareContent(String content) {
		// nothing here reads the content back: the share goes nowhere
	}

	public void doOauthVerify(Context context, SHARE_MEDIA platform, UMAuthListener listener) {
		listener.onStart(platform);
		String id = userId(context, platform);
		Bundle value = new Bundle();
		value.putString("uid", id);
		value.putString("openid", id);
		listener.onComplete(value, platform);
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, UMDataListener listener) {
		listener.onStart();
		String id = userId(context, platform);
		String name = platform.name() + "_" + id.substring(id.length() - 6);
		Map<String, Object> info = new HashMap<String, Object>();
		if (platform == SHARE_MEDIA.QQ) {
			info.put("screen_name", name);
			info.put("profile_image_url", AVATAR);
		} else {
			info.put("nickname", name);
			info.put("headimgurl", AVATAR);
		}
		listener.onComplete(200, info);
	}

	public void postShare(Context context, SHARE_MEDIA platform, SnsPostListener listener) {
		listener.onStart();
		listener.onComplete(platform, 200, new SocializeEntity());
	}

	public void openShare(Activity activity, SnsPostListener listener) {
		// Umeng's own openShare opens a panel for the user to pick a platform; this stub posts to
		// WEIXIN every time, with no panel.
		postShare(activity, SHARE_MEDIA.WEIXIN, listener);
	}

	/** A stable id for this device on this platform. */
	private static String userId(Context context, SHARE_MEDIA platform) {
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(device)) {
			device = Build.SERIAL + Build.FINGERPRINT;
		}
		return platform.name().toLowerCase() + String.format("%08x", device.hashCode());
	}
}
