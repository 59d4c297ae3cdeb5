/*
 * Displays one travel article for editing inside a local HTML page and sends the user's actions on
 * to other screens. On create, and again on every resume, it fetches the article by articleId. It
 * stores the whole JSON reply as a string in data and pushes it to the page's setSource function.
 * On first launch onResume follows onCreate, so the article is requested twice. The page calls
 * back through the "android" bridge to open chapters, photos, places, itineraries and image
 * downloads. editRecord picks one chapter out of the stored reply and hands it to the chapter
 * editor. The native bottom bar adds a chapter, edits the article's main info, or deletes the
 * article after a confirmation dialog.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NaliLoadding;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.AddTravel_chapters;
import com.zalmevik.ui.activity.community.AddTravel_notes;
import com.zalmevik.ui.activity.community.ImagePraisesPage;
import com.zalmevik.ui.activity.community.SelectLocation;
import com.zalmevik.ui.activity.community.Travel_itinerary;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑修改文章
 * 
 */
public class Person_UpData_articel extends ZalmeVikActivity implements
		View.OnClickListener {
	/**
	 * Built in code rather than inflated, then added to web_LL; the page's JavaScript reaches this
	 * activity through it.
	 */
	private NativeWebView webView;// 有css代码表现webview

	/**
	 * The full server reply, not only its data object; null before the first successful fetch and
	 * reset to null when each fetch starts.
	 */
	private String data;// json对象 行程列表
	/**
	 * Set by onWebViewReady when the page reports it has loaded.
	 */
	private boolean isReady = false;// html 页面是否就绪
	private String Tag = " Person_UpData_articel ";
	private String articleId;// 文章Id
	private String chapterData;// 文章内一个游记对象
	private NaliLoadding loadding;
	/**
	 * Frame in the shared layout that holds the WebView.
	 */
	private FrameLayout web_LL;// 承载webview的容器

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras articleId stays null, and DeleteTravel then shows a failure toast instead
		// of sending a request.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			articleId = bundle.getString("id");
		}
		// Must run before initView, which looks up views in this layout.
		setContentView(R.layout.person_base_webview);
		initView();
		initData();
	}

	private void initData() {
		// Until a reply arrives getData returns null, so binddata pushes nothing and the edit
		// button passes a null data string on.
		setData(null);
		// The reply is stored only when Utiles.ResponseIsSuccessd accepts it; failures are only
		// logged, so the page keeps whatever it already shows.
		HttpRestClient.get("app/articleChapter/article?id=" + articleId, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, " response" + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {// 正确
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
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.personTopBar);
		// The layout is shared with other person screens; here the top bar is hidden and the
		// update bottom bar is shown instead.
		topBar.setVisibility(View.GONE);
		LinearLayout bottomBar = (LinearLayout) findViewById(R.id.personUpdataBottombar);
		bottomBar.setVisibility(View.VISIBLE);

		ImageView cancle = (ImageView) findViewById(R.id.perdon_updata_cancle);
		// Hidden, but still wired so that a click would finish the activity.
		cancle.setVisibility(View.GONE);
		cancle.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.person_title);
		title.setText("编辑游记");
		ImageView add = (ImageView) findViewById(R.id.person_Updata_add);
		ImageView edit = (ImageView) findViewById(R.id.person_Updata_edit);
		ImageView delete = (ImageView) findViewById(R.id.person_Updata_Delete);
		web_LL = (FrameLayout)findViewById(R.id.web_container_person);
		add.setOnClickListener(this);
		edit.setOnClickListener(this);
		delete.setOnClickListener(this);
		initWebView();

	}
	
	/**
	 * 初始化webview
	 */
	private void initWebView(){
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath+"/html/record_update.html");
		// Registers this activity under the name "android", the name the page uses for every
		// @JavascriptInterface method below.
		webView.addJavascriptInterface(this, "android");
		web_LL.addView(webView);
	}
	
	/**
	 * 接收web页面准备完毕提示
	 * 
	 * @param parm
	 *            变量，可以为空
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i(Tag, "浏览器准备完毕");
		this.isReady = true;
		binddata();
	}
	
	// 退出当前activity
	@JavascriptInterface
	public void backPage(String parm) {
		finish();
	}

	/**
	 * Sends the stored reply to the page's setSource function; nothing is sent while data is null,
	 * and any exception from the call is only printed.
	 */
	private void binddata() {
		isReady = true;
		if (isReady && getData() != null) {
			try {
				webView.callJs("setSource", getData());
			} catch (Exception e) {
				e.printStackTrace();
			}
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
		// Each branch except cancel is skipped when Utiles.isFastClick returns true.
		switch (v.getId()) {
		case R.id.person_Updata_add:// 添加游记
			Log.i(Tag, "添加游记  " + articleId);
			if (!Utiles.isFastClick()) {
				Intent minten = new Intent();
				Bundle mbundle = new Bundle();
				mbundle.putString("id", articleId);// 文章ID
				mbundle.putBoolean("isShow", false);
				mbundle.putBoolean("isMyCenter", true);
				minten.putExtras(mbundle);
				minten.setClass(this, AddTravel_chapters.class);
				startActivity(minten);
			}
			break;
		case R.id.person_Updata_edit:// 编辑游记主信息
			Log.i(Tag, "编辑游记  " + articleId);
			if (!Utiles.isFastClick()) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// The whole stored reply goes to the notes editor, and it is null if the fetch has
				// not finished yet.
				bundle.putString("data", getData());// 游记主srcdata 对象
				bundle.putBoolean("isEdit", true);// 是否是编辑
				bundle.putString("id", articleId);// 文章ID
				bundle.putBoolean("isShow", false);
				intent.putExtras(bundle);
				intent.setClass(this, AddTravel_notes.class);
				startActivity(intent);
			}
			break;
		case R.id.person_Updata_Delete:
			if (!Utiles.isFastClick()) {
				// The dialog cannot be dismissed by cancelling, and its negative listener is
				// empty.
				new AlertDialog(this).builder().setTitle("警告：").setCancelable(false).setMsg("确定要删除游记吗？")
						.setNegativeButton("取消", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
							}
						}).setPositiveButton("确定", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The loading dialog is dismissed when the delete reply arrives,
								// whether it succeeds or fails.
								showLoad();
								DeleteTravel();
							}
						}).show();
			}
			break;
		case R.id.perdon_updata_cancle:
			finish();
			break;
		}
	}

	/**
	 * 删除游记
	 */
	private void DeleteTravel() {
		Log.i(Tag, " 要删除的游记--" + articleId);
		// A null or empty id shows a failure toast and sends nothing.
		if (articleId != null && !"".equals(articleId)) {
			new HttpRestClient(this).postJSON("app/article/delete?id="
					+ articleId, null, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {// 删除返回
					Log.i(Tag, " DeleteTravel " + response.toString());
					if (Utiles.ResponseIsSuccessd(response)) {// 正确
						dimissLoad();
						Utiles.ShowToast(Person_UpData_articel.this, "删除成功！");
						finish();
					} else {
						dimissLoad();
						Utiles.ShowToast(Person_UpData_articel.this, response.optString("errorReason"));
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					dimissLoad();
					if (errorResponse != null) {
						Log.i(Tag, " DeleteTravel " + errorResponse.toString());
						try {
							// getString throws when errorReason is absent; the exception is caught
							// and printed, so no toast is shown.
							Utiles.ShowToast(Person_UpData_articel.this, errorResponse.getString("errorReason"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			});
		} else {// 没有ID
			Utiles.ShowToast(this, "删除失败");
		}

	}

	// ============================js 调用本地方法区域=============================

	/**
	 * 跳转到照片获得赞或转发的页面
	 * 
	 * @param parm
	 *            json，imgId 为照片id
	 */
	@JavascriptInterface
	public void toPage(String parm) {
		if (!Utiles.isFastClick()) {
			String imgId = Js_Native.getJSONString(parm, "imgId");
			Intent intent = new Intent();
			intent.setClass(this.getApplicationContext(),ImagePraisesPage.class);
			Bundle bundle = new Bundle();
			bundle.putString("imgId", imgId);// 照片id
			bundle.putString("personId", articleId);
			intent.putExtras(bundle);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			startActivity(intent);
		}
	}

	/**
	 * 编辑行记
	 * 
	 * @param parm
	 *            json，recordId 为行记id
	 */
	@JavascriptInterface
	public void editRecord(String parm) {
		Log.i(Tag, "editRecord   " + parm);
		String id = Js_Native.getJSONString(parm, "recordId");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		intent.setClass(this, AddTravel_chapters.class);
		// getdata must run before getChapterData is read. If no chapter matches, chapterData keeps
		// its value from an earlier call, or null. A recordId that is not an integer string makes
		// Integer.valueOf throw, and the editor is not opened.
		getdata(Integer.valueOf(id));// 设置游记对象
		bundle.putBoolean("isEdit", true);// 编辑
		bundle.putString("id", articleId);// 文章Id
		bundle.putString("articleData", getChapterData());
		intent.putExtras(bundle);
		// CLEAR_TOP removes any activities stacked above an existing editor instance before it is
		// shown.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}

	/**
	 * 位置点击
	 * 
	 * @param parm
	 *            json，含 address、gpsX、gpsY
	 */
	@JavascriptInterface
	public void toPosition_Point(String parm) {
		Log.i(Tag, "toPosition_Point  " + parm);
		// 编辑器 发布 时打开地图
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		// address
		String name = Js_Native.getJSONString(parm, "address");
		String gpsX = Js_Native.getJSONString(parm, "gpsX");
		String gpsY = Js_Native.getJSONString(parm, "gpsY");
		// The map opens only when both coordinates are non-empty; for example gpsX "" with gpsY
		// "30" ignores the click.
		if (gpsX != null && !gpsX.equals("") && gpsY != null
				&& !gpsY.equals("")) {
			bundle.putBoolean("isMore", false);
			bundle.putString("Lname", name);
			bundle.putString("gpsX", gpsX);
			bundle.putString("gpsY", gpsY);
			intent.putExtras(bundle);
			intent.setClass(this, SelectLocation.class);
			startActivity(intent);
		}

	}

	/**
	 * 查看行程详情
	 * 
	 * @param parm
	 *            json，index 为备注index
	 */
	@JavascriptInterface
	public void showJourneyList(String parm) {
		Log.i(Tag, "showJourneyList=" + parm);
		// The index is passed on as the string read from the page's JSON.
		String index = Js_Native.getJSONString(parm, "index");
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("id", articleId);// 文章ID
		bundle.putString("index", index);// 备注 index
		intent.putExtras(bundle);
		intent.setClass(this, Travel_itinerary.class);
		startActivity(intent);
	}

	/**
	 * 加载webview中所有照片
	 * 
	 * @param parm
	 *            json对象，imagelist 为照片地址数组
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i(Tag, "onLoadWebViewImages=" + parm);
		try {
			JSONObject imageList = new JSONObject(parm);
			if (imageList != null) {
				JSONArray urlList = imageList.getJSONArray("imagelist");
				for (int n = 0; n < urlList.length(); n++) {
					loadImage(urlList.getString(n));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadImage(String url) {
		try {
			Log.i("loadImage", "loadImage url = " + url + ",localpath=" + new URL(url).getPath());
			HttpRestClient.persistenceImage(getApplicationContext(), url, new URL(url).getPath(), webView);// 按照网络路径保存在sdcard上面
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		if (webView != null) {
			webView.resumeTimers();
		}
		initData();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// WebView timers are paused for all WebViews in the process, not only this one, and they
		// are resumed in onResume.
		if (webView != null) {
			webView.pauseTimers();
		}
		super.onPause();
	}

	/**
	 * 取出一个游记对象
	 * 
	 * @param chapterId
	 */
	public void getdata(int chapterId) {
		JSONObject object = null;
		String title = null;
		if (getData() != null) {
			try {
				object = new JSONObject(getData());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONObject dataobj = null;
			try {
				dataobj = object.getJSONObject("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				title = dataobj.getString("title");// 文章标题
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JSONArray articleArray = null;
			try {
				articleArray = dataobj.getJSONArray("articleChapterViews");// 文章内游记
			} catch (JSONException e) {
				e.printStackTrace();
			}
			int size = articleArray.length();
			if (size > 0) {
				JSONObject articleData = null;
				for (int i = 0; i < size; i++) {// 对比取信息
					try {
						articleData = articleArray.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					int itemId = -1;
					try {
						itemId = articleData.getInt("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (itemId != -1) {
						// Every chapter whose id equals chapterId overwrites chapterData, so with
						// duplicate ids the last match wins. Chapters without an id keep -1 and
						// are skipped.
						if (chapterId == itemId) {
							try {
								// Changes only this parsed copy; the data string keeps its
								// original content.
								articleData.put("title", title);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							Log.i(Tag, "取到的游记对象  " + articleData.toString());
							setChapterData(articleData.toString());// 设置参数
						}
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView = null;
		}
		super.onDestroy();
	}

	/**
	 * Creates the loading dialog once and reuses it on later calls.
	 */
	public void showLoad() {
		if (loadding == null) {
			loadding = new NaliLoadding(this);
			loadding.show();
		} else {
			loadding.show();
		}
	}

	/**
	 * Does nothing if the loader was never created.
	 */
	public void dimissLoad() {
		if (loadding != null) {
			loadding.dismissWithSuccess();
		}
	}

	public String getChapterData() {
		return chapterData;
	}

	public void setChapterData(String chapterData) {
		this.chapterData = chapterData;
	}
}
