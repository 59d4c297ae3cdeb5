/*
 * Lists travel notes saved on the device in a local HTML page and lets the user refresh, open or
 * delete them. DownloadStorage holds a JSON array of article ids under KEY_DOWNLOAD_IDS. It keeps
 * each article's JSON under the bare id and its image path list under id + "_fileName". initData
 * joins the stored articles into one JSON array string, which binddata passes to the page's
 * BindData once the page has reported ready. The page calls back through the android bridge to
 * delete an entry, open its detail screen, load images or visit an author's homepage.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Person_myDownLoad extends ZalmeVikActivity implements
		View.OnClickListener {

	private FrameLayout web_LL;
	private NativeWebView webView;
	private boolean isReady = false;
	private String data;
	private String Tag = "Person_myDownLoad  ";
	/**
	 * Created in onCreate. Every method here that reads or writes stored downloads goes through
	 * this one instance.
	 */
	private DownloadStorage downloadStorage = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_base_webview);
		// initView runs before downloadStorage exists. That works because its update listener
		// touches downloadStorage only when clicked, by which time onCreate has set it.
		initView();
		downloadStorage = new DownloadStorage(this);
		initData();
	}

	/**
	 * 获取已下载旅行列表
	 */
	private void initData() {
		// When no id list is stored, data is left as it was. On first launch that is null, so
		// nothing is bound.
		String ids = downloadStorage.get(DownloadStorage.KEY_DOWNLOAD_IDS);
		if (ids != null) {
			JSONArray idsArray = null;
			try {
				// A stored value that is not a JSON array is logged and treated like an empty
				// list, which leads to "[]".
				idsArray = new JSONArray(ids);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if ((idsArray != null) && (idsArray.length() > 0)) {
				JSONArray result = new JSONArray();

				// For ids ["12","15"], result holds the two stored article objects in that order.
				// An id whose stored value does not parse as a JSON object is logged and skipped,
				// so result can be shorter than the id list.
				for (int n = 0; n < idsArray.length(); n++) {
					try {
						result.put(new JSONObject(downloadStorage
								.get(idsArray.getString(n))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				setData(result.toString());
			} else {
				// An emptied list is sent as an empty array, so the page shows it empty.
				setData("[]");
			}
		}
	}

	private void loadData(final String articleId) {
		// Clears the bound list, so binddata sends nothing until initData runs again. The fetched
		// article goes only to storage.
		data = null;
		RequestParams requestParams = new RequestParams();
		Log.i(Tag, "--------id=" + articleId);
		requestParams.put("id", articleId);
		HttpRestClient.get("app/articleChapter/article", requestParams,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {

						Log.i("CommunityDetail", "获取成功 设置JS  数据  +" + response);
						if (Utiles.ResponseIsSuccessd(response)) {
							try {
								JSONObject result = response
										.getJSONObject("data");
								// Stamps the article with the current time under "loadDate". It is
								// then saved under the bare article id, the key initData reads
								// back.
								result.put("loadDate", DownloadStorage
										.getCurrentDatetime());
								downloadStorage.save(articleId,
										result.toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
					}
				});
	}

	private void downloadImage(final String articleId) {
		data = null;
		RequestParams requestParams = new RequestParams();
		Log.i(Tag, "--------id=" + articleId);
		requestParams.put("id", articleId);
		HttpRestClient.get("app/image/article", requestParams,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i("CommunityDetail", "获取成功 设置JS  数据  +" + response);

						if (Utiles.ResponseIsSuccessd(response)) {
							try {
								JSONArray paths = response
										.getJSONArray("data");
								List<String> listOfPath = new ArrayList<String>();
								// Each entry's "path" is collected and handed to
								// persistenceImageForDownload one at a time. If one image fails,
								// the error is logged and the loop goes on, so the saved list
								// still names that path.
								for (int n = 0; n < paths.length(); n++) {
									String path = paths.getJSONObject(n)
											.getString("path");
									listOfPath.add(path);

									try {
										HttpRestClient
												.persistenceImageForDownload(
														Person_myDownLoad.this,
														path);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								// Saved as one comma-joined string, for example paths "a.jpg" and
								// "b.jpg" become "a.jpg,b.jpg". deleteDownload removes this same
								// key.
								downloadStorage.save(articleId + "_fileName",
										TextUtils.join(",", listOfPath));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					};

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
					}
				});
	}

	private void beginDownload(String articleId) {

		// The id is registered first. Then the article and its images are requested as two
		// separate asynchronous calls, with no set order between their saves.
		downloadStorage.add(articleId);
		loadData(articleId);
		downloadImage(articleId);
	}

	private void initView() {
		TextView title = (TextView) findViewById(R.id.person_title);
		TextView updata = (TextView) findViewById(R.id.person_text_complete);
		ImageView stting = (ImageView) findViewById(R.id.person_img_setting);
		ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
		TextView person_text_complete = (TextView) findViewById(R.id.person_text_complete);
		person_text_complete.setVisibility(View.VISIBLE);
		person_text_complete.setText("更新");
		updata.setOnClickListener(this);	// set first: the "更新" listener below must not be replaced by it
		person_text_complete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the id list is absent or not valid JSON, parsing throws, the error is logged
				// and nothing is downloaded. Otherwise every stored id is fetched again through
				// beginDownload.
				String ids = downloadStorage.get(DownloadStorage.KEY_DOWNLOAD_IDS);
				try {
					JSONArray jsonArray = new JSONArray(ids);
					for (int n = 0; n < jsonArray.length(); n++) {
						beginDownload(jsonArray.getString(n));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		
			}
		});
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(this);
		stting.setVisibility(View.GONE);
		title.setText("已下载游记");
		initWebView();
	}

	private void initWebView() {
		web_LL = (FrameLayout) findViewById(R.id.web_container_person);
		webView = new NativeWebView(this);
		webView.load("file://"+UpdateServices.localStoragePath + "/html/user_downloadSuccess.html");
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

		// Bridge methods run on the WebView's bridge thread, not the UI thread.
		Log.i("", "TeamInfo浏览器准备完毕， 绑定数据" + parm);
		isReady = true;
		binddata();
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
			// The page sends an object whose "imagelist" holds URLs. Input that is not JSON, or
			// has no "imagelist", is logged and ignored.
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
			// The local path is the URL's path component, so a URL ending in /img/a.jpg gives
			// "/img/a.jpg". A malformed URL is logged and skipped.
			Log.i("loadImage", "loadImage url = "+url+",localpath="+new URL(url).getPath());
			HttpRestClient.persistenceImage(this.getApplicationContext(),url, new URL(url).getPath(),webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 删除一条游记
	 */
	@JavascriptInterface
	public void deleteArticle(final String parm) {

		Log.i("", "TeamInfo deleteArticle， deleteArticle" + parm);
		// The page passes {"id": ...}. Nothing is removed until the user presses the confirm
		// button; the cancel button does nothing.
		new AlertDialog(this)
				.builder()
				.setCancelable(false)
				.setPositiveButton("确认", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							String recordId = new JSONObject(parm)
									.getString("id");
							// The steps must run in this order. The entry is removed from storage
							// first, then initData rebuilds the list from what remains, then
							// binddata re-sends it to the page.
							deleteDownload(recordId);
							initData();
							binddata();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	private void deleteDownload(String articleId) {
		// Drops the id from the stored id list, then removes both values kept for it: the article
		// under the bare id and its image list under id + "_fileName".
		downloadStorage.removeId(articleId);

		downloadStorage.delete(articleId);
		downloadStorage.delete(articleId + "_fileName");
	}

	@JavascriptInterface
	public void travelNotes(String parm) {
		Log.i("", "TeamInfo travelNotes， travelNotes" + parm);
		Intent intent = new Intent(this, Person_myDownLoadDetail.class);
		try {
			// If parm has no "id", the error is logged and the detail screen still opens, only
			// without an "id" extra.
			intent.putExtra("id", new JSONObject(parm).getString("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		startActivity(intent);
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
		// Called from onWebViewReady and after a confirmed delete. In both cases it sends the
		// whole list again.
		if (isReady && getData() != null) {
			webView.callJs("BindData", getData());
		}
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		Log.i("setData", "setData = " + data);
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
			// Only drops the reference; the view itself stays in web_LL.
			webView = null;
		}
		super.onDestroy();
	}
}
