package com.umeng.socialize.sso;

/** Stand-in for Umeng socialize's Sina Weibo SSO handler (see UMSsoHandler). */
public class SinaSsoHandler extends UMSsoHandler {
	public static final int REQUEST_CODE = 0x5A1;

	@Override
	public int getRequestCode() {
		return REQUEST_CODE;
	}
}
