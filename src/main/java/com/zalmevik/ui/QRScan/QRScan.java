package com.zalmevik.ui.QRScan;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * 二维码扫描
 */
public class QRScan extends CaptureActivity{
	@Override
	public void onBackPressed() {
		// Finishes with RESULT_CANCELED so the caller can tell a back press from a completed scan.
		onPause();
		setResult(RESULT_CANCELED);
		finish();
	}

}
