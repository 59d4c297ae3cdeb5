/*
 * Shows the user's saved positions in a local HTML page inside a NativeWebView. onCreate starts an
 * asynchronous GET to "app/position" and also builds the web view. The server response and the
 * page's ready signal can arrive in either order. binddata pushes the response into the page's
 * BindData function only after both have happened. The lifecycle callbacks pause and resume the
 * web view's timers.
 */
package com.zalmevik.ui.activity.person;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 所有的定位点
 * 
 */
public class Person_myAllLocation extends ZalmeVikActivity implements View.OnClickListener {

	private FrameLayout web_LL;
	private NativeWebView webView;
	/**
	 * Set by the JavaScript bridge when the page reports its structure is built. Together with
	 * data, it gates binddata.
	 */
	private boolean isReady=false;
	/**
	 * The whole server response as a JSON string. It stays null until a response passes
	 * Utiles.ResponseIsSuccessd.
	 */
	private String data;
	private String Tag =" Person_myAllLocation  ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		
		// The request starts before the web view exists, so its callback may run before or after
		// the page reports ready. That is why both paths call binddata.
		initData();

		initView();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		HttpRestClient.get("app/position",new RequestParams(),new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				Log.i(Tag," response"+response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					setData(response.toString());
					binddata();
				}
			}
			@Override
			public void onFailure(int statusCode,Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// A failure with no JSON body logs nothing. In either failure case data stays
				// null, so BindData is never called.
				if (errorResponse != null) {
					Log.i(Tag," errorResponse"+errorResponse.toString());
				}
			}
		});
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.person_title);
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		title.setVisibility(View.VISIBLE);
		title.setText("位置列表");
		initWebView();
	}

	private void initWebView() {
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath + "/html/user_positionList.html");
		// Exposes this activity's @JavascriptInterface methods to the page under the name
		// "android". The page reports readiness through android.onWebViewReady.
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}

	/**
	 * 当页面准备好之后
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) { // 当web页面部分的结构完成了才上来的时候

		Log.i(Tag, "浏览器准备完毕");
		 isReady=true;
		// 支持绑定
		binddata();
	}
	private void binddata() {
		// Both the response callback and the ready signal end here. The first to arrive finds one
		// condition unmet and does nothing; the second triggers the push.
		if (isReady&&getData()!=null) {
			webView.callJs("BindData",getData());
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
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override 
	  protected void onPause() {
	   // The null check covers a pause or resume arriving after onDestroy has dropped the
	   // reference.
	   if (webView!=null) {
		   webView.pauseTimers();  
	   }
	   super.onPause();
	  }
	 
	 @Override
	protected void onResume() {
		 if (webView!=null) {
			   webView.resumeTimers();  
		   }
		super.onResume();
	}
	 
	 @Override
	 protected void onDestroy() {
		 if (webView!=null) {
			 webView=null;  
		 }
		 super.onDestroy();
	 }
}
