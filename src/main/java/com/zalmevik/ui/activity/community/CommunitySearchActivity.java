/*
 * Hosts the local community search page in a WebView and serves its JavaScript calls. Each search
 * or startup request fetches JSON from the server and passes the response text to a named JS
 * function. Results that arrive before the page reports ready through onWebViewReady are held in
 * pending and sent once it does. JS calls also open article detail pages and other users' home
 * pages.
 */
package com.zalmevik.ui.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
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
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;

import org.apache.http.Header;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 社区搜索：热门标签、推荐用户，按标签/关键字搜游记，按关键字搜用户
 */
public class CommunitySearchActivity extends ZalmeVikActivity implements View.OnClickListener {
	private NativeWebView webView;
	private boolean isReady = false;
	/** 网页就绪前到达的数据：js 函数名 → 数据 */
	private final Map<String, String> pending = new LinkedHashMap<String, String>();
	private String Tag = "CommunitySearchActivity  ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		((TextView) findViewById(R.id.title)).setText("搜索");
		findViewById(R.id.cancel).setOnClickListener(this);
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath + "/html/community_search.html");
		// The page reaches the @JavascriptInterface methods below through the name "android".
		webView.addJavascriptInterface(this, "android");
		((FrameLayout) findViewById(R.id.web_container)).addView(webView);
		load("app/hotLabel", new RequestParams(), "BindHotLabel");
		load("app/person/recommend", new RequestParams(), "BindRecommend");
	}

	private void load(String url, RequestParams params, final String jsName) {
		HttpRestClient.get(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Responses that Utiles does not count as successful are dropped without reaching
				// the page.
				if (Utiles.ResponseIsSuccessd(response)) {
					bind(jsName, response.toString());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(Tag, jsName + " " + errorResponse);
			}
		});
	}

	/**
	 * Synchronized because HTTP callbacks and JavaScript bridge calls can arrive on different
	 * threads. Both the queue and the ready flag go through here. Before the page is ready it only
	 * queues; after that, each call delivers everything queued and empties the queue.
	 */
	private synchronized void bind(String jsName, String data) {
		if (jsName != null) {
			pending.put(jsName, data);
		}
		if (isReady) {
			for (Map.Entry<String, String> e : pending.entrySet()) {
				webView.callJs(e.getKey(), e.getValue());
			}
			pending.clear();
		}
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		// Null arguments queue nothing and just deliver whatever arrived before the page was
		// ready.
		bind(null, null);
	}

	/** {label,lastId?} → BindArticle */
	@JavascriptInterface
	public void searchLabel(String parm) {
		load("app/article/label", params(parm, "label"), "BindArticle");
	}

	/** {keyword,lastId?} → BindArticle */
	@JavascriptInterface
	public void searchArticle(String parm) {
		load("app/article/search", params(parm, "keyword"), "BindArticle");
	}

	/** {keyword,lastId?} → BindPerson */
	@JavascriptInterface
	public void searchPerson(String parm) {
		load("app/person/search", params(parm, "keyword"), "BindPerson");
	}

	/**
	 * Copies the key field from the page's JSON, and lastId only when present and non-empty, so a
	 * first page goes out without lastId.
	 */
	private RequestParams params(String parm, String key) {
		RequestParams params = new RequestParams();
		params.put(key, Js_Native.getJSONString(parm, key));
		String lastId = Js_Native.getJSONString(parm, "lastId");
		if (lastId != null && lastId.length() > 0) {
			params.put("lastId", lastId);
		}
		return params;
	}

	@JavascriptInterface
	public void toArticle(String parm) {
		Intent intent = new Intent(this, Community_travelDetails_page.class);
		intent.putExtra("id", Js_Native.getJSONString(parm, "id"));
		startActivity(intent);
	}

	@JavascriptInterface
	public void toHisHome(String parm) {
		String id = Js_Native.getJSONString(parm, "personId");
		String pid = Utiles.GetPersonId();
		// 自己的主页不跳转
		if (pid != null && pid.equals(id)) {
			return;
		}
		Intent intent = new Intent(this, Person_OtherHomepage.class);
		intent.putExtra("id", id);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// Only the cancel button has this listener, so any click closes the screen.
		finish();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			// The WebView is destroyed and the reference cleared when the activity goes away.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
