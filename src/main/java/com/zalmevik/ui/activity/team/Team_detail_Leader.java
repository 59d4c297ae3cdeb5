/*
 * Shows a team's details to its leader in a local HTML page inside a NativeWebView, with page
 * actions calling back into this activity through the JavaScript interface named "android".
 * onCreate starts the detail request and builds the web view in parallel. The response text is
 * pushed to the page's BindData only once the response is stored and the page has called
 * onWebViewReady, so whichever of the two happens second does the bind. The first entry of the
 * response's members array, enriched with team name, start time and days, is kept as LeaderData
 * for the QR screen. onPause clears the stored response and onResume fetches it again once the
 * first bind attempt has passed.
 */
package com.zalmevik.ui.activity.team;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.zalmevik.ui.activity.person.Person_OtherHomepage;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Team_detail_Leader extends ZalmeVikActivity implements
		View.OnClickListener {

	private NativeWebView webview;
	private ImageView Nweb_close;
	private FrameLayout web_container;
	private int teamId;
	/**
	 * Set only by onWebViewReady; together with a non-null teamInfo it gates bindData.
	 */
	private boolean isReady = false;
	/**
	 * Whole detail response as a JSON string; null until the first successful response and cleared
	 * again in onPause.
	 */
	private String teamInfo;
	private String callbackFun;
	private String callbackParamName;
	/**
	 * Null until SetQRData finds a non-empty members array; passed as-is to ShowQR.
	 */
	private String LeaderData;
	private String Tag = "Team_detail_Leader  ";
	/**
	 * Cleared by the first bindData call whether or not it bound anything; after that, onResume
	 * refetches.
	 */
	private boolean isFirstLoad=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		// getExtras() must be non-null here; a missing "teamId" key gives 0.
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
						Log.i("", "===" + response.toString());
						// teamInfo is stored before SetQRData runs, so the keys SetQRData adds to
						// the first member never reach the string sent to the page.
						if (Utiles.ResponseIsSuccessd(response)) {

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
				}
		);
	}
	/**
	 * Each lookup has its own try, so a missing key only drops that field; for example, without
	 * "days" the leader object still gets teamName and startTime.
	 */
	private void SetQRData(JSONObject object){
		String startTime=null,teamName=null,days=null;
		if(object!=null){
			try {
				teamName=object.getString("name");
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
			if(array!=null&&array.length()!=0){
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
					startTime=object.getString("startTime");
					leader.put("startTime", startTime);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					days=object.getString("days");
					leader.put("days", days);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i(Tag, " leaderData ==" + leader.toString());
				// Snapshot of the enriched first member, for example its own fields plus
				// "teamName", "startTime" and "days".
				LeaderData=leader.toString();
			}
		}
	}

	private void initView() {
		((RelativeLayout) findViewById(R.id.titlebar)).setVisibility(View.GONE);
		// The title bar is hidden and Nweb_close becomes the back button, handled in onClick.
		Nweb_close = (ImageView) findViewById(R.id.Nweb_close);
		Nweb_close.setImageResource(R.drawable.person_updata_back);
		Nweb_close.setVisibility(View.VISIBLE);
		Nweb_close.setOnClickListener(this);

		web_container = (FrameLayout) findViewById(R.id.web_container);
		webview = new NativeWebView(this);
		web_container.addView(webview);
		// Registered before the page loads, so the page's scripts can reach onWebViewReady and the
		// other bridge methods.
		webview.addJavascriptInterface(this, "android");
		// Loading is queued on the UI thread through the view rather than started straight away in
		// initView.
		webview.post(new Runnable() {

			@Override
			public void run() {
				webview.load("file://" + UpdateServices.localStoragePath
						+ "/html/team_detail_leader.html");

			}
		});
	}
	/**
	 *注册加载完成函数，将等待绑定的数据填入
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "TeamInfo浏览器准备完毕");
		// Bridge calls arrive off the UI thread; bindData reaches the UI thread by posting to the
		// web view.
		isReady = true;
		bindData();
	}

	/**
	 * 点击头像跳转队员个人主页
	 * @param parm
	 */
	@JavascriptInterface
	public void toHisHome(String parm) {

		// If personId equals the signed-in user's id, nothing happens; otherwise the other
		// person's home page opens with "id".
		String id = Js_Native.getJSONString(parm, "personId");

		String pid = Utiles.GetPersonId();
		if (pid != null && id.equals(pid)) {

		} else {

			Intent intent = new Intent();
			intent.setClass(Team_detail_Leader.this, Person_OtherHomepage.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			intent.putExtras(bundle);
			// With CLEAR_TOP, an existing Person_OtherHomepage in the task is reused and the
			// activities above it are cleared.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

		}

	}

	/**
	 * 编辑团队
	 * @param parm
	 */
	@JavascriptInterface
	public void editTeam(String parm) {
		Log.i("编辑队伍","");
		Intent intent = new Intent();
		intent.setClass(Team_detail_Leader.this, CreateTeam.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		Bundle bundle = new Bundle();
		// CreateTeam gets this team's id and the string "true" under "editTeam".
		bundle.putInt("teamId", teamId);
		bundle.putString("editTeam", "true");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	/**
	 * 跳转到展示二维码页面
	 * @param parm
	 */
	@JavascriptInterface
	public void toQRcodePage(String parm) {
		Intent intent = new Intent();
		intent.setClass(Team_detail_Leader.this, ShowQR.class);
		Bundle bundle = new Bundle();
		bundle.putString("type", "leader");
		// Null if the detail response has not arrived yet or had no members.
		bundle.putString("data", LeaderData);
		intent.putExtras(bundle);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}

	@JavascriptInterface
	public void deleteTeam(String parm) {
		Log.i("解散队伍","  "+parm);
		// A page call arrives on the bridge thread; the dialog is built and shown on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTokenDialog();
			}
		});
	}

	/**
	 * Sets the stored persistence key on the client when there is one, then posts the dismiss
	 * request for this team.
	 */
	public void delTeam() {

		String key = MainApplication.getInstance().getPersistenceKey();
		if(key!=null) HttpRestClient.setPersistenceKey(key);
		HttpRestClient.post("app/team/dismiss?id=" + teamId,
				new RequestParams(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						Log.i("删除返回 ", " " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {

							Utiles.ShowToast(Team_detail_Leader.this,
									"解散团队成功");
							// A successful dismiss logs in again, sets the team status to none,
							// removes the stored team id and status, and resets the team id to -1.
							Utiles.login(MainApplication.getInstance()
									.getPersistenceKey(),
									Team_detail_Leader.this);
							MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
							MysharedPre mysharedPre=new MysharedPre(Team_detail_Leader.this);
							mysharedPre.removeKey(MainApplication.KEY_TeamsId);
							mysharedPre.removeKey(MainApplication.KEY_TeamsStatu);
							MainApplication.getInstance().setTeamId(-1);
						}
						// Runs for every onSuccess callback, including a non-success result;
						// onFailure leaves the screen open.
						finish();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {

						if (errorResponse != null)
							Log.i("删除返回errorResponse ", " "
									+ errorResponse.toString());
					}

				});
	}


	/**
	 * 绑定数据
	 */
	private void bindData() {
		Log.i("绑定数据","");
		// webview is null after onBackPressed or onDestroy, so late callbacks skip the bind.
		if (isReady && getTeamInfo() != null&&webview!=null)
			webview.post(new Runnable() {

				@Override
				public void run() {
					Log.i("","getTeamInfo()  "+getTeamInfo());
					// teamInfo is read when the runnable runs, not when it is posted, so a pause
					// in between sends null.
					webview.callJs("BindData", getTeamInfo());
				}
			});

		// Cleared even on the first call from the response, when the page was not ready yet.
		isFirstLoad=false;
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

		// Rapid repeated taps are dropped.
		if (Utiles.isFastClick()) {
			return;
		}
		Team_detail_Leader.this.finish();

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the response stops stale data from being rebound; onResume fetches it again.
		setTeamInfo(null);
		if (webview != null) {
			// pauseTimers acts on all WebViews in the process, so it is paired with resumeTimers
			// in onResume.
			webview.pauseTimers();
			webview.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webview != null) {
			webview.resumeTimers();
			webview.setVisibility(View.VISIBLE);
			// Skipped until the first bind attempt, so the onResume right after onCreate does not
			// repeat onCreate's request.
			if(!isFirstLoad)loadData();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The web view is destroyed and nulled here, so onDestroy skips a second destroy.
		finish();
		if (webview != null) {
			webview.destroy();
			webview = null;
		}
	}

	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {

		JSONObject obj = null;
		try {
			// Expects {"imagelist":[url, ...]}; a parse error stops any remaining URLs.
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
			// Any ".." segment is rejected; "/img/../a.jpg" splits into "", "img", "..", "a.jpg"
			// and returns true.
			if (hasParentSegment(localPath)) {
				Log.e("loadImage", "invalid localpath=" + localPath);
				return;
			}
			// The URL, the derived path and this web view go to HttpRestClient.persistenceImage.
			HttpRestClient.persistenceImage(this, url,
					localPath, webview);

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	private static boolean hasParentSegment(String path) {
		// Splits on both forward and back slashes.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				return true;
			}
		}
		return false;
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
	/**
	 * Only the positive button sends the dismiss request; the negative listener does nothing.
	 */
	public void showTokenDialog() {
		new AlertDialog(Team_detail_Leader.this).builder().setTitle("提示")
				.setMsg("确定要解散团队吗？")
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
}
