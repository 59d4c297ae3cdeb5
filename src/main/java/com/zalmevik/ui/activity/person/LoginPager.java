/*
 * Hosts a local HTML login page in a native web view and acts as its JavaScript bridge: the page
 * calls the annotated methods to log in with credentials, start WeChat, QQ or Sina Weibo
 * authorization, open registration or password recovery, or pick a country. Credential login posts
 * the page's JSON to the account login endpoint, then stores the account name, team id, user info
 * and persistence key before closing. Third-party login runs the social SDK's OAuth, fetches the
 * platform profile, maps it into a thirdPartyKey/type/nickName/userPic object and posts that to
 * the third-party login endpoint. Country-picker and SSO results come back through
 * onActivityResult, and the picked country is pushed into the page with callJs.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.MainApplication;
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
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginPager extends ZalmeVikActivity {

	/**
	 * Parent of the web view created in initView; onDestroy empties it before destroying the view.
	 */
	private FrameLayout mWebContainer;

	/**
	 * Log tag prefix shared by the network callbacks below.
	 */
	private String Tag = "LoginPager ";

	private RectImageView cancel;

	private NativeWebView webView;

	/**
	 * Account name saved by an earlier successful credential login, read in onCreate; when
	 * present, onWebViewReady hands it to the page.
	 */
	private String userName = null;

	public static final String KEY_WEIXIN_APPID = "YOUR_WEIXIN_APPID";

	public static final String KEY_WEIXIN_APPSECRET = "YOUR_WEIXIN_APPSECRET";

	public static final String KEY_QQ_APPID = "YOUR_QQ_APPID";

	public static final String KEY_QQ_APPSECRET = "YOUR_QQ_APPSECRET";

	/** 第三方登陆 **/
	private UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * Preference store opened in onCreate; region writes account_name and persistenceKey through
	 * it.
	 */
	private MysharedPre mysharedPre;

	/**
	 * Value of the "from" intent extra; close() compares it with "person".
	 */
	public String flag = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);

		// cancel must be found before initView runs, because initView attaches its click listener.
		cancel = (RectImageView) findViewById(R.id.cancel);

		initView();

		flag = getIntent().getStringExtra("from");
		mysharedPre = new MysharedPre(this);
		userName = mysharedPre.GetShared("account_name");

		// Registers the Sina SSO handler and both WeChat handlers on the shared social service, so
		// later login calls and the SSO lookup in onActivityResult can find them.
		configPlatforms();
	}

	/**
	 * JS调native的方法
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		// Called by the page when it is ready; pre-fills the account field by calling the page's
		// setPhone with {"userName": ...}. When no account name has been saved, nothing is sent.
		if (userName != null) {
			JSONObject object = new JSONObject();
			try {
				object.put("userName", userName);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			webView.callJs("setPhone", object.toString());
		}
	}

	/**
	 * 配置第三方登陆
	 */
	private void configPlatforms() {
		// 设置新浪SSO handler
		mController.getConfig().setSsoHandler(new SinaSsoHandler());
		// 添加微信平台
		addWXPlatform();

		addQQQZonePlatform();

	}

	private void addQQQZonePlatform() {

	}

	/**
	 * @功能描述 :添加微信平台
	 */
	private void addWXPlatform() {
		// 注意：在微信授权的时候，必须传递appSecret
		String appId = KEY_WEIXIN_APPID;
		String appSecret = KEY_WEIXIN_APPSECRET;
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(this, appId, appSecret);
		// Two handlers share the same id and secret: this one serves WeChat sessions, the second
		// is flagged setToCircle for Moments sharing.
		wxHandler.addToSocialSDK();

		// 支持微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(this, appId, appSecret);
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
	}

	private void login(final SHARE_MEDIA type) {
		// Starts SDK OAuth for the chosen platform; onComplete dispatches on platform.toString()
		// and every successful branch continues in getUserInfo, which posts the profile to the
		// server.
		mController.doOauthVerify(this, type, new SocializeListeners.UMAuthListener() {

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(LoginPager.this, "授权取消", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				Log.i("value  " + value, "    platform " + platform);
				switch (platform.toString()) {

				case "sina":
					getUserInfo(platform, "sina");
					break;

				case "weixin":

					String uid = value.getString("uid");
					// WeChat goes on to fetch the profile only when the authorization bundle holds
					// a non-empty uid; otherwise a failure toast is shown.
					if (!TextUtils.isEmpty(uid)) {
						getUserInfo(platform, "weixin");
					} else {
						Toast.makeText(LoginPager.this, "授权失败...",
								Toast.LENGTH_LONG).show();
					}
					break;

				// QQ stores the openid in the openId field first, because getUserInfo's qq branch
				// reads openId as thirdPartyKey instead of taking it from the profile map.
				case "qq":
					/*** 第一次 获取openId ***/
					openId = value.getString("openid");
					/*** 第二次 获取用户信息 ***/
					getUserInfo(platform, "qq");
					break;

				}
			}

			@Override
			public void onError(SocializeException exception, SHARE_MEDIA platform) {
				Toast.makeText(LoginPager.this, "授权失败", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onStart(SHARE_MEDIA platform) {
				Toast.makeText(LoginPager.this, "授权开始", Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/** QQ授权返回的openId **/
	private String openId = null;

	/**
	 * Posts the bundle's uid with the QQ account type to the third-party login endpoint; on
	 * success it stores the persistence key, parses the user info and closes the page.
	 */
	private void sendQQ(final Bundle value) {
		JSONObject object = new JSONObject();
		try {
			object.put("thirdPartyKey", value.getString("uid"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// microBlog , ACCOUNT_T_005
			// QQ , ACCOUNT_T_004
			object.put("type", "ACCOUNT_T_004");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpRestClient(this).postJSON("app/account/login/thirdParty",
				object.toString(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, " 第三方登陆——-  " + response.toString());
						// Only a response Utiles judges successful stores the key and finishes;
						// any other success body leaves the page open with no message.
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.setPersistenceKey(
									new MysharedPre(
											getApplicationContext()),
									response);
							Utiles.analyzeUserinfo(response);
							LoginPager.this.finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// The toast shows the server's errorReason; a failure without a JSON body
						// produces no message at all.
						if (errorResponse != null) {
							Log.i(Tag, "登录失败  " + errorResponse.toString());
							try {
								Utiles.ShowToast(LoginPager.this,
										"  " + errorResponse.getString("errorReason"));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				});
	}

	/**
	 * @描述 : 获取用户信息
	 * @参数 : type - 这三种<微信，qq，sina>平台
	 */
	private void getUserInfo(final SHARE_MEDIA plat, final String type) {
		// Fetches the platform profile after OAuth; the map keys differ by platform: sina uses
		// uid/screen_name/profile_image_url, weixin uses openid/nickname/headimgurl, qq uses the
		// saved openId plus screen_name/profile_image_url.
		Log.i(Tag, " getUserInfo " + plat);
		mController.getPlatformInfo(this, plat,
				new SocializeListeners.UMDataListener() {
					@Override
					public void onStart() {

					}

					@Override
					public void onComplete(int status,
							Map<String, Object> info) {
						// A null profile map ends the flow here, with nothing posted and nothing
						// shown.
						if (info != null) {
							Log.i("info", "info--" + info.toString());
							JSONObject jsonObject = new JSONObject();

							// microBlog , ACCOUNT_T_005
							// QQ , ACCOUNT_T_004
							// weChat , ACCOUNT_T_003
							switch (type) {

							case "sina": // 新浪微博
								try {
									jsonObject.put("thirdPartyKey", info.get(
											"uid").toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									jsonObject.put("type", "ACCOUNT_T_005");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									jsonObject.put("nickName", info.get(
											"screen_name").toString()); // 该用户在本平台内的用户名
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									jsonObject.put("userPic", info.get(
											"profile_image_url").toString()); // 当前用户上传的用户头像地址
								} catch (JSONException e) {
									e.printStackTrace();
								}

								break;

							case "weixin": // 微信
								try {
									jsonObject.put("thirdPartyKey", info.get(
											"openid").toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									jsonObject.put("type", "ACCOUNT_T_003");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									jsonObject.put("nickName", info.get(
											"nickname").toString()); // 该用户在本平台内的用户名
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									jsonObject.put("userPic", info.get(
											"headimgurl").toString());// 当前用户上传的用户头像地址
								} catch (JSONException e) {
									e.printStackTrace();
								}

								break;

							case "qq": // QQ

								try {
									jsonObject.put("thirdPartyKey", openId);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									jsonObject.put("type", "ACCOUNT_T_004");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									jsonObject.put("nickName", info.get(
											"screen_name").toString()); // 该用户在本平台内的用户名
								} catch (JSONException e) {
									e.printStackTrace();
								}

								try {
									jsonObject.put("userPic", info.get(
											"profile_image_url").toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}

								break;

							}
							// Unlike sendQQ, this post goes through postJSONWithoutPersistenceKey.
							Log.i(Tag, " 发送个人数据 " + jsonObject.toString());
							// 发送个人数据
							new HttpRestClient(LoginPager.this)
									.postJSONWithoutPersistenceKey(
											"app/account/login/thirdParty",
											jsonObject.toString(),
											new JsonHttpResponseHandler() {
												@Override
												public void onSuccess(
														int statusCode,
														Header[] headers,
														JSONObject response) {
													if (response != null) {

														Log.i(Tag, " 第三方登陆——-  "
																+ response.toString());
														/**
														 * 第三方登录需存 platform
														 ***/

														if (Utiles
																.ResponseIsSuccessd(response)) {
															// The platform name (plat.toString(), e.g. "weixin")
															// is saved under "platform" before the persistence
															// key and user info, then the page finishes without
															// going through close().
															new MysharedPre(
																	getApplicationContext())
																	.SaveShared(
																			"platform",
																			plat.toString());
															Utiles.setPersistenceKey(
																	new MysharedPre(
																			getApplicationContext()),
																	response);
															Utiles.analyzeUserinfo(response);
															LoginPager.this
																	.finish();
														}
													}
												}

												@Override
												public void onFailure(
														int statusCode,
														Header[] headers,
														Throwable throwable,
														JSONObject errorResponse) {
													// Same error handling as the other login calls:
													// errorReason is shown only when the server returned
													// a JSON body.
													if (errorResponse != null) {
														Log.i(Tag, "登录失败  "
																+ errorResponse
																.toString());
														try {
															Utiles.ShowToast(
																	LoginPager.this,
																	"  "
																			+ errorResponse
																			.getString("errorReason"));
														} catch (JSONException e) {
															e.printStackTrace();
														}
													}
												}
											});
						}
					}
				});
	}

	private void initView() {

		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		// The web view is built in code and added to the container from the layout, so onDestroy
		// must remove and destroy it.
		webView = new NativeWebView(LoginPager.this);
		mWebContainer.addView(webView);

		if (!((null == UpdateServices.localStoragePath) || "".equals(UpdateServices.localStoragePath))){
			webView.load("file://" + UpdateServices.getLocalStoragePath()
					+ "/html/user_region.html");
		}

		// Exposes this activity to the page as the "android" object; only methods marked
		// @JavascriptInterface are callable from script on current Android versions.
		webView.addJavascriptInterface(LoginPager.this, "android");

		((TextView) findViewById(R.id.title)).setText("登陆");

		// The close button goes through close() so the "from" flag is honoured.
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("", "退出登录");
				close();
			}
		});
	}

	private void close() {
		// Finishes first, then, only when opened with from="person", clears the community flag in
		// MainApplication; cancel and successful credential login use this path.
		finish();
		if ((flag != null) && (!flag.isEmpty()) && (flag.equals("person"))) {
			MainApplication.getInstance().setIsShowCommunity(false);
		}
	}

	/**
	 * 微信登录
	 */
	@JavascriptInterface
	public void weChatLogin(String id) {
		Log.i("", "weChatLogin");
		// isFastClick drops repeated taps so a double tap does not start two OAuth flows; qqLogin
		// and weiboLogin guard the same way.
		if (!Utiles.isFastClick()) {
			login(SHARE_MEDIA.WEIXIN);
		}
	}

	/**
	 * QQ登陆
	 */
	@JavascriptInterface
	public void qqLogin(String id) {
		Log.i("", "qqLogin");
		if (!Utiles.isFastClick()) {
			login(SHARE_MEDIA.QQ);
		}
	}

	/**
	 * 微博登陆
	 */
	@JavascriptInterface
	public void weiboLogin(String id) {
		Log.i("", "weiboLogin");
		if (!Utiles.isFastClick()) {
			login(SHARE_MEDIA.SINA);
		}
	}

	/* 跳转注册页面 */
	@JavascriptInterface
	public void goRegister(String parm) {
		// Opens registration and finishes this page, so returning from registration does not land
		// back here.
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.setClass(this.getApplicationContext(), RegisterPager.class);
		this.startActivity(intent);
		this.finish();
	}

	/**
	 * 
	 * @描述 :找回密码
	 */
	@JavascriptInterface
	public void toRecoverPWD(String parm) {
		// Unlike goRegister, password recovery keeps this page on the back stack.
		Intent intent = new Intent();
		intent.setClass(LoginPager.this, Person_Retrieve_pwd.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		LoginPager.this.startActivity(intent);
	}

	@JavascriptInterface
	public void region(final String parm) {
		// parm is the page's JSON body and is posted unchanged; its userName field is read back
		// from it on success.
		if (!Utiles.isFastClick()) {
			Log.i("url", "url=app/account/login");
			Utiles.ShowToast(LoginPager.this, "正在登录, 请稍后.");
			Log.i("user数据 ", "  " + parm);
			new HttpRestClient(LoginPager.this).postJSON("app/account/login",
					parm, new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							JSONObject dataString = null;
							Log.i(Tag, "登录请求成功  " + response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								// Saved so the next onCreate can pre-fill the account field
								// through onWebViewReady.
								mysharedPre.SaveShared("account_name",
										Js_Native.getJSONString(parm,
												"userName"));
								// setData reads teamId and memberState from the same data object
								// that is then handed to MainApplication.
								setData(response);// 保存用户数据信息
								try {
									dataString = response
											.getJSONObject("data");
									MainApplication.getInstance()
											.setUserInfo(dataString);
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Headers are only logged; nothing from them is kept.
								for (int i = 0; i < headers.length; i++) {
									Log.i(Tag, "   " + headers[i]);
									if (headers[i].toString().contains(
											"CYSESSIONID:")) {
										Log.i("遍历取值", "   " + headers[i]);
									}
								}

								// The persistence key comes from the data object's string form and
								// is stored in both preferences and MainApplication before the
								// push id is sent.
								String PersistenceKey = Js_Native
										.getJSONString(
												dataString.toString(),
												"persistenceKey");

								Log.i("PersistenceKey", "PersistenceKey="
										+ PersistenceKey);
								mysharedPre.SaveShared("persistenceKey",
										PersistenceKey);
								MainApplication.getInstance()
										.setPersistenceKey(PersistenceKey);
								// Sent only after the key is stored, so the push id registration
								// runs with the user now logged in.
								Utiles.SendPushId(LoginPager.this, true);
								Utiles.ShowToast(LoginPager.this, "登陆成功");
								close();
							} else {
								// On an unsuccessful body the raw JSON response is shown as the
								// toast text.
								Utiles.ShowToast(LoginPager.this,
										response.toString());
								Log.i(Tag, "登录错误  " + response.toString());
							}

						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (errorResponse != null) {
								Log.i(Tag, "登录失败   " + errorResponse.toString());
								try {
									Utiles.ShowToast(LoginPager.this,
											"  " + errorResponse.getString("errorReason"));
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
						}
					});
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (null != webView) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (null != webView) {
		}
	}

	@Override
	public void onDestroy() {
		// The container is emptied before destroy so the view is detached from the hierarchy when
		// it is torn down.
		mWebContainer.removeAllViews();
		if (null != webView) {
			webView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * @功能描述 : 根据登录返回的数据保存队伍信息
	 */
	public synchronized void setData(JSONObject response) {

		// teamIdText starts as the string "null", so a missing teamId (get throws and is caught)
		// and a JSON null both end in the else branch. Example: {"data":{"teamId":12}} gives "12"
		// and stores team id 12; {"data":{"teamId":null}} gives "null" and stores nothing.
		JSONObject object = null;
		String teamIdText = "null";
		try {
			object = response.getJSONObject("data");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i("userInfo", "team");
		try {
			if (object.get("teamId") == JSONObject.NULL) {
				teamIdText = "null";
			} else {
				teamIdText = "" + object.get("teamId");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Log.i("userInfo", "   " + teamIdText);

		// If getInt fails below, teamID stays 0 and 0 is still passed to setTeamId.
		int teamID = 0;

		if (!teamIdText.equals("null")) {
			Log.e("userInfo  ", "有");

			try {
				teamID = object.getInt("teamId");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			MainApplication.getInstance().setTeamId(teamID);

			String statu = "";

			try {
				// memberState is read only when a team id is present; an absent field leaves statu
				// empty and falls to default.
				statu = object.getString("memberState");
				Log.i("userInfo", "  " + statu);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			switch (statu) {

			case "MEMBER_S_001":

				break;
			case "MEMBER_S_002":

				break;

			case "MEMBER_S_003":

				break;

			case "MEMBER_S_004":

				break;

			case "MEMBER_S_005":

				break;

			default:
				break;

			}
		} else {
			Log.e("userInfo ", "没有");
		}
	}

	@JavascriptInterface
	public void getCountry(String id) {
		// Request code 5 is the one onActivityResult matches for the country result.
		Intent intent = new Intent();
		intent.setClass(this, CountySelect.class);
		this.startActivityForResult(intent, 5);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i("requestCode", "requestCode = " + requestCode);

		switch (requestCode) {

		case 5:// 返回的国家编码
			// Only a RESULT_COUNTRY result with non-null extras builds
			// {"zoneCode","name_ch","name_en"} from the code, chName and enName extras and passes
			// it to setCode.
			if (resultCode == CountySelect.RESULT_COUNTRY) {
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
						setCode(object.toString());
					} else {
						Log.i(Tag, " 返回别的为空 ");
					}
				} else {
					Log.i(Tag, " 返回别的为空 ");
				}
			}

		// Looks up the SSO handler the social SDK registered for this request code and forwards
		// the result to it; without this the Sina SSO authorization never reaches login's
		// listener.
		default:

			/** SSO授权回调 **/

			UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
					requestCode);
			if (ssoHandler != null) {

				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
			break;
		}
	}

	public void setCode(String info) {
		// Calls the page's setCountry with the JSON string; does nothing if the web view was never
		// created.
		if (webView != null) {
			webView.callJs("setCountry", info);
		}
	}

}
