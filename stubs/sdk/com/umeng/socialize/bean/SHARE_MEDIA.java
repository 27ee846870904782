// Stand-in for the Umeng social SDK's SHARE_MEDIA: the platforms the app signs in or shares with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, WEIXIN, WEIXIN_CIRCLE, QZONE
}
