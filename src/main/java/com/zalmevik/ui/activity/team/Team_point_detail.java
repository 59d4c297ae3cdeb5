/*
 * Shows the details of one gathering point in a web view. onCreate registers a location receiver,
 * requests the point from the server by the id passed under the isGatherId extra, and builds the
 * web view in code inside a frame layout. The server response and the page's ready callback can
 * come in either order, so both are remembered, and bindData sends the data once both exist.
 * Location broadcasts are forwarded to the page's setLocation function as they arrive, without
 * that readiness check.
 */
package com.zalmevik.ui.activity.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 讨论详情
 */
public class Team_point_detail extends ZalmeVikActivity {

	private NativeWebView webView;
	/**
	 * Set when the page calls onWebViewReady through the android bridge.
	 */
	private boolean isReady;
	private String pointId;
	private acceptBroadCast broadCast;
	private String myLocation, Tag = "Team_point_detail  ";
	private FrameLayout webLL;

	/**
	 * Whole server response as a JSON string, kept until the page is ready to receive it.
	 */
	private String pointData = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_point_detail);

		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			pointId = bundle.getString("isGatherId");
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constant.INTENT_ACTION_UPDATE_DATA);
		broadCast = new acceptBroadCast();
		Log.i(Tag," 注册广播");
		this.registerReceiver(broadCast, intentFilter);

		// The request starts before the web view exists; its callback reaches the page only
		// through bindData, which waits for isReady, and that is set only by the page created
		// below.
		initData();
		initView();

	}

	private void initData() {

		// A response Utiles.ResponseIsSuccessd accepts is stored whole and pushed to the page;
		// failures are only logged.
		HttpRestClient.get("app/gatherPoint?id=" + pointId, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag,"  " + response.toString());

				if (Utiles.ResponseIsSuccessd(response)) {
					pointData = response.toString();
					bindData();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.i(Tag,"  " + errorResponse.toString());
				}
			}
		});

	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		bindData();
	}

	private void bindData() {
		if (isReady && pointData!=null) {
			webView.callJs("BindData", pointData);
		}

	}

	private void initView() {

		webLL = (FrameLayout) findViewById(R.id.team_point_webLL);
		ImageView close = (ImageView) findViewById(R.id.team_close);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		initWeb();

	}

	private void initWeb() {
		// Created in code and added to team_point_webLL rather than inflated from the layout.
		webView = new NativeWebView(this);
		webLL.addView(webView);
		webView.load("file://" + UpdateServices.getLocalStoragePath() + "/html/navigation_localmore_android.html");
		webView.addJavascriptInterface(this, "android");

	}
	/**
	 * Sends myLocation straight to the page's setLocation function; there is no isReady check
	 * here, and onWebViewReady does not send the stored value again.
	 */
	private void SetLocation() {
		webView.callJs("setLocation", myLocation);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate.
		this.unregisterReceiver(broadCast);
	}

	class acceptBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					Double lat = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LAT);
					Double lonng = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LONG);
					JSONObject object = new JSONObject();

					// A missing key reads as 0.0, so only broadcasts with both coordinates
					// non-zero update myLocation, with latitude as gpsX and longitude as gpsY.
					if (lat != 0 && lonng != 0) {

						try {
							object.put("gpsX", lat);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							object.put("gpsY", lonng);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log.i(Tag + " 收到的位置", " lat " + lat + " gpsY " + lonng);
						myLocation = object.toString();
						SetLocation();
					}

				}

			}

		}

	}
}
