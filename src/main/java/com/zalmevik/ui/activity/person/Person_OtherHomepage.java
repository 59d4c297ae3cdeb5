/*
 * Shows another user's homepage. onCreate reads the person id from the "id" extra, loads the local
 * page user_otherHome.html into a NativeWebView and requests the person's info from
 * "app/person/otherInfo". The response is stored as a string, its data.nickName fills the title
 * bar, and bindData forwards it to the page once onWebViewReady has set isReady, so either the
 * page or the network may finish first. The page calls back through the "android" bridge to follow
 * or unfollow the person, to open their follow list, fans, travel notes or world, and to save page
 * images locally. Following or unfollowing refetches the info so the page is rebound with the new
 * state.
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
import com.zalmevik.MainApplication;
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
 * 
 * 他人的主页.
 * 
 */
public class Person_OtherHomepage extends ZalmeVikActivity implements
		View.OnClickListener {

	private NativeWebView webView;// 浏览器
	private FrameLayout web_LL;// 容器
	private String data;
	private TextView person_title;
	private String Tag = "Person_OtherHomepage  ";
	/**
	 * Taken from the "id" extra; stays null when the intent has no extras, and is appended as is
	 * to every request URL.
	 */
	private String personId;
	/**
	 * Becomes true only when the page calls onWebViewReady.
	 */
	private boolean isReady = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_pager);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			personId = bundle.getString("id");
		}
		initView();
		initdata();
	}

	private void initdata() {
		// Parameters are null because the query string carries the id, e.g. id "42" gives
		// "app/person/otherInfo?id=42".
		HttpRestClient.get("app/person/otherInfo?id="+personId,
				null, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "  " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							// Data is stored before the title is parsed, so a missing data or
							// nickName field only skips the title update and bindData still runs.
							setData(response.toString());
							try {
								JSONObject da = response
										.getJSONObject("data");
								person_title.setText(da
										.getString("nickName"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// Sends the data now if the page is already ready; otherwise
							// onWebViewReady sends it later.
							bindData();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Log.i(Tag, "  " + errorResponse);
					}
				});
	}

	private void bindData() {
		Log.i(Tag, "绑定了数据");
		// webView is also checked because onDestroy sets it to null while a request may still be
		// answered afterwards.
		if (isReady && getData() != null && webView != null) {
			webView.callJs("BindData", getData());
		}
	}

	private void initView() {
		person_title = (TextView) this
				.findViewById(R.id.Main_person_title);
		ImageView imgSetting = (ImageView) this
				.findViewById(R.id.Main_person_setting);
		ImageView back_top = (ImageView) this
				.findViewById(R.id.back_top);
		imgSetting.setVisibility(View.GONE);
		back_top.setOnClickListener(this);
		// 容器
		web_LL = (FrameLayout) findViewById(R.id.webview_ll);
		// 初始化浏览器
		webView = new NativeWebView(this);
		web_LL.addView(webView);
		webView.addJavascriptInterface(this,"android");
		// Posting defers the load until after the view is attached and the bridge is registered,
		// so the page's first call to the "android" interface finds it.
		webView.post(new Runnable() {
			
			@Override
			public void run() {
			   webView.load("file://" + UpdateServices.localStoragePath + "/html/user_otherHome.html");

			}
		});
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		// Covers the case where the info response came back before the page finished loading.
		bindData();
	}

	/***************************************************************************
	 * 功能描述 :切换关注状态 <br>
	 * 函数名称：changeCare
	 **************************************************************************/
	@JavascriptInterface
	public void changeCare(String parm) {
		Log.i(Tag, "changeCare  " + parm);
		// Does nothing unless Utiles.GetPersonId returns a non-null value.
		if (Utiles.GetPersonId() != null) {
			// The page sends JSON with a "type" field; only the exact string "YES" follows, and
			// any other non-null value unfollows.
			String YYNN = Js_Native.getJSONString(parm, "type");
			if (YYNN != null) {
				JSONObject JSuserInfo = MainApplication.getInstance()
						.getUserInfo();
				String userId = null;
				if (JSuserInfo != null) {
					try {
						// The numeric id is turned into a string so it can be compared with
						// personId, which came from the intent as a string.
						userId = JSuserInfo.getInt("id")+"";
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Matching the viewed person's id blocks following yourself: the toast shows and
				// no request is sent.
				if(userId.equals(personId)){//不能关注自己
					Utiles.ShowToast(this, "不能关注自己哦！");
				}else{
					if (YYNN.equals("YES")) {
						CareHim(true);
					} else {
						CareHim(false);
					}	
				}
			}
		}
	}

	/***************************************************************************
	 * 功能描述 :关注与取消关注 <br>
	 * 函数名称：CareHim
	 **************************************************************************/
	private void CareHim(boolean statu) {
		// true posts to the follow endpoint with toPersonId, false to the delete endpoint with
		// personId; both show a toast and call initdata on success, so the page is rebound with
		// the refreshed state.
		if (statu) {
			HttpRestClient.post("app/attentionPerson?toPersonId="
					+ personId, null,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.i(Tag, "response  " + response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								// 关注成功
								Utiles.ShowToast(Person_OtherHomepage.this,
										"关注成功");
								initdata();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.i(Tag, "errorResponse  "
									+ errorResponse);
						}
					});
		} else {
			HttpRestClient.post(
					"app/attentionPerson/delete?personId=" + personId, null,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.i(Tag, "response  " + response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								// 取消关注成功
								Utiles.ShowToast(Person_OtherHomepage.this,
										"取消关注成功");
								initdata();
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.i(Tag, "errorResponse  "
									+ errorResponse);
						}
					});
		}

	}

	/***************************************************************************
	 * 功能描述 :转入他们的关注 <br>
	 * 函数名称：toHisCare
	 **************************************************************************/
	@JavascriptInterface
	public void toHisCare(String parm) {
		Log.i(Tag, "toHisCare  " + parm);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// Passes the id from the page's JSON plus flag "care", type "attention" and isMine false,
		// so Person_MyCare lists this person's follows rather than the user's own.
		bundle.putString("id", Js_Native.getJSONString(parm, "id"));
		bundle.putString("flag", "care");
		bundle.putString("type", "attention");
		bundle.putBoolean("isMine", false);
		intent.setClass(this, Person_MyCare.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/***************************************************************************
	 * 功能描述 :转入他们的粉丝 <br>
	 * 函数名称：toHisVermicelli
	 **************************************************************************/
	@JavascriptInterface
	public void toHisVermicelli(String parm) {
		Log.i(Tag, "toHisVermicelli  " + parm);
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("id", Js_Native.getJSONString(parm, "id"));
		bundle.putBoolean("isMine", false);
		// Opens the same screen as toHisCare but with type "fans" and no flag.
		bundle.putString("type", "fans");
		intent.putExtras(bundle);
		intent.setClass(this, Person_MyCare.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		startActivity(intent);
	}

	/***************************************************************************
	 * 功能描述 :转入ta的游记列表 <br>
	 * 函数名称：toHisTravelList
	 **************************************************************************/
	@JavascriptInterface
	public void toHisTravelList(String parm) {
		Log.i(Tag, "toHisTravelList  " + parm);
		String id=Js_Native.getJSONString(parm,"id");
		// A missing or empty id means there are no notes to list, so a toast replaces navigation.
		if (id==null||id.equals("")) {
			Utiles.ShowToast(this, "Ta还没有游记");
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			intent.setClass(this, Person_TravelList_other.class);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	/***************************************************************************
	 * 功能描述 :转入ta的游记详情 <br>
	 * 函数名称：toHisTravel
	 **************************************************************************/
	@JavascriptInterface
	public void toHisTravel(String parm) {
		Log.i(Tag, "toHisTravel  " + parm);
		String travelid = Js_Native.getJSONString(parm, "travelId");
		// "0" also counts as no travel note, in addition to null or empty.
		if (travelid == null || travelid.equals("") || travelid.equals("0")) {
			Utiles.ShowToast(this, "Ta还没有游记");
		} else {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("id", travelid);
			intent.setClass(this, Community_travelDetails_page.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	/***************************************************************************
	 * 功能描述 :转入ta的世界 <br>
	 * 函数名称：toHisWorld
	 **************************************************************************/
	@JavascriptInterface
	public void toHisWorld(String parm) {
		Log.i(Tag, "toHisWorld  " + parm);
		String id = Js_Native.getJSONString(parm, "id");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// The id is passed under "userId", not "id" as in the other navigation methods.
		bundle.putString("userId", id);
		intent.putExtras(bundle);
		intent.setClass(this, Person_MyWord.class);
		startActivity(intent);
	}

	/**
	 * 
	 * toCare:关注.
	 *
	 * @param parm
	 */
	@JavascriptInterface
	public void toCare(String parm) {
		Log.i(Tag, "toCare  " + parm);
		String id = Js_Native.getJSONString(parm, "id");
		Intent intent = new Intent();
		Bundle bundle=new Bundle();
		bundle.putBoolean("isMine", false);
		// Type "travel" with the page's id; isMine false again marks the list as someone else's.
		bundle.putString("type", "travel");
		bundle.putString("id", id);
		intent.putExtras(bundle);
		intent.setClass(this, Person_MyCare.class);
		startActivity(intent);
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back_top) {
			close();
		}
	}

	/**
	 * close:关闭此界面.
	 * 
	 */
	public void close() {
		finish();
	}

	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		if (webView != null) {
			webView.pauseTimers();
		}
		super.onPause();
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView = null;
		}
		super.onDestroy();
	}
	
	/**
	 * onLoadWebViewImages:把网页中的图片列表保存到本地.
	 * @param parm
	 */ 
	@JavascriptInterface
	public void onLoadWebViewImages(String parm){
		Log.i("CommunityDetailActivity", "onLoadWebViewImages="+parm);
			try {
				// Expects JSON with an "imagelist" array of URL strings and calls loadImage for
				// each entry in order; a parse error stops the rest of the list.
				JSONObject text = new JSONObject(parm);
				if(text!=null){
					JSONArray imagelist =text.getJSONArray("imagelist");
					for(int i=0;i<imagelist.length();i++){
						loadImage(imagelist.getString(i));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	private void loadImage(String imgUrl){
		try {
			Log.i("loadImage", "loadImage url = "+imgUrl+",localpath="+(new URL(imgUrl).getPath()));
			// The local path is the URL's path part, e.g. a URL whose path is /img/a.jpg is stored
			// under /img/a.jpg; a malformed URL is logged and skipped without affecting other
			// images.
			HttpRestClient.persistenceImage(getApplicationContext(), imgUrl, new URL(imgUrl).getPath(), webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
	}
}
