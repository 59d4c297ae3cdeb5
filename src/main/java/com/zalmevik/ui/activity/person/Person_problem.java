/*
 * Shows a local HTML question list in a web view and fills it with data fetched for the id passed
 * in the launching intent. Two things happen independently and in either order: the page reports
 * it is ready through onWebViewReady, and the HTTP response arrives and is stored in data. Both
 * paths call binddata, and the fields isReady and data act as a gate, so only the later of the two
 * events pushes the JSON into the page's BindData function.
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

public class Person_problem extends ZalmeVikActivity implements View.OnClickListener {
	private NativeWebView webView;
	private boolean isReady = false;
	private String Tag = "Person_problem  ";
	private FrameLayout web_LL;
	/**
	 * Full JSON text of the last successful question response; it stays null until one arrives, so
	 * binddata sends nothing before then.
	 */
	private String data;
	/**
	 * Question id from the intent extras; without extras it stays null, and string concatenation
	 * then puts the text null into the request URL.
	 */
	private String id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}
		// The view is built first so that webView exists before any response callback can reach
		// binddata.
		initView();
		initData();

	}

	/**
	 * 实现常见疑问接口
	 */
	private void initData() {

		// The id travels in the query string with empty RequestParams, and the callbacks come back
		// later with no fixed order relative to the page's ready signal.
		HttpRestClient.get("app/question/get?id=" + id, new RequestParams(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, " response" + response.toString());
						// Only a response accepted by Utiles.ResponseIsSuccessd is stored and
						// bound; any other leaves data null and the page empty.
						if (Utiles.ResponseIsSuccessd(response)) {
							setData(response.toString());
							binddata();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Failures are only logged, and only when the server sent a JSON body.
						if (null != errorResponse) {
							Log.i(Tag, " errorResponse" + errorResponse.toString());
						}
					}
				});
	}

	/*
	 * 初始化界面
	 */
	private void initView() {
		TextView title = (TextView) findViewById(R.id.person_title);
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		title.setText("常见疑问");
		initWebView();

	}

	private void initWebView() {
		this.web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_questionList.html");
		// Exposes this activity to the page's script as the android object, which is how the page
		// reaches onWebViewReady.
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);

	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		// The argument from the page is ignored; the call only marks the page as ready.
		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
		isReady = true;
		binddata();
	}

	private void binddata() {
		// For example, if the response arrives first, data is set but isReady is false, so this
		// returns, and the later onWebViewReady call does the bind.
		if (this.isReady && this.getData() != null) {
			webView.callJs("BindData", this
					.getData());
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
			// Timers are paused while the activity is not in front and resumed in onResume; the
			// null check covers a released view.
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
		// Only the field is cleared; the view itself stays attached to web_LL.
		if (webView != null) {
			webView = null;
		}
		super.onDestroy();
	}

}
