/*
 * Shows a team's details to a member in a local HTML page inside a NativeWebView, bridged to this
 * activity through the JavaScript interface "android". As on the leader screen, the detail
 * response is sent to the page's BindData once both the response and onWebViewReady have arrived,
 * and the first member, enriched with team fields, becomes LeaderData for ShowQR. Page calls can
 * leave the team behind a confirm dialog, call the leader's phone number or open the QR screen.
 * Unlike the leader screen, the response is fetched only in onCreate and is never cleared on
 * pause.
 */
package com.zalmevik.ui.activity.team;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team_detali_Member extends ZalmeVikActivity implements
		View.OnClickListener {

	private NativeWebView webview;
	private ImageView Nweb_close;
	private FrameLayout web_container;
	private int teamId;
	/**
	 * Set by onWebViewReady; needed with teamInfo before bindData does anything.
	 */
	private boolean isReady = false;
	/**
	 * teamInfo holds the detail response string once a successful reply arrives; LeaderData is
	 * filled by SetQRData.
	 */
	private String teamInfo,LeaderData;
	private String TAG="Team_detali_Member  ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		// Extras must exist; a missing "teamId" reads as 0.
		teamId = getIntent().getExtras().getInt("teamId");
		Log.i("团队Id", "  " + teamId);
		loadData();
		initView();
	}

	public String getTeamInfo() {
		return teamInfo;
	}

	public void setTeamInfo(String teamInfo) {
		this.teamInfo = teamInfo;
	}

	// 请求网络数据
	private void loadData() {
		RequestParams rp = new RequestParams();
		HttpRestClient.get("app/team/detail?id=" + teamId, rp,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						if (Utiles.ResponseIsSuccessd(response)) {
							Log.i(TAG, "  response  " + response.toString());
							// Stored before SetQRData, so the fields added to the first member
							// stay out of the page data.
							setTeamInfo(response.toString());
							try {
								SetQRData(response.getJSONObject("data"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							bindData();
						} else {
							Log.e("错误", " " + response.toString());
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null)
							Log.e("错误", " " + errorResponse.toString());
					}
				});
	}

	private void initView() {
		((RelativeLayout) findViewById(R.id.titlebar)).setVisibility(View.GONE);
		Nweb_close = (ImageView) findViewById(R.id.Nweb_close);
		Nweb_close.setImageResource(R.drawable.person_updata_back);
		Nweb_close.setVisibility(View.VISIBLE);
		Nweb_close.setOnClickListener(this);

		web_container = (FrameLayout) findViewById(R.id.web_container);
		webview = new NativeWebView(this);
		// Software layer type turns off hardware acceleration for this web view only.
		webview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		web_container.addView(webview);
		// Registered before the page loads so its scripts can call back.
		webview.addJavascriptInterface(this, "android");

		webview.post(new Runnable() {

			@Override
			public void run() {
				webview.load("file://" + UpdateServices.localStoragePath
						+ "/html/team_detail_member.html");

			}
		});
	}

	/**
	 * Missing keys only drop their own field; the first members entry is mutated and serialized
	 * into LeaderData.
	 */
	private void SetQRData(JSONObject object) {
		String startTime = null, teamName = null, days = null;
		if (object != null) {
			try {
				teamName = object.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray array = null;
			try {
				array = object.getJSONArray("members");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject leader = null;
			if (array != null && array.length() != 0) {
				try {
					leader = (JSONObject) array.get(0);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					leader.put("teamName", teamName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					startTime = object.getString("startTime");
					leader.put("startTime", startTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					days = object.getString("days");
					leader.put("days", days);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(TAG, " leaderData ==" + leader.toString());
				LeaderData = leader.toString();
			}
		}
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
		// Called on the bridge thread; bindData posts to the web view to reach the UI thread.
		isReady = true;
		bindData();
	}
	/**
	 * 退团
	 * @param parm
	 */
	@JavascriptInterface
	public void secedeTeam(String parm) {
		// Nothing is sent here; the sign-out request runs only from the dialog's confirm button,
		// which is built and shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTokenDialog();
			}
		});
	}

	/**
	 * Used by delTeam after a successful sign-out.
	 */
	public void close() {
		Team_detali_Member.this.finish();
	}

	@JavascriptInterface
	public void callLeader(String parm) {
		Log.i(TAG, " " + parm);
		// A null mobile skips the call; ACTION_CALL dials straight away, which needs the
		// CALL_PHONE permission.
		String mobile = Js_Native.getJSONString(parm, "mobile");
		if (mobile != null) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + mobile));
			startActivity(intent);
		}

	}
	/**
	 * 绑定数据
	 */
	private void bindData() {
		// Whichever of the response or the page-ready call comes second does the bind.
		if (isReady && getTeamInfo() != null && webview != null)
			webview.post(new Runnable() {

				@Override
				public void run() {
					webview.callJs("BindData", getTeamInfo());
				}
			});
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

		if (Utiles.isFastClick()) {
			return;
		}
		Team_detali_Member.this.finish();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only hides the web view; timers keep running and nothing is refetched.
		if (webview != null) {
			webview.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webview != null) {
			webview.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Destroyed and nulled here so onDestroy skips a second destroy.
		finish();
		if (webview != null) {
			webview.destroy();
			webview = null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.i("AddTravel_chapters", "Destory");

		// Assumes initView ran; the web view is detached before it is destroyed.
		web_container.removeAllViews();
		if (webview != null)
			webview.destroy();
		webview = null;
		web_container = null;

		setContentView(R.layout.null_layout);

		super.onDestroy();
	}

	@JavascriptInterface
	public void toQRcodePage(String parm) {
		Intent intent = new Intent();
		intent.setClass(Team_detali_Member.this, ShowQR.class);
		Bundle bundle = new Bundle();
		// Sends type "leader" and the same first-member data as the leader screen.
		bundle.putString("type", "leader");
		bundle.putString("data", LeaderData);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}

	@Override
	public void openOptionsMenu() {
		super.openOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		// onOptionsItemSelected has no cases of its own, so every item falls through to super.
		inflater.inflate(R.menu.menu_team_call_learder, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * Only the positive button sends the sign-out request.
	 */
	public void showTokenDialog() {
		new AlertDialog(Team_detali_Member.this).builder().setTitle("提示")
				.setMsg("确定要退出团队吗？")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						delTeam();
					}
				}).setNegativeButton("取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	private void delTeam() {

		// Posts signOut for this team with null params.
		HttpRestClient.post("app/team/signOut?id=" + teamId,
				null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						Log.i("response  ", " " + response.toString());
						// On success: team status set to none, team id -1, stored team keys
						// removed, login refreshed, toast shown, screen closed; a non-success
						// result leaves the screen open silently.
						if (Utiles.ResponseIsSuccessd(response)) {
							// 退团在DetailMember同步团队关系
							MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
							MainApplication.getInstance().setTeamId(-1);
							MysharedPre mysharedPre=new MysharedPre(Team_detali_Member.this);
							mysharedPre.removeKey(MainApplication.KEY_TeamsId);
							mysharedPre.removeKey(MainApplication.KEY_TeamsStatu);
							Utiles.login(MainApplication.getInstance().getPersistenceKey(), Team_detali_Member.this);
							Utiles.ShowToast(Team_detali_Member.this,"退团成功");

							close();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {

						// The failure toast shows only when an error body came back.
						if (errorResponse != null) {
							Log.i("errorResponse  ", " "
									+ errorResponse.toString());
							Utiles.ShowToast(Team_detali_Member.this,"退团失败！");
						}

					}
				});
	}

	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {

		JSONObject obj = null;
		try {
			// Expects {"imagelist":[url, ...]}; a JSON error stops any remaining URLs.
			obj = new JSONObject(parm);
			if (obj != null) {
				JSONArray urlList = obj.getJSONArray("imagelist");
				for (int n = 0; n < urlList.length(); n++) {
					loadImage(urlList.getString(n));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadImage(String url) {

		try {

			String localPath = new URL(url).getPath();
			Log.i("loadImage", "loadImage url = " + url + ",localpath="
					+ localPath);
			// Any ".." segment is rejected before the path reaches persistenceImage.
			if (hasParentSegment(localPath)) {
				Log.e("loadImage", "invalid localpath=" + localPath);
				return;
			}
			HttpRestClient.persistenceImage(Team_detali_Member.this, url,
					localPath, webview);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	private static boolean hasParentSegment(String path) {
		// Splits on both forward and back slashes, so "a\..\b" also matches.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
	}

}
