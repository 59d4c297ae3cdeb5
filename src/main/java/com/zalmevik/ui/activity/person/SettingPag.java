/*
 * Hosts the settings web page and carries out what it asks for: opening other person screens,
 * saving privacy settings, binding or unbinding third-party accounts, changing language and
 * logging out. The bound-account list from app/account/bindList is pushed to the page with
 * BindData once both the page and the list are ready. The list is reloaded after each successful
 * bind or unbind. Saving, binding, unbinding and the language change go through the inner Reply
 * handler, which shows its success text, runs done, and shows errorReason on failure.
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
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.lang.Internationalization;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置：修改密码、语言、位置共享、使用助手、关于我们、隐私设置、关联帐号、退出登录
 */
public class SettingPag extends ZalmeVikActivity implements View.OnClickListener {
	private FrameLayout web_LL;
	private NativeWebView webView;
	private boolean isReady = false;
	private String data;
	private String Tag = "SettingPag  ";
	/**
	 * Same descriptor as the share screen. Here the controller is used only for OAuth in
	 * bindAccount.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		TextView title = (TextView) findViewById(R.id.person_title);
		title.setText("设置");
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://" + UpdateServices.localStoragePath + "/html/user_setting.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
		// The fetch starts right after the page starts loading, so either can finish first;
		// binddata handles both orders.
		loadBindList();
	}

	/** 已关联的第三方帐号 */
	private void loadBindList() {
		HttpRestClient.get("app/account/bindList", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				if (Utiles.ResponseIsSuccessd(response)) {
					data = response.toString();
					binddata();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(Tag, "bindList " + errorResponse);
			}
		});
	}

	private void binddata() {
		// Sends the list only when the page has reported ready and a list has arrived. The later
		// of the two events triggers the send, and later reloads resend it directly.
		if (isReady && data != null) {
			webView.callJs("BindData", data);
		}
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		binddata();
	}

	@JavascriptInterface
	public void toChangePassword(String parm) {
		startActivity(new Intent(this, Person_ChangePwd.class));
	}

	@JavascriptInterface
	public void toLanguage(String parm) {
		JSONObject userInfo = MainApplication.getInstance().getUserInfo();
		Intent intent = new Intent(this, Person_setting_language.class);
		// Passes the current language from the stored user info, or an empty string when there is
		// none, wrapped as JSON under "language".
		intent.putExtra("parm", Js_Native.StringTOJsonObject("language",
				userInfo == null ? "" : userInfo.optString("language")));
		// The choice comes back in onActivityResult, which accepts only result code 11.
		startActivityForResult(intent, Constant.REQUESTCODE_SELELCT_LANGUAGE);
	}

	@JavascriptInterface
	public void toShareLocation(String parm) {
		startActivity(new Intent(this, Person_addShareLocation.class));
	}

	@JavascriptInterface
	public void toHelp(String parm) {
		startActivity(new Intent(this, Person_help.class));
	}

	@JavascriptInterface
	public void toAboutUs(String parm) {
		startActivity(new Intent(this, About_us.class));
	}

	/** 隐私设置 {isPush,isWifi,openRadar,isSharePosition} */
	@JavascriptInterface
	public void saveSetting(String parm) {
		// The page's JSON is posted unchanged as the request body.
		new HttpRestClient(this).postJSON("app/person/setting", parm, new Reply("保存成功") {
			@Override
			void done(JSONObject response) {
				// After a successful save, Utiles.login runs with the persisted key, the same step
				// taken after a language change.
				Utiles.login(MainApplication.getInstance().getPersistenceKey(), SettingPag.this);
			}
		});
	}

	/** 关联第三方帐号 {type:"weixin"|"qq"|"sina"} */
	@JavascriptInterface
	public void bindAccount(String parm) {
		final String type = Js_Native.getJSONString(parm, "type");
		// Anything other than "qq" or "sina", including a missing type, is treated as WeChat.
		final SHARE_MEDIA media = "qq".equals(type) ? SHARE_MEDIA.QQ
				: "sina".equals(type) ? SHARE_MEDIA.SINA : SHARE_MEDIA.WEIXIN;
		mController.doOauthVerify(this, media, new SocializeListeners.UMAuthListener() {
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				JSONObject object = new JSONObject();
				try {
					// The id comes from the auth bundle: Sina under "uid", QQ and WeChat under
					// "openid". The type code sent to the server follows the same three-way
					// choice.
					object.put("thirdPartyKey", value.getString(media == SHARE_MEDIA.SINA ? "uid" : "openid"));
					object.put("type", media == SHARE_MEDIA.QQ ? "ACCOUNT_T_004"
							: media == SHARE_MEDIA.SINA ? "ACCOUNT_T_005" : "ACCOUNT_T_003");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				new HttpRestClient(SettingPag.this).postJSON("app/account/binding/third",
						object.toString(), new Reply("关联成功") {
							@Override
							void done(JSONObject response) {
								// isReady is already set by now, so the reloaded list goes
								// straight to the page through binddata.
								loadBindList();
							}
						});
			}

			@Override
			public void onError(SocializeException exception, SHARE_MEDIA platform) {
				Utiles.ShowToast(SettingPag.this, "授权失败");
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Utiles.ShowToast(SettingPag.this, "授权取消");
			}

			@Override
			public void onStart(SHARE_MEDIA platform) {
			}
		});
	}

	/** 解除关联 {id} */
	@JavascriptInterface
	public void unbindAccount(String parm) {
		// The id goes in the query string, and the request body is null.
		HttpRestClient.post("app/account/binding/delete?id=" + Js_Native.getJSONString(parm, "id"),
				null, new Reply("已解除关联") {
					@Override
					void done(JSONObject response) {
						loadBindList();
					}
				});
	}

	@JavascriptInterface
	public void logout(String parm) {
		// Local preferences are cleared whether the server call succeeds or fails, so the user is
		// logged out locally either way.
		new HttpRestClient(this).postJSON("app/account/loginOut", null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				new MysharedPre(SettingPag.this).clear(SettingPag.this);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				new MysharedPre(SettingPag.this).clear(SettingPag.this);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// 11 is the result code expected from the language screen. Any other code, or a missing
		// intent, is ignored.
		if (requestCode == Constant.REQUESTCODE_SELELCT_LANGUAGE && resultCode == 11 && intent != null) {
			final String parm = intent.getStringExtra("parm");
			// The server is updated first. Only after it succeeds are the page, the app language
			// and the login refreshed, so a failed call leaves all three unchanged.
			HttpRestClient.post("app/person/language?language=" + Js_Native.getJSONString(parm, "language"),
					null, new Reply(null) {
						@Override
						void done(JSONObject response) {
							webView.callJs("setLanguage", parm);
							new Internationalization().changeLang(Js_Native.getJSONString(parm, "language"));
							Utiles.login(MainApplication.getInstance().getPersistenceKey(), SettingPag.this);
						}
					});
		}
	}

	/** 成功时提示并执行 done，失败时提示 errorReason */
	private abstract class Reply extends JsonHttpResponseHandler {
		/**
		 * When null, no success toast is shown and only done runs.
		 */
		private final String okText;

		Reply(String okText) {
			this.okText = okText;
		}

		abstract void done(JSONObject response);

		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			// An HTTP success whose body Utiles.ResponseIsSuccessd rejects shows nothing and skips
			// done.
			if (Utiles.ResponseIsSuccessd(response)) {
				if (okText != null) {
					Utiles.ShowToast(SettingPag.this, okText);
				}
				done(response);
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			// A failure with no JSON body, or with no errorReason in it, is silent.
			if (errorResponse != null && errorResponse.has("errorReason")) {
				Utiles.ShowToast(SettingPag.this, errorResponse.optString("errorReason"));
			}
		}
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
