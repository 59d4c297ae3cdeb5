/*
 * An abstract handle for one opened camera. Subclasses report its id, attach a preview surface,
 * start and stop the preview, return picture bytes through PictureCallback, and release it.
 * Preview setup may throw CameraControllerException.
 */
package com.zalmevik.core.ext.widgets.opencamera.CameraController;

import android.view.SurfaceHolder;

/** 一个已打开的相机：预览、拍照、释放。CameraControllerManager 负责列出相机。 */
public abstract class CameraController {
	public interface PictureCallback {
		void onPictureTaken(byte[] data);
	}

	public abstract int getCameraId();

	public abstract void setPreviewDisplay(SurfaceHolder holder) throws CameraControllerException;

	public abstract void startPreview() throws CameraControllerException;

	public abstract void stopPreview();

	public abstract void takePicture(PictureCallback callback);

	public abstract void release();
}
