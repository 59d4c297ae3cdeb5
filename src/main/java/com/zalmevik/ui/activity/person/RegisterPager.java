/*
 * Registration screen hosted in a web view whose page calls back into this activity through the
 * android object. The page can register by email or phone, request an SMS code and open country
 * selection; each request posts the page's JSON string as given and reports its outcome with a
 * toast. Country selection round-trips through CountySelect under request code 5, and the result
 * is rebuilt as JSON and sent to the page's setCountry. A successful phone registration is
 * followed by an automatic login built from the same JSON.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterPager extends ZalmeVikActivity {
	private NativeWebView webView;
	private String Tag = "RegisterPager  ";
	/**
	 * Created in onCreate and used by the callbacks to save the account name and the persisted
	 * login keys.
	 */
	private MysharedPre mysharedPre=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_nali_webview);
		mysharedPre=new MysharedPre(RegisterPager.this);
		initView();
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.title);
		title.setText("注册");
		webView = (NativeWebView) findViewById(R.id.basepager_nali_webview);
		// The page loads only when the local storage path is non-null and not empty; otherwise the
		// view stays blank, though the interface below is still registered.
		if (UpdateServices.localStoragePath != null
				&& !"".equals(UpdateServices.localStoragePath)) {
			webView.load("file://" + UpdateServices.localStoragePath
					+ "/html/user_register.html");
		}
		RectImageView cancel = (RectImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Calls to registerEmail, registerPhone, getCountry and getVerificationCode arrive from
		// the page through this object.
		webView.addJavascriptInterface(this, "android");
	}

	@JavascriptInterface
	public void registerEmail(String parm) {
		// The request is dropped whenever Utiles.isFastClick returns true, which keeps rapid
		// repeated calls from sending duplicate registrations.
		if (!Utiles.isFastClick()) {
			Log.i(Tag, "registerEmail  " + parm);
			RegisterEmail(parm);
		}
	}

	
	/**
	 * 注册功能的实现
	 * @param parm
	 */
	private void RegisterEmail(String parm){
		// The user name is read before sending so the success callback can save it without parsing
		// the JSON again.
		final String username=Js_Native.getJSONString(parm, "userName");
		new HttpRestClient(RegisterPager.this).postJSON(
				"app/sendEmail/regist", parm, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "  RegisterEmail " + response.toString());
						// On success the name is saved under account_name, Main is started and
						// this screen closes; a response not accepted as successful does nothing
						// visible.
						if (Utiles.ResponseIsSuccessd(response)) {
							mysharedPre.SaveShared("account_name", username);
							Utiles.ShowToast(RegisterPager.this, "请尽快去邮箱进行验证");
							startActivity(new Intent(RegisterPager.this, Main.class));
							finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// Without a JSON error body nothing is shown; with one, its errorReason
						// field is shown, and a missing field only prints a stack trace.
						if (null!=errorResponse) {
							try {
								Utiles.ShowToast(RegisterPager.this, errorResponse.getString("errorReason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}
				});
	}
	
	
	
	
	/*
	 * 注册成功后实现自动登录的功能
	 */
	private void Login(String parm) {
		// Builds a new login body instead of reusing the registration JSON: only userName,
		// password and area are copied, and tag is fixed to user_region. Each put has its own try,
		// so one failure does not skip the fields after it.
		JSONObject object = new JSONObject();
		try {
			object.put("userName", Js_Native.getJSONString(parm, "userName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			object.put("password", Js_Native.getJSONString(parm, "password"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			object.put("area", Js_Native.getJSONString(parm, "area"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			object.put("tag", "user_region");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		new HttpRestClient(RegisterPager.this).postJSON(
				"app/account/login", object.toString(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "注册自动登录  " + response.toString());

						// On success the login keys are persisted and user info is read from the
						// response before the screen closes; JumpMain itself also calls finish.
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.setPersistenceKey(mysharedPre, response);
							Utiles.analyzeUserinfo(response);
							JumpMain();
							finish();
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (null!=errorResponse) {
							Log.i(Tag, "  " + errorResponse.toString());
						}
						// A failed login also closes the screen, whether or not an error body came
						// back.
						finish();
					}
				});
	}

	@JavascriptInterface
	public void registerPhone(String parm) {
		if (!Utiles.isFastClick()) {
			Log.i(Tag, "registerPhone");
			RegisterPhone(parm);
		}
	}

	@JavascriptInterface
	public void getCountry(String parm) {
		Intent intent = new Intent();
		intent.setClass(RegisterPager.this, CountySelect.class);
		// Request code 5 is the value onActivityResult matches; the page's argument is not used.
		startActivityForResult(intent, 5);
	}

	/*
	 * 实现获取验证码后的功能
	 */
	@JavascriptInterface
	public void getVerificationCode(String parm) {
		// Posts the page's JSON unchanged; both outcomes are shown only as toasts, and nothing is
		// stored.
		new HttpRestClient(RegisterPager.this).postJSON(
				"app/sendSMS/regist", parm, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (null!=errorResponse) {
							Log.i(Tag, "errorResponse " + errorResponse.toString());
							try {
								Utiles.ShowToast(RegisterPager.this, "发送失败  "+errorResponse.getString("errorReason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "response  " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.ShowToast(RegisterPager.this, "申请验证码成功！");
						}
					}
				});
	}

	/**
	 * 实现注册后的功能
	 * @param str
	 */
	public void RegisterPhone(final String str) {
		// Same flow as RegisterEmail but against the account endpoint. On success the original
		// string str is passed to Login, and LoginPager is started at once without waiting for
		// that login request.
		final String username=Js_Native.getJSONString(str, "userName");
		new HttpRestClient(RegisterPager.this).postJSON(
				"app/account/regist", str, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "response  " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							mysharedPre.SaveShared("account_name", username);
							Utiles.ShowToast(RegisterPager.this, "注册成功！");
							Login(str);
							startActivity(new Intent(RegisterPager.this, LoginPager.class));
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (null!=errorResponse) {
							Log.i(Tag, "errorResponse  " + errorResponse.toString());
						try {
							Utiles.ShowToast(RegisterPager.this, "注册失败！"+errorResponse.getString("errorReason"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						}
						
					}
				});
	}

	/**
	 * Only closes this activity; it starts nothing.
	 */
	public void JumpMain() {
		finish();
	}

	@Override
	public void onPause() {
		if (webView != null) {
			webView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
		}
		// The reference is cleared in every case, and the content is swapped to null_layout before
		// the superclass teardown.
		webView = null;
		setContentView(R.layout.null_layout);
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_COUNTRY result under request code 5 is used; any other pairing is ignored
		// without a log.
		if (requestCode == 5 && resultCode == CountySelect.RESULT_COUNTRY) {
			if (null == data) {
				Log.i(Tag, " 返回别的为空 ");
			} else {
				Bundle bundle = data.getExtras();
				if (null == bundle) {
					Log.i(Tag, " 返回别的为空 ");
				} else {
					// The extras code, chName and enName are renamed to the page's keys zoneCode,
					// name_ch and name_en; for example, a code extra of 86 becomes
					// "zoneCode":"86". A missing extra gives null, and put with a null value
					// leaves that key out.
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
				}

			}
		}
	}

	public void setCode(String str) {
		// Does nothing once onDestroy has cleared webView; otherwise passes the JSON text to the
		// page's setCountry.
		if (null != webView) {
			webView.callJs("setCountry", str);
		}

	}

}
