/*
 * Shows a team's message list to a member in a web view loaded from a local HTML page, and sends
 * the page's actions to the server. onCreate fetches the first page of messages. Both the page's
 * onWebViewReady and each successful reply call bindData, which passes the stored JSON string to
 * the page's BindData function. Read and confirm callbacks post to the server and then reload the
 * first page. loadMoreMessage asks for the messages after lasetId, which getLastId updates from
 * every successful reply.
 */
package com.zalmevik.ui.activity.team;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.SelectLocation;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamMessage_Member extends ZalmeVikActivity implements View.OnClickListener {
	private TextView title;
	private RectImageView cancel;
	private boolean isReady = false;
	private FrameLayout web_container;
	private NativeWebView webview;
	/**
	 * Read from the int extra "teamId"; it stays 0 when the intent carries no extras.
	 */
	private int teamId;
	/**
	 * Id of the last element in the most recent successful reply's data array, sent as lastId when
	 * paging; it is 0 until a reply sets it.
	 */
	private int lasetId;

	/* 消息体 */
	private String teamMessage;

	private String callbackParamName;
	private String callbackFun;
	private String Tag = "TeamMessage_Member  ";

	/**
	 * Stays true until the first onPause that finds a webview, so the first onResume does not
	 * fetch again while onCreate's request is in flight.
	 */
	private boolean ifFistLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.base_native_webview);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			teamId = bundle.getInt("teamId");
		}
		Log.i(Tag + "id  ", "  " + teamId);
		this.initView();
		this.loadData();
	}

	public String getMessage() {
		return teamMessage;
	}

	public void setMessage(String mes) {
		teamMessage = mes;
	}

	private boolean isPaging = false;

	/**
	 * Each successful reply replaces the stored message wholesale, so a reload after read or
	 * confirm overwrites any paged result stored earlier.
	 */
	private void loadData() {
		RequestParams rp = new RequestParams();
		HttpRestClient.setPersistenceKey(MainApplication.getInstance()
				.getPersistenceKey());
		HttpRestClient.get("app/teamMessage?teamId=" + teamId, rp,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag + "  ", " " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							getLastId(response);
							setMessage(response.toString());
							bindData();
						} else {
							Log.e("错误", " " + response.toString());
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						String error = null;
						// The server's errorReason is shown as a toast; when it is exactly the
						// not-in-this-team text, the user is sent to Main. Without an
						// errorResponse nothing is shown.
						if (errorResponse != null) {
							try {
								error = errorResponse.getString("errorReason");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Utiles.ShowToast(TeamMessage_Member.this, error);
							if (error != null && "您已经不在该团中".equals(error))
								TeamMessage_Member.this.startActivity(new Intent(
										TeamMessage_Member.this, Main.class));
							Log.e("错误", " " + errorResponse.toString());
						}
					}
				});
	}

	private void initView() {
		cancel = (RectImageView) findViewById(R.id.cancel);
		cancel.setImageResource(R.drawable.back_top);
		title = (TextView) this.findViewById(R.id.title);
		title.setText("团队消息");

		this.web_container = (FrameLayout) this
				.findViewById(R.id.web_container);
		// The web view is created in code, and the JavaScript interface "android" is registered
		// before load, so the page can call back into this activity from the start.
		webview = new NativeWebView(this);
		web_container.addView(webview);
		cancel.setOnClickListener(this);
		webview.addJavascriptInterface(this, "android");
		webview.load("file://" + UpdateServices.localStoragePath
				+ "/html/team_message_member.html");
	}

	// JS获得GPS位置
	@JavascriptInterface
	public void toPosition_Point(String parm) {
		Log.i(Tag, " toPosition_Points " + parm);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		String name = Js_Native.getJSONString(parm, "address");// 名字
		String gpsX = Js_Native.getJSONString(parm, "gpsX");// X位置
		String gpsY = Js_Native.getJSONString(parm, "gpsY");// Y位置
		if (gpsX != null && !gpsX.equals("")) {
			if (gpsY != null && !gpsY.equals("")) {
				bundle.putBoolean("getLocation", false);
				bundle.putBoolean("seeLocation", true);
				bundle.putBoolean("isMessageList", true);
				bundle.putString("Lname", name);
				bundle.putString("gpsX", gpsX);
				bundle.putString("gpsY", gpsY);
				intent.putExtras(bundle);
				intent.setClass(this, SelectLocation.class);
				startActivity(intent);
			}
		}

	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		// If the message reply arrived before the page finished loading, this call is what
		// delivers it.
		isReady = true;
		bindData();
	}

	/* 当前用户阅读了一条消息的回调方法 */
	@JavascriptInterface
	public void didLookOut(String parm) {
		Log.i(Tag, "didLookOut");
		// The message id comes from the page's JSON. The key is set only when non-null, so a null
		// key leaves HttpRestClient with whatever key it had before.
		String messageId = Js_Native.getJSONString(parm, "messageId");
		RequestParams rp = new RequestParams();
		String key = MainApplication.getInstance().getPersistenceKey();
		if (key != null) {
			HttpRestClient.setPersistenceKey(key);
		}
		HttpRestClient.post("app/teamMessage/read?id=" + messageId, rp,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i("" + Tag, " " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							Log.i("" + Tag, "确认成功 ");
							// Reloads from the first page so the page shows the message's new read
							// state.
							loadData();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							Log.i(Tag + "errorResponse  ",
									" " + errorResponse.toString());
						}
					}
				});
	}

	/* 团员确认消息的回调方法 */
	@JavascriptInterface
	public void affirm(String parm) {
		Log.i(Tag, "affirm");
		RequestParams rp = new RequestParams();
		String messageId = Js_Native.getJSONString(parm, "messageId");
		String key = MainApplication.getInstance().getPersistenceKey();
		if (key != null) {
			HttpRestClient.setPersistenceKey(key);
		}
		HttpRestClient.post("app/teamMessage/sure?id=" + messageId.trim(), rp,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag + "团员", "消息确认 " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							// As after a read, success reloads the first page rather than patching
							// the shown list.
							loadData();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							Log.i(Tag + "团员", "消息确认 " + errorResponse.toString());
						}

					}
				});
	}

	private void bindData() {
		// Two things arrive in either order, the page-ready callback and the server response. Both
		// call this, so data is pushed only once both are present, and not after back nulled the
		// webview.
		if (isReady && getMessage() != null && webview != null) {
			Log.i(Tag + " ", "绑定数据  " + getMessage());
			webview.callJs("BindData", getMessage());
		}
		// isPaging is cleared on every call, even when nothing was pushed to the page.
		if (this.isPaging)
			this.isPaging = false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			back();
			break;
		}
	}

	private void back() {
		// Finishes only when Utiles.isFastClick reports no rapid repeat, so a double tap does not
		// run finish twice.
		if (Utiles.isFastClick() == false) {
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		// Clearing the message means bindData pushes nothing stale after a resume until a fresh
		// reply arrives.
		setMessage(null);
		if (webview != null) {
			webview.pauseTimers();
			ifFistLoad = false;
		}
		super.onPause();
	}

	/* 分页加载更多消息 */
	@JavascriptInterface
	public void loadMoreMessage(String parm) {
		Log.i(Tag, " loadMoreMeaasge " + parm);
		// Set while a page is on its way, as lasetId still names the same page; its reply is marked
		// "isPaging", so the page can tell appended results from a full reload.
		if (isPaging)
			return;
		isPaging = true;
		// Params are null and no key is set here, so the request uses whatever key HttpRestClient
		// last received.
		HttpRestClient.get(
				"app/teamMessage?teamId=" + teamId + "&lastId=" + lasetId,
				null, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						isPaging = false;
						Log.i("TeamMessage_Leader  ", " " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							getLastId(response);
							try {
								response.put("isPaging", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							setMessage(response.toString());
							bindData();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						isPaging = false;
						if (errorResponse == null)
							return;
						try {
							Log.e("错误",
									" "
											+ errorResponse
													.getString("errorReason"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Example: data [{id:42},{id:37}] sets lasetId to 37. A missing or empty array leaves lasetId
	 * unchanged.
	 */
	public void getLastId(JSONObject object) {
		JSONArray data = null;
		try {
			data = object.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (data != null && data.length() != 0) {
			JSONObject obj = null;
			try {
				obj = data.getJSONObject(data.length() - 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				lasetId = obj.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		Log.i("" + Tag, " onResume ");
		// Refetches and restarts timers only after a previous pause with a live web view.
		if (webview != null && !ifFistLoad) {
			loadData();
			webview.resumeTimers();
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// The web view is destroyed and nulled here, so later bindData calls and onDestroy skip
		// it.
		super.onBackPressed();
		this.finish();
		if (webview != null) {
			webview.destroy();
			webview = null;
		}

	}

	@Override
	protected void onDestroy() {
		Log.i("AddTravel_chapters", "Destory");
		// The container is emptied and the web view destroyed before null_layout replaces the
		// content and super.onDestroy runs.
		web_container.removeAllViews();
		if (webview != null)
			webview.destroy();
		webview = null;
		web_container = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

}
