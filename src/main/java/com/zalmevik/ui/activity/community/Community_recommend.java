/*
 * Shows one article's detail in a local HTML page inside a NativeWebView and connects the page's
 * actions to the server. On creation it sends three GET requests, one each for the article, its
 * comments and its praises. Each successful answer is merged into one shared JSON object under the
 * names in keys. The page receives that object through the JS function BindData only after it has
 * reported ready and all three keys are present, whichever happens last. The page calls the
 * @JavascriptInterface methods to praise or unpraise, post or delete a comment, open the comment
 * list, leave, or cache images, and each server reply goes back through a named JS function.
 */
package com.zalmevik.ui.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐详情页面
 */
public class Community_recommend extends ZalmeVikActivity {

	private FrameLayout web_ll;
	private NativeWebView webView;
	/**
	 * Merged object sent to the page, filled through getGlobalInitDataObject under the names in
	 * keys: the praise list as an array, the other two as objects.
	 */
	private JSONObject globalInitDataObject = null;
	/**
	 * Set by onWebViewReady; until then bindData sends nothing, so answers that arrive earlier
	 * wait in globalInitDataObject.
	 */
	private boolean isReady = false;
	private String Tag = "Community_recommend  ";
	/**
	 * Only checked for null in bindData; initdata sets it to an empty object before any request,
	 * so that check passes unless setData stores null.
	 */
	private JSONObject RecommendData = null;
	/**
	 * Index 0 is the article, 1 the praise array, 2 the comments; containsALLKeyObject requires
	 * all three.
	 */
	private String[] keys = new String[] { "recommend", "heart", "comment" };
	/**
	 * Stays null if Utiles.GetPersonId threw in initView; deleteMyComment parses it with
	 * Integer.valueOf, which then throws NumberFormatException.
	 */
	private String personId = null;
	private String id;
	/**
	 * Comment picked in deleteMyComment, kept here because the dialog's confirm button reads it
	 * later; a second delete request before confirming replaces it.
	 */
	private String  commentId=null;
	/**
	 * onResume reloads the data only when this is false; no code here changes it from true.
	 */
	private boolean isFastLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			id = bundle.getString("id");
		}
		// initdata runs before initView, so the requests are in flight while the page loads;
		// either side may finish first, which is why both paths end in bindData.
		initdata();
		initView();

	}

	private void initView() {
		try {
			personId = Utiles.GetPersonId();
		} catch (Exception e) {

			e.printStackTrace();
		}

		// The standard title bar is hidden; the close image below takes its place as the back
		// control and ends the activity.
		findViewById(R.id.titlebar).setVisibility(View.GONE);
		ImageView close = (ImageView) findViewById(R.id.Nweb_close);
		close.setImageResource(R.drawable.person_updata_back);
		close.setVisibility(View.VISIBLE);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(Tag, "退出页面");
				close();
			}
		});
		initWeb();
	}

	public void close() {
		finish();
	}

	private void initdata() {

		// Set here so that bindData's non-null check on getData passes.
		RecommendData = new JSONObject();
		// The three requests are independent and may answer in any order; a failed or unsuccessful
		// one never adds its key, so the page is not bound.
		HttpRestClient.get("app/articleChapter/article?id=" + id, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, " recommend " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							try {
								combineData(response.getJSONObject("data"),
										keys[0]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Log.i(Tag,
								" recommend 请求失败   " + errorResponse);
					}
				});


		HttpRestClient.get("app/comment/article?id=" + id, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, " comment " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							try {
								combineData(response.getJSONObject("data"),
										keys[2]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Log.i(Tag,
								"comment请求失败 " + errorResponse);
					}
				});

		HttpRestClient.get("app/praise/article?id=" + id, null,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, " heart " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							try {
								// Praise data is a JSONArray, hence the array overload of
								// combineData.
								combineData(response.getJSONArray("data"),
										keys[1]);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						Log.i(Tag, "请求失败  " + errorResponse);
					}
				});

	}

	@JavascriptInterface
	public synchronized void onWebViewReady(String parm) {
		Log.i("", "TeamInfo浏览器准备完毕");
		// If all three answers are already merged, this call binds them; otherwise the last
		// combineData call does. Both are synchronized on this activity, so the flag and the
		// merged object are checked together.
		isReady = true;
		bindData();
	}

	/*
	 * 网页返回
	 */
	@JavascriptInterface
	public void toBack(String parm) {
		close();
	}

	/*
	 * 查看更多评论
	 */
	@JavascriptInterface
	public void toPage(String parm) {
		// Utiles.isFastClick filters repeated taps so that one tap opens one comment list.
		if (!Utiles.isFastClick()) {
			Log.i("RD_topage", "调用成功");
			Bundle bundle = new Bundle();
			bundle.putString("id", id);
			Intent intent = new Intent(getApplicationContext(),
					Trave_AllComment_page.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	@JavascriptInterface
	public void clickPraise(String parm) {
		Log.i(Tag, "  clickPraise  " + parm);
		if (!Utiles.checkLogin()) {
			Utiles.ShowToast(Community_recommend.this, "请登录后再执行操作");
			// The refused tap is reported to the page through toggleFavorite with isSuccess false.
			webView.callJs("toggleFavorite",
					Js_Native.StringTOJsonObject("isSuccess", "false"));
			return;
		}
		String isPraise = Js_Native.getJSONString(parm, "favorite");
		Log.i(Tag, "  " + id);
		// Boolean.valueOf is true only for the text true in any letter case; a missing or other
		// favorite value takes the cancel branch.
		if (Boolean.valueOf(isPraise)) {
			new HttpRestClient(Community_recommend.this).postJSON("app/praise/article/"+ id, null, new JsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						Log.i(Tag, "点赞成功   " + response.toString());
						if (Utiles.ResponseIsSuccessd(response)) {
							JSONObject object = new JSONObject();
							try {
								object.put("isSuccess", "true");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								// The new praise's id goes back to the page as praisedId; the
								// cancel branch reads praisedId from the page's message to address
								// the record to remove.
								object.put("praisedId", response.getJSONObject("data").getString("id"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							webView.callJs("toggleFavorite",object.toString());
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null)
							Log.i(Tag, "  " + errorResponse.toString());
					}
				});
		} else {
			// A cancel addresses the praise record by its own id, not by the article id.
			String praiseId = Js_Native.getJSONString(parm, "praisedId");
			new HttpRestClient(Community_recommend.this);
			HttpRestClient.post("app/praise/article?id=" + praiseId, null,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (Utiles.ResponseIsSuccessd(response)) {
								Log.i(Tag, "取消成功  " + response.toString());
								webView.post(new Runnable() {
									@Override
									public void run() {
										// A completed cancel also sends isSuccess false, so the
										// same toggleFavorite call carries both a refused praise
										// and a finished cancel.
										webView.callJs("toggleFavorite",
												Js_Native.StringTOJsonObject(
														"isSuccess", "false"));
									}
								});
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							Log.i(Tag, " 失败");
							if (errorResponse != null)
								Log.i(Tag, "  " + errorResponse.toString());
						}

					});
		}
	}

	@JavascriptInterface
	public void SendComment(String parm) {
		Log.i(Tag, "  SendComment  " + parm);
		if (!Utiles.checkLogin()) {
			Utiles.ShowToast(Community_recommend.this, "请登录后再执行操作");
			return;
		}
		JSONObject commentData = new JSONObject();
		// Integer.valueOf throws NumberFormatException if toUserId is missing or not a whole
		// number, and nothing here catches it.
		int toid = Integer.valueOf(Js_Native.getJSONString(parm, "toUserId"));
		try {
			commentData.put("content",
					Js_Native.getJSONString(parm, "commentContent"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Zero means a plain comment; any other id makes it a reply, e.g. toUserId 42 sends
		// content plus replyAuthorId 42.
		if (toid != 0) {
			try {
				commentData.put("replyAuthorId", toid);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.i(Tag, "这是发送的数据  " + commentData.toString());
		new HttpRestClient(Community_recommend.this).postJSON("app/comment/article/" + id,commentData.toString(), new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
								Log.i(Tag, "  SendComment " + response.toString());
								if (Utiles.ResponseIsSuccessd(response)) {
									final JSONObject object = new JSONObject();
									try {
										// The server's saved comment is passed to the page's
										// saveComment together with isSuccess true.
										object.put("data",response.getJSONObject("data"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									try {
										object.put("isSuccess", true);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									webView.post(new Runnable() {
										@Override
										public void run() {
											webView.callJs("saveComment",object.toString());
										}
									});

								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
								if (errorResponse != null)
									Log.i(Tag + "", "  "+ errorResponse.toString());
							}
						});
	}

	@JavascriptInterface
	public void deleteMyComment(String parm) {
		Log.e(Tag, " deleteMyComment  " + parm);
		int pId = Integer.valueOf(Js_Native.getJSONString(parm, "personId"));
		String cId = Js_Native.getJSONString(parm, "commentId");
		// Only the author may delete. A myId of 0 is refused, and pId must equal myId; e.g.
		// personId 7 with a comment by 7 proceeds, while a comment by 8 does nothing.
		int myId=Integer.valueOf(personId);
		if (myId!=0&&myId == pId) {
			webView.callJs("DeleteTxt","");
			
			commentId=""+cId;
			// JavascriptInterface methods run on a WebView background thread, so the dialog is
			// shown through runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTokenDialog();
				}
			});
		}
	}
	
	public void showTokenDialog() {
		// Only the confirm button sends the delete; cancelling leaves commentId set and sends
		// nothing.
		new AlertDialog(Community_recommend.this)
				.builder()
				.setTitle("提示")
				.setMsg("确定要删除吗？")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleComment(commentId);
					}
				})
				.setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 取消删除数据
					}
				}).show();
	}
	private void deleComment(String cid) {
		// Guards on the field rather than on cid; showTokenDialog passes the field itself, so the
		// two agree.
		if(commentId!=null){
			HttpRestClient.post("app/comment/delete?id=" + cid, null,
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(Tag, " deleComment+" + "response "
									+ response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								webView.post(new Runnable() {
									@Override
									public void run() {
										// The page is told which comment to remove from the field
										// commentId, read when this Runnable runs.
										webView.callJs(
												"deleteComment",
												Js_Native
														.StringTOJsonObject(
																"commentId",
																commentId));
									}
								});
								Utiles.ShowToast(Community_recommend.this,"删除成功");
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (errorResponse != null)
								try {
									// On failure the server's errorReason is shown; a reply
									// without that field only logs the exception.
									Utiles.ShowToast(
											Community_recommend.this,
											errorResponse.getString("errorReason"));
								} catch (JSONException e) {

									e.printStackTrace();
								}
						}

					});
		}
		
	}

	private void bindData() {
		// Every condition is rechecked here, so both callers may call it at any time; nothing is
		// sent while any key is missing.
		if (isReady && getData() != null && containsALLKeyObject()) {
			webView.callJs("BindData", getGlobalInitDataObject().toString()); // 触发js开始加载内容
		}
	}

	private void initWeb() {
		web_ll = (FrameLayout) this.findViewById(R.id.web_container);
		webView = new NativeWebView(this);
		web_ll.addView(webView); 
		// The page is read from html/recommend.html under UpdateServices.localStoragePath, so it
		// must already be stored there.
		webView.load("file://" + UpdateServices.localStoragePath + "/html/recommend.html");
		// The page reaches every @JavascriptInterface method of this activity under the name
		// android.
		webView.addJavascriptInterface(this, "android");
	}

	private synchronized void combineData(JSONArray jsonArray, String key) {
		addGlobalInitDataObject(jsonArray, key);
		// getGlobalInitDataObject never returns null, so only the ready flag and the key check
		// decide whether to bind.
		if (isReady && containsALLKeyObject() && getGlobalInitDataObject() != null)
			bindData();
	}

	private synchronized void combineData(JSONObject jsonObject, String key) {
		addGlobalInitDataObject(jsonObject, key);
		if (isReady && containsALLKeyObject() && getGlobalInitDataObject() != null)
			bindData();
	}

	public void addGlobalInitDataObject(JSONArray globalInitDataObject,
			String key) {
		try {
			getGlobalInitDataObject().put(key, globalInitDataObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private boolean containsALLKeyObject() {
		boolean result = true;
		if (getGlobalInitDataObject() != null)
			for (int i = 0; i < keys.length; i++) {
				try {
					// JSONObject.get throws JSONException for a missing key, so an absent answer
					// sets result to false through the catch.
					if (getGlobalInitDataObject().get(keys[i]) == null)
						result = false;
				} catch (JSONException e) {
					result = false;
					e.printStackTrace();
				}
			}
		return result;
	}

	public void addGlobalInitDataObject(JSONObject globalInitDataObject,
			String key) {
		try {
			getGlobalInitDataObject().put(key, globalInitDataObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lazily creates the result object. It belongs to this instance, so a later page for another
	 * article starts without the entries of an earlier one.
	 */
	public synchronized JSONObject getGlobalInitDataObject() {
		if (globalInitDataObject == null)
			globalInitDataObject = new JSONObject();
		return globalInitDataObject;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// WebView.pauseTimers pauses JavaScript timers for every WebView in the process, not just
		// this one; onResume resumes them.
		webView.pauseTimers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.resumeTimers();

		if (!isFastLoad) {
			initdata();
		}

	}

	public JSONObject getData() {
		return RecommendData;
	}

	public void setData(JSONObject data) {
		this.RecommendData = data;
	}

	/**
	 * JS端回调接口，用于JS浏览器端获取图片列表，当获取到列表后下载图片并缓存到本地
	 * 
	 * @param parm
	 *            imagelist: 图片地址数组
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i("CommunityDetailActivity", "onLoadWebViewImages=" + parm);
		try {
			JSONObject imageList = new JSONObject(parm);

			if (imageList != null) {
				// A missing imagelist throws JSONException, which skips every url in the message.
				JSONArray urlList = imageList.getJSONArray("imagelist");
				for (int n = 0; n < urlList.length(); n++) {
					loadImage(urlList.getString(n));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 下载图片
	 * 
	 * @param url
	 */
	private void loadImage(String url) {

		try {
			String localPath = new URL(url).getPath();
			Log.i("loadImage", "loadImage url = " + url + ",localpath="
					+ localPath);
			// A path with a .. segment could lead outside the cache folder, so such urls are
			// skipped.
			if (hasParentSegment(localPath)) {
				Log.i("loadImage", "skip url = " + url);
				return;
			}
			HttpRestClient.persistenceImage(getApplicationContext(), url,
					localPath, webView);
		} catch (MalformedURLException e) {
			// A malformed url is logged and that image is not cached.
			e.printStackTrace();
		}

	}

	/**
	 * Looks at both the raw and the percent-decoded path, split on forward and back slashes, for a
	 * segment exactly equal to ..; e.g. /img/%2E%2E/a.png decodes to /img/../a.png and returns
	 * true, while /img/a..b.png returns false.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			// A null path has no segments and returns false.
			return false;
		}
		String decoded = path;
		try {
			decoded = URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			// An invalid escape such as a lone % makes decode throw; the raw path is then checked
			// in both passes.
			decoded = path;
		}
		for (String candidate : new String[] { path, decoded }) {
			for (String part : candidate.split("[/\\\\]")) {
				if ("..".equals(part)) {
					return true;
				}
			}
		}
		return false;
	}
}
