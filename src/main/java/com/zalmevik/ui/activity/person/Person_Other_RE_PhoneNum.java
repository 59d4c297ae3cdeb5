/*
 * Hosts a local HTML phone sign-up page and exposes this activity to its script as "android". The
 * page calls getCountry to open CountySelect; onActivityResult packs the chosen code and names
 * into JSON and pushes it back through setCode. getVerificationCode posts the page's JSON to
 * app/sendSMS/bindNew, adding otherType as "type" when the launching intent supplied one.
 * registerPhone posts to app/mobile/activateBindNew and closes the screen once the server accepts.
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

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 其它方式注册
 */
public class Person_Other_RE_PhoneNum extends ZalmeVikActivity implements
		View.OnClickListener {

	/**
	 * Read from the "isCrate" extra and false when that extra is missing.
	 */
	private boolean type = false;
	private String Tag = "Person_Other_RE_PhoneNum  ";
	private NativeWebView webView;
	private FrameLayout web_LL;
	/**
	 * Null unless the launching intent carries "otherType", and in that case the SMS body is sent
	 * exactly as the page built it.
	 */
	private String otherType=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		// getExtras returns null when the activity was started without extras, so both fields keep
		// their defaults.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			type = bundle.getBoolean("isCrate", false);
			otherType = bundle.getString("otherType");
		}

		initWeb();
	}

	private void initWeb() {

		TextView title = (TextView) findViewById(R.id.person_title);
		title.setText("注册新用户");
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		initWebView();

	}

	private void initWebView() {

		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_otherRegisterPhone.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	// 开启国家选择页面
	@JavascriptInterface
	public void getCountry(String parm) {
		Intent intent = new Intent();
		intent.setClass(this, CountySelect.class);
		// Request code 5 is how onActivityResult recognises this country pick.
		this.startActivityForResult(intent, 5);
	}

	// 接收国家页面的返回值
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both the request code and CountySelect.RESULT_COUNTRY must match, so a cancelled or
		// unrelated result leaves the page unchanged.
		if (requestCode == 5 && resultCode == CountySelect.RESULT_COUNTRY) {
			if (data != null) {
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					// Each put has its own try, so a failure on one key still lets the other keys
					// be added. JSONObject.put with a null value removes the key, so a missing
					// "code" extra yields JSON without zoneCode.
					JSONObject object = new JSONObject();
					try {
						object.put("zoneCode", bundle.getString("code"));

					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						object.put("name_ch", bundle.getString("chName"));

					} catch (JSONException e) {
						e.printStackTrace();
					}
					try {
						object.put("name_en", bundle.getString("enName"));

					} catch (JSONException e) {
						e.printStackTrace();
					}

					setCode(object.toString());
				} else {
					Log.i(Tag, " 返回别的为空 ");
				}
			} else {
				Log.i(Tag, " 返回别的为空 ");
			}

		}
	}

	// 重置区号数值
	public void setCode(String json) {
		// Guards against a result that arrives before the web view exists.
		if (webView != null) {
			webView.callJs("setCountry", json);
		}
	}

	// 注册新用户
	@JavascriptInterface
	public void registerPhone(String parm) {
		Log.i(Tag, " registerPhone "+parm);

	    HttpRestClient client = new HttpRestClient(this);
		// parm is forwarded as the request body without any checks on the Java side.
		client.postJSON("app/mobile/activateBindNew", parm, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (Utiles.ResponseIsSuccessd(response)) {
                	Utiles.ShowToast(Person_Other_RE_PhoneNum.this, "注册成功，下次请用新账户登录!");
                	finish();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.i(Tag,"  "+errorResponse.toString());
                    try {
                    	Utiles.ShowToast(Person_Other_RE_PhoneNum.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

	}

	// 云短信接口
	@JavascriptInterface
	public void getVerificationCode(String parm) {
		Log.i(Tag, " getVerificationCode "+parm);
		
		// For example, page JSON with a phone field and otherType "X" becomes the same object plus
		// "type":"X". put replaces any "type" the page already sent.
		if(otherType!=null){
			JSONObject myData=null;
			try {
				myData = new JSONObject(parm);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				myData.put("type", otherType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Reassigning parm makes the request below send the augmented text rather than the
			// page's original string.
			parm=myData.toString();
		}
		
		
		HttpRestClient client = new HttpRestClient(this);
		client.postJSON("app/sendSMS/bindNew", parm, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.i(Tag,"errorResponse "+ errorResponse.toString() );
					try {
						Utiles.ShowToast(Person_Other_RE_PhoneNum.this, "发送失败  "+ errorResponse.getString("errorReason"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The response is logged before the success check, so rejected replies are also
				// recorded.
				Log.i(Tag,"response  "+ response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					Utiles.ShowToast(Person_Other_RE_PhoneNum.this, "申请验证码成功！");
				}

			}

		});

	}

}
