/*
 * Shows one team's detail in a local HTML page and lets the user apply to join it. onCreate reads
 * teamId and type from the extras, builds the web view and requests the team detail. The reply's
 * data object is stored as a string. It is passed to the page's BindData only after onWebViewReady
 * has also fired, whichever comes second. The page calls jsActionJoinTeam to post the application,
 * toHisHome to open another person's homepage, and onLoadWebViewImages to download listed images
 * through HttpRestClient for the web view.
 */
package com.zalmevik.ui.activity.team;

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
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team_Join extends ZalmeVikActivity implements View.OnClickListener {
	private ImageView Nweb_close;
	private FrameLayout web_container;
	private boolean isReady = false;
	private NativeWebView webview;
	/**
	 * Kept as a string and put into request URLs as-is; it is converted to Integer only when a
	 * join succeeds directly.
	 */
	private String teamId;
	/**
	 * Null unless the intent supplies it. It is sent as the type query parameter, and its value
	 * picks the success branch in jsActionJoinTeam.
	 */
	private String type = null;
	private String teamInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.base_native_webview);
		Bundle bundle = Team_Join.this.getIntent().getExtras();
		if (bundle != null) {
			teamId = bundle.getString("teamId");
			type = bundle.getString("type");
		}
		Log.i("Team_Join ", "  " + teamId);
		initView();
		loadData();
	}

	public String getTeamInfo() {
		return teamInfo;
	}

	public void setTeamInfo(String teamInfo) {
		this.teamInfo = teamInfo;
	}

	private void loadData() {
		JSONObject userinfo = MainApplication.getInstance().getUserInfo();
		if (userinfo != null) {
			Log.i("当前用户", "'   " + userinfo.toString());
		} else {
			Log.i("当前用户", "   无用户  ");
		}
		RequestParams rp = new RequestParams();
		String Key = MainApplication.getInstance().getPersistenceKey();
		// With no persistence key no request is sent, teamInfo stays null, and bindData never
		// pushes anything.
		if (Key != null) {
			HttpRestClient.setPersistenceKey(Key);
			HttpRestClient.get("app/team/detail?id=" + teamId, rp,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.i("joinTeam ", " " + response.toString());
							JSONObject data = null;
							if (Utiles.ResponseIsSuccessd(response)) {
								try {
									data = response.getJSONObject("data");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// A reply without a data object leaves teamInfo as it was, though
								// bindData still runs.
								if (data != null) {
									setTeamInfo(data.toString());
								}
								bindData();
							} else {
								Log.e("错误", " " + response.toString());
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (errorResponse != null) {
								Log.e("错误", " " + errorResponse.toString());
							}
						}
					});
		}
	}

	// 浏览好友
	@JavascriptInterface
	public void toHisHome(String parm) {
		// The id comes from the page's personId. When it matches the current user's id nothing
		// opens; a null current id skips this check.
		String id = Js_Native.getJSONString(parm, "personId");
		String pid = Utiles.GetPersonId();
		if (pid != null && id.equals(pid)) // 是否自己
			return;
		Intent intent = new Intent();
		intent.setClass(this, Person_OtherHomepage.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void initView() {
		View dt = this.findViewById(R.id.titlebar);
		// The title bar is hidden, and Nweb_close serves as the back control instead.
		dt.setVisibility(View.GONE);

		Nweb_close = (ImageView) this.findViewById(R.id.Nweb_close);
		Nweb_close.setImageResource(R.drawable.back);
		Nweb_close.setVisibility(View.VISIBLE);
		Nweb_close.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText("申请入团");
		this.web_container = (FrameLayout) this
				.findViewById(R.id.web_container);
		webview = new NativeWebView(this);
		web_container.addView(webview);
		webview.addJavascriptInterface(this, "android");
		// Loading is posted to the web view's queue, so it runs after the current UI work
		// finishes.
		webview.post(new Runnable() {

			@Override
			public void run() {
				webview.load("file://" + UpdateServices.localStoragePath
						+ "/html/team_join.html");
			}
		});

	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "TeamInfo浏览器准备完毕");
		this.isReady = true;
		bindData();
	}

	private void closeActivity() {
		Team_Join.this.finish();
	}

	// 提交加入团 回调
	@JavascriptInterface
	public void jsActionJoinTeam(String parm) {
		Log.i(" parm", " " + parm);
		RequestParams rp = new RequestParams();
		// The page's parameter is only logged; the request uses the teamId and type fields.
		HttpRestClient.post("app/team/apply?id=" + teamId + "&type=" + type,
				rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i("加入团队界面 ", " " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							// "SEARCH_APPLY" shows only an application toast. Any other type shows
							// a join toast and records member status and the team id in
							// MainApplication before closing.
							if (type.equals("SEARCH_APPLY")) {
								Utiles.ShowToast(Team_Join.this, "申请成功！");
							} else {
								Utiles.ShowToast(Team_Join.this, "加入成功！");
								MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_MEMBER);
								MainApplication.getInstance().setTeamId(
										Integer.valueOf(teamId));
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									closeActivity();
								}
							});
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse == null)
							return;
						Log.i("加入团队界面errorResponse ",
								" " + errorResponse.toString());
						try {
							// The toast appends the server's errorReason; a reply without that key
							// shows no toast and only prints the exception.
							Utiles.ShowToast(Team_Join.this, "加入失败！  "
									+ errorResponse.getString("errorReason"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

				});
	}

	private void bindData() {
		// Nothing to show once back has nulled the webview.
		if (isReady && webview != null) {
			if (getTeamInfo() != null) {
				// JavascriptInterface methods run off the UI thread, so the call into the page is
				// posted to the web view.
				webview.post(new Runnable() {

					@Override
					public void run() {
						webview.callJs("BindData", getTeamInfo());
					}
				});
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Nweb_close:
			back();
			break;
		}
	}

	private void back() {
		if (Utiles.isFastClick() == false) {
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webview != null)
			webview.pauseTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webview != null) {
			webview.resumeTimers();
		}
	}

	@Override
	public void onBackPressed() {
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
		web_container.removeAllViews();
		if (webview != null)
			webview.destroy();
		webview = null;
		web_container = null;
		Team_Join.this.setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	/* 多要素图片webview load */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i("CommunityDetailActivity", "onLoadWebViewImages=" + parm);
		try {
			JSONObject imageList = new JSONObject(parm);
			if (imageList != null) {
				JSONArray urlList = imageList.getJSONArray("imagelist");
				for (int n = 0; n < urlList.length(); n++) {
					loadImage(urlList.getString(n));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The local path is the URL's path part, so a URL with path /img/a.jpg is stored under
	 * /img/a.jpg. A malformed URL is skipped after printing its stack trace.
	 */
	private void loadImage(String url) {
		try {
			Log.i("loadImage", "loadImage url = " + url + ",localpath="
					+ new URL(url).getPath());
			HttpRestClient.persistenceImage(getApplicationContext(), url,
					new URL(url).getPath(), webview);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
}
