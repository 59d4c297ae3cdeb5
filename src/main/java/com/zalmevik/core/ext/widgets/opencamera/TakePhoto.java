/*
 * Trampoline activity that starts MainActivity with the TAKE_PHOTO extra set to true and brought
 * to front, then finishes itself at once so it does not stay on the back stack.
 */
package com.zalmevik.core.ext.widgets.opencamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class TakePhoto extends Activity {
	private static final String TAG = "TakePhoto";
	public final static String TAKE_PHOTO = "com.zalmevik.core.ext.widgets.opencamera.TAKE_PHOTO";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent newintent = new Intent(this, MainActivity.class);
		newintent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		newintent.putExtra(TAKE_PHOTO, true);
		startActivity(newintent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
