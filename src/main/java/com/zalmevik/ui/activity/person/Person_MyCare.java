/*
 * Shows a follow screen for the current user or another person as a local HTML page in a
 * NativeWebView, with this activity exposed to JavaScript as "android". It has three lists
 * ("attention", "fans", "travel"), and isMine chooses between the user's own endpoints and the
 * other-person endpoints that carry personId. Each successful response records its last item's id
 * in lasetId and is tagged with type, str_tag and, when paging, isPaging. It is then sent to
 * BindMoreData for a next page or to BindData otherwise. The first request starts in onCreate
 * before the view is built, and binding waits for the page's onWebViewReady callback. Page
 * callbacks also follow or unfollow users, open travel notes or profiles and download images.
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
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.Community_travelDetails_page;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的关注 界面
 */
public class Person_MyCare extends ZalmeVikActivity implements
		View.OnClickListener {

	private boolean isReady = false;
	private String data = null;
	private String Tag = Person_MyCare.class.getSimpleName() + "  ";
	/**
	 * Stays true only when the intent has no extras at all; if extras exist but lack "isMine",
	 * getBoolean returns false.
	 */
	private boolean isMine = true;
	/**
	 * Null until onCreate, which falls back to "travel" when no type extra is given.
	 */
	private String type = null;
	/**
	 * Id of the last item in the latest non-empty response; it stays 0 before that, and
	 * loadMoreComment refuses any value of 0 or less.
	 */
	private int lasetId;
	private String personId = null;
	private NativeWebView webView = null;
	private FrameLayout web_LL;
	private boolean isPaging = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(Tag, " onCreate ");
		setContentView(R.layout.person_base_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			isMine = bundle.getBoolean("isMine");
			type = bundle.getString("type");
			Log.i(Tag, "  type " + type);
			personId = bundle.getString("id");
		}
		// The request goes out before initView creates the WebView; binding is held back until the
		// page sets isReady.
		if (type != null) {
			CheckType(type);
		} else {
			type = "travel";
			CheckType(type);
		}
		Log.i(Tag, " isMine " + isMine + " type " + type + "   " + personId);
		initView();

	}

	private void initData(String str_url) {
		setData(null);
		HttpRestClient.get(str_url, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag, " response" + response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
					// Read before tagging, so the next page request continues from the last item
					// of this response.
					getLastId(response);
					try {
						response.put("type", type);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// str_tag is "no" for the user's own lists and "yes" for another person's.
					if (isMine) {
						try {
							response.put("str_tag", "no");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						try {
							response.put("str_tag", "yes");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					if(isPaging) {
						try {
							response.put("isPaging", isPaging);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					setData(response.toString());
					// A next-page response goes to BindMoreData; all others replace the list
					// through BindData.
					if(isPaging){
						bindMoreData();
					}else {
					binddata();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				if (errorResponse != null) {
					Log.i(Tag, " errorResponse" + errorResponse.toString());
				}
			}
		});
	}

	/**
	 * Clears isPaging whether or not the page was ready, so the next tab change loads as a fresh
	 * list. Data not sent here stays stored, and onWebViewReady later passes it to BindData.
	 */
	private void bindMoreData() {
		if(isReady){
			if(getData()!=null){
				webView.callJs("BindMoreData", getData());
			}
		}
		isPaging = false;
	}

	/**
	 * 获取最后一条数据的id
	 * 
	 * @param object
	 */

	public void getLastId(JSONObject object) {
		// A missing or empty "data" array leaves lasetId unchanged. Otherwise the last element's
		// int "id" is used; for data [{"id":5},{"id":9}], lasetId becomes 9. If that element has
		// no int id, the old value stays.
		JSONArray data = null;
		try {
			data = object.getJSONArray("data");
		} catch (JSONException e) {
		}
		if (data == null || data.length() == 0) {
			return;
		}
		JSONObject obj = null;
		try {
			obj = data.getJSONObject(data.length() - 1);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			lasetId = obj.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@JavascriptInterface
	public void toHisHome(String parm) {
		// When the id matches the signed-in user, nothing opens; CLEAR_TOP reuses an existing
		// profile screen in the task.
		String id = Js_Native.getJSONString(parm, "personId");
		String pid = Utiles.GetPersonId();
		// 自己的主页不跳转
		if (pid != null && id.equals(pid)) {
			return;
		}
		Intent intent = new Intent();
		intent.setClass(this, Person_OtherHomepage.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.person_title);
		ImageView mBack = (ImageView) findViewById(R.id.person_img_cancle);
		mBack.setVisibility(View.VISIBLE);
		ImageView img_search = (ImageView) findViewById(R.id.person_img_setting);
		img_search.setImageResource(R.drawable.msearch);
		img_search.setOnClickListener(this);
		mBack.setOnClickListener(this);
		// The title says "我的关注" for the user's own lists and "TA的关注" for another person's.
		if (isMine) {
			title.setText("我的关注");
		} else {
			title.setText("TA的关注");
		}
		initWebView();
	}

	private void initWebView() {
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(Person_MyCare.this);
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_myAttention.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}

	/**
	 * 浏览器准备完毕，绑定数据
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
		// Binding on ready delivers a first-page response that arrived before the page finished
		// loading.
		isReady = true;
		binddata();
	}

	/**
	 * 浏览器调type
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void changeType(String parm) {
		Log.i(Tag, "changeType  " + parm);
		String str_tag = Js_Native.getJSONString(parm, "search_type");
		// Page names map to internal types: myAttention→attention, travel→travel, myFans→fans. Any
		// other value leaves the type and the list unchanged.
		switch (str_tag) {
		case "myAttention":
			type = "attention";
			CheckType(type);
			break;
		case "travel":
			type = "travel";
			CheckType(type);
			break;
		case "myFans":
			type = "fans";
			CheckType(type);
			break;

		default:
			break;
		}

	}

	/**
	 * 浏览器调关注
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void addFriend(String parm) {
		Log.i(Tag, " " + parm);
		String typ = Js_Native.getJSONString(parm, "type");
		String id = Js_Native.getJSONString(parm, "id");
		// "YES" follows and "NO" unfollows the given id; any other value does nothing.
		switch (typ) {
		case "YES":
			CareHim(true, id);
			break;
		case "NO":
			CareHim(false, id);
			break;
		default:
			break;
		}

	}

	/**
	 * 浏览器调游记
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void travelNotes(String parm) {
		Log.i(Tag, "travelNotes  " + parm);
		String id = Js_Native.getJSONString(parm, "articleId");
		// A null or empty articleId opens nothing.
		if (id == null || id.equals("")) {
			return;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		intent.putExtras(bundle);
		intent.setClass(this, Community_travelDetails_page.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * Binds only when the page is ready and a response is stored.
	 */
	private void binddata() {
		// 数据已经 初始化
		if (isReady && getData() != null) {
			webView.callJs("BindData", getData());
		}
	}

	public String getData() {
		return data;
	}

	@Override
	protected void onPause() {
		if (webView != null) {
			webView.pauseTimers();
		}
		super.onPause();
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

	/**
	 * Picks the first-page endpoint from type and isMine; for example, another person's fans with
	 * personId 8 requests "app/attentionPerson/otherFans?personId=8". An unknown type sends no
	 * request.
	 */
	public void CheckType(String type) {
		switch (type) {
		case "attention":
			if (isMine) {
				initData("app/attentionPerson/my");
			} else {
				initData("app/attentionPerson/other?personId=" + personId);
			}
			break;

		case "fans":
			if (isMine) {
				initData("app/attentionPerson/fans");
			} else {
				initData("app/attentionPerson/otherFans?personId=" + personId);
			}
			break;

		case "travel":
			if (isMine) {
				initData("app/attention/person");
				
			} else {
				initData("app/attention/other?personId=" + personId);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 加载更多评论
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void loadMoreComment(String parm) {
		Log.i(Tag, "  loadMoreComment " + parm);
		// The flag is set before the lastId check, so the next successful response is treated as a
		// page to append.
		isPaging = true;
		if (lasetId <= 0) {
			Log.i(Tag, "id为空");
			return;
		}

		// Uses the same endpoints as CheckType plus lastId; for the user's own travel list with
		// lasetId 9, it requests "app/attention/person?lastId=9".
		switch (type) {
		case "attention":
			if (isMine) {
				initData("app/attentionPerson/my" + "?lastId=" + lasetId);
			} else {
				initData("app/attentionPerson/other?personId=" + personId
						+ "&&lastId=" + lasetId);
			}
			break;

		case "fans":
			if (isMine) {
				initData("app/attentionPerson/fans?lastId=" + lasetId);
			} else {
				initData("app/attentionPerson/otherFans?personId=" + personId
						+ "&&lastId=" + lasetId);
			}
			break;

		case "travel":
			if (isMine) {
				initData("app/attention/person?lastId=" + lasetId);
			} else {
				initData("app/attention/other?personId=" + personId
						+ "&&lastId=" + lasetId);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Following posts to app/attentionPerson with toPersonId, and unfollowing posts to
	 * app/attentionPerson/delete with personId. Success shows a toast and does not reload the
	 * list.
	 */
	private void CareHim(boolean tag, String id) {
		if (tag) {
			HttpRestClient.post("app/attentionPerson?toPersonId=" + id, null,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.i(Tag, "response  " + response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								Utiles.ShowToast(Person_MyCare.this, "关注成功");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (errorResponse != null) {
								Log.i(Tag, "errorResponse  "
										+ errorResponse.toString());
							}
						}
					});
		} else {
			HttpRestClient.post("app/attentionPerson/delete?personId=" + id,
					null, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.i(Tag, "response  " + response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								Utiles.ShowToast(Person_MyCare.this, "取消关注成功");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (errorResponse != null) {
								Log.i(Tag, "errorResponse  "
										+ errorResponse.toString());
							}

						}
					});
		}

	}

	/**
	 * 加载图片
	 * @param parm
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i("CommunityDetailActivity", "onLoadWebViewImages=" + parm);
		try {
			JSONObject imageList = new JSONObject(parm);
			if (imageList != null) {
				// Expects {"imagelist": [urls]}; a parse error stops at the failing entry after
				// the earlier ones were requested.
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
			// Only the URL path is used as the local path, and a malformed URL is logged and
			// skipped.
			String localPath = new URL(imageurl).getPath();
			Log.i("loadImage", "loadImage url = " + imageurl + ",localpath=" + localPath);
			// A path with a ".." segment never reaches persistenceImage.
			if (hasParentSegment(localPath)) {
				return;
			}
			HttpRestClient.persistenceImage(getApplicationContext(), imageurl, localPath,webView);
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}		
	}

	private static boolean hasParentSegment(String path) {
		// Splits on / and \ and reads %2e or %2E as a dot, so "/img/%2e%2E/x.png" returns true and
		// "/img/a..b.png" returns false.
		for (String segment : path.split("[/\\\\]")) {
			if ("..".equals(segment.replace("%2e", ".").replace("%2E", "."))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onResume() {
		if (webView != null) {
			// Restores the process-wide WebView timers that onPause stopped.
			webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView = null;
		}
		finish();
		super.onDestroy();
	}
}
