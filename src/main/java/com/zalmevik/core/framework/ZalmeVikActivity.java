/*
 * Base activity that locks portrait, drops the title bar, styles the system bars by API level and
 * reloads a stored storage path into a static field on each create. Pages are reported to
 * StatService on resume and pause. Scan results with request code QR_TAG go to processMsg, which
 * opens http links or keeps the id from a pipe-separated code. Helpers cover status bar height,
 * screen size, dip conversion and deleting a local image that failed to load.
 */
package com.zalmevik.core.framework;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.baidu.mobstat.StatService;
import com.zalmevik.MainApplication;
import com.zalmevik.core.ext.system_bar.SystemBarTintManager;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;

import java.io.File;

import org.json.JSONObject;

public class ZalmeVikActivity extends FragmentActivity {
	private View decorView = null;
	/**
	 * Third pipe field of the last recognized team or person scan; null until one arrives and left
	 * unchanged by http links.
	 */
	private String getIdFromQRScan=null;
	public static final String KEY_THERE_TRAVEL="theretravel|teamcode";
	public static final String KEY_THERE_PERSON="theretravel|personid";
	protected static final int MESSAGE_ERROR = 0;
	protected static final int MESSAGE_OK = 1;
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * Sends the application's user info JSON to the page through callJs under the name UserInfo;
	 * when there is no user info, nothing is sent.
	 */
	public void callJsUserInfo(NativeWebView webView) {
		MysharedPre mysharedPre = new MysharedPre(getApplicationContext());
		JSONObject userInfo = MainApplication.getInstance().getUserInfo();
		if (userInfo != null) {
			Log.i("userInfo","userInfo="+ userInfo.toString());
			webView.callJs("UserInfo", userInfo.toString());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.setLastStackActivity(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Title removal must come before the content view is set, so subclasses should set content
		// only after calling super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// KITKAT is API 19, so this branch runs on API 19 alone and tints the status bar through
		// SystemBarTintManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
				&& Build.VERSION.SDK_INT <= 19) {
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(0);// 通知栏所需颜色
			SystemBarTintManager.SystemBarConfig config = tintManager
					.getConfig();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// 透明状态栏和导航栏

			Window window = getWindow();

			// On Lollipop and later the translucent flags are cleared and layout flags let content
			// draw behind both bars; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for the
			// transparent bar colors to take effect.
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
			window.getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
			window.setNavigationBarColor(Color.TRANSPARENT);
		}
		//读取存储路径标记
		MysharedPre mysharedPre = new MysharedPre(getApplicationContext());
		// Static field shared with ZalmeVikFragment; each create overwrites it with the stored
		// value.
		UpdateServices.localStoragePath=mysharedPre.GetShared(UpdateServices.KEY_localStoragePath);
	}

	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	protected void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case MESSAGE_ERROR:

				break;
			case MESSAGE_OK:

				break;
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// The page name is the runtime subclass's simple name, so each subclass is reported
		// separately; onPause ends the same page.
		StatService.onPageStart(ZalmeVikActivity.this, this.getClass().getSimpleName());
		MainApplication.setLastStackActivity(this);


	}
	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPageEnd(ZalmeVikActivity.this, this.getClass().getSimpleName());
	}
	/**
	 * Looks up the platform dimen status_bar_height; if the resource is absent, getIdentifier
	 * yields 0 and the height stays 0.
	 */
	public int getStatusBarHeight(){
		int result = 0;
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}
	public Point getScreenSize(){
		Display display = this.getWindowManager().getDefaultDisplay();
		Point p_size = new Point();
		display.getSize(p_size);
		return p_size;
	}
	public int dipToPixels(float dipValue){
		 DisplayMetrics metrics = getResources().getDisplayMetrics();
		 // intValue truncates: 10 dip at density 1.5 gives 15, while 3 dip gives 4.5 and returns
		 // 4.
		 return new Float(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics)).intValue();
	}
	public static final int QR_TAG = 0xc0de;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		switch (requestCode) {
			case QR_TAG: {
				if(data==null){
					break;
				}
				String result = data.getStringExtra("SCAN_RESULT");
				Log.i("onActivityResult", "onActivityResult = " + result);
				// Only successful results are parsed; an empty scan string shows a toast instead.
				if (resultCode == RESULT_OK) {
					if (result.equals("")) {
						Toast.makeText(this, "Scan failed!", Toast.LENGTH_SHORT).show();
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
	//"theretravel|teamcode|12345678 or theretravel|personid|12345678"
	private void processMsg(String msg) {
		// Prefix tests use the lowercased, trimmed text, but the split works on the original.
		// Example: theretravel|teamcode|12345678 splits into three parts and stores 12345678; with
		// only two parts nothing is stored.
		if(msg.toLowerCase().trim().startsWith("http")){
			Uri uri = Uri.parse(msg);
		    Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    startActivity(it);
		}else if(msg.toLowerCase().trim().startsWith(KEY_THERE_TRAVEL) && msg.split("[|]").length > 2){
			String[] parts = msg.split("[|]");
			setGetIdFromQRScan(parts[2]);
		}else if(msg.toLowerCase().trim().startsWith(KEY_THERE_PERSON) && msg.split("[|]").length > 2){
			String[] parts = msg.split("[|]");
			setGetIdFromQRScan(parts[2]);
		}
	}
	
	public String getGetIdFromQRScan() {
		return getIdFromQRScan;
	}
	public void setGetIdFromQRScan(String getIdFromQRScan) {
		this.getIdFromQRScan = getIdFromQRScan;
	}
	@JavascriptInterface
	public void onWebViewLoadImageError(String param) {
		// TIP:根据条件检查加载的图片,如果加载失败那就删掉存储图片
		Log.i("onWebViewLoadImageError", "onWebViewLoadImageError" + param);
		File file = new File(param.replace("file://", ""));
		if (file.exists()) {
			file.delete();
		}
	}
}
