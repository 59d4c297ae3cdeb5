/*
 * Abstraction over the view that shows the camera preview: it binds a camera controller or media
 * recorder, exposes the view and applies a transform matrix.
 */
package com.zalmevik.core.ext.widgets.opencamera.Preview.CameraSurface;

import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.view.View;

import com.zalmevik.core.ext.widgets.opencamera.CameraController.CameraController;

public interface CameraSurface {

	public void setPreviewDisplay(CameraController camera_controller);

	public void setVideoRecorder(MediaRecorder video_recorder);

	public View getView();

	public void setTransform(Matrix matrix);

}
