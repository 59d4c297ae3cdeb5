/*
 * Recovers a password by email or by phone from a local HTML page whose script calls this activity
 * as "android". The email path reads userName and posts it to app/sendEmail/forget. The phone path
 * needs calls in this order: getVerificationCode stores the page's area and requests an SMS, then
 * immediatelyRetrievePhone adds that area plus type FORGET and posts to
 * app/captcha/checkForgetCaptcha. When the server accepts, Person_ChangePwd opens with the same
 * JSON. Country picks come back through request 111 and reach the page as setAreaNum; binddata
 * pushes stored data only after the page has signalled that it is ready.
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
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * 找回密码界面
 */
public class Person_Retrieve_pwd extends ZalmeVikActivity implements
		View.OnClickListener	{

	private NativeWebView webView;
	private FrameLayout web_LL;
	/**
	 * Set only by the page's onWebViewReady callback. Until then, calling script functions through
	 * binddata is skipped.
	 */
	private boolean isReady = false;
	private String Tag = "Person_Retrieve_pwd ";
	/**
	 * Holds the whole response text stored by initData and stays null until a request is accepted.
	 */
	private String data;
	/**
	 * Filled by getVerificationCode. If immediatelyRetrievePhone runs first, put("area", null)
	 * leaves area out of the request body.
	 */
	private String area = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		initView();
	}

	/**
	 * Sends a GET with empty params through the static HttpRestClient.get. Only an accepted
	 * response is stored, and failures are just logged.
	 */
	private void initData(String url) {
		RequestParams params = new RequestParams();
		HttpRestClient.get(url, params, new JsonHttpResponseHandler() {
			// 回调函数
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				Log.i(Tag, " response" + response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					// This call only stores the text, and sending it to the page is left to
					// binddata.
					setData(response.toString());

				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.i(Tag, " errorResponse" + errorResponse.toString());

				}

			}

		});
	}

	private void initView() {

		TextView title = (TextView) findViewById(R.id.person_title);
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		title.setText("找回密码");
		initWebView();

	}

	private void initWebView() {

		web_LL = (FrameLayout) findViewById(R.id.web_container_person);

		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_recover.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}

	// 当html可以计算本地数据时通知java,java把json数据传给html
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i(Tag, "浏览器准备完毕");
		isReady = true;
		binddata();
	}

	private void binddata() {
		// Both the ready signal and the data are required. Whichever comes second must lead to
		// binddata for the page to receive anything.
		if (!isReady || getData() == null) {
			return;
		}
		webView.callJs("BindData", getData());
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public void onClick(View v) {
		// Only the back image is registered, and it closes the screen through close().
		switch (v.getId()) {
		case R.id.person_img_cancle:
			close();

			break;

		default:
			break;
		}

	}

	public void close() {
		finish();
	}

	// 发送邮件 立即找回密码
	@JavascriptInterface
	public void immediatelyRetrieveEmail(String parm) {
		Log.i(Tag, "  "+parm);
		// Only userName is copied from the page's JSON, so any other fields it sent are dropped
		// from the request.
		JSONObject object = new JSONObject();
		try {
			object.put("userName", Js_Native.getJSONString(parm, "userName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HttpRestClient client = new HttpRestClient(this);

		client.postJSON("app/sendEmail/forget", object.toString(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "response  "+ response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.ShowToast(Person_Retrieve_pwd.this, "邮件已发送!请注意查收");
							finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							try {
								Log.i(Tag, errorResponse.toString());
								Utiles.ShowToast(Person_Retrieve_pwd.this,
										errorResponse.getString("errorReason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	// 发送手机号请求
	@JavascriptInterface
	public void immediatelyRetrievePhone(String parm) {
		Log.i(Tag, "  "+parm);
		JSONObject object=null;
		try {
			object = new JSONObject(parm);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 添加地区
		try {
			object.put("area", area);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 添加验证码类别
		try {
			// A fixed "FORGET" overwrites any "type" the page supplied.
			object.put("type", "FORGET");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// PData is captured once, so the change-password screen receives exactly the text that was
		// checked.
		String PData=object.toString();
		HttpRestClient client = new HttpRestClient(this);

		client.postJSON("app/captcha/checkForgetCaptcha", object.toString(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "  "+response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							Log.i(Tag, "  "+PData);
							// 跳转更改密码界面
							Intent intent = new Intent();
							intent.setClass(Person_Retrieve_pwd.this,
									Person_ChangePwd.class);
							// 传值
							Bundle bundle = new Bundle();
							// Person_ChangePwd receives the checked JSON, including area and type,
							// under the key "data".
							bundle.putString("data", PData);
							intent.putExtras(bundle);

							startActivity(intent);
							// This screen is finished after launching the next one, so going back
							// from the change-password screen does not return here.
							finish();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							try {
								// On this path a failure is only logged and the user sees no
								// toast.
								Log.i(Tag, errorResponse.getString("errorReason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	// 开启国家选择页面
	@JavascriptInterface
	public void getCountry(String parm) {
		Intent intent = new Intent();
		intent.setClass(this, CountySelect.class);
		// Request code 111 is how onActivityResult recognises this country pick.
		this.startActivityForResult(intent, 111);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 111 && resultCode == CountySelect.RESULT_COUNTRY) {
			if (data != null) {
				Bundle bundle = data.getExtras();

				if (bundle != null) {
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

					// The page receives zoneCode, name_ch and name_en. Keys whose extras were null
					// are absent, because put with null removes the key.
					Callweb("setAreaNum", object.toString());
				}
			}

		}

	}

	private void Callweb(String functionName, String jsonData) {

		webView.callJs(functionName, jsonData);
	}

	// 获取手机号验证码
	@JavascriptInterface
	public void getVerificationCode(String parm) {
		Log.i(Tag, " getVerificationCode  "+parm);
		
		// area is stored before the request is sent, so it is kept even if sending the SMS fails.
		area = Js_Native.getJSONString(parm, "area");
		HttpRestClient client = new HttpRestClient(this);
        Log.i(Tag, "发送验证码！");
		// This request uses postJSONWithoutPersistenceKey, unlike the other posts in this class,
		// which use postJSON.
		client.postJSONWithoutPersistenceKey("app/sendSMS/forget", parm,
				new JsonHttpResponseHandler() {

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							Log.i(Tag,"errorResponse " + errorResponse.toString() );
							try {
								Utiles.ShowToast(
										Person_Retrieve_pwd.this,
										"发送失败  "
												+ errorResponse
														.getString("errorReason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}

						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag,"response  "+ response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.ShowToast(Person_Retrieve_pwd.this,
									"申请验证码成功！");
						}

					}

				});

	}
	
	
	@Override
	protected void onPause() {
		if(webView!=null){
			// WebView.pauseTimers pauses JavaScript timers for every WebView in the process, not
			// just this one. That is why onResume restores them.
			webView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if(webView!=null){
			 webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if(webView!=null){
			// Only the reference is dropped, and the view itself stays inside web_LL.
			webView=null;
		}
		super.onDestroy();
	}

	
}
