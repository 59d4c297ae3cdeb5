/*
 * Hosts a locally stored HTML page in a NativeWebView and exchanges data with it through a
 * JavaScript bridge registered as "android". Data reaches the page only through binddata, which
 * needs two conditions: the page has called onWebViewReady, and a response string has been stored
 * with setData by the initData success handler. WebView timers follow the activity lifecycle: they
 * are paused in onPause and resumed in onResume.
 */
package com.zalmevik.ui.activity.person;

import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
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
 * 
 * 个人中心-我的世界.
 *
 */ 
public class Person_MyWord extends ZalmeVikActivity{
	
	private NativeWebView webView;//浏览器
	private FrameLayout web_LL;//容器
    private String data;
    /**
     * Set only from the page's onWebViewReady callback; binddata checks it so the page never
     * receives data before its script is ready.
     */
    private boolean isReady = false;
    private String Tag = "Person_MyWord  ";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		initView();
	}
	
	
	/**
	 * Fetches the given url with empty parameters and keeps the whole JSON response as a string
	 * only when Utiles.ResponseIsSuccessd accepts it; failures are only logged, leaving data
	 * unchanged.
	 */
	private void initData(String url){
		HttpRestClient.get(url, new RequestParams(), new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag, " response" + response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					setData(response.toString());
				}
			}

			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(Tag, " errorResponse" + errorResponse);
			};
		});
	}
	
	
	private void initView(){
        @SuppressWarnings("unused")
        TextView title = (TextView) this.findViewById(R.id.person_title);
        initWebView();
	}
	//初始化浏览器
    private void initWebView() {
		// 网页浏览器容器
    	web_LL = (FrameLayout) findViewById(R.id.web_container_person);
        // The view is built in code and added to the FrameLayout container after the page load and
        // bridge registration have been issued.
        webView = new NativeWebView(this);
        webView.load("file://" + UpdateServices.localStoragePath + "/html/user_myAttention.html");
        webView.addJavascriptInterface(this, "android");
        web_LL.addView(webView);
    }
	
    /**
     * 
     * 浏览器准备完毕
     *
     * @param parm
     */
    @JavascriptInterface
    public void onWebViewReady(String parm){
    	Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
    	isReady = true;
    	// If data arrived before the page was ready, this call is what finally delivers it.
    	binddata();
    }
    
    
    /**
     * 
     * binddata:浏览器准备完毕且有数据时, 把数据传给网页.
     *
     */
    private void binddata(){
    	// Both checks matter: with data null there is nothing to send, and before readiness the
    	// page's BindData function may not exist yet.
    	if(isReady&&getData()!=null){
    		webView.callJs("BindData", getData());
    	}
    }
    
    
    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		if(webView!=null){
			webView.resumeTimers();
		}
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if(webView!=null){
			webView = null;
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		   if(webView!=null){
			   webView.pauseTimers();
		   }
		super.onPause();
	}
}
