/*
 * Runs as an activity without its own screen: onCreate does all the work at once, sets the result
 * intent and finishes. On the error code the caller reads the exception with getError.
 */
package com.zalmevik.ui.ext.widgets.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 选图与裁剪。pickImage 打开相册选图（requestCode 9162）；本 Activity 处理
 * "com.android.camera.action.CROP"：从 data 读图，按 aspectX:aspectY 取图片正中最大的区域，
 * 以 JPEG 写到 EXTRA_OUTPUT 指定的文件（调用方都用 Uri.fromFile）并返回 RESULT_OK；失败返回 404，原因用 getError 取。
 */
public class CropImg extends Activity {

	public static final int REQUEST_PICK = 9162;
	public static final int RESULT_ERROR = 404;

	public static void pickImage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
		activity.startActivityForResult(intent, REQUEST_PICK);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra("error");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// If the aspect extras are missing, both default to 1, which gives a square crop.
		int aspectX = intent.getIntExtra("aspectX", 1), aspectY = intent.getIntExtra("aspectY", 1);
		try {
			InputStream in = getContentResolver().openInputStream(intent.getData());
			Bitmap source = BitmapFactory.decodeStream(in);
			in.close();
			if (source == null) {
				// A stream that BitmapFactory cannot decode gives null; throwing here turns that
				// into the error result.
				throw new IOException("无法读取图片");
			}
			int w = source.getWidth(), h = source.getHeight();
			// Tries the full width first and falls back to the full height when that is too tall.
			// A 1000×600 image at 1:1 gives ch 1000 > 600, so the crop is 600×600 at x 200, y 0.
			int cw = w, ch = w * aspectY / aspectX;
			if (ch > h) {
				ch = h;
				cw = h * aspectX / aspectY;
			}
			Bitmap cropped = Bitmap.createBitmap(source, (w - cw) / 2, (h - ch) / 2, cw, ch);
			OutputStream out = new FileOutputStream(output.getPath());
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			setResult(RESULT_OK, new Intent().setData(output));
		} catch (Exception e) {
			// Any exception from reading, cropping or writing is returned as the serializable
			// error extra.
			setResult(RESULT_ERROR, new Intent().putExtra("error", e));
		}
		finish();
	}
}
