/*
 * Base fragment mirroring ZalmeVikActivity: it reports page start and end to StatService, reloads
 * the stored storage path into the shared static field on create, and offers the same screen
 * helpers. Scan results with ZalmeVikActivity.QR_TAG go to processMsg, which here also returns the
 * kind and id. Helpers that use getActivity() need the fragment to be attached.
 */
package com.zalmevik.core.framework;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zalmevik.MainApplication;
import com.zalmevik.core.lang.Internationalization;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.ui.controller.observer.Observer;

import java.io.File;

public class ZalmeVikFragment extends Internationalization implements Observer {
	private String getIdFromQRScan=null;

	@Override
	public void onResume() {
		// The page is reported before super.onResume, and ended before super.onPause, under the
		// subclass's simple name.
		StatService.onPageStart(getActivity(), this.getClass().getSimpleName());
		super.onResume();
	}

	@Override
	public void onPause() {
		StatService.onPageEnd(getActivity(), this.getClass().getSimpleName());
		super.onPause();

	}

	/**
	 * Observer callback that takes no action here.
	 */
	@Override
	public void update(String action) {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//读取存储路径标记
		MysharedPre mysharedPre = new MysharedPre(getActivity().getApplicationContext());
		UpdateServices.localStoragePath=mysharedPre.GetShared(UpdateServices.KEY_localStoragePath);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		MainApplication.setLastStackActivity(getActivity());
	}

	public int getStatusBarHeight(){
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	public Point getScreenSize(){
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point p_size = new Point();
		display.getSize(p_size);
		return p_size;
	}
	/**
	 * Truncates like the activity version: 3 dip at density 1.5 gives 4.5 and returns 4.
	 */
	public int dipToPixels(float dipValue){
		 DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
		 return new Float(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics)).intValue(); 	  
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
		case ZalmeVikActivity.QR_TAG: {
			if(data==null){
				break;
			}
			String result = data.getStringExtra("SCAN_RESULT");
			Log.i("onActivityResult", "onActivityResult = " + result);
			// Only successful results reach processMsg; its returned array is dropped here,
			// leaving only the stored id.
			if (resultCode == Activity.RESULT_OK) {
				if (result.equals("") || !result.contains("")) {
					Toast.makeText(getActivity(), "Scan failed!", Toast.LENGTH_SHORT).show();
				} else {
					processMsg(result);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	//"theretravel|teamcode|12345678 or theretravel|personid|12345678 "
	public String[] processMsg(String msg) {
		if(msg.toLowerCase().trim().startsWith("http")){
			Uri uri = Uri.parse(msg);
		    Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(it);
		}else if(msg.toLowerCase().trim().startsWith(ZalmeVikActivity.KEY_THERE_TRAVEL) && msg.split("[|]").length > 2){
			String[] parts = msg.split("[|]");
			setGetIdFromQRScan(parts[2]);
			return new String[] { "team", parts[2] };
		}else if(msg.toLowerCase().trim().startsWith(ZalmeVikActivity.KEY_THERE_PERSON) && msg.split("[|]").length > 2){
			String[] parts = msg.split("[|]");
			setGetIdFromQRScan(parts[2]);
			return new String[] { "person", parts[2] };
		}
		return null;
	}
	public String getGetIdFromQRScan() {
		return getIdFromQRScan;
	}
	public void setGetIdFromQRScan(String getIdFromQRScan) {
		this.getIdFromQRScan = getIdFromQRScan;
	}

	public void onWebViewLoadImageError(String param) {
		// TIP:根据条件检查加载的图片,如果加载失败那就删掉存储图片
		Log.i("onWebViewLoadImageError", "onWebViewLoadImageError" + param);
		File file = new File(param.replace("file://", ""));
		if (file.exists()) {
			file.delete();
		}
	}
}
