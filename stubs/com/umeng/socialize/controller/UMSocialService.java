package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Umeng socialize's UMSocialService. There is no sign-in/share service, and it is
 * deterministic: an OAuth always completes for the chosen platform with uid = openid =
 * "<platform>_<hex hash of the app package>", the user info gives that id with the nickname
 * "<platform>用户" and an empty picture URL, and a share always reports success (eCode OK = 200). onStart is called
 * at once, the result afterwards on the main looper.
 */
public class UMSocialService {
	/** Status/eCode handed to UMDataListener and SnsPostListener onComplete: success. */
	public static final int OK = 200;

	private final SocializeConfig config = new SocializeConfig();
	private String shareContent;
	private UMImage shareImage;

	public SocializeConfig getConfig() {
		return config;
	}

	public void doOauthVerify(Context context, final SHARE_MEDIA platform, final SocializeListeners.UMAuthListener listener) {
		listener.onStart(platform);
		final Bundle value = new Bundle();
		value.putString("uid", uid(context, platform));
		value.putString("openid", uid(context, platform));
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(value, platform);
			}
		});
	}

	public void getPlatformInfo(Context context, SHARE_MEDIA platform, final SocializeListeners.UMDataListener listener) {
		listener.onStart();
		final Map<String, Object> info = new HashMap<String, Object>();
		info.put("uid", uid(context, platform));
		info.put("openid", uid(context, platform));
		info.put("screen_name", platform + "用户");
		info.put("nickname", platform + "用户");
		info.put("profile_image_url", "");
		info.put("headimgurl", "");
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(OK, info);
			}
		});
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareImage(UMImage image) {
		shareImage = image;
	}

	public String getShareContent() {
		return shareContent;
	}

	public UMImage getShareImage() {
		return shareImage;
	}

	public void postShare(Context context, final SHARE_MEDIA platform, final SocializeListeners.SnsPostListener listener) {
		listener.onStart();
		post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, OK);
			}
		});
	}

	private static String uid(Context context, SHARE_MEDIA platform) {
		return platform + "_" + Integer.toHexString(context.getPackageName().hashCode());
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
