/*
 * Shows the help page from local storage and fills it with the question list fetched from
 * app/question. The fetch and the page load race each other, so both paths call binddata. binddata
 * passes the data to the page's BindData only once isReady is set and data is present, so
 * whichever finishes second does the binding. Taps on the page open Person_problem with a question
 * id or Person_Help_detail with a type. WebView timers pause and resume with the activity, and the
 * view is destroyed with it.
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

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 功能：使用助手
 */

public class Person_help extends ZalmeVikActivity implements View.OnClickListener{
     
	/**
	 * Set only by onWebViewReady; until then binddata does nothing.
	 */
	private boolean isReady =false;
	/**
	 * The whole successful response as a JSON string; null until the request succeeds.
	 */
	private String data;
	private String Tag="Person_help  ";
	
	private FrameLayout web_LL;
	private NativeWebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		initView();
		// Runs after initView, so webView already exists when a quick response reaches binddata.
		initData();
	}
	

	
	private void initData(){
		RequestParams params =new RequestParams();
		HttpRestClient.get("app/question", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag, " response"+response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					setData(response.toString());
					// If the page is not ready yet this does nothing, and onWebViewReady binds the
					// stored data later.
					binddata();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// Failures are only logged; the page stays without questions.
				if (errorResponse!=null) {
					Log.i(Tag, " errorResponse"+errorResponse.toString());
				}
			}
		});
	}
	
	private void initView() {
		TextView title=(TextView)findViewById(R.id.person_title);
		title.setText("使用助手");
		ImageView back=(ImageView)findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		initWebView();

	}

	private void initWebView() {
		web_LL=(FrameLayout)findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath+"/html/user_help.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}
	
	/**网页加载完毕**/  
	@JavascriptInterface
	public void  onWebViewReady(String parm){
		Log.i(Tag, "浏览器准备完毕");
		// Bridge calls arrive on a WebView background thread, so the flag change and callJs are
		// moved to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isReady=true;
				binddata();
			}
		});
	}
	

	
	@JavascriptInterface
	public void  userQuestion(String parm){
		Log.i(Tag,"  "+parm);
		Intent intent =new Intent();
		intent.setClass(this, Person_problem.class);
		Bundle bundle=new Bundle();
		// The page sends JSON, and only its "id" value is passed on to Person_problem.
		bundle.putString("id", Js_Native.getJSONString(parm, "id"));
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	@JavascriptInterface
	public void mainHelp(String parm){
		Log.i(Tag, "mainHelp  "+parm);
		String type=	Js_Native.getJSONString(parm, "type");
        Log.i(Tag, "  "+type);
		Intent intent = new Intent();
		Bundle bundle =new Bundle();
		// The "type" value from the page's JSON selects what Person_Help_detail shows.
		bundle.putString("type", type);
		intent.setClass(this, Person_Help_detail.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	private void  binddata(){
		if (isReady) {
			// webView is null after onDestroy, so a late callback cannot bind into a destroyed
			// view.
			if (getData()!=null && webView!=null) {
				webView.callJs("BindData", getData());	
			}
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
		if (webView != null) {
			// pauseTimers acts on all WebViews in the process, not just this one, which is why it
			// is paired with resumeTimers in onResume.
			webView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// Nulled after destroy so later null checks skip the destroyed view.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	

}
