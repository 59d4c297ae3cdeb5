/*
 * Shows every comment of one article inside a web view loaded from a local HTML page, and links
 * that page's JavaScript to the server's REST calls. onCreate reads the article id, builds the web
 * view and fetches the comments. The response text is pushed to the page as BindData only when
 * both the response has arrived and the page has called onWebViewReady, whichever comes last. The
 * page's callbacks for praise, saving, deleting, paging, profiles and images each run a request
 * and answer through webView.callJs. setLastCallJs keeps the latest call, so a web view rebuilt
 * after onPause replays it instead of the first-visit binding.
 */
package com.zalmevik.ui.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;

import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleAllComents extends ZalmeVikActivity {

	/**
	 * Taken from the "id" extra; it forms the path of the list, praise, save and paging requests.
	 */
	private String articleId = null;
	private NativeWebView webView;
	 
	private String Tag = "ArticleAllComents ";
	private String[] keys = { "praiseData", "data", "commentData" };
	private FrameLayout mWebContainer;
	private TextView titleTV;
	/**
	 * Set by onToggleFavorite and onSaveComment before their requests; the response handlers read
	 * whatever values are current when the response arrives, not when it was sent.
	 */
	private String CallbackName = null;
	private String CallBackValueName = null;
	/**
	 * Last JavaScript method and payload recorded by setLastCallJs; binddata replays them once a
	 * rebuilt page reports ready.
	 */
	private String methodName;
	private String jsonData;
	/**
	 * Holds the page's travelId, then is overwritten with the praise id returned by the server.
	 */
	private String id;
	/**
	 * Set only in onWebViewReady and never reset, so it stays true across web view rebuilds.
	 */
	private boolean isReady = false;
	/**
	 * Raw text of the last successful comment response; null while loaddata is waiting.
	 */
	private String data = null;
	/**
	 * Cleared by onPause when it destroys a web view; binddata uses it to choose between full
	 * binding and replay.
	 */
	private boolean isFirstVisit = true;
	private static RectImageView cancel;

    /**
     * Only records the call; callers still invoke callJs themselves when the page should get it
     * now.
     */
    private void setLastCallJs(String methodName, String jsonData)
    {
        this.methodName = methodName;
        this.jsonData = jsonData;
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		initView();
		// Precondition: the starting intent carries an "id" extra; getExtras returns null when the
		// intent has no extras at all.
		Bundle bun = this.getIntent().getExtras();
		articleId = bun.getString("id");
		Log.i(Tag, "  获取的Id  " + articleId);
		loaddata(articleId);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private void initView() {
		titleTV = (TextView) findViewById(R.id.title);
		titleTV.setText("全部评论");
		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		try {
			// With no user logged in there is no user info, and personId stays 0.
			if (MainApplication.getInstance().getUserInfo() != null)
				personId = MainApplication.getInstance().getUserInfo().getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		initWebView();
		cancel = (RectImageView) findViewById(R.id.cancel);
		cancel.setImageResource(R.drawable.back_top);
		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!Utiles.isFastClick()) {
					finish();
				}
			}
		});
	}
	
	/**
	 * Refreshed on every initWebView, so it points at the most recently built web view; this class
	 * only exposes it through the getter and setter.
	 */
	private SoftReference<NativeWebView>webViewRef;
	private void persistenceWebView()
	{     
 	  webViewRef = new SoftReference<NativeWebView>(webView);
	}
	
	private void initWebView() {
		webView = new NativeWebView(this);
		persistenceWebView();
		mWebContainer.addView(webView);
		webView.load("file://" + UpdateServices.localStoragePath + "/html/record_commentsList.html");
		webView.addJavascriptInterface(this, "android");
	}

	/**
	 * Clearing data first keeps binddata idle until this request succeeds; failures are only
	 * logged, so the page then never receives BindData.
	 */
	private void loaddata(final String articleId) {
		data = null;
		Log.i("加载数据  Allcomments  ", "");
		RequestParams rp = new RequestParams();
		rp.put("id", articleId);
		HttpRestClient.get("app/comment/article?id=" + articleId, null, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i(Tag, "请求成功All comments    " + response.toString());
				// A reply that fails this check is dropped and leaves data null.
				if (Utiles.ResponseIsSuccessd(response)) {
					data = response.toString();
					Log.i("全部评论  ", " " + response.toString());
					binddata();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.i(Tag + "  loadData ", "请求失败  " + errorResponse);
			}
		});
	}

	/**
	 * Called from both loaddata and onWebViewReady and needs both isReady and data. Example: the
	 * response arrives first, isReady is false and nothing happens; the page then reports ready
	 * and binding runs. On first visit callJsUserInfo runs before BindData; later visits replay
	 * only the recorded call.
	 */
	private void binddata() {
		if (isReady) {
			if (data != null) {
				if (isFirstVisit == true) {
					callJsUserInfo(webView);
					Log.i("要加载数据啦", "");
					CallJSLoadData();
				} else {
					if (methodName != null && jsonData != null)
						webView.callJs(methodName, jsonData);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Destroying here leaves webView null, so onPause skips its teardown and isFirstVisit
		// keeps its value.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onBackPressed();
	}
    
	/**
	 * Always sends DeleteTxt, then opens the other person's homepage unless the tapped personId
	 * equals the logged-in id; with no logged-in id any tap opens a profile.
	 */
	@JavascriptInterface
	public void toHisHome(String parm) {
			webView.callJs("DeleteTxt","");
			String pid =Utiles.GetPersonId();
			String id = Js_Native.getJSONString(parm, "personId");
			if(pid==null||!id.equals(pid)){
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
	 * A "favorite" of "true" posts a praise for the article; anything else cancels the praise
	 * whose id the page sends as praisedId. Both failure paths answer the page's callback with
	 * {"favorite":"false"}.
	 */
	@JavascriptInterface
	public void onToggleFavorite(String parm) {
		Log.i("favorite成功  ", parm.toString());
		CallbackName = Js_Native.getJSONString(parm, "callback");
		CallBackValueName = "favorite";
		setId(Js_Native.getJSONString(parm, "travelId"));
		if (Js_Native.getJSONString(parm, "favorite").equals("true")) {
			HttpRestClient client = new HttpRestClient(this);
			client.postJSON("app/praise/article/" + articleId, null, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.i(Tag, "点赞成功   ");
					String praiseId = null;
					try {
						// If the reply lacks data.id, praiseId stays null, and putting null under
						// praisedId removes that key from the result.
						praiseId = response.getJSONObject("data").getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					setId(praiseId);
					webView.post(new Runnable() {

						@Override
						public void run() {
							JSONObject jsobj = new JSONObject();
							try {
								jsobj.put("isSuccess", "true");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							try {
								jsobj.put("praisedId", getId());
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The praise result is recorded for replay, but now the page gets only
							// clickHeart, in a second posted step.
							setLastCallJs(CallbackName, jsobj.toString());
							webView.post(new Runnable() {

								@Override
								public void run() {
									webView.callJs("clickHeart", Js_Native.StringTOJsonObject("success", "true"));
								}
							});
						}
					});
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Log.i(Tag, " 失败");
					webView.post(new Runnable() {

						@Override
						public void run() {

							setLastCallJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "false"));
							webView.callJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "false"));
						}
					});

				}

			});
		} else {
			final RequestParams rp = new RequestParams();
			rp.put("id", getId());
			// The cancel request sends the page's praisedId, not the id field.
			String id = Js_Native.getJSONString(parm, "praisedId");
			HttpRestClient client = new HttpRestClient(this);
			client.post("app/praise/article?id=" + id, null, new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.i(Tag, "取消成功");
					setLastCallJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "true"));
					webView.callJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "true"));
					webView.post(new Runnable() {

						@Override
						public void run() {
							webView.callJs("clickHeart", Js_Native.StringTOJsonObject("success", "false"));
						}
					});

				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					Log.i(Tag, " 失败");
					setLastCallJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "false"));
					webView.callJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "false"));
				}
			});
		}

	}

	/**
	 * Saves a comment or a reply and answers the page's callback with the server's new comment.
	 */
	@JavascriptInterface
	public void onSaveComment(String parm) {
		Log.i(Tag, "评论保存方法");
		CallbackName = Js_Native.getJSONString(parm, "callback");
		String comment = Js_Native.getJSONString(parm, "commentContent");
		CallBackValueName = "isSuccess";
		Log.i("保存comment+++", "" + Js_Native.StringTOJsonObject("content", comment).toString());
		// Session keys are copied into HttpRestClient only when a persistence key exists; the
		// session id is copied only when both exist.
		if(MainApplication.getInstance().getPersistenceKey()!=null&&MainApplication.getInstance().getSessionKey()!=null){
			HttpRestClient.setPersistenceKey(MainApplication.getInstance().getPersistenceKey());
			HttpRestClient.setSessionId(MainApplication.getInstance().getSessionKey());
			Log.i(MainApplication.getInstance().getPersistenceKey()+"   p", "s   "+MainApplication.getInstance().getSessionKey());
		}else if(MainApplication.getInstance().getPersistenceKey()!=null&&MainApplication.getInstance().getSessionKey()==null){
			HttpRestClient.setPersistenceKey(MainApplication.getInstance().getPersistenceKey());
		}
		JSONObject dat = new JSONObject();
		try {
			dat.put("content", comment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		// toUserId must be numeric, else Integer.valueOf throws. With 0 the body is
		// {"content":"hi"}; with 7 it is {"content":"hi","replyAuthorId":7}.
		int toid = Integer.valueOf(Js_Native.getJSONString(parm, "toUserId"));
		if(toid!=0){
		try {
			dat.put("replyAuthorId",toid);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		}

		HttpRestClient client = new HttpRestClient(this);
		// On success the callback gets {"isSuccess":"true","data":{...}} without recording it for
		// replay; if getJSONObject fails, object is null and the data key is absent. Failure sends
		// and records {"isSuccess":"false"}.
		client.postJSON("app/comment/article/" + articleId, dat.toString(), new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				Log.i("response  +++", response.toString());
				if (Utiles.ResponseIsSuccessd(response)) {
				     JSONObject object=null;
					try {
						object = response.getJSONObject("data");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				     final   JSONObject BigObject=new JSONObject();
				     try {
						BigObject.put(CallBackValueName, "true");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				     try {
						BigObject.put("data", object);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					webView.post(new Runnable() {

						@Override
						public void run() {	
							webView.callJs(CallbackName, BigObject.toString());
						}
					});
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				setLastCallJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "false"));
				webView.callJs(CallbackName, Js_Native.StringTOJsonObject(CallBackValueName, "false"));
			}
		});
	}

	@JavascriptInterface
	public void onWebViewReady(String parm) {
		// The page calls this once its script has loaded. It is needed before any data can be
		// bound. It runs on the UI thread, where the response also arrives.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				isReady = true;
				binddata();
			}
		});
	}

	/**
	 * Recording BindData lets a rebuilt page receive the list again; the posted runnable reads
	 * data when it runs, not when it is posted.
	 */
	private void CallJSLoadData() {
		Log.i("", "绑定数据");
		setLastCallJs("BindData", data);
		webView.post(new Runnable() {

			@Override
			public void run() {
				webView.callJs("BindData", data);
			}
		});
	}

	/**
	 * The old web view is removed and destroyed; dropping the reference and clearing isFirstVisit
	 * make onResume() build a fresh web view and replay the last call.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (webView != null) {
			webView.pauseTimers();
			mWebContainer.removeView(webView);
			webView.destroy();
			webView = null;
			isFirstVisit = false;

		}
	}

	/**
	 * After onCreate isFirstVisit is still true, so nothing is built here; after a pause a new
	 * page loads, and its onWebViewReady call triggers the replay.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if ((isFirstVisit == false) && (webView == null))
			initWebView();
		else if (webView != null)
			webView.resumeTimers();
	}

	/**
	 * Removing the views and switching to null_layout releases the web view's container before the
	 * activity goes away.
	 */
	@Override
	protected void onDestroy() {
		Log.i("ArticleAllComments", "Destory");
		super.onDestroy();
		mWebContainer.removeAllViews();
		
		if (webView != null)
			webView.destroy();
		mWebContainer = null;
		webView = null;
		setContentView(R.layout.null_layout);
	}

	public SoftReference<NativeWebView> getWebViewRef() {
		return webViewRef;
	}

	public void setWebViewRef(SoftReference<NativeWebView> webViewRef) {
		this.webViewRef = webViewRef;
	}

	/**
	 * Expects {"imagelist":[url,...]}; a JSON error stops the loop, so later entries are not
	 * loaded.
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm)
	{
		Log.i("CommunityDetailActivity", "onLoadWebViewImages="+parm);
		try {
			JSONObject imageList=new JSONObject(parm);
			if (imageList!=null) {
				JSONArray urlList=imageList.getJSONArray("imagelist");
				for (int n=0;n<urlList.length();n++) {
					loadImage(urlList.getString(n));	
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The URL's path doubles as the local path, e.g. a URL with path /img/1.jpg is stored under
	 * /img/1.jpg; malformed URLs are skipped.
	 */
	private void loadImage(String url)
	{ 
		URL uri;
		try {
			uri = new URL(url);
			Log.i("loadImage", "loadImage url = "+url+",localpath="+uri.getPath());
			HttpRestClient.persistenceImage(getApplicationContext(), url, uri.getPath(),webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Read once in initView; being static, it is shared by every instance of this activity.
	 */
	private static int personId = 0;

	@JavascriptInterface
	public void deleteMyComment(String parm) {
		Log.e(Tag, " deleteMyComment  " + parm);
		int pId = Integer.valueOf(Js_Native.getJSONString(parm, "personId"));
		String cId = Js_Native.getJSONString(parm, "commentId");
		int myId = personId;
		if ((myId != 0) && (myId == pId)) {
			webView.callJs("DeleteTxt","");
			commentId="" + cId;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showTokenDialog();
				}
			});
		}
	}

	@JavascriptInterface
	public void loadMoreComment(String parm) {
		String id = Js_Native.getJSONString(parm, "id");
		if (id != null && !id.equals("")) {
			HttpRestClient.get("app/comment/article?id=" + articleId + "&&lastId=" + id, null,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							 if (Utiles.ResponseIsSuccessd(response)) {
							// The new page replaces data and is handed to the page as BindData, also
							// after the web view was rebuilt.
							data = response.toString();
							CallJSLoadData();
							 }
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							Log.i(Tag, String.valueOf(errorResponse));
						}
					});
		}
	}

	/**
	 * Set by deleteMyComment and read later by the dialog, the delete request and the page
	 * notification.
	 */
	private String commentId;

	/**
	 * Only the positive button acts; the negative button just closes the dialog.
	 */
	public void showTokenDialog() {
		new AlertDialog(this).builder().setTitle("提示").setMsg("确定要删除吗？")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleComment(commentId);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	/**
	 * On success the page removes the comment and a toast confirms; on failure the server's
	 * errorReason is shown when a body arrived.
	 */
	private void deleComment(String cid) {
		if (commentId != null) {
			HttpRestClient.post("app/comment/delete?id=" + cid, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.e(Tag, " deleComment+response " + response.toString());
					if (Utiles.ResponseIsSuccessd(response)) {
						webView.post(new Runnable() {
							@Override
							public void run() {
								// Reads the commentId field when the runnable runs, not the cid
								// argument.
								webView.callJs("deleteComment", Js_Native.StringTOJsonObject("commentId",commentId));
							}
						});
						Utiles.ShowToast(ArticleAllComents.this, "删除成功");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					if (errorResponse != null)
						try {
							Utiles.ShowToast(ArticleAllComents.this, errorResponse.getString("errorReason"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
				}
			});
		}
	}
}
