/*
 * Shows a message center whose content is a local HTML page in a NativeWebView, with this activity
 * exposed to the page's JavaScript as "android". Lists come from three endpoints chosen by the
 * current type ("message", "remind", "heart"). Each successful response is tagged with that type
 * and, when paging, an isPaging flag, then kept as a JSON string in data and pushed to the page's
 * BindData function. The request and the page load run independently, so binddata is called both
 * after each successful response and when the page reports ready; the second of the two delivers
 * the data. Page callbacks switch tabs, load the next page by last id, open profiles or reply
 * screens, confirm a push and request image downloads.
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
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.ImagePraisesPage;
import com.zalmevik.ui.activity.community.Travel_comment_page;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人中心--消息中心
 */
public class Person_MessageList extends ZalmeVikActivity implements
		View.OnClickListener {

	/**
	 * Set only by onWebViewReady; until then binddata sends nothing and the response waits in
	 * data.
	 */
	private boolean isReady = false;
	/**
	 * Last successful response as a string; initData clears it when a request starts, so an older
	 * result is not bound while a new one is pending.
	 */
	private String data = null;
	private String Tag = Person_MessageList.class.getSimpleName() + "   ";
	// 别人的id
	private String personId = null;
	private FrameLayout web_LL;
	private NativeWebView webView;
	/**
	 * Current tab. It starts as "message" to match the endpoint onCreate loads, and it is written
	 * into each response and picks the endpoint in loadMoreComment.
	 */
	private String type = "message";
	// 是否分页加载
	private boolean isPaging = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			personId = bundle.getString("id");
		}
		initView();
		initData("app/message");
	}

	/**
	 * Sends a GET with empty params. Only a response accepted by Utiles.ResponseIsSuccessd is
	 * used: it repeats the key login, adds "type" and, when paging, "isPaging", stores the string
	 * and tries to bind. A failure only logs, so data stays null and nothing is bound.
	 */
	private void initData(String url) {
		setData(null);
		HttpRestClient.get(url, new RequestParams(),
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, " response" + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.login(MainApplication.getInstance()
									.getPersistenceKey(),
									Person_MessageList.this);
							try {
								response.put("type", getType());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The key is added only when true, so a fresh tab load reaches the
							// page without "isPaging".
							if (isPaging) {
								try {
									response.put("isPaging", isPaging);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							Log.i("response.toString()",
									"response.toString()="
											+ response.toString());
							// Stored before binding; if the page is not ready yet, onWebViewReady
							// binds this value later.
							setData(response.toString());
							binddata();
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
		TextView titel = (TextView) findViewById(R.id.person_title);
		titel.setText("消息中心");
		ImageView imgSetting = (ImageView) findViewById(R.id.person_img_setting);
		ImageView imgCancle = (ImageView) findViewById(R.id.person_img_cancle);
		imgCancle.setVisibility(View.VISIBLE);
		imgCancle.setOnClickListener(this);
		imgSetting.setVisibility(View.GONE);

		initWebView();

	}

	private void initWebView() {
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(Person_MessageList.this);
		webView.load("file://"
				+ UpdateServices.localStoragePath
				+ "/html/user_messageList.html");
		// Every @JavascriptInterface method below is reached from the page under the name
		// "android".
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}

	/**
	 * 浏览器准备完毕，绑定数据
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
		// Set before binding, so a response that arrived before the page was ready is delivered
		// now; a later one is bound by initData.
		isReady = true;
		binddata();
	}

	/**
	 * 获取用户key
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void persistenceKey(String parm) {
		Log.i(Tag, "persistenceKey " + parm);
		Js_Native.getJSONString(parm, "id");
	}

	/**
	 * js调转到用户主页
	 * 
	 */
	@JavascriptInterface
	public void toHisHome(String parm) {
		// If the page's personId equals the signed-in user's id, nothing opens; when no user id is
		// known, the profile always opens.
		String pid = Utiles.GetPersonId();
		String id = Js_Native.getJSONString(parm, "personId");
		// 自己的主页不跳转
		if (pid != null && id.equals(pid)) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, Person_OtherHomepage.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		intent.putExtras(bundle);
		// With CLEAR_TOP, an existing Person_OtherHomepage in the task is reused and the
		// activities above it are closed instead of stacking a new copy.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * js调转类型
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void changeType(String parm) {
		Log.i(Tag, "changeType " + parm);
		// checkMessage accepts only "message", "remind" and "heart"; any other value leaves the
		// tab and data unchanged.
		String type = Js_Native.getJSONString(parm, "search_type");
		checkMessage(type);
	}

	/**
	 * js调回复
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void toReply(String parm) {
		Log.i(Tag, "toReply  " + parm);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		String type = Js_Native.getJSONString(parm, "type");
		// A type other than "ARTICLE" or "img" has no screen to open, so nothing is started.
		if (type != null) {
			switch (type) {
			// An article passes its itemId under "id" to Travel_comment_page.
			case "ARTICLE":
				bundle.putString("id", Js_Native.getJSONString(parm, "itemId"));
				intent.setClass(this, Travel_comment_page.class);
				break;

			// An image passes its itemId under "imgId" to ImagePraisesPage.
			case "img":
				bundle.putString("imgId",
						Js_Native.getJSONString(parm, "itemId"));
				intent.setClass(this, ImagePraisesPage.class);
				break;

			default:
				return;
			}
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/**
	 * js调确认
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void affirmMes(String parm) {
		Log.i(Tag, "affirmMes  " + parm);
		String id = Js_Native.getJSONString(parm, "id");
		// Sends a PUT with no body; for an id of 42 the path is "app/push?id=42&agree=true".
		new HttpRestClient(this).putJSON("app/push?id=" + id + "&agree=true",
				null, new JsonHttpResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							Log.i(Tag, "  errorResponse  "
									+ errorResponse.toString());
							try {
								Utiles.ShowToast(
										Person_MessageList.this,
										errorResponse.getString("errorReason"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// A failure that has an error body still shows its errorReason,
							// switches to the remind tab and reloads app/push. A failure without a
							// body changes nothing.
							setType("remind");
							initData("app/push");
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "  " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							Log.i(Tag, " 确认成功 ");
							setType("remind");
							// After confirming, the user info is fetched again by key, and the
							// remind list is reloaded.
							initTeamData();
							initData("app/push");
						}
					}
				});

	}

	/**
	 * 重新请求用户数据
	 */
	private void initTeamData() {
		// With no stored key (null or empty), nothing is sent. Otherwise it posts
		// {"persistenceKey": key}, and a successful reply is parsed by Utiles.analyzeUserinfo. A
		// failure only logs.
		String persistenceKey = MainApplication.getInstance()
				.getPersistenceKey();
		if (persistenceKey == null || "".equals(persistenceKey)) {
			return;
		}
		Log.i("userInfo ", "拿到用户开始登陆 =" + persistenceKey);
		JSONObject userkey = new JSONObject();
		try {
			userkey.put("persistenceKey", persistenceKey);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new HttpRestClient(this).postJSON("app/account/login/key",
				userkey.toString(), new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i("userInfo", " 请求完毕  " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							// 初始化个人数据
							Utiles.analyzeUserinfo(response);

						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							Log.i("userInfo  ", "登陆不成功");
							Log.i("Login is insucessful. ", "errorResponse  "
									+ errorResponse);
						}
					}
				});
	}

	/** binddata */
	private void binddata() {
		// Binds only when the page is ready, data is present and the WebView is still alive
		// (onDestroy sets it to null).
		if (isReady == true) {
			if(getData() != null && webView != null){
				webView.callJs("BindData", getData());
			}
		}

	}

	/**
	 * Each tab maps to its first-page endpoint and clears isPaging, so the response is sent
	 * without the paging flag.
	 */
	public void checkMessage(String str_search) {
		switch (str_search) {
		case "message":
			isPaging = false;
			setType(str_search);
			initData("app/message");
			break;
		case "remind":
			isPaging = false;
			setType(str_search);
			initData("app/push");
			break;

		case "heart":
			isPaging = false;
			setType(str_search);
			initData("app/resultPraise");
			break;

		default:
			break;
		}
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.person_img_cancle:
			finish();
			break;

		default:
			break;
		}

	}

	public String getType() {
		return type;
	}

	public void setType(String str) {
		this.type = str;
	}

	@Override
	protected void onDestroy() {
		 if (webView != null) {
			// The WebView is destroyed and the field set to null, so a later network callback
			// skips binding in binddata.
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing clears the paging flag, so a response that arrives after this is tagged as a
		// fresh load.
		isPaging = false;
		if (webView != null) {
			// pauseTimers acts on every WebView in the process, not only this one; onResume
			// restores them with resumeTimers.
			webView.pauseTimers();
		}
	}

	@Override
	protected void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	/**
	 * 加载更多评论
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void loadMoreComment(String parm) {
		// The page sends the last shown item's id. A null or empty id stops here. Otherwise the
		// current tab's endpoint gets lastId; for example type "remind" with id "17" requests
		// "app/push?lastId=17" and the response carries isPaging true.
		Log.i(Tag, "  loadMoreComment " + parm);
		String id = Js_Native.getJSONString(parm, "id");
		if (id == null || id.equals("")) {
			Log.i(Tag, "id为空");
			return;
		}
		switch (getType()) {
		case "message":
			isPaging = true;
			setType(type);
			initData("app/message?lastId=" + id);
			break;
		case "remind":
			isPaging = true;
			setType(type);
			initData("app/push?lastId=" + id);
			break;

		case "heart":
			isPaging = true;
			setType(type);
			initData("app/resultPraise?lastId=" + id);
			break;

		default:
			break;
		}
	}
	
	/**
	 * 加载图片
	 * @param parm
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		// Expects {"imagelist": [urls]}. A parse error stops the loop at the failing entry, and
		// the earlier entries have already been requested.
		try {
			JSONObject imageList = new JSONObject(parm);
			if (imageList != null) {
				JSONArray urlList = imageList.getJSONArray("imagelist");
				for(int n = 0; n < urlList.length(); n++ ) {
					loadImage(urlList.getString(n));
				}
			}		
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * 请求图片
	 * @param imageurl 请求图片地址
	 */
	private void loadImage(String imageurl){
		try {
			// Only the URL's path is kept as the local path; for a URL with path /a/b.jpg and a
			// query string, localPath is /a/b.jpg. A malformed URL is logged and skipped.
			String localPath = new URL(imageurl).getPath();
			Log.i("loadImage", "loadImage url = " + imageurl + ",localpath=" + localPath);
			// A path with a ".." segment never reaches persistenceImage.
			if (hasParentSegment(localPath)) {
				return;
			}
			HttpRestClient.persistenceImage(this, imageurl, localPath,webView);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}		
	}

	private static boolean hasParentSegment(String path) {
		// The path is split on both / and \, and both %2e and %2E become a dot before the
		// comparison. So "/img/%2E%2e/x.png" yields the segment "..", which returns true, while
		// "/img/a..b.png" returns false because its segment is "a..b.png".
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.replace("%2e", ".").replace("%2E", "."))) {
				return true;
			}
		}
		return false;
	}
	}
