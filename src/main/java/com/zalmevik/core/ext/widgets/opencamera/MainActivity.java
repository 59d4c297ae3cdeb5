/*
 * Captures photos with the back camera in a portrait preview, keeping the camera open only between
 * onResume and onPause. The preview starts only when both the camera and the SurfaceView surface
 * exist. onResume and surfaceCreated can arrive in either order, so both call startPreview and
 * whichever comes second starts it. Each shot stops the preview, writes a JPEG to DCIM, records
 * its path and restarts the preview. "Done" returns the collected paths as extras to the caller.
 */
package com.zalmevik.core.ext.widgets.opencamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.opencamera.CameraController.CameraController;
import com.zalmevik.core.ext.widgets.opencamera.CameraController.CameraController1;
import com.zalmevik.core.ext.widgets.opencamera.CameraController.CameraControllerException;
import com.zalmevik.core.ext.widgets.opencamera.CameraController.CameraControllerManager;
import com.zalmevik.core.ext.widgets.opencamera.CameraController.CameraControllerManager1;
import com.zalmevik.core.ext.widgets.opencamera.Preview.CameraSurface.CameraSurface;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 相机：后置摄像头竖屏预览，可连拍，照片存到 DCIM。“完成”以 RESULT_OK 返回
 * camera=true、count、img0..img{count-1}（照片路径）。带 TakePhoto.TAKE_PHOTO 启动时预览开始后立即拍一张。
 */
public class MainActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "MainActivity";
	/** 屏幕尺寸，由 Main 设置，用来定预览大小 */
	public static Point dm;
	private final CameraControllerManager manager = new CameraControllerManager1();
	/**
	 * Absolute paths in capture order; index i becomes extra "img" + i.
	 */
	private final List<String> photos = new ArrayList<String>();
	private CameraController camera;
	private Preview preview;
	private Button done;
	private boolean surfaceReady = false;
	/**
	 * Cleared while a capture is in flight, so extra shutter presses are ignored until the picture
	 * callback restarts the preview.
	 */
	private boolean previewing = false;
	private boolean takePhotoOnStart;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screens_camera);
		takePhotoOnStart = getIntent().getBooleanExtra(TakePhoto.TAKE_PHOTO, false);
		preview = new Preview(this);
		FrameLayout container = (FrameLayout) findViewById(R.id.screens_camera_preview);
		if (dm != null) {
			// The preview frame is screen width by 4/3 of it, e.g. dm.x = 720 gives 720 x 960,
			// centred in the container.
			container.addView(preview.getView(), new FrameLayout.LayoutParams(dm.x, dm.x * 4 / 3, Gravity.CENTER));
		} else {
			container.addView(preview.getView());
		}
		done = (Button) findViewById(R.id.screens_camera_done);
		done.setOnClickListener(this);
		findViewById(R.id.screens_camera_shutter).setOnClickListener(this);
		findViewById(R.id.screens_camera_cancel).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		int count = manager.getNumberOfCameras();
		int cameraId = 0;
		// Walks the ids downward and keeps overwriting on each non-front camera, so the
		// lowest-index back camera wins. For example, ids 0 back, 1 front, 2 back give 0. With no
		// back camera the id stays 0.
		for (int i = count - 1; i >= 0; i--) {
			if (!manager.isFrontFacing(i)) {
				cameraId = i;
			}
		}
		try {
			// No cameras is sent through the same catch, so the user sees the toast and the
			// activity closes.
			if (count == 0) {
				throw new CameraControllerException();
			}
			camera = new CameraController1(cameraId);
		} catch (CameraControllerException e) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		startPreview();
	}

	@Override
	protected void onPause() {
		// Releasing here lets other apps use the camera while this one is paused; onResume opens
		// it again.
		if (camera != null) {
			camera.release();
			camera = null;
		}
		previewing = false;
		super.onPause();
	}

	private void startPreview() {
		if (camera == null || !surfaceReady) {
			return;
		}
		preview.setPreviewDisplay(camera);
		try {
			camera.startPreview();
			previewing = true;
		} catch (CameraControllerException e) {
			Log.e(TAG, "startPreview failed");
		}
		// The flag is cleared before capturing, so the automatic shot happens only on the first
		// preview that starts successfully.
		if (previewing && takePhotoOnStart) {
			takePhotoOnStart = false;
			takePicture();
		}
	}

	private void takePicture() {
		if (camera == null || !previewing) {
			return;
		}
		previewing = false;
		camera.takePicture(new CameraController.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				// Named by the current time in milliseconds, so successive shots get distinct
				// names unless two land in the same millisecond.
				File file = new File(dir, System.currentTimeMillis() + ".jpg");
				try {
					FileUtils.writeByteArrayToFile(file, data);
					photos.add(file.getAbsolutePath());
					// Scanning adds the new file to the media store so galleries can see it.
					MediaScannerConnection.scanFile(getApplicationContext(), new String[] { file.getAbsolutePath() }, null, null);
				} catch (IOException e) {
					Toast.makeText(MainActivity.this, "照片保存失败", Toast.LENGTH_SHORT).show();
				}
				done.setText("完成(" + photos.size() + ")");
				// 拍照后预览会停止，重新开始
				startPreview();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.screens_camera_shutter:
			takePicture();
			break;
		case R.id.screens_camera_done:
			// Done with no photos behaves like cancel: RESULT_CANCELED and no extras.
			if (photos.isEmpty()) {
				setResult(RESULT_CANCELED);
			} else {
				Intent intent = new Intent();
				intent.putExtra("camera", true);
				intent.putExtra("count", photos.size());
				for (int i = 0; i < photos.size(); i++) {
					intent.putExtra("img" + i, photos.get(i));
				}
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		default:
			// The only other registered view is the cancel button.
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	/** 预览用的 SurfaceView */
	private class Preview extends SurfaceView implements CameraSurface, SurfaceHolder.Callback {
		Preview(Context context) {
			super(context);
			getHolder().addCallback(this);
		}

		@Override
		public void setPreviewDisplay(CameraController camera_controller) {
			try {
				camera_controller.setPreviewDisplay(getHolder());
			} catch (CameraControllerException e) {
				Log.e(TAG, "setPreviewDisplay failed");
			}
		}

		@Override
		public void setVideoRecorder(MediaRecorder video_recorder) {
			video_recorder.setPreviewDisplay(getHolder().getSurface());
		}

		@Override
		public View getView() {
			return this;
		}

		@Override
		public void setTransform(Matrix matrix) {
			// SurfaceView 不支持变换矩阵
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceReady = true;
			startPreview();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			surfaceReady = false;
			// The preview is stopped before the surface goes away, and previewing is cleared so
			// takePicture stays blocked until the next preview start.
			if (camera != null && previewing) {
				camera.stopPreview();
			}
			previewing = false;
		}
	}
}
