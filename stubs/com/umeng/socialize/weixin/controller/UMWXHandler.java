package com.umeng.socialize.weixin.controller;

import android.content.Context;

/**
 * Stand-in for Umeng socialize's WeChat handler. The stand-in service signs in and shares on every
 * platform without a WeChat app, so adding the handler has nothing to set up.
 */
public class UMWXHandler {
	private boolean toCircle;

	public UMWXHandler(Context context, String appId, String appSecret) {
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	public void addToSocialSDK() {
	}
}
