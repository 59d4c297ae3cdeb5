/*
 * Lets the user pick a language on a local HTML page and hands the choice back to the calling
 * activity. The parm extra from the launching intent is stored in data before the page loads and
 * is pushed to the page's BindData once the page calls onWebViewReady. When the page calls
 * changeLanguage, its argument is returned under the key parm with result code 11, and the
 * activity closes.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.service.UpdateServices;

public class Person_setting_language extends ZalmeVikActivity implements
		View.OnClickListener {
	private NativeWebView webView;
	private boolean isReady = false;
	private String Tag = "Person_setting_language  ";
	private FrameLayout web_LL;
	private String data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Stored before the page exists, so the bind waits for the ready callback; without a
			// parm extra data stays null and nothing is ever sent.
			setData(bundle.getString("parm"));
		}
		initView();

	}

	/*
	 * 初始化界面
	 */
	private void initView() {
		TextView title = (TextView) findViewById(R.id.person_title);
		ImageView cancle = (ImageView) findViewById(R.id.person_img_cancle);
		cancle.setOnClickListener(this);
		title.setText("语言切换");
		initWebView();

	}

	private void initWebView() {
		this.web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_changeLanguage.html");
		// The page reaches onWebViewReady and changeLanguage through this android object.
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);

	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
		// Since data is normally set in onCreate, this ready call is usually the one that performs
		// the bind.
		isReady = true;
		binddata();
	}

	/*
	 * h5回调中文/英文
	 */
	@JavascriptInterface
	public void changeLanguage(String parm) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("parm", parm);
		intent.putExtras(bundle);
		// The caller must check for result code 11 and read the page's string, passed back
		// unchanged under the key parm.
		Person_setting_language.this.setResult(11, intent);
		finish();
	}

	private void binddata() {
		// Both the ready flag and data must be present; either one missing skips the call without
		// retrying.
		if (this.isReady && this.getData() != null) {
			webView.callJs("BindData", this.getData());
		}
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_img_cancle:
			// finish only schedules closing, so the container is emptied and the reference cleared
			// in the same click, and onPause then skips the released view.
			finish();
			web_LL.removeAllViews();
			webView=null;
			break;

		default:
			break;
		}

	}

	 @Override
		protected void onPause() {
			if (webView!=null)
			{
			webView.pauseTimers();
			}
			super.onPause();
		}

	@Override
	protected void onResume() {
		if (webView!=null)
		{
		webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Only drops the reference here.
		if (webView != null) {
			webView = null;
		}
		super.onDestroy();
	}

}
