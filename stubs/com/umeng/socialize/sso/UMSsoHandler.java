package com.umeng.socialize.sso;

import android.content.Intent;

/**
 * Stand-in for Umeng socialize's single-sign-on handler. The stand-in's sign-in completes without
 * starting another app, so no SSO result ever comes back and authorizeCallBack has nothing to do.
 */
public abstract class UMSsoHandler {
	public abstract int getRequestCode();

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
