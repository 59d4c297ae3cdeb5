/*
 * Lets the user pick a country from a local web page and returns the choice to the caller. The
 * country list is fetched from app/country while the page loads, and the two can finish in either
 * order. binddata pushes the list only once onWebViewReady has set isReady and the response has
 * filled data. The isAreaCode extra, which defaults to true, chooses the title and is copied into
 * the response for the page.
 */
package com.zalmevik.ui.activity.person.CountryDir;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.domain.Bean.CountryBean;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 国家和区号选择：以结果码 1000 返回 code、chName、enName、alarm、sos。
 * isAreaCode 为 false 时只选国家，页面不显示区号。
 */
public class CountySelect extends ZalmeVikActivity implements View.OnClickListener {
	public static final int RESULT_COUNTRY = 1000;
	private NativeWebView webView;
	/**
	 * Set by onWebViewReady. Together with data, it decides whether binddata may call into the
	 * page.
	 */
	private boolean isReady = false;
	private boolean isAreaCode = true;
	private String data;
	private String Tag = "CountySelect  ";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Defaults to true when the extra is absent.
			isAreaCode = bundle.getBoolean("isAreaCode", true);
		}
		TextView title = (TextView) findViewById(R.id.person_title);
		title.setText(isAreaCode ? "选择国家和地区" : "选择国家");
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		FrameLayout web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath + "/html/user_countrySelect.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);

		HttpRestClient.get("app/country", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// Only responses accepted by Utiles.ResponseIsSuccessd fill data. Otherwise the
				// page never receives a list.
				if (Utiles.ResponseIsSuccessd(response)) {
					try {
						// Putting the flag into the fetched JSON lets a single BindData call carry
						// both the list and the mode.
						response.put("isAreaCode", isAreaCode);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					data = response.toString();
					binddata();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// A failure is only logged, and the page is left without data.
				Log.i(Tag, "country " + errorResponse);
			}
		});
	}

	private void binddata() {
		// Called both from the response and from onWebViewReady, so whichever arrives second sends
		// the data. For example, if the response comes first, data waits here until the page
		// reports ready.
		if (isReady && data != null) {
			webView.callJs("BindData", data);
		}
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		binddata();
	}

	/** 选中一项 {zoneCode,name_ch,name_en,alarm,sos} */
	@JavascriptInterface
	public void selectCountry(String parm) {
		// The code extra is read from the raw JSON's zoneCode. The names, alarm and sos come from
		// the parsed CountryBean.
		CountryBean country = GsonAnalize.getJsonParseBean(parm, CountryBean.class);
		Intent intent = new Intent();
		intent.putExtra("code", Js_Native.getJSONString(parm, "zoneCode"));
		intent.putExtra("chName", country.name_ch);
		intent.putExtra("enName", country.name_en);
		intent.putExtra("alarm", country.alarm);
		intent.putExtra("sos", country.sos);
		// The result code is the custom 1000, not RESULT_OK, so callers must compare against
		// RESULT_COUNTRY.
		setResult(RESULT_COUNTRY, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
