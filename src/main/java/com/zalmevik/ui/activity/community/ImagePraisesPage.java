/*
 * An Android activity that shows a local HTML page in a web view for an article image's praises
 * and comments, and turns the page's JavaScript calls into REST requests. onCreate reads imgId and
 * articleId from the intent, starts loadData, then builds the view. The network response and the
 * page's onWebViewReady call both end in bindData, which pushes the JSON only after both have
 * happened. The page calls the @JavascriptInterface methods to praise, comment, delete and
 * navigate, and the results go back to its named callbacks through webView.callJs. praiseId holds
 * the current praise state, and commentId holds the comment waiting for delete confirmation.
 */
package com.zalmevik.ui.activity.community;

import android.annotation.SuppressLint;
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
import com.zalmevik.core.ext.widgets.NaliLoadding;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:记录评论专用于交互
 */
@SuppressLint("SetJavaScriptEnabled")
public class ImagePraisesPage extends ZalmeVikActivity {
	/** webView容器 **/
	private FrameLayout mWebContainer;

	private TextView titleTV;
	
	private RectImageView cancel;

	private NativeWebView webView;
	/** 加载UI */
	private NaliLoadding loadding;
	/** 得到图片的id **/
	private String imgId = null;
	/**
	 * Prefix used for most log messages in this activity.
	 */
	private String Tag = "ImagePraisesPage  ";
	private String[] keys = { "praiseData", "data", "commentData" };
	/** 文章的Id **/
	private String articleId = null;

	/** 得到点赞的id,在点了赞的情况下有值 **/
	private String praiseId = null;

	/** 返回的JS 方法 **/
	private String CallbackName;
	/** 返回的值 **/
	private String CallBackValueName;

	/** 是否是第一次加载 **/
	private boolean isFast = true;
	/**评论的id */
	private String commentId;

	/**
	 * The whole load response as a JSON string. It stays null until a successful load, and
	 * bindData sends nothing while it is null.
	 */
	private String data = null;
	/**
	 * Set only by the page through onWebViewReady. It is never reset, so a reload from onResume
	 * rebinds straight away.
	 */
	private boolean isReadly = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		Bundle bundle = getIntent().getExtras();
		Log.i(Tag, "----");
		if (bundle != null) {
			imgId = bundle.getString("imgId");
			Log.i("imgId  ", "  " + imgId);
			articleId = bundle.getString("articleId");
			Log.i("ImagePraisesPage  用户Id", "  " + articleId);
		}
		// imgId stays null when the intent has no extras, and the request is still sent with a
		// null id.
		loadData(imgId);
		initView();
	}

	/** 请求网络的数据 */
	private void loadData(String imageId) {
			RequestParams rp = new RequestParams();
			Log.i("", "请求的Id  "+imageId+"  "+articleId);
			rp.put("id", imageId);
			rp.put("articleId", articleId);
			// GET with id and articleId. Only a body that Utiles.ResponseIsSuccessd accepts is
			// stored and parsed. Other bodies are ignored and the page gets nothing.
			HttpRestClient.get("app/articleChapter/image", rp,
					new JsonHttpResponseHandler() {
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (Utiles.ResponseIsSuccessd(response)) {
								Log.i("请求的图片详情  ","");
								// The full response is kept for the page, while parsedData below
								// gets only the inner "data" object.
								ImagePraisesPage.this.data = response.toString();
								bindData();
								JSONObject data=null;
								try {
									 data = response.getJSONObject("data");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								
								parsedData(data.toString());
							}
						};

						// Failures are only logged, so the page keeps whatever it last showed.
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (errorResponse != null) {
								Log.i(Tag,
										"请求失败  " + errorResponse.toString());
							}
						};
					});
	}

	/**
	 * 解析图片的ID
	 * 
	 * @param data
	 */
	public void parsedData(String data) {
		// Reads the image's praise flag into praiseId as text. For example, an isPraise of 0
		// becomes "0", which onToggleFavorite treats as not praised.
		ImagePagerActivity.ImgData imgData = GsonAnalize.getJsonParseBean(data, ImagePagerActivity.ImgData.class);
		setPraiseId("" + imgData.isPraise);
	}

	/**
	 * 初試化試圖
	 */
	private void initView() {
		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		webView = new NativeWebView(this);
		mWebContainer.addView(webView);
		// Registers this activity under the name "android", so page scripts reach the
		// @JavascriptInterface methods as android.methodName.
		webView.addJavascriptInterface(this, "android");

		titleTV = (TextView) findViewById(R.id.title);
		titleTV.setText("记录评论");

		cancel=(RectImageView) findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The page loads only when the local storage path is non-null and non-empty. Otherwise
		// nothing calls onWebViewReady and bindData never pushes data.
		if (UpdateServices.localStoragePath != null) {
			if (!"".equals(UpdateServices.localStoragePath)) {
				webView.addJavascriptInterface(this, "android");
				// Posting puts the load on the view's message queue, after the view has been added
				// to its container.
				webView.post(new Runnable() {
					public void run() {
						String html = "file://" + UpdateServices.localStoragePath
								+ "/html/articleImg_comments.html";
						webView.load(html);
					}
				});
			}
		}

	}

	/**
	 * JS加载完成
	 */
	@JavascriptInterface
	public void onWebViewReady(String param) {
		// The page reports that its scripts are ready. If the response came first, this call does
		// the binding.
		isReadly = true;
		bindData();
	}

	/**
	 * 绑定数据
	 */
	public void bindData() {
		// Data is pushed to the page only once both the HTML page has reported ready and the
		// network response has arrived. This is called from both events, so whichever one comes
		// second does the binding. After onDestroy there is no page left to bind.
		if (isReadly && data != null && webView != null) {
			Log.i("绑定数据   ", data);
			webView.callJs("BindData", data);
		}
	}

	/**
	 * 点赞
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void onToggleFavorite(String parm) {
		JSONObject object=MainApplication.getInstance().getUserInfo();
		// With no logged-in user, only a toast is shown and the page's callback is never answered.
		if (object==null) {
			 Utiles.ShowToast(this, "请登录后再点赞");
			
		}else {
			Log.i(Tag + "onToggleFavorite", "  调用成功");
			// CallbackName and CallBackValueName are shared fields that a newer JS call overwrites,
			// so each request answers through its own copies.
			CallbackName = Js_Native.getJSONString(parm, "callback");
			CallBackValueName = "favorite";
			final String callback = CallbackName, valueName = CallBackValueName;
			// A "favorite" of "true" asks to add a praise. Any other value asks to remove the
			// existing one.
			if (Js_Native.getJSONString(parm, "favorite").equals("true")) {
				new HttpRestClient(this).postJSON("app/imagePraise",
						Js_Native.StringTOJsonObject("imageId", imgId),
						new JsonHttpResponseHandler() {
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								Log.i(Tag, "点赞成功   " + response.toString());
								JSONObject dataJsonObject;
								try {
									dataJsonObject = response
											.getJSONObject("data");
									// The new praise record's id is kept so that a later un-praise
									// can name it in the DELETE request.
									setPraiseId(dataJsonObject.getString("id"));
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Callbacks check webView because onDestroy nulls it. The page
								// receives {"isSuccess":"true","praisedId":<id>}.
								if (webView != null) webView.post(new Runnable() {

									@Override
									public void run() {
										JSONObject jsobj = new JSONObject();
										try {
											jsobj.put("isSuccess", "true");
										} catch (JSONException e) {
											e.printStackTrace();
										}
										try {
											jsobj.put("praisedId",
													getPraiseId());
										} catch (JSONException e) {
											e.printStackTrace();
										}
										webView.callJs(callback,
												jsobj.toString());
									}
								});
							};

							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								Log.i(Tag, " 失败");
								if (webView != null) webView.post(new Runnable() {

									@Override
									public void run() {

										// On failure the page receives {"favorite":"false"}.
										webView.callJs(callback,
												Js_Native.StringTOJsonObject(
														valueName,
														"false"));
									}
								});
							};
						});

			} else {
				// Removal needs a known praise id. When praiseId is null or "0", no request is
				// sent and the page gets no reply.
				if (getPraiseId() != null && !getPraiseId().equals("0")) {
					// The praise id travels in the query string, and no body is sent.
					new HttpRestClient(this).delete(
							"app/imagePraise?id=" + getPraiseId(),
							null, new JsonHttpResponseHandler() {
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									Log.i(Tag, "取消成功");
									if (webView != null) webView.post(new Runnable() {

										@Override
										public void run() {
											// After a successful removal the page receives
											// {"favorite":"true"}.
											webView.callJs(callback,
													Js_Native.StringTOJsonObject(
															valueName,
															"true"));
										}
									});

								};

								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									Log.i(Tag, " 失败");
									if (webView != null) webView.post(new Runnable() {

										@Override
										public void run() {
											if (webView != null) webView.post(new Runnable() {

												@Override
												public void run() {

													webView.callJs(
															callback,
															Js_Native.StringTOJsonObject(
																	valueName,
																	"false"));
												}
											});
										}
									});
								};
							});
				}
			}
		}
		

		
	}

	/**
	 * 记录评论
	 * @param parm
	 */
	@JavascriptInterface
	public void onSaveComment(String parm) {
		Log.i("图片评论  ", "" + parm);
		CallbackName = Js_Native.getJSONString(parm, "callback");
		String comment = Js_Native.getJSONString(parm, "commentContent");
		// With no image id, the comment is dropped without a request or a reply to the page.
		if (imgId != null && !"".equals(imgId)) {
			CallBackValueName = "isSuccess";
			final String callback = CallbackName, valueName = CallBackValueName;
			JSONObject object = new JSONObject();
			try {
				object.put("imageId", imgId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				object.put("content", comment);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// A toUserId of 0 means a top-level comment. Any other value makes the comment a reply
			// by adding replyAuthorId.
			int toid=Integer.valueOf(Js_Native.getJSONString(parm, "toUserId"));
			if (toid!=0) {
				try {
					object.put("replyAuthorId",toid);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			Log.i("response  +++", object.toString());
			// Copies the app's credentials into HttpRestClient's static state before posting. Both
			// keys are set when both exist, only the persistence key when there is no session, and
			// nothing when the persistence key is missing.
			if (MainApplication.getInstance().getPersistenceKey() != null
					&& MainApplication.getInstance().getSessionKey() != null) {
				HttpRestClient.setPersistenceKey(MainApplication.getInstance()
						.getPersistenceKey());
				HttpRestClient.setSessionId(MainApplication.getInstance()
						.getSessionKey());
			} else if (MainApplication.getInstance().getPersistenceKey() != null
					&& MainApplication.getInstance().getSessionKey() == null) {
				HttpRestClient.setPersistenceKey(MainApplication.getInstance()
						.getPersistenceKey());
			}
			// An accepted body is answered with {"isSuccess":"true","data":<server data>}. A body
			// that is not accepted gets no reply.
			new HttpRestClient(this).postJSON("app/imageComment",
					object.toString(), new JsonHttpResponseHandler() {
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.i("response  +++", response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								JSONObject object = null;
								try {
									object = response.getJSONObject("data");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								final JSONObject BigObject = new JSONObject();
								try {
									BigObject.put(valueName, "true");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									BigObject.put("data", object);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								if (webView != null) webView.post(new Runnable() {

									@Override
									public void run() {

										webView.callJs(callback,
												BigObject.toString());
									}
								});
							}
						};

						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							if (webView != null) webView.post(new Runnable() {

								@Override
								public void run() {

									// Network or server failure is answered with
									// {"isSuccess":"false"}.
									webView.callJs(callback,
											Js_Native.StringTOJsonObject(
													valueName, "false"));
								}
							});
						};
					});

		}
	}

	public String getPraiseId() {
		return praiseId;
	}

	public void setPraiseId(String praiseId) {
		this.praiseId = praiseId;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (null != webView) {
			webView.resumeTimers();
		}
		// 只加载一次，也就是从后台切换到前台刷新数据
		if (!isFast) {
			if (imgId != null)
				loadData(imgId);
		}
	}

	@Override
	protected void onDestroy() {
		mWebContainer.removeAllViews();
		if (null != webView) {
			webView.destroy();
		}
		// Nulling the field makes any network callback that arrives later skip its web view work,
		// and makes bindData do nothing.
		webView = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (null != webView) {
			webView.pauseTimers();
		}
		// Marks the page as already loaded, so the next onResume refreshes it.
		isFast = false;

	}

	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i("CommunityDetailActivity", "onLoadWebViewImages=" + parm);

		try {
			// Expects {"imagelist":[url, ...]}. Malformed JSON is only logged, and no image is
			// requested.
			JSONObject imageList = new JSONObject(parm);
			if (null != imageList) {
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
			String localPath = new URL(url).getPath();
			Log.i("loadImage", "loadImage url = " + url + ",localpath="
					+ localPath);
			// Paths that step up a directory are refused, so a saved image cannot land outside the
			// storage folder it is resolved against.
			if (hasParentSegment(localPath)) {
				Log.w("loadImage", "invalid image path: " + localPath);
				return;
			}

			HttpRestClient.persistenceImage(this.getApplicationContext(), url,
					localPath, webView);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when any segment of the decoded path is "..". Decoding comes first, so
	 * "/img/%2E%2E/x" becomes "/img/../x". It splits into "", "img", "..", "x" and returns true.
	 * Both slash kinds act as separators, and a decode error counts as unsafe.
	 */
	private static boolean hasParentSegment(String path) {
		if (path == null) {
			return false;
		}
		String decoded;
		try {
			decoded = URLDecoder.decode(path, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return true;
		} catch (IllegalArgumentException e) {
			return true;
		}
		for (String part : decoded.split("[/\\\\]")) {
			if ("..".equals(part.trim())) {
				return true;
			}
		}
		return false;
	}

	/** 跳转到点赞列表或他人主页 */
	@JavascriptInterface
	public void toHisHome(String parm) {
		// Tells the page to clear its text input before leaving.
		webView.callJs("DeleteTxt", "");
		String id = Js_Native.getJSONString(parm, "articleId");
		String pid = Utiles.GetPersonId();
		// An id of "-1" opens the praise list for this image. Any other id opens that person's
		// homepage, except the current user's own id, which does nothing.
		if ("-1".equals(id)) {

			Intent intent = new Intent();
			intent.setClass(ImagePraisesPage.this,
					Community_Img_praisePage.class);
			Bundle bundle = new Bundle();
			bundle.putString("id", imgId);
			intent.putExtras(bundle);

			startActivity(intent);
		} else {
			if (!id.equals(pid)) {
				Intent intent = new Intent();
				intent.setClass(ImagePraisesPage.this,
						Person_OtherHomepage.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", id);
				intent.putExtras(bundle);
				// CLEAR_TOP makes an open instance of the homepage activity come back to the top
				// instead of a new one being stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(intent);
			}

		}

	}

	@JavascriptInterface
	public void deleteMyComment(String parm) {
		String ppid = null;
		JSONObject user = MainApplication.getInstance().getUserInfo();
		try {
			if (user != null)
				ppid = user.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.e(Tag, " deleteMyComment  " + parm);
		// Here the page's "articleId" holds the comment author's id, which is compared with the
		// logged-in user's id.
		int pId = Integer.valueOf(Js_Native.getJSONString(parm, "articleId"));
		String cId = Js_Native.getJSONString(parm, "commentId");
		int myId = ppid == null ? 0 : Integer.valueOf(ppid);
		// A comment can be deleted only when the logged-in user's id is nonzero and matches the
		// "articleId" value sent by the page. No user, or one without an id, counts as 0.
		if (myId != 0) {
			if (myId == pId) {
				webView.callJs("DeleteTxt", "");
				 // Stored in the field because the dialog's confirm button reads it later, after
				 // this call has returned.
				 commentId=""+cId;
				showTokenDialog();
			}

		}

	}

	/**
	 * The confirm button deletes the comment held in commentId. The cancel button does nothing
	 * beyond what the dialog itself does.
	 */
	public void showTokenDialog() {
		new AlertDialog(this).builder().setTitle("提出").setMsg("确定要删除吗？")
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

	private void deleComment(String cid) {
		// Guards on the field, not on the argument, although showTokenDialog passes the field
		// itself.
		if (commentId != null) {
			// POST with the comment id in the query string and no parameters.
			HttpRestClient.post("app/imageComment/delete?id=" + cid,
					null, new JsonHttpResponseHandler() {
				
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					Log.e(Tag, " deleComment" + "+response " + response.toString());
					if (Utiles.ResponseIsSuccessd(response)) {
						if (webView != null) webView.post(new Runnable() {
							
							@Override
							public void run() {
								// Tells the page which comment to remove, reading commentId when
								// the runnable runs.
								webView.callJs("deleteComment",
										Js_Native.StringTOJsonObject(
												"commentId", commentId));	
							}
						});
						Utiles.ShowToast(ImagePraisesPage.this, "删除成功");
					}
				};

				
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					// On failure, shows the server's errorReason when an error body arrived.
					// Otherwise it stays silent.
					if (errorResponse != null) {
						try {
							Utiles.ShowToast(ImagePraisesPage.this,errorResponse.getString("errorReason"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
			});

		}
	
	}
}
