/*
 * Shows one downloaded travel note, read from local storage, in a local HTML page. onCreate reads
 * the "id" extra and fetches that article's stored JSON. setData wraps it as {"data": article},
 * and once the page reports ready, binddata hands this to the page's setSource. When the page asks
 * to view a photo, seePhoto finds the chapter in data.articleChapterViews whose id matches the
 * given recordId. It then opens ImagePagerActivity on that chapter's images. Other bridge methods
 * load images, go back or open an author's homepage.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.ImagePagerActivity;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person_myDownLoadDetail extends ZalmeVikActivity implements
		View.OnClickListener {

	private FrameLayout web_LL;
	private NativeWebView webView;
	private boolean isReady = false;
	private String data;
	private String Tag = "Person_myDownLoad  ";
	private DownloadStorage downloadStorage = null;
	/**
	 * Set by getImages to the matched chapter's raw images JSON, then read by imageBrower. It
	 * keeps the last chapter found.
	 */
	private String imageData=null;
	/**
	 * seePhoto takes this from the page's request and getImages reads it. So seePhoto must assign
	 * it before calling getImages.
	 */
	String recordId=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.download_base_webview);
		initView();
		downloadStorage = new DownloadStorage(this);
		
		// Needs an Intent extras bundle containing "id". downloadStorage must already exist at
		// this point, since initData reads from it.
		initData(this.getIntent().getExtras().getString("id"));
	}

	
	
	private void back() {
		// A repeat call that Utiles.isFastClick flags is ignored instead of closing the screen.
		if (!Utiles.isFastClick()) {
			finish();
		}
	}

	private String articleId;

	private void initData(String id) {
		articleId = id;
		setData(downloadStorage.get(id));
	}

	private void initView() {
		initWebView();
	}

	/**
	 * 浏览图片 查看图片
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void seePhoto(String parm) {

		Log.i(Tag, "parm=" + parm);
		// 用于去掉JS中图片宽度的参数
		
		if(parm.indexOf("@") != -1){
			parm = parm.substring(0,parm.indexOf("@"));
		}
		
		recordId = Js_Native.getJSONString(parm, "recordId");
		String imgIndex = Js_Native.getJSONString(parm, "imgIndex");
		// A width of "750" gives the suffix "@750w". It is added to every image path, so "p/1.jpg"
		// becomes "p/1.jpg@750w".
		String imgWidth = "@" + Js_Native.getJSONString(parm, "width") + "w";
		Log.i("recordId  " + recordId, "imgIndex  " + imgIndex);
		String[] url = null;
		
		JSONArray jsonArray =null;
		try {
			Log.i("", "see photo data="+getData());
			// data holds {"data": article} from setData, so the chapters are found at
			// data.articleChapterViews. If data is null or lacks them, the error is logged and
			// jsonArray stays null. getImages then returns null and the "无此图片" toast appears.
			jsonArray = new JSONObject(getData()).getJSONObject("data").getJSONArray("articleChapterViews");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		Log.i(Tag+"  ","  "+jsonArray);
		
		List<String>listOfImages =getImages(jsonArray);
		if (listOfImages==null) {
			
			Utiles.ShowToast(this, "无此图片");
		}else {

			if (listOfImages!=null&&listOfImages.size()>-1) {
				// 路径

				url = new String[listOfImages.size()];
				for (int i = 0; i < listOfImages.size(); i++) {
					Log.i("listOfImages---- ", "  " + listOfImages.get(i));
					url[i] = listOfImages.get(i) + imgWidth;
				}
				// imgIndex goes through Integer.valueOf, so a non-numeric index throws
				// NumberFormatException out of this bridge call.
				imageBrower(Integer.valueOf(imgIndex), url);
			}
		}
		
	}
	  
	 
	/**
	 * 图片浏览器
	 * 
	 * @param position
	 * @param urls
	 */
	private void imageBrower(int position, String[] urls) {
		if (!Utiles.isFastClick()) {
			Log.i("浏览图片", "----");
			Intent intent = new Intent(getApplicationContext(),
					ImagePagerActivity.class);
			intent.putExtra("image_urls", urls);
			intent.putExtra("image_index", position);
			intent.putExtra("imagesData", imageData);
			Log.i("", "要传递的图片数据  ="+imageData);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}

	}
	
	
	/**
	 * 获取对应图片地址
	 * @param jsonArray
	 * @return
	 */
	private List<String >getImages(JSONArray jsonArray){
		List<String >listOfImages = null;
		if (jsonArray!= null && jsonArray.length() > 0) {
			for (int n = 0; n < jsonArray.length(); n++) {
				try {
					JSONObject node = jsonArray.getJSONObject(n);
					// Ids are compared ignoring case. If several nodes match, the last one wins
					// for both imageData and the returned list. A node missing "id" or "images" is
					// skipped silently, and null is returned when nothing matches.
					if (recordId.equalsIgnoreCase(node.getString("id"))) {
						JSONArray images = node.getJSONArray("images");
						imageData = images.toString();
						listOfImages = getListOfImagesOriginalURL(images);
					}
				} catch (Exception e) {
				}
			}
		}
		return listOfImages;
	}
	
	
	/**
	 * 当前页面单独使用 获取图片原始地址
	 * 
	 * @param jsonArray
	 * @return
	 */
	private List<String> getListOfImagesOriginalURL(JSONArray jsonArray) {
		List<String> result = new ArrayList<String>();

		if ((jsonArray != null) && (jsonArray.length() > 0)) {
			for (int n = 0; n < jsonArray.length(); n++) {
				try {
					// Entries without "path" are logged and left out. The list can then be shorter
					// than the images array, and later indexes shift down.
					result.add(jsonArray.getJSONObject(n).getString("path"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return result;
	}
	
	
	
	private void initWebView() {
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath + "/html/user_downloadDetail.html");
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);

		

	}

	/**
	 * 当页面准备好之后
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {

		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据" + parm);
		isReady = true;
		binddata();
	}
	/**
	 * 直接返回
	 * @param perm
	 */
	@JavascriptInterface
	public void backPage(String perm){
		
			back();
		
		
	}
	
	private void deleteDownload(String articleId) {
		downloadStorage.removeId(articleId);

		downloadStorage.delete(articleId);
		downloadStorage.delete(articleId + "_fileName");
	}
	
	@JavascriptInterface
	public void travelNotes(String parm) {
		Log.i("", "TeamInfo travelNotes， travelNotes" + parm);
	}

	/**
	 * 远程加载每个重复文件的，
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i("CommunityDetailActivity", "onLoadWebViewImages=" + parm);
		JSONObject result;
		try {
			result = new JSONObject(parm);
			if (result != null) {
				JSONArray imagelist = result.getJSONArray("imagelist");
				for (int n = 0; n < imagelist.length(); n++) {
					loadImage(imagelist.getString(n));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void loadImage(String url) {
		try {
			Log.i("loadImage", "loadImage url = "+url+",localpath="+new URL(url).getPath());
			// The URL's path component is used as the local path, as on the list screen. A
			// malformed URL is logged and skipped.
			HttpRestClient.persistenceImage(this.getApplicationContext(),url, new URL(url).getPath(),webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 去他人主页
	 * @param parm
	 */
	@JavascriptInterface
	public void toHisHome(String parm){
		//获取id
		String id = Js_Native.getJSONString(parm, "personId");
		String	pid = Utiles.GetPersonId();
		//如果跳转到自身的游记列表 不用跳转
		if (pid==null||!id.equals(pid)) {
			Intent intent = new Intent();
			intent.setClass(this, Person_OtherHomepage.class);
			Bundle bundle = new Bundle();  
			bundle.putString("id", id);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * 绑定数据
	 */
	private void binddata() {
		if (isReady && getData() != null) {
			// Called only from onWebViewReady, so the page receives the article once, when it
			// reports ready.
			webView.callJs("setSource", getData());
		}
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		Log.i("setData", "setData = " + data);
		
		    JSONObject result = new JSONObject();
			try {
				// If the stored value is null or not JSON, the error is logged and data keeps its
				// previous value. On the first call that is null, so setSource is never called.
				result.put("data", new JSONObject(data));
				this.data = result.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		if (webView != null) {
			webView.pauseTimers();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView = null;
		}
		super.onDestroy();
	}
}
