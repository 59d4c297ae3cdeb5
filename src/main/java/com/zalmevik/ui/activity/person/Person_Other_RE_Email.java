/*
 * Shows a titled screen that hosts a local HTML sign-up page in a NativeWebView and lets that
 * page's script call back into this activity. The page calls registerEmail with a JSON string,
 * which is posted unchanged to app/sendEmail/bindNew. If the server accepts it, a toast is shown
 * and the screen closes; if the request fails, the server's errorReason is shown instead. The back
 * image also closes the screen.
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
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 其它方式注册界面
 */

public class Person_Other_RE_Email extends ZalmeVikActivity implements
		View.OnClickListener {

	private String type = null;

	private String Tag = "Person_Other_RE_Email  ";

	private NativeWebView webView;
	private FrameLayout web_LL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, because initWeb looks up its views by id.
		setContentView(R.layout.person_base_webview);

		initWeb();
	}

	private void initWeb() {

		TextView title = (TextView) findViewById(R.id.person_title);
		title.setText("注册新帐号");
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		// web_LL has to be assigned before initWebView runs, since initWebView adds the web view
		// into it.
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		initWebView();

	}

	private void initWebView() {

		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_otherRegisterEmail.html");

		// The page reaches this activity under the name "android", and only the
		// @JavascriptInterface methods are callable from script.
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}

	// http请求
	@JavascriptInterface
	public void registerEmail(String parm) {

		Log.i(Tag, "  " + parm);
		HttpRestClient client = new HttpRestClient(this);

		client.postJSON("app/sendEmail/bindNew", parm,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// On a response that is not accepted, the screen stays open and nothing is
						// shown to the user.
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.ShowToast(Person_Other_RE_Email.this,
									"注册成功，下次请用帐号登录");
							finish();

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// errorResponse is null when the failure body is not JSON, and then
						// nothing is shown.
						if (errorResponse != null) {
							try {
								Utiles.ShowToast(Person_Other_RE_Email.this,
										errorResponse.getString("errorReason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	@Override
	public void onClick(View v) {
		// Only the back image is registered with this listener, so any click closes the screen.
		finish();

	}

}
