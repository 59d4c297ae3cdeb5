/*
 * Answers camera count and facing through the deprecated android.hardware.Camera API, so the
 * deprecation warning is suppressed for the whole class.
 */
package com.zalmevik.core.ext.widgets.opencamera.CameraController;

import android.hardware.Camera;

@SuppressWarnings("deprecation")
public class CameraControllerManager1 extends CameraControllerManager {
	private static final String TAG = "CameraControllerManager1";

	@Override
	public int getNumberOfCameras() {
		return Camera.getNumberOfCameras();
	}

	@Override
	public boolean isFrontFacing(int cameraId) {
		boolean result = false;
		try {
			Camera.CameraInfo camera_info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, camera_info);
			if (camera_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				result = true;
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return result;
	}
}
