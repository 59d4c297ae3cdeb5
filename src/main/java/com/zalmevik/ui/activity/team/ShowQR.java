/*
 * Shows a QR code by loading a local HTML page into a NativeWebView and passing it JSON built from
 * the launching Intent. onCreate reads the "type" and "data" extras, and loadData parses "data" as
 * JSON and adds "type" to it before initView loads the page. The page calls onWebViewReady through
 * the "android" bridge, and that call pushes the stored string into the page's BindData function.
 * The lifecycle methods pause and resume WebView timers and destroy the view on exit.
 */
package com.zalmevik.ui.activity.team;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;

import org.json.JSONException;
import org.json.JSONObject;

/***
 *@explain 二维码
 **/
public class ShowQR extends ZalmeVikActivity implements View.OnClickListener {

	private LinearLayout web_container;
	private NativeWebView webview;
	private boolean isReady = false;
	private boolean isTeam = false;

	/**
	 * Stays null when the "data" extra is missing, empty or not valid JSON; bindData then sends
	 * nothing to the page.
	 */
	private String teamInfo; //传给网页的二维码数据

	private String leader;//领队信息

	private String type; //类型

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.show_qr_layout);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			type = bundle.getString("type");
			leader = bundle.getString("data");
		}
		// loadData runs before initView, so teamInfo is already set before the page loads and can
		// call onWebViewReady.
		loadData();
		initView();
	}

	public String getTeamInfo() {
		return teamInfo;
	}

	public void setTeamInfo(String data) {
		teamInfo = data;

	}

	/**
	 * For example, data {"name":"A"} with type "1" becomes {"name":"A","type":"1"}. A parse error
	 * is only printed and leaves teamInfo unset.
	 */
	private void loadData() {
		JSONObject object = null;

		/*-----------------------------领队数据-----------------------------------------------*/
		if (leader != null && !leader.equals("")) {
			try {

				object = new JSONObject(leader);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (object != null) {
			/*---------------------------类型---------------------------------------------------*/
			try {
				// With org.json, putting a null value removes the key, so a missing "type" extra
				// yields JSON without "type".
				object.put("type", type);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.i("二维码数据", " object   " + object.toString());
			setTeamInfo(object.toString());
		}

	}

	private void initView() {

		RectImageView cancle = (RectImageView) this.findViewById(R.id.cancel);
		cancle.setOnClickListener(this);

		TextView title = (TextView) this.findViewById(R.id.title);
		title.setText("二维码");

		web_container = (LinearLayout) this.findViewById(R.id.webView_ll);
		webview = new NativeWebView(this);
		web_container.addView(webview, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// Exposes this activity to page script under the name "android", which is how the page
		// reaches onWebViewReady.
		webview.addJavascriptInterface(this, "android");


		// Posting queues the load on the UI thread, to run after the view has been added to the
		// container.
		webview.post(new Runnable() {
			public void run() {
				webview.load("file://" + UpdateServices.localStoragePath
						+ "/html/user_code.html");

			}
		});
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "浏览器Ready");

		isReady = true;
		bindData();
	}

	/*---------------------------- Native调取js ------------------------------------------------------------------------*/
	private void bindData() {
		// Both checks are needed: data without a ready page would be lost, and a ready page
		// without data gets nothing.
		if (isReady && getTeamInfo() != null) {
			Log.i("二维码数据  ", " " + getTeamInfo());
			webview.callJs("BindData", getTeamInfo());

		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.cancel:
			back();
			break;

		default:
			break;
		}
	}

	private void back() {
		if (!Utiles.isFastClick())
			ShowQR.this.finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// pauseTimers acts on every WebView in the process, not only this one.
		if (webview != null)
			webview.pauseTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webview != null)
			webview.resumeTimers();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.finish();
		// Nulling the view after destroy makes onDestroy skip a second destroy call.
		if (webview != null) {
			webview.destroy();
			webview = null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("AddTravel_chapters", "Destory");
		// Views are detached before the WebView is destroyed, and the content view is swapped so
		// the old layout is released.
		web_container.removeAllViews();
		if (webview != null)
			webview.destroy();
		webview = null;
		web_container = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}



}
