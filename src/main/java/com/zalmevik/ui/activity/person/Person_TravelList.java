/*
 * Shows a list of travel notes in a local HTML page inside a NativeWebView, fetching JSON from the
 * server and passing it to the page's JavaScript. Two modes, list and table, each pick an endpoint
 * (app/article/my or app/article/table) and an HTML file, and the settings icon switches between
 * them. First-page data reaches the page through binddata, which waits until the page has called
 * onWebViewReady and a reply has been stored in data. When the page asks, loadMoreArticle fetches
 * further pages, using lastId from the last item of each reply as the cursor, and appends them
 * with BindMoreArticle.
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

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * 文件描述
 *   游记列表
 */
public class Person_TravelList extends ZalmeVikActivity implements
		View.OnClickListener {
	/**
	 * The WebView is created in initWebView and only nulled in onDestroy; replies arriving after
	 * that skip binding.
	 */
	private NativeWebView webView = null;
	/**
	 * Set once by onWebViewReady and never reset, so after a mode switch reloads the page, the new
	 * reply is bound as soon as it arrives.
	 */
	private boolean isReady = false;
	/**
	 * Raw JSON text of the latest successful reply; null means there is nothing to bind, and
	 * onClick sets it to null on a mode switch.
	 */
	private String data = null;
	private  FrameLayout  web_LL;
	private String Tag="Person_TravelList  ";
	/**
	 * Index 0 is the list-mode icon and index 1 is the table-mode icon.
	 */
	private int[] Imges={R.drawable.person_article_my,R.drawable.person_article_table};
	/**
	 * True selects list mode (app/article/my and user_articleList.html); false selects table mode
	 * (app/article/table and user_articleTable.html).
	 */
	private boolean isList=true;
	private ImageView opting=null;
	/**
	 * Paging cursor: the id of the last item in the most recent reply, 0 until a reply with items
	 * arrives.
	 */
	private  int lastId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		getIntent().getExtras();
		initView();
		initData(isList);
	}

	/**
	 * Requests the first page for the given mode. A reply accepted by Utiles.ResponseIsSuccessd
	 * updates lastId, stores the JSON and tries to bind it; failures are only logged, so the page
	 * keeps what it had.
	 */
	private void initData(boolean islist) {
		
		if (islist)
		{
			HttpRestClient.get("app/article/my", null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						org.json.JSONObject response) {
					Log.i(Tag, " response__MY——————"+response.toString());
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
			HttpRestClient.get("app/article/table", null, new JsonHttpResponseHandler() {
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
	/**
	 * Stores the id of the last element of the reply's data array in lastId; for example, data
	 * [{id:12},{id:9},{id:5}] gives lastId 5, so the next loadMoreArticle asks for lastId=5. An
	 * empty array leaves lastId unchanged.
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
	 * Wires the back and mode buttons to onClick and creates the WebView before onCreate calls
	 * initData, so the view exists by the time a reply can be bound.
	 */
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
		// Lets page script call this activity's @JavascriptInterface methods as
		// android.onWebViewReady, android.toArticleDetail, android.loadMoreArticle and
		// android.onLoadWebViewImages.
		webView.addJavascriptInterface(this, "android");
		webView.load("file://" + UpdateServices.localStoragePath
				+ "/html/user_articleList.html");

	}
	/**
	 * Called by page script once the page can accept data; JavascriptInterface calls arrive on a
	 * WebView background thread, not the main thread. It marks the page ready and binds a reply
	 * that arrived earlier.
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("","TeamInfo浏览器准备完毕， 绑定数据");
		isReady = true;
		binddata();

	}
	/**
	 * Calls the page's BindData only when the page is ready, a reply is stored and the view still
	 * exists; both the reply handler and onWebViewReady call it, so whichever happens last does
	 * the bind.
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
		// Toggles the mode: it swaps the icon, clears data so the old mode's JSON is not bound
		// into the new page, loads the other HTML file and requests that mode's first page.
		case R.id.person_img_setting:
			if (isList) 
			{
				opting.setImageResource(Imges[1]);
				isList=false;
				setData(null);
				webView.load("file://" + UpdateServices.localStoragePath
						+ "/html/user_articleTable.html");
				initData(isList);
			}else {
				opting.setImageResource(Imges[0]);
				isList=true;
				setData(null);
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
	 * 查看游记详情
	 * @param parm
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void toArticleDetail(String parm) 
	{
		// 点击游记列表的item 跳转到游记详情

		Log.i(Tag," "+parm);
		// Only a non-empty articleId opens Person_UpData_articel, passed as the extra id;
		// otherwise the tap does nothing.
		String id=Js_Native.getJSONString(parm, "articleId");
		if (id!=null&&!id.equals("")) 
		{
			Intent intent=new Intent();
			intent.setClass(this, Person_UpData_articel.class);
			Bundle bundle=new Bundle();
			bundle.putString("id", id);
			intent.putExtras(bundle);
			startActivity(intent);
			
		}
	}
	/**
	 * Fetches the page after lastId for the current mode and appends it with BindMoreArticle;
	 * unlike binddata, this path does not wait for isReady.
	 */
	@SuppressLint("JavascriptInterface")
	@JavascriptInterface
	public void loadMoreArticle(String parm)
	{
		if (isList)
		{
			HttpRestClient.get("app/article/my?"+"lastId="+lastId, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						org.json.JSONObject response) {
					Log.i(Tag, " response__MY——————"+response.toString());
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
			HttpRestClient.get("app/article/table?"+"lastId="+lastId, null, new JsonHttpResponseHandler() {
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
	 * Expects parm to be JSON with an imagelist array of URL strings and passes each to loadImage;
	 * a JSON error stops the loop at that entry.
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
	 * Caches one image through HttpRestClient.persistenceImage, using the URL's path as the local
	 * path, so a URL whose path is /img/a.jpg is stored under /img/a.jpg. A malformed URL is
	 * logged and skipped.
	 */
	private void loadImage(String url){
		try {
			Log.i("loadImage","loadImage url = "+url+",localpath="+new URL(url).getPath());
			HttpRestClient.persistenceImage(getApplicationContext(), url, new URL(url).getPath(), webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	/**
	 * pauseTimers acts on every WebView in the process, so it is paired with resumeTimers in
	 * onResume.
	 */
	@Override
	protected void onPause() {
		if(webView != null){
			webView.pauseTimers(); 
		}
		super.onPause();
	}
	/**
	 * Refetches the first page on every resume while the view exists, including the resume right
	 * after onCreate; the new reply replaces data and is bound again.
	 */
	@Override
	protected void onResume() {
		if(webView != null){
			initData(isList);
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
