/*
 * Opens the camera activity, and on RESULT_OK forwards its extras plus isShow = true to a new
 * AddTravel_chapters screen. It finishes itself whatever the result.
 */
package com.zalmevik.ui.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalmevik.core.ext.widgets.opencamera.MainActivity;

/**
 * 拍照记录：打开相机，拍到的照片（camera、count、img0..n）交给新记录 AddTravel_chapters。
 */
public class CameraActivity extends Activity {
	private static final int REQUEST_CAMERA = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is recreated with saved state the camera was already launched, so it
		// is not started twice.
		if (savedInstanceState == null) {
			startActivityForResult(new Intent(this, MainActivity.class), REQUEST_CAMERA);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK && data != null) {
			Intent intent = new Intent(this, AddTravel_chapters.class);
			intent.putExtras(data);
			intent.putExtra("isShow", true);
			startActivity(intent);
		}
		finish();
	}
}
