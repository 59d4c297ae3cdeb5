/*
 * Binds an existing phone account through the local page user_otherBindPhone.html, which talks to
 * the activity over the "android" bridge. region adds the "otherType" extra as "type" to the
 * page's JSON and posts it to "app/account/binding/exist". It closes the screen on success and
 * shows errorReason on failure. getCountry opens CountySelect with request code 5; the result is
 * repacked in onActivityResult and sent back to the page through setCode and the page's setCountry
 * function.
 */
package com.zalmevik.ui.activity.person;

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
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 绑定已有电话.
 * 
 */
public class Person_Other_Bind_PhoneNum extends ZalmeVikActivity implements
		View.OnClickListener {

	private NativeWebView webView;// 浏览器
	private FrameLayout web_LL;// 容器
	private boolean type = false;
	private String Tag = "Person_Other_Bind_PhoneNum  ";
	/**
	 * Read from the "otherType" extra and sent as "type" with every bind request; stays null
	 * without extras.
	 */
	private String otherType = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			otherType = bundle.getString("otherType");
		}
		initWeb();
	}

	private void initWeb() {
		TextView title = (TextView) this.findViewById(R.id.person_title);
		title.setText("绑定已有帐号");

		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		// 容器
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		initWebView();
	}

	// 初始化浏览器
	private void initWebView() {
		// 网页浏览器容器
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_otherBindPhone.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}

	@Override
	public void onClick(View v) {
		Person_Other_Bind_PhoneNum.this.finish();
	}

	@JavascriptInterface
	public void region(String parm) {
		Log.i(Tag, " registerPhone " + parm);
		String url = "app/account/binding/exist";
		JSONObject json = null;
		try {
			json = new JSONObject(parm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// Adds "type" to the page's fields, e.g. {"k":"v"} with otherType "x" becomes
			// {"k":"v","type":"x"}.
			json.put("type", otherType);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		parm = json.toString();
		HttpRestClient httpRest = new HttpRestClient(Person_Other_Bind_PhoneNum.this);
		httpRest.postJSON(url, parm, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode,
					org.apache.http.Header[] headers,
					org.json.JSONObject response) {
				// The toast and finish happen only when Utiles.ResponseIsSuccessd accepts the
				// body; otherwise the page stays open without a message.
				if (Utiles.ResponseIsSuccessd(response)) {
					 Utiles.ShowToast(Person_Other_Bind_PhoneNum.this, "绑定成功!");
					 Person_Other_Bind_PhoneNum.this.finish();
				}
			}

			public void onFailure(int statusCode,
					org.apache.http.Header[] headers,
					java.lang.Throwable throwable,
					org.json.JSONObject errorResponse) {
				// A failure without a JSON body shows nothing; a body without errorReason only
				// logs the exception.
				if (errorResponse != null) {
					try {
						Utiles.ShowToast(Person_Other_Bind_PhoneNum.this, errorResponse.getString("errorReason"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * 
	 * getCountry:注册页面获取国家信息.
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void getCountry(String parm) {
		Intent intent = new Intent();
		intent.setClass(this, CountySelect.class);
		// Request code 5 is the value onActivityResult checks to recognise this reply.
		startActivityForResult(intent, 5);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request code and CountySelect.RESULT_COUNTRY must match; a cancelled or other
		// result is ignored.
		if (requestCode == 5 && resultCode == CountySelect.RESULT_COUNTRY) {
			if(data==null){
				Log.i(Tag, " 返回别的为空 ");
				return;
			}
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				Log.i(Tag, " 返回别的为空 ");
			} else {
				// Renames the picker's extras for the page: code becomes zoneCode, chName becomes
				// name_ch and enName becomes name_en. Each put has its own try, so one failure
				// does not drop the other fields.
				JSONObject result = new JSONObject();
				try {
					result.put("zoneCode", bundle.getString("code"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					result.put("name_ch", bundle.getString("chName"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				try {
					result.put("name_en", bundle.getString("enName"));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				setCode(result.toString());
			}
		}
	}

	/**
	 * 
	 * setCode:返回参数到H5.
	 * 
	 * @param Jsoncode
	 */
	public void setCode(String Jsoncode) {
		// Does nothing when the web view has not been created, so the country choice is then lost.
		if (webView != null) {
			webView.callJs("setCountry", Jsoncode);
		}
	}
}
