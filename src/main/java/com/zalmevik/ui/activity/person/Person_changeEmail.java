/*
 * Shows a local HTML page for binding or changing the account email in a WebView and lets that
 * page call back into this activity through the "android" bridge. The page hands its form data to
 * region, which sends it to a bind or change endpoint chosen by the isChange extra. When the
 * response is accepted, a dialog tells the user to check their mailbox and closes the screen once
 * confirmed.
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
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：绑定邮箱、更改邮箱
 */

public class Person_changeEmail extends ZalmeVikActivity implements View.OnClickListener{
	/**
	 * Read once from the "isChange" extra and defaults to binding; it picks both the title text
	 * and the endpoint region uses.
	 */
	private boolean isChange=false;
	private String Tag="Person_changeEmail  ";
	
	private FrameLayout web_LL;
	private NativeWebView webView;
	private boolean isM=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle=getIntent().getExtras();
		if (bundle!=null) {
			isChange=bundle.getBoolean("isChange", false);
			isM=bundle.getBoolean("isM");
		}
		initWeb();

	}

	private void initWeb() {
		TextView title=(TextView)findViewById(R.id.person_title);
		if (isChange) {
			title.setText("更改邮箱帐号");
		}else{
			title.setText("绑定邮箱帐号");
		}
		ImageView back=(ImageView)findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		web_LL=(FrameLayout)findViewById(R.id.web_container_person);
		initWebView();
	}

	private void initWebView() {
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath+"/html/user_bindOrChangeEmail.html");
		// Exposes this activity to the page's JavaScript as "android", so the page reaches region
		// as android.region(...); only @JavascriptInterface methods are reachable.
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}
	
	@JavascriptInterface
	public void region(String parm){
		Log.i(Tag, "  "+parm);
		// parm is forwarded unchanged; with isChange true the request goes to app/sendEmail/change
		// instead.
		String url="app/sendEmail/bind";
		if (isChange) {
			url="app/sendEmail/change";
		}
		HttpRestClient httpRestClient=new HttpRestClient(this);
		httpRestClient.postJSON(url, parm, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag, "  "+response.toString());
				// Only an accepted response shows the dialog; otherwise nothing is shown and the
				// screen stays open.
				if (Utiles.ResponseIsSuccessd(response)) {
					new AlertDialog(Person_changeEmail.this).builder().setTitle("温馨提示：").setMsg("验证邮件已发送，请尽快前往邮箱验证")
					.setPositiveButton("确定", new View.OnClickListener() {
				
						@Override
						public void onClick(View v) {
							// Confirming the dialog closes this screen, which ends the flow.
							finish();
						}
					}).show();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				// With no JSON error body the failure is silent; a body without "errorReason"
				// throws JSONException, which is only logged.
				if (errorResponse!=null) {
					try {
						Utiles.ShowToast(Person_changeEmail.this, errorResponse.getString("errorReason"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Only the back arrow is registered with this listener, so any click here finishes the
		// screen.
		finish();
	}

}
