/*
 * Wraps one android.hardware.Camera for a portrait screen and turns its failures into
 * CameraControllerException. The constructor opens the camera and sets the preview and JPEG
 * orientation from its CameraInfo. Callers then set the preview display, start the preview, take
 * pictures and release the camera in that order.
 */
package com.zalmevik.core.ext.widgets.opencamera.CameraController;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/** 基于 android.hardware.Camera 的 CameraController，预览和照片按竖屏方向。 */
@SuppressWarnings("deprecation")
public class CameraController1 extends CameraController {
	private final int cameraId;
	private Camera camera;

	public CameraController1(int cameraId) throws CameraControllerException {
		this.cameraId = cameraId;
		try {
			camera = Camera.open(cameraId);
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(cameraId, info);
			// A front camera gets (360 - orientation) % 360 and a back camera gets its orientation
			// unchanged. For example, front 270 gives 90 and back 90 stays 90.
			camera.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
					? (360 - info.orientation) % 360 : info.orientation);
			Camera.Parameters parameters = camera.getParameters();
			// The rotation parameter is applied to the JPEG, so saved photos come out portrait
			// like the preview.
			parameters.setRotation(info.orientation);
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			// If open succeeded but a later step threw, the camera is released so it is not left
			// held.
			if (camera != null) {
				camera.release();
			}
			throw new CameraControllerException();
		}
	}

	@Override
	public int getCameraId() {
		return cameraId;
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder holder) throws CameraControllerException {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			throw new CameraControllerException();
		}
	}

	@Override
	public void startPreview() throws CameraControllerException {
		try {
			camera.startPreview();
		} catch (RuntimeException e) {
			throw new CameraControllerException();
		}
	}

	@Override
	public void stopPreview() {
		camera.stopPreview();
	}

	@Override
	public void takePicture(final PictureCallback callback) {
		// The shutter and raw callbacks are null, so only the JPEG bytes reach the caller.
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
				callback.onPictureTaken(data);
			}
		});
	}

	@Override
	public void release() {
		camera.release();
	}
}
