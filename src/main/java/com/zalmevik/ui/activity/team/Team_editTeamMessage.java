/*
 * Shows a local HTML page in a web view where a team message is composed, passes it the latest
 * location received by broadcast, and posts the message the page returns to the server for the
 * team given in the launch extras. The page talks back through the methods exposed to JavaScript
 * as "android": one reports that the page is ready, one hands over the message body, and one
 * closes the screen. Readiness and location can arrive in either order, so both are stored, and
 * bindData pushes the location only once both exist. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.zalmevik.ui.activity.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * 编辑消息地图界面
 */

public class Team_editTeamMessage extends ZalmeVikActivity {

	private NativeWebView webView;
	/**
	 * Set by the page's ready callback; until then no JavaScript call is made into the page.
	 */
	private boolean isReady = false;
	private String Tag = " Team_editTeamMessage ";
	private int teamId;
	/**
	 * Last received location as a JSON string such as {"gpsX":39.9,"gpsY":116.4}; null until a
	 * broadcast with non-zero coordinates arrives.
	 */
	private String locationData = null;
	private boolean isEdit = false;
	private TextView title, complete;
	private acceptBroadCast broadCast;
	private LinearLayout web_ll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.team_edit_message);

		Bundle bundle = this.getIntent().getExtras();

		if (bundle != null) {
			// If the extras or the key are missing, teamId is 0, and the post URL then carries
			// teamId=0.
			teamId = bundle.getInt("teamId");
		}

		initWebView();

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constant.INTENT_ACTION_UPDATE_DATA);
		broadCast = new acceptBroadCast();
		Log.i(Tag, " 注册广播   teamid=" + teamId);
		this.registerReceiver(broadCast, filter);

	}

	private void initWebView() {
		webView = (NativeWebView) findViewById(R.id.webview_ll);
		// Exposes this activity's @JavascriptInterface methods to the page's script under the name
		// android, so the page can call onWebViewReady, sendMessage and toBack.
		webView.addJavascriptInterface(this, "android");
		Log.i(Tag, " 加载了地图   ");
		Log.i(Tag, "html ++ " + " file://" + UpdateServices.localStoragePath + "/html/team_addTeamMes_android.html");
		webView.load("file://" + UpdateServices.localStoragePath + "/html/team_addTeamMes_android.html");
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		bindData();
	}

	@JavascriptInterface
	public void sendMessage(String parm) {
		Log.i(Tag, " sendMessage " + parm);

		new HttpRestClient(Team_editTeamMessage.this).postJSON("app/teamMessage?teamId=" + teamId, parm, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i("创建消息", " " + response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					Log.i("保存成功     ", "" + response.toString());
					Utiles.ShowToast(Team_editTeamMessage.this, "保存成功！");
					Team_editTeamMessage.this.finish();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// Only an error response with a JSON body is shown; its errorReason field becomes
				// the toast text, and a body without that field only prints the JSONException.
				if (errorResponse != null) {
					try {
						Utiles.ShowToast(Team_editTeamMessage.this, errorResponse.getString("errorReason"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					Log.i("创建消息", " " + errorResponse.toString());
				}
			}
		});

	}

	@JavascriptInterface
	public void toBack(String parm) {
		Log.i(Tag, " toBcak ");
		finish();
	}

	private void bindData() {
		// Called from both the ready callback and the receiver, so the location reaches the page
		// whichever of the two comes last; later broadcasts send the newer location again.
		if (isReady && !(locationData == null)) {
			webView.callJs("BindData", locationData);

		}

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

					// getDouble returns 0.0 for a missing key, so broadcasts without coordinates,
					// or with either coordinate exactly zero, are ignored; latitude is stored as
					// gpsX and longitude as gpsY.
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
						locationData = object.toString();
						bindData();
					}

				}

			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registerReceiver call in onCreate so the receiver does not outlive the
		// activity.
		this.unregisterReceiver(broadCast);
	}

}
