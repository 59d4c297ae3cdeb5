/*
 * Shows the travel notes of the user named by the id extra in a local HTML page inside a
 * NativeWebView, in list or table mode. Each mode picks an endpoint (app/article/other or
 * app/article/otherTable) and an HTML file, and the settings icon switches between them.
 * First-page data reaches the page through binddata once the page has called onWebViewReady and a
 * reply is stored. More pages come through loadMoreArticle, keyed by personId and the lastId
 * cursor. A tap on an item opens an edit screen or a community detail screen, depending on the
 * isMine extra.
 */
package com.zalmevik.ui.activity.person;

import android.annotation.SuppressLint;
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
 * 文件描述
 *  指定用户（personId）的游记列表
 */
public class Person_TravelList_other extends ZalmeVikActivity implements
		View.OnClickListener {
	/**
	 * The WebView is created in initWebView and only nulled in onDestroy; replies arriving after
	 * that skip binding.
	 */
	private NativeWebView webView = null;
	/**
	 * Set by onWebViewReady and not reset when onClick reloads the page, so a reply after a mode
	 * switch is bound at once.
	 */
	private boolean isReady = false;
	/**
	 * Latest successful reply as JSON text; while it is null, binddata does nothing.
	 */
	private String data = null;
	private  FrameLayout web_LL;
	private String Tag="Person_TravelList_other  ";
	/**
	 * Index 0 is the list-mode icon and index 1 is the table-mode icon.
	 */
	private int[] Imges={R.drawable.person_article_my,R.drawable.person_article_table};
	/**
	 * True selects app/article/other with user_articleList.html; false selects
	 * app/article/otherTable with user_articleTable.html.
	 */
	private boolean isList=true;
	private ImageView opting=null;
	/**
	 * Paging cursor: the id of the last item in the newest reply, 0 until a reply with items
	 * arrives.
	 */
	private  int lastId;
	/**
	 * Chooses the detail screen in toArticleDetail. It stays true only when no extras bundle
	 * arrives; a bundle without the isMine key sets it false, because Bundle.getBoolean returns
	 * false for a missing key.
	 */
	private boolean isMine=true;
	/**
	 * Owner of the listed notes. Without extras it stays null and is concatenated into every
	 * request as the text null.
	 */
	private String personId=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		Bundle bundle=getIntent().getExtras();
		if (bundle!=null)
		{
			personId=bundle.getString("id");
			isMine=bundle.getBoolean("isMine");
		}
		initView();
		initData(isList);
	}

	/**
	 * Requests the first page for personId in the chosen mode; for example, personId 7 in list
	 * mode asks for app/article/other?personId=7. A reply accepted by ResponseIsSuccessd updates
	 * lastId and data and then tries to bind; failures are only logged.
	 */
	private void initData(boolean islist) {
		
		if (islist)
		{
			HttpRestClient.get("app/article/other?"+"personId="+personId, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						org.json.JSONObject response) {
					Log.i(Tag, " response__Other——————"+response.toString());
					if (Utiles.ResponseIsSuccessd(response))
					{
						getLastId(response);
						setData(response.toString());
						binddata();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if (errorResponse!=null)
					{
						Log.i(Tag, " errorResponse"+errorResponse.toString());
					}
				}
			});
		}else{
			HttpRestClient.get("app/article/otherTable?"+"personId="+personId, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						org.json.JSONObject response) {
					Log.i(Tag, " response_table——————"+response.toString());
					if (Utiles.ResponseIsSuccessd(response))
					{
						getLastId(response);
						setData(response.toString());
						binddata();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if (errorResponse!=null)
					{
						Log.i(Tag, " errorResponse"+errorResponse.toString());
					}
				}
			});
		}
		
		
	}
	private void initView() 
	{
		TextView title=(TextView)findViewById(R.id.person_title);
		ImageView back=(ImageView)findViewById(R.id.person_img_cancle);
		opting=(ImageView)findViewById(R.id.person_img_setting);
		if (isList) {
			opting.setImageResource(Imges[0]);
		}
		back.setVisibility(View.VISIBLE);
		opting.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		opting.setOnClickListener(this);
		title.setText("游记列表");
		initWebView();
	}


	private void initWebView() {
		web_LL=(FrameLayout)findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		web_LL.addView(webView);
		// Lets page script call the @JavascriptInterface methods below as android.<methodName>.
		webView.addJavascriptInterface(this, "android");
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_articleList.html");

	}
	/**
	 * Called from page script on a WebView background thread once the page can take data; it marks
	 * the page ready and binds a reply that was already stored.
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("","TeamInfo浏览器准备完毕， 绑定数据");
		isReady = true;
		binddata();

	}
	/**
	 * Binds only when the page is ready, a reply is stored and the view exists; it is called from
	 * both the reply handler and onWebViewReady, so whichever comes last does the bind.
	 */
	private void binddata() {
		if (isReady && getData() != null && webView != null) {

			webView.callJs("BindData", getData());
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
		switch (v.getId()) 
		{
		case R.id.person_img_cancle:
			finish();
			break;
		// Clears data first so the old mode's JSON is not bound into the new page, then swaps the
		// icon and HTML file and requests the new mode's first page.
		case R.id.person_img_setting:
			if (isList) 
			{
				setData(null);
				opting.setImageResource(Imges[1]);
				isList=false;
				webView.load("file://" + UpdateServices.localStoragePath
						+ "/html/user_articleTable.html");
				initData(isList);
			}else {
				setData(null);
				opting.setImageResource(Imges[0]);
				isList=true;
				webView.load("file://" + UpdateServices.localStoragePath
						+ "/html/user_articleList.html");
				initData(isList);
			}
			break;

		default:
			break;
		}
	}
	/** 
	 * 查看游记详情：自己的游记进入编辑页，他人的进入社区游记详情
	 * @param parm
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void toArticleDetail(String parm) 
	{
		// 点击游记列表的item 跳转到游记详情

		Log.i(Tag, "toArticleDetail  "+parm);
		// When isMine is true the tap opens the edit screen Person_UpData_articel, otherwise
		// Community_travelDetails_page. Both branches pass articleId as the extra id exactly as
		// Js_Native returns it, with no check for null or empty.
		if (isMine)
		{
			String id=Js_Native.getJSONString(parm, "articleId");
			Intent intent=new Intent();
			intent.setClass(this, Person_UpData_articel.class);
			Bundle bundle=new Bundle();
			bundle.putString("id", id);
			intent.putExtras(bundle);
			startActivity(intent);
		}else {
			String id=Js_Native.getJSONString(parm, "articleId");
			Intent intent=new Intent();
			Bundle bundle=new Bundle();
			bundle.putString("id", id);
			intent.setClass(this, Community_travelDetails_page.class);
			// setFlags replaces any flags already on the intent with this single flag.
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);   
			intent.putExtras(bundle);
			startActivity(intent);
		}		
	}
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void loadMoreArticle(String parm)
	{
		// Appends the page after lastId; for example, personId 7 and lastId 5 in list mode request
		// app/article/other?personId=7&&lastId=5. The reply goes to BindMoreArticle without
		// checking isReady.
		if (isList)
		{
			HttpRestClient.get("app/article/other?"+"personId="+personId+"&&lastId="+lastId, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						org.json.JSONObject response) {
					Log.i(Tag, " response__Other——————"+response.toString());
					if (Utiles.ResponseIsSuccessd(response))
					{
						getLastId(response);
						setData(response.toString());
						bindMoredata();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if (errorResponse!=null)
					{
						Log.i(Tag, " errorResponse"+errorResponse.toString());
					}
				}
			});
		}else{
			HttpRestClient.get("app/article/otherTable?"+"personId="+personId+"&&lastId="+lastId, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						org.json.JSONObject response) {
					Log.i(Tag, " response_table——————"+response.toString());
					if (Utiles.ResponseIsSuccessd(response))
					{
						getLastId(response);
						setData(response.toString());
						bindMoredata();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					if (errorResponse!=null)
					{
						Log.i(Tag, " errorResponse"+errorResponse.toString());
					}
				}
			});
		}		
	}
	private void bindMoredata() {
		if (webView != null)
			webView.callJs("BindMoreArticle", getData());
	}
	/**
	 * Stores the id of the last element of the reply's data array in lastId; for example,
	 * [{id:12},{id:9},{id:5}] gives 5. An empty array leaves the cursor unchanged.
	 */
	public void getLastId(org.json.JSONObject object)
	{	
		JSONArray obj=null;
		try {
			obj = object.getJSONArray("data");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (obj.length()>0)
		{	
			org.json.JSONObject lastItem=null;
			try {
				lastItem=obj.getJSONObject(obj.length()-1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				lastId=lastItem.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Expects parm to be JSON with an imagelist array of URL strings; each string goes to
	 * loadImage, and a JSON error stops the loop at that entry.
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i("CommunityDetailActivity","onLoadWebViewImages="+parm);
		try {
			JSONObject postContentJson=new JSONObject(parm);
			if (postContentJson != null){
				
				JSONArray urlList = postContentJson.getJSONArray("imagelist");	
				
				for (int n= 0; n < urlList.length(); n++){
					String url = urlList.getString(n);
					
					loadImage(url);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Caches an image through persistenceImage under the URL's path, so a URL whose path is
	 * /img/a.jpg is stored as /img/a.jpg; a malformed URL is logged and skipped.
	 */
	private void loadImage(String url){
		try {
			Log.i("loadImage","loadImage url = "+url+",localpath="+new URL(url).getPath());
			HttpRestClient.persistenceImage(getApplicationContext(), url, new URL(url).getPath(), webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * pauseTimers is process-wide for WebViews, so it is paired with resumeTimers in onResume.
	 */
	@Override
	protected void onPause() {
		if(webView != null){
			webView.pauseTimers(); 
		}
		super.onPause();
	}
	/**
	 * Only resumes timers: data changes only through initData in onCreate, a mode switch, or
	 * loadMoreArticle.
	 */
	@Override
	protected void onResume() {
		if(webView != null){
			webView.resumeTimers();
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		if(webView != null){
			webView = null;
		}
		super.onDestroy();
	}

}
