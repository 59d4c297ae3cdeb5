/*
 * Shows a praise list for one item in a web view. The id from the launching intent is sent to the
 * server while a local HTML page loads. The JSON reply reaches the page's BindData only after the
 * reply has arrived and the page has called onWebViewReady. The page also calls back to open
 * another user's homepage and to request images, whose URL paths are screened for parent segments
 * before download.
 */
package com.zalmevik.ui.activity.community;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点赞列表
 */
public class Community_Img_praisePage extends ZalmeVikActivity implements View.OnClickListener{
	
	private String Tag = "Community_Img_praisePage  ";
	private String id;
	private NativeWebView webView;
	private FrameLayout web_Fl;
	/**
	 * The whole successful response as JSON text, held until the page is ready; it stays null if
	 * the request fails or the reply reports failure.
	 */
	private String data;
	/**
	 * Set only by the page's onWebViewReady callback; together with data it gates binddata.
	 */
	private boolean isReady = false;
	private RectImageView cancle;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			id = bundle.getString("id");
		}
		// The request starts before the web view exists; this works because binddata also needs
		// isReady, which only the loaded page can set.
		initData();
		initView();
	}
	
	private void initView(){
		cancle = (RectImageView)findViewById(R.id.cancel);
		cancle.setImageResource(R.drawable.back_top);
		cancle.setOnClickListener(this);
		TextView title = (TextView)findViewById(R.id.title);
		web_Fl = (FrameLayout)findViewById(R.id.web_container);
		title.setText("点赞列表");
		initWebView();
	}
	
	public void initWebView(){
		Log.i(Tag, "初始化浏览器");
		webView = new NativeWebView(this );
		web_Fl.addView(webView);
		// Exposes this activity's @JavascriptInterface methods to the page's script under the name
		// "android".
		webView.addJavascriptInterface(this, "android");
		webView.load("file://" + UpdateServices.localStoragePath + "/html/record_allHeart.html");
	}
	
	private void initData(){
		HttpRestClient.get("app/praise/article?id="+id, null, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag, "initData onSuccess " + response.toString());
				if(Utiles.ResponseIsSuccessd(response)){
					data=response.toString();
					binddata();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				if(errorResponse !=null)
					Log.i(Tag, "initData onFailure  " + errorResponse.toString());
			}
		});
	}
	
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		isReady = true;
		binddata();
	}
	
	/**
	 * Called from both the network callback and the page-ready callback, so whichever finishes
	 * second delivers the data; the earlier call does nothing.
	 */
	private void binddata(){
		if(isReady && data != null)
			webView.callJs("BindData", data);
	}
	
	@JavascriptInterface
	public void toHisHome(String parm){
		webView.callJs("DeleteTxt", "");
		String id = Js_Native.getJSONString(parm, "personId");
		String pid = Utiles.GetPersonId();
		// A tap on the current user's own entry does nothing; only another person's id opens
		// Person_OtherHomepage.
		if(!id.equals(pid)){
			Intent intent = new Intent();
			intent.setClass(this , Person_OtherHomepage.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //Activity 退栈
			startActivity(intent);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;
		}
	}

	/**
	 * 下载图片处理
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm){
		try {
			JSONObject imageList = new JSONObject(parm);
			if(imageList != null){
				JSONArray urlList = imageList.getJSONArray("imagelist");
				for(int n=0;n<urlList.length();n++){
					loadImage(urlList.getString(n));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void loadImage(String url){
		try {
			String localPath = new URL(url).getPath();
			Log.i("loadImage", "loadImage url = "+url+",localpath="+localPath);
			if(hasParentSegment(localPath)){
				return;
			}
			HttpRestClient.persistenceImage(this, url, localPath, webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Splits on either slash or backslash and tests each segment both raw and percent-decoded, so
	 * "/img/%2E%2E/x.png" is caught by its "%2E%2E" segment; an empty path yields a single empty
	 * segment and returns false.
	 */
	private static boolean hasParentSegment(String path){
		for(String segment : path.split("[/\\\\]")){
			if("..".equals(segment) || "..".equals(Uri.decode(segment))){
				return true;
			}
		}
		return false;
	}
	
}
