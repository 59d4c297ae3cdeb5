/*
 * Runs an Android screen that adds or edits one chapter record of a travel article. It hosts a
 * local HTML page in a NativeWebView and answers that page's JavaScript calls. onCreate reads the
 * launch extras, then either fetches a draft from the server or keeps the chapter JSON to edit.
 * The page calls onWebViewReady once loaded, which sets isReady so putData can bind whichever data
 * has arrived. Picture, location and time requests from the page come back through
 * onActivityResult or the picker listeners, to the JS function named in callBackName, wrapped
 * under the key in JsCallValue. onSave sends the chapter by PUT or POST, then imageUpload and
 * close end the screen.
 */
package com.zalmevik.ui.activity.community;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.domain.Data;
import com.zalmevik.core.domain.article.ArticleChapter;
import com.zalmevik.core.ext.widgets.NaliLoadding;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.datetimepicker.date.DatePickerDialog;
import com.zalmevik.core.ext.widgets.datetimepicker.time.RadialPickerLayout;
import com.zalmevik.core.ext.widgets.datetimepicker.time.TimePickerDialog;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.Map.All_SelectLocation;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.Person_UpData_articel;
import com.zalmevik.ui.ext.widgets.crop.CropImg;
import com.zalmevik.ui.models.ChapterPOSTData;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @Description:添加游记 记录
 */
public class AddTravel_chapters extends ZalmeVikActivity implements
		DatePickerDialog.OnDateSetListener,
		TimePickerDialog.OnTimeSetListener {

	/**
	 * Close button in the title bar; a tap goes through back().
	 */
	private RectImageView cancel;

	private FrameLayout mWebContainer;
	/**
	 * Result code 0 is checked before the request code in onActivityResult, so any child that
	 * returns 0 (Android's RESULT_CANCELED value) reloads the draft. CHAPTERS_REQUESTCODE is
	 * shared by the notes screen and the location picker.
	 */
	public static final int RESULT_CODE_NOTES = 0;
	public static final int RESULT_CODE_LOCATION = 2;
	public static final int CHAPTERS_REQUESTCODE = 1;

	private TextView titleTV;
	public NativeWebView web;
	/** 执行js的回调 */
	private String callBackName = "";
	/**
	 * Key under which a picker's result is wrapped for the JS callback: "coverUrl", "location" or
	 * "createTime", set by the method that opened the picker.
	 */
	private String JsCallValue = "";
	/**
	 * Counts close() calls made while picList is non-empty; close ends the screen only when this
	 * count equals picList.size().
	 */
	private int imgUpcount;
	/**
	 * Set once this screen's own page has loaded. putData binds nothing until it is true.
	 */
	private boolean isReady = false;

	/**
	 * Draft JSON from app/article/choose. It is cleared at the start of initdata and in onPause,
	 * so putData never binds a draft older than the latest request.
	 */
	private String noteData = null;

	private String Tag = "AddTravel_chapters";

	/**
	 * Created lazily by showLoading and reused for every later save.
	 */
	private NaliLoadding loadding;
	/**
	 * Picture paths or URLs taken from the chapter the page sent in the last onSave; imageUpload
	 * and close both read it.
	 */
	private List<String> picList = new ArrayList<String>();
	/**
	 * Id of the chapter being edited, read from the "id" field of articleData; used in the PUT,
	 * upload and delete URLs.
	 */
	private String chaptersId = null;

	/** 默认是保存章节 是编辑 */
	private boolean isEdit = false;
	/**
	 * JSON of the chapter passed in for editing; bound to the page with BindEditRecord.
	 */
	private String articleData = null;

	/**
	 * Set when a picture is added, from camera extras or the picker. After a successful save it
	 * chooses between uploading pictures and closing at once.
	 */
	private boolean isCheck = false;
	private boolean isRepeatClick = false;
	/**
	 * Image paths passed as camera extras, sent to the page by setImg.
	 */
	private List<String> imges = new ArrayList<String>();
	/**
	 * Article the new chapter belongs to: the "id" extra when no articleData is given, replaced by
	 * any non-empty "articleId" the page sends on save.
	 */
	private String articleId = null;
	/** 为 false 时隐藏网页的创建时间 */
	private boolean isShow = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_native_webview);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			setArticleData(bundle.getString("articleData"));

			// The same "id" key means different things: inside articleData it is the chapter id,
			// while as a plain extra it is the article id.
			if (getArticleData() != null) {
				try {
					Log.i(Tag, getArticleData());
					JSONObject jo = new JSONObject(getArticleData());
					chaptersId = jo.getString("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				articleId = bundle.getString("id");
			}

			// A missing extra reads as false, which means add mode.
			isEdit = bundle.getBoolean("isEdit");

			// 添加图片
			Boolean isCamar = bundle.getBoolean("camera");
			if (isCamar) {
				int count = bundle.getInt("count");
				Log.i(Tag, " 图片数量 " + count);
				for (int i = 0; i < count; i++) {
					Log.i(Tag, " 图片 " + i + "   " + bundle.getString("img" + i));
					imges.add(bundle.getString("img" + i));
				}
				// web is still null here because init() runs later, so nothing reaches the page
				// yet; onWebViewReady calls setImg again once the page has loaded.
				setImg();
			}

			// A missing extra reads as false and overrides the field's true default, so the page's
			// create time is hidden unless the caller passes isShow true.
			isShow = bundle.getBoolean("isShow");

			isMineCenter = bundle.getBoolean("isMyCenter");
		}

		// Both paths are asynchronous with respect to the page: the edit bind waits for
		// onWebViewReady, and the draft fetch may return before or after it.
		if (isEdit) {
			Log.i("putdata", " 是编辑");
			putData();
		} else {
			Log.i("putdata", " 不是编辑");
			initdata();
		}

		init();
		Log.i(Tag, " isShow2  articleId  " + articleId + "    " + isShow + " chaptersId  " + chaptersId );
	}

	/**
	 * Sends each image to the page's AddNewPicture as {"coverUrl": path} and marks isCheck so the
	 * next save uploads. Does nothing while web is null.
	 */
	private void setImg() {
		if (web != null) {
			for (int i = 0; i < imges.size(); i++) {
				web.callJs("AddNewPicture",
						Js_Native.StringTOJsonObject("coverUrl", imges.get(i)));
				isCheck = true;
			}
		}
	}

	/**
	 * 获取游记草稿数据并绑定到网页
	 */
	private void initdata() {

		RequestParams pm = new RequestParams();
		// Clears any old draft so putData cannot bind it while this request is pending.
		setNoteData(null);
		// 得到数据
		HttpRestClient.get("app/article/choose", pm,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i(Tag, "获取成功 设置JS  数据  +" + response);
						// Only a response that Utiles.ResponseIsSuccessd accepts is stored and
						// bound; failures are only logged.
						if (Utiles.ResponseIsSuccessd(response)) {
							// 得到 草稿
							setNoteData(response.toString());
							Log.i(Tag, " 获取完数据 添加数据  ");
							putData();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							Log.i(Tag, "  " + errorResponse.toString());
						}
					}
				});

	}

	/**
	 * 给网页设置数据
	 */
	public void putData() {
		 //编辑 	articleData
		if (isEdit) {
			Log.i("添加记录 ", "  " + articleData);
			// onPause clears articleData, so once the screen has paused this branch binds nothing.
			if (isReady && articleData != null && web != null) {
				web.callJs("BindEditRecord", articleData);
			}
		} else {
			// Needs both the page's ready signal and the draft, so whichever of onWebViewReady and
			// the draft response arrives second does the bind.
			if (isReady && getNoteData() != null) {
				if (web == null) {
					initWebView();
				}
				web.callJs("BindData", getNoteData());
			}
		}
	}

	private void init() {

		titleTV = (TextView) findViewById(R.id.title);
		// The title shows the mode; the rest of the screen is the web page.
		if (isEdit) {
			titleTV.setText("编辑记录");
		} else {
			titleTV.setText("添加记录");
		}

		cancel = (RectImageView) findViewById(R.id.cancel);
		mWebContainer = (FrameLayout) findViewById(R.id.web_container);
		initWebView();

		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

	}

	/**
	 * initWebView(初始化WebView)
	 */
	public void initWebView() {
		// Registers this activity as the JS object "android", which is how the page reaches every
		// @JavascriptInterface method here.
		web = new NativeWebView(this);
		mWebContainer.addView(web);

		// 每个页面都需要的js源码API
		web.addJavascriptInterface(this, "android");

		// Without a local storage path no page is loaded, so isReady stays false and putData binds
		// nothing.
		if (UpdateServices.localStoragePath == null
				|| "".equals(UpdateServices.localStoragePath))
			return;
		// The load is posted to the web view's queue so it runs after the view has been added to
		// the container.
		web.post(new Runnable() {
			@Override
			public void run() {
				web.load("file://" + UpdateServices.localStoragePath
						+ "/html/record_add.html");
			}
		});
	}

	/**
	 * back(仅关闭)
	 */
	private void back() {
		// Finishes unless Utiles.isFastClick returns true, which ignores a tap that follows too
		// closely.
		if (!Utiles.isFastClick()) {
			finish();
		}
	}

	@JavascriptInterface
	public void toPage(String parm) {
		Log.i(Tag, "toPage  " + parm);
		if (Utiles.isFastClick())
			return;
		// Opens AddTravel_notes with isCallback true. Its result arrives in onActivityResult,
		// where result code 0 reloads the draft.
		Intent intent = new Intent();
		intent.setClass(AddTravel_chapters.this, AddTravel_notes.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isCallback", true);
		intent.putExtras(bundle);
		this.startActivityForResult(intent, CHAPTERS_REQUESTCODE);
	}

	public String getNoteData() {
		return noteData;
	}

	public void setNoteData(String noteData) {
		this.noteData = noteData;
	}

	@JavascriptInterface
	public void onAddPicture(String parm) {
		// Remembers the page's callback and the "coverUrl" key; the chosen image returns in
		// onActivityResult under CropImg.REQUEST_PICK.
		callBackName = Js_Native.getJSONString(parm, "callback");
		// 图片url
		JsCallValue = "coverUrl";
		CropImg.pickImage(this);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		Log.i("跳转返回", "--------------  requestCode " + requestCode);
		 // The result code is tested before the request code, so the image branch is reached only
		 // when the code is neither 0 nor 2.
		 if (resultCode == RESULT_CODE_NOTES) {
			 //刷新数据
			 initdata();
		 } else
			if (resultCode == RESULT_CODE_LOCATION) {
				if (data != null) {
					Bundle bundle = data.getExtras();
					Log.i("位置返回", " 位置返回");
					if (bundle != null) {
						// Builds {"locationName", "latitude", "longitude"} from the picker's name,
						// Double_Lat and Double_Long extras. Each put has its own catch so one
						// failed field does not drop the others.
						final JSONObject object = new JSONObject();
						try {
							object.put("locationName", bundle.getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							object.put("latitude",
									bundle.getString("Double_Lat"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						try {
							object.put("longitude",
									bundle.getString("Double_Long"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
 
						// Calls the callback stored by onChangeLocation, with this object's text
						// wrapped under JsCallValue ("location").
						web.post(new Runnable() {
							@Override
							public void run() {
								web.callJs(
										callBackName,
										Js_Native.StringTOJsonObject(
												JsCallValue, object.toString()));
							}
						});
					}
				}
			} else if (requestCode == CropImg.REQUEST_PICK) {
				// 选择的图片返回
				web.post(new Runnable() {
					@Override
					public void run() {
						if (data != null && data.getData() != null) {
							// Wraps the file path under JsCallValue, then replaces every space in
							// the resulting string with %20, so "/a b.jpg" is sent as
							// "/a%20b.jpg".
							String url = Js_Native.StringTOJsonObject(
									JsCallValue,
									Utiles.getImagePath(
											AddTravel_chapters.this,
											data.getData())).replace(" ",
									"%20");
							// Marks that a new picture exists, so the next successful save runs
							// imageUpload.
							setIsCheck(true);
							web.callJs(callBackName, url);
						}
					}
				});
			}
	}

	/**
	 * onChangeLocation(位置定位)
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void onChangeLocation(String parm) {
		if (Utiles.isFastClick())
			return;

		Log.i(Tag, "选择位置");
		// The "location" key is used when All_SelectLocation returns result code 2.
		callBackName = Js_Native.getJSONString(parm, "callback");
		JsCallValue = "location";
		Intent intent = new Intent();
		intent.setClass(AddTravel_chapters.this, All_SelectLocation.class);
		startActivityForResult(intent, CHAPTERS_REQUESTCODE);
	}

	/**
	 * onChangeTime(时间)
	 */
	@JavascriptInterface
	public void onChangeTime(String parm) {

		// There is no fast-click guard here. The dialog's starting date is the moment the activity
		// object was created.
		callBackName = Js_Native.getJSONString(parm, "callback");
		// 时间
		JsCallValue = "createTime";
		// The year range is fixed at 1985 to 2028, as for notes. The chosen date continues in onDateSet.
		dateDialog.setVibrate(true);
		dateDialog.setYearRange(1985, 2028);
		dateDialog.setCloseOnSingleTapDay(true);
		dateDialog.show(getSupportFragmentManager(), "dataSelect");
	}

	/**
	 * onSave(保存数据)
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void onSave(String parm) {

		Log.i("返回的数据", "  " + parm);
		if (Utiles.isFastClick()) {
			return;
		}

		// A non-empty article id from the page replaces the one given at launch; an empty or
		// missing one keeps it.
		String articID = Js_Native.getJSONString(parm, "articleId");
		Log.i(Tag, "articID   "+articID);
		if (articID != null && !"".equals(articID)) {
			Log.i(Tag, "更换了articleID  ");
			articleId = articID;
		}
		JSONObject jo = null;
		try {
			jo = new JSONObject(parm);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The page JSON becomes an ArticleChapter; its picture list drives both imageUpload and
		// close.
		ArticleChapter article = new ArticleChapter(jo);
		picList = article.getPictureList();
		ChapterPOSTData data = new ChapterPOSTData(article);
		JSONObject oData = null;
		try {
			// The request body is reparsed into a JSONObject so timeZone, delArr and articleId can
			// be added before sending.
			oData = new JSONObject(data.toString());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		try {
			oData.put("timeZone", Utiles.GetGMTzone());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// 是编辑
		if (isEdit) {
			// 删除的id
			String delArr = Js_Native.getJSONString(parm, "delArr");
			if (delArr == null) {
				try {
					oData.put("delArr", "");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					oData.put("delArr", delArr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			showLoading();
			Log.i(Tag, "编辑 " + articleId + "   chaptersId  " + chaptersId
					+ "    数据为：" + oData.toString());
			// PUTs the chapter. On success with new pictures it uploads them to this chapter's
			// upload URL; otherwise it hides the loader and finishes.
			new HttpRestClient(this).putJSON("app/articleChapter?id="
					+ chaptersId, oData.toString(),
					new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								Header[] headers, JSONObject response) {
							Log.i(Tag, "  " + response.toString());
							if (Utiles.ResponseIsSuccessd(response)) {
								if (isCheck) {
									imageUpload("app/articleChapter/upload?id="
											+ chaptersId);
								} else {
									dismissLoad();
									isRepeatClick = false;
									finish();
								}
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {

							// On failure the server's errorReason is shown when the body has one.
							dismissLoad();

							isRepeatClick = false;
							if (errorResponse != null) {
								try {
									Utiles.ShowToast(
											AddTravel_chapters.this, errorResponse.getString("errorReason"));
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							Log.i(Tag,
									" onsave编辑 " + errorResponse);
						}
					});
		} else {
			Log.i(Tag, "  " + articleId);
			Log.i(Tag, "保存 " + articleId + "    数据为：" + oData.toString());

			// A new chapter needs an article id and at least one picture. Otherwise only a toast
			// is shown; no request is sent and no loader appears.
			if (articleId == null || "".equals(articleId)) {
				Utiles.ShowToast(this, "请选择游记");
			} else {
				if (picList.size() == 0) {
					Utiles.ShowToast(this, "请至少选择一张图片！");
				} else {
					if (articleId != null) {
						try {
							oData.put("articleId", articleId);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					showLoading();

					Log.i(Tag, "不是编辑  data---  " + articleId + "    "
							+ oData.toString());
					// POSTs the chapter. On success the new id is read from the response's data
					// object to build the upload URL; with no added picture close() is called
					// directly.
					new HttpRestClient(this).postJSON("app/articleChapter",
							oData.toString(), new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									Log.i("", "response---  "
											+ response.toString());
									if (Utiles.ResponseIsSuccessd(response)) {
										Log.i(" 看看到底什么鬼", "  " + isCheck);
										if (isCheck) {
											// 上传图片
											try {
												Log.i("", "上传图片");
												int id = new Data(response)
														.getData().getInt("id");
												imageUpload("app/articleChapter/upload?id="
														+ id);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else {
											// 直接关闭
											isRepeatClick = false;
											close();
										}

									}
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										JSONObject errorResponse) {
									dismissLoad();
									isRepeatClick = false;
									Log.i("网络错误，保存章节失败", statusCode
											+ "   " + errorResponse);
									if (errorResponse != null) {
										try {
											Utiles.ShowToast(
													AddTravel_chapters.this, errorResponse.getString("errorReason"));
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
								}
							});
				}
			}
		}
	}

	/**
	 * onWebViewReady(准备完毕)
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void onWebViewReady(String parm) {
		Log.i("", "浏览器准备完毕， 绑定数据");
		// Set first, so the putData call at the end of this method can bind.
		isReady = true;
		Date now = new Date();
		// "HH" is the 24-hour clock field.
		String pattern = "yyyy-MM-dd HH:mm";
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		String formatted = formatter.format(now);

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("createTime", formatted);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Re-sends camera images now that the web view exists; the earlier call in onCreate had no
		// web view.
		if (imges != null && imges.size() != 0) {
			setImg();
		}
		// New records get the current time as createTime, while edits keep their stored time.
		if (!isEdit) {
			web.callJs("setCreateTime", jsonObject.toString());
		}
		
		if (!isShow) {
			web.callJs("setCreateHide", "");
		}
		// Binds the edit JSON or the draft if it has already arrived.
		putData();
	}

	/**
	 * delArticle(删除当前 的记录)
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void delArticle(String parm) {
		Log.i(Tag, "delArticle  " + parm);
		Log.i(Tag, "delArticle  " + parm);

		// Cancel does nothing. Confirm deletes only when a chapter id is known, which happens only
		// in edit launches that carry articleData.
		new AlertDialog(this).builder().setCancelable(false).setTitle("提示")
				.setMsg("确定删除记录吗？")
				.setNegativeButton("取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				}).setPositiveButton("确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (chaptersId == null || "".equals(chaptersId))
							return;
						delArticleNative(chaptersId);
					}
				}).show();
	}

	/**
	 * delArticleNative(删除当前记录)
	 * 
	 * @param id
	 */
	private void delArticleNative(String id) {
		// POSTs with no body. Success shows a toast and finishes via mClose; failure is only
		// logged.
		new HttpRestClient(this).postJSON("app/articleChapter/delete?id=" + id,
				null, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (Utiles.ResponseIsSuccessd(response)) {
							Utiles.ShowToast(AddTravel_chapters.this, "删除成功！");
							mClose();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (errorResponse != null) {
							Log.i(Tag, " delArticleNative "
									+ errorResponse.toString());
						}
					}
				});
	}

	public void mClose() {
		finish();
	}

	private void imageUpload(String uri) {
		// An empty list sends no requests and leaves the loader showing until dismissed elsewhere.
		int size = picList.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				String path = null;

				try {
					path = new File(picList.get(i)).getCanonicalPath();
					// Pictures already on the server are not uploaded again. For a new chapter each
					// still counts in close(); when editing, one last in the list (no new picture
					// follows it) ends the screen.
					if (picList.get(i).equals("") || picList.get(i).startsWith("http")) {
						if (!isEdit || i == size - 1) {
							Utiles.ShowToast(this, "保存成功");
							if (isEdit) {
								dismissLoad();
								finish();
							} else {
								close();
							}

						}
						continue;
					}

				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.i(" 图片 总数" + size + "    第" + i + "---", "  " + path);
				final int number = i;
				// Each local file gets its own request, with sn set to its index: "…?id=7" at
				// index 2 becomes "…?id=7&sn=2".
				new HttpRestClient(this).fileUpload(uri + "&sn=" + number,
						path, new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									Header[] headers, JSONObject response) {
								Log.i("12345", "" + response.toString());
								if (Utiles.ResponseIsSuccessd(response)) {
									Utiles.ShowToast(AddTravel_chapters.this,
											"保存成功");
									Log.i(" ----  ", response.toString());
									// In edit mode the first successful upload ends the screen.
									// For a new chapter with [remote URL, local file], the remote
									// entry calls close() (count 1 of 2) and the upload's success
									// calls it again (2 of 2), which ends the screen.
									if (isEdit) {
										dismissLoad();
										finish();
									} else {
										close();
									}

								} else {
									Utiles.ShowToast(AddTravel_chapters.this,
											"保存失败");

									Log.i(" ===  ", response.toString());
								}

								isRepeatClick = false;
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									JSONObject errorResponse) {
								dismissLoad();
								if (errorResponse != null) {
									isRepeatClick = false;
								}
							}
						});

			}
		}
	}

	public void close() {

		// Each call while pictures exist counts one. With an empty picList the count 0 already
		// equals the size, so the first call closes.
		if (picList.size() != 0) {
			Log.i(Tag, "上传了图片--");
			imgUpcount++;
		}
		Log.i(Tag, "上传了图片--  isMineCenter  " + isMineCenter);
		if (imgUpcount == picList.size()) {
			Log.i(Tag, "直接关闭--  关闭--");
			dismissLoad();
			Log.i(Tag, "imgUpcount   " + imgUpcount);
			 // Opened from the user's own area, the screen just finishes. Otherwise it opens
			 // Person_UpData_articel for articleId, then finishes.
			 if (isMineCenter){
				// 直接关闭
				Log.i(Tag, "直接关闭--");
				finish();
			} else {
				Log.i(Tag, "跳转关闭--");
				// 跳转
				Intent intent = new Intent();
				intent.setClass(AddTravel_chapters.this,
						Person_UpData_articel.class);
				Bundle bundle = new Bundle();
				bundle.putString("id", articleId);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}

		}
	}

	/**
	 * LoadData(接口回调)
	 * 
	 * @param parm
	 */
	@JavascriptInterface
	public void LoadData(String parm) {

		// Only records the callback name; nothing is sent back here.
		callBackName = Js_Native.getJSONString(parm, "callback");
	}

	@Override
	public void onDateSet(DatePickerDialog datePickerDialog, int year,
			int monthOfYear, int dayOfMonth) {
		// Picking a date opens the time picker. The month is shifted from zero-based, and month
		// and day are not padded: 5 March gives "year-3-5".
		timePickerDialog.setVibrate(true);
		timePickerDialog.show(getSupportFragmentManager(), "timeSelect");
		time = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// If Utiles.checkLogin fails, a dialog offers to open the login screen.
		if (!Utiles.checkLogin()) {
			showTokenDialog();
		}

		if (web != null) {
		}
	}

	@Override
	protected void onPause() {
		Log.i("----", "onPause");
		// Clears both data strings, so neither is bound after the pause until fetched or passed
		// again.
		setNoteData(null);

		if (articleData != null) {
			articleData =null;
		}
		super.onPause();
		if (web != null) {
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("AddTravel_chapters", "Destory");
		// The web view is detached and destroyed, then the references are cleared.
		mWebContainer.removeAllViews();
		if (web != null) {
			web.destroy();
		}
		articleData = null;
		chaptersId = null;
		web = null;
		mWebContainer = null;
	}

	public String getArticleData() {
		return articleData;
	}

	public void setArticleData(String articleData) {
		this.articleData = articleData;
	}
	public boolean isCheck() {
		return isCheck;
	}

	public void setIsCheck(boolean isCheck) {
		this.isCheck = isCheck;
	}
	/**
	 * Built as field initializers, so both dialogs start at the date and time when the activity
	 * object was created. They report to onDateSet and onTimeSet.
	 */
	final Calendar calendar = Calendar.getInstance();
	final DatePickerDialog dateDialog = DatePickerDialog.newInstance(
			AddTravel_chapters.this, calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
			true);
	final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
			AddTravel_chapters.this, calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE), true);

	/**
	 * formatTime(补零)
	 * 
	 * @param time
	 * @return String
	 */
	public String formatTime(int time) {
		// Pads to two digits: 7 becomes "07", and 12 stays "12".
		String str = String.valueOf(time);
		if (time < 10) {
			str = "0" + time;
		}
		return str;
	}

	/**
	 * 是不是我的游记
	 */
	private boolean isMineCenter = false;

	/**
	 * @doc 选择时间 返回数据
	 */
	String time = null;

	@Override
	public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
		// Appends padded hours and minutes, so "…-3-5" plus 9:05 gives "…-3-5 09:05". The result
		// goes to the onChangeTime callback under "createTime".
		time = time + " " + formatTime(hourOfDay) + ":" + formatTime(minute);
		web.callJs(
				callBackName,
				Js_Native.StringTOJsonObject(
						JsCallValue,time));
	}

	/**
	 * @doc 加载网页所有图片
	 * @param parm
	 */
	@JavascriptInterface
	public void onLoadWebViewImages(String parm) {
		Log.i(Tag, "---onLoadWebViewImages  " + parm);
		JSONObject imageList;
		try {
			// Expects {"imagelist": [urls]}; a parse error stops the remaining URLs.
			imageList = new JSONObject(parm);
			if (imageList != null) {
				JSONArray urlList = imageList.getJSONArray("imagelist");
				int length = urlList.length();
				for (int n = 0; n < length; n++) {

					loadImage(urlList.getString(n));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void loadImage(String url) {
		URL urlUrl;
		try {
			// The URL's path is used as the local path for HttpRestClient.persistenceImage; a
			// malformed URL is skipped.
			urlUrl = new URL(url);
			Log.i("loadImage", "loadImage url = " + url + ",localpath="
					+ urlUrl.getPath());

			HttpRestClient.persistenceImage(this, url, urlUrl.getPath(), web);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	public void showTokenDialog() {

		// Confirm opens LoginPager but keeps this screen open; cancel finishes it.
		new AlertDialog(this).builder().setTitle("提示：")
				.setMsg("是否要跳转到登录？")
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(AddTravel_chapters.this,
								LoginPager.class);
						startActivity(intent);
					}
				}).setNegativeButton("取消", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				}).show();

	}

	public String getChaptersId() {
		return chaptersId;
	}

	public void setChaptersId(String chaptersId) {
		this.chaptersId = chaptersId;
	}

	public String getArticleId() {
		return articleId;
	}

	public void setArticleId(String articleId) {
		this.articleId = articleId;
	}

	/******************** 展示等待时间 ******************************/

	public void showLoading() {
		// One NaliLoadding instance is shown for every save.
		if (loadding == null) {
			loadding = new NaliLoadding(this);
			loadding.show();
		} else {
			loadding.show();
		}
	}

	public void dismissLoad() {
		// Hides the loader after 3000 ms rather than at once.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				disLoad();
			}
		}, 3000);
	}

	public void disLoad() {
		if (loadding != null) {
			// Does nothing if showLoading was never called.
			loadding.dismissWithSuccess();
		}
	}

}
