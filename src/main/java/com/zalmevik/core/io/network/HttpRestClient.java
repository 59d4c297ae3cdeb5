/*
 * Central HTTP helper for the app: relative endpoint paths are appended to BASE_URL and sent
 * through a shared, statically configured AsyncHttpClient whose headers getClient() refreshes from
 * saved preferences on every call. Each request wraps the caller's JsonHttpResponseHandler, so
 * that a RELOGIN header value opens the login screen before or after the caller's success callback
 * runs. A second client carries multipart uploads. The file helpers download resources into
 * UpdateServices.localStoragePath, drop any target that resolves outside it, and then show the
 * file through Picasso or pass a local path to a web view via callJs. downloadFile, updateFile and
 * downloadFileRightNow form a chain: a downloaded manifest that has changed is parsed, and each
 * file it lists is fetched.
 */
package com.zalmevik.core.io.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.amap.api.maps.model.LatLng;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;
import com.zalmevik.MainApplication;
import com.zalmevik.core.ImagePreview.PhotoViewAttacher;
import com.zalmevik.core.domain.download.UpdataInfoBean;
import com.zalmevik.core.domain.download.UpdateFileBean;
import com.zalmevik.core.domain.download.XmlFileBean;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.jsonParser.GsonAnalize;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.UpdateServicesUtils;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.person.LoginPager;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRestClient{

	public static final String Native_APPversionCode = "1.4";
	 
	  /**
	   * A JVM system property can replace the default base. getAbsoluteUrl concatenates with no
	   * separator, so the base must end in a slash for paths like "app/account/login" to join
	   * correctly.
	   */
	  public static final String BASE_URL = System.getProperty("zalmevik.baseUrl", "http://travel-api.example/");	 //地址
	 
	/**
	 * Most endpoint constants below are built on this prefix. Those without it, such as
	 * RECORD_ARTICLE or URL_COMMENT, resolve directly under the base unless the caller adds the
	 * prefix.
	 */
	private static final String URL_APP = "app/";
	private static final String JSON = "application/json";
	public static final String MAINPAGEDATA = URL_APP+"data/article";
	
	//活动数据
	public static final String BANNER_DATA_URL = URL_APP+"data/activity";
	
	//登陆
	public static final String LOGIN_URL = "account/login";
	public static final String USER_LOGIN = URL_APP+"account/login";
	public static final String BACKGROUND_LOGINURL = URL_APP+"account/login/key";
	public static final String LOGIN_THIRD_URL = URL_APP+"account/login/thirdParty";
	public static final String REGISTER_GET_SMS = URL_APP+"sendSMS/regist";
	public static final String REGISTER_PHONE = URL_APP+"account/regist";
	public static final String REGISTER_EMAIL = URL_APP+"sendEmail/regist";
	public static final String REGISTER_GET_PWD_REGTRIEVE_SMS = URL_APP+"sendSMS/forget";
	
	public static final String GET_MINE_ARTICLE = URL_APP+"article/choose";
	public static final String HOT_LABEL=	URL_APP+"hotLabel";
	public static final String LABEL_SEARCH=URL_APP+"article/label";
	
	public static final String LABEL_ARTICLE_SEARCH=URL_APP+"article/search";
	public static final String LABEL_PERSON_SEARCH=URL_APP+"person/search";
	public static final String LABEL_PERSON_RECOMMEND=URL_APP+"person/recommend";
	public static final String ARTICLE_DETAIL=URL_APP+"data/article/detail";
	public static final String ARTICLE_DETAIL_WITH_CHAPTER = URL_APP+"articleChapter/article";
	/**
	 * Not under the app/ prefix, unlike ADD_GET_ARTICLE, which names the same resource name under
	 * app/.
	 */
	public static final String RECORD_ARTICLE = "article";
	public static final String RECORD_CHAPTER = "articleChapter";
	public static final String RECORD_IMAGE_UPLOAD = "article/upload?id=";
	//获取全部社区数据
	public static final String URL_COMMUNITY = URL_APP+"article/hot";
	public static final String URL_CALLBACK_PUSHID = URL_APP+"pushDevice";

	public static final String MAIN_MENU_ATTENTION = URL_APP+"attention";
	public static final String MAIN_MENU_FOOT = URL_APP+"articleChapter/foot";

	public static final String ADD__GET_CHAPTER = URL_APP+"articleChapter";
	public static final String ADD_GET_ARTICLE = URL_APP+"article";
	public static final String ADD_MEMBER_PHONE = URL_APP+"person/find";

	//设置个人信息
	public static final String URL_PERSON_EDIT_INFO = URL_APP+"person";
	//获取个人信息
	public static final String URL_PERSON_HOMEINFO = URL_APP+"person/info";
	/**
	 * Constants that end in "=" are incomplete queries: the caller appends the value, for example
	 * a person id of 42 giving "...get?personId=42".
	 */
	public static final String URL_PERSON_SHARE_LOCATION = URL_APP+"personLocation/sharePerson/get?personId=";
	
	public static final String URL_MAP_ARTICLECHAPTER = URL_APP+"articleChapter/near";
	public static final String URL_PERSON_OTHER_HOMEPAGE = URL_APP+"person/otherInfo?id=";
	//分享第三方绑定参数
	public static final String URL_PERSON_BINDACCCOUNT = URL_APP+"account/binding/third";
	public static final String URL_COMMENT = "comment/article/";
	public static final String ARTICLE_COMMENT = URL_APP+"comment/article";
	public static final String URL_IMG_COMMENT = "imageComment";
	public static final String URL_SAVE_IMG_COMMENT =URL_APP+ "imageComment";
	public static final String URL_PERSON_ARTICLE_LIST_MY = URL_APP+"article/my";
	public static final String URL_PERSON_ARTICLE_LIST_TABLE = URL_APP+"article/table";
	public static final String URL_PERSON_ARTICLE_LIST_TABLE_OTHER = URL_APP+"article/otherTable?personId=";
	
	public static final String URL_PERSON_ARTICLE_LIST_OTHER = URL_APP+"article/other?personId=";
	public static final String PRISE_ARTICLE = URL_APP+"praise/article";
//	获取用户的赞
	public static final String URL_PERSON_MY_PRAISE = URL_APP+"resultPraise";
	
	
	public static final String URL_MATCHING_USER = URL_APP+"person/matching";
	
	//获取话题问题
	public static final String URL_PERSON_GET_GETQUESTION = URL_APP
			+ "question";
	
	public static final String URL_PERSON_QUESTION_DETAIL = URL_APP
			+ "question/get?id=";
	
	public static final String URL_SAVE_ARTICLE_COMMENT = URL_APP
			+ "comment/article/";

	// 获取用户信息
	public static final String URL_PERSON_EDITUSERINFO = URL_APP
			+ "person/detail";

	// 图片点赞
	public static final String PAISE_IMG = URL_APP
			+ "imagePraise";

	// 上传头像
	public static final String URL_PERSON_UPLOAD_USERIMG = URL_APP
			+ "personPic/upload";

	// send bind email
	public static final String URL_PERSON_BIND_EMAIL = URL_APP
			+ "sendEmail/bind";
	// 绑定的关联帐号
	public static final String URL_PERSON_BIND_LIST = URL_APP
			+ "account/bindList";

	public static final String URL_PERSON_CHANGE_EMAIL = URL_APP
			+ "sendEmail/change";

	// change phone
	public static final String URL_PERSON_CHANGEPHONE_SEND_SMS = URL_APP
			+ "sendSMS/change";
	public static final String URL_PERSON_CHANGEPHONE = URL_APP
			+ "account/change/mobile";

	// other bind mobile
	public static final String URL_PERSON_OTHER_BIND_MOBILE = URL_APP
			+ "account/bind/mobile";

	public static final String URL_PERSON_OTHER_RE_MOBILE_SMS = URL_APP
			+ "sendSMS/bindNew";
	public static final String URL_PERSON_OTHER_RE_MOBILE = URL_APP
			+ "mobile/activateBindNew";

	public static final String URL_PERSON_OTHER_BIND_EMAIL = URL_APP
			+ "account/binding/exist";

	public static final String URL_PERSON_OTHER_BIND_NEW_MOBILE = URL_APP
			+ "sendSMS/bind";
	// 重发邮件的地址
	public static final String URL_PERSON_OTHER_RE_EMAIL = URL_APP
			+ "sendEmail/bindNew";

	public static final String URL_PERSON_UNBIND = URL_APP
			+ "account/binding/delete";
	// 忘记密码发送邮件
	public static final String URL_PERSON_PWD_RETRIEVE_EMAIL = URL_APP
			+ "sendEmail/forget";

	// 忘记密码
	public static final String URL_PERSON_PWD_RETRIEVE = URL_APP
			+ "account/forget";
	public static final String URL_PERSON_PWD_RETRIEVE_A = URL_APP
			+ "captcha/checkForgetCaptcha";
	// 修改密码
	public static final String URL_PERSON_CHANAGE_PASSWORD = URL_APP + "account/updatePwd";

	public static final String URL_PERSON_GET_MESSAGE = URL_APP + "message";

	public static final String IMG_INFO_URL = URL_APP
			+ "articleChapter/image";

	// 点赞游记
	public static final String URL_PAISE_ARTICLE_ARTICLE = URL_APP
			+ "praise/article";
	// 获取点赞人数
	public static final String getArticlePrise = URL_APP
			+ "praise/article/";

	public static final String URL_DEL_ARTICLE_ARTICLE = URL_APP
			+ "articleChapter/delete?id=";

	// 点赞游记章节
	public static final String URL_PAISE_ARTICLE_CHAPTER = "praise/articleChapter/";

	// 删除评论
	public static final String URL_COMMUNITY_DELCOMMENT = URL_APP
			+ "comment/delete?id=";

	public static final String URL_COMMUNITY_IMG_DELCOMMENT = URL_APP
			+ "imageComment/delete?id=";

	// 游记编辑保存
	public static final String URL_ARTICLE_EDIT = URL_APP
			+ "article?id=";

	public static final String URL_CHAPTER_EDIT = URL_APP
			+ "articleChapter?id=";

	// 上传图片
	public static final String URL_UPIMG = URL_APP
			+ "article/upload?id=";

	public static final String URL_GETCOUNTRY = URL_APP
			+ "consulate?name=";

	// 收藏游记
	public static final String URL_MY_ADDFOUS = URL_APP + "attention";

	public static final String ARTICLE_GET_IMAGE_LIST_BY_ID = URL_APP + "image/article";
	
	// 取消收藏游记
	public static final String URL_MY_DELFOUS = URL_APP
			+ "attention/article";

	// 发送我的位置的地址
	public static final String URL_GETSHAREPOSITION = URL_APP
			+ "sharePosition";

	// 保存我的隐私设置
	public static final String URL_SAVESETTIN = URL_APP
			+ "person/setting";

	public static final String URL_PERSON_LOCATION = URL_APP + "position";

	// 退出登陆
	public static final String URL_PERSON_LOGOUT = URL_APP + "account/loginOut";

	// 更换用户语言
	public static final String URL_SAVELANGUAGE = URL_APP + "person/language?language=";

	public static final String URL_PERSON_ATTENTION_PERSON = URL_APP
			+ "attentionPerson/my";

	public static final String URL_PERSON_CONSULATE_COUNTRY = URL_APP
			+ "consulate/country";
	public static final String URL_PERSON_ATTENTION_FANS = URL_APP
			+ "attentionPerson/fans";
	public static final String URL_PERSON_ATTENTION_PERSON_OTHER = URL_APP
			+ "attentionPerson/other?personId=";

	// 获取别人的被关注列表
	public static final String URL_PERSON_ATTENTION_FANS_OTHER = URL_APP
			+ "attentionPerson/otherFans?personId=";

	public static final String URL_PERSON_COUNTRY_DATA = URL_APP
			+ "country";

	// 获取其他人关注游记列表
	public static final String URL_PERSON_ATTENTION_TRAVEL_OTHER = URL_APP
			+ "attention/other?personId=";

	public static final String URL_PERSON_ATTENTION_TRAVEL = URL_APP
			+ "attention/person";

	// 把某人添加关注
	public static final String URL_PERSON_ADD_ATTENTION = URL_APP
			+ "attentionPerson?toPersonId=";

	// 删除某人的关注
	public static final String URL_PERSON_CANCLE_ATTENTION = URL_APP
			+ "attentionPerson/delete?personId=";

	// 删除我的游记
	public static final String URL_PERSON_DELE_TRAVEL = URL_APP
			+ "article/delete?id=";

	// 生成国外用户分享位置
	public static final String URL_PERSON_CREATE_SHARELOCAL = URL_APP
			+ "sharePosition?mobile=";

	// 后台推送的地址
	public static final String URL_PERSON_BAIDUPUSH_MESSAGE = URL_APP
			+ "push";

	public static final String URL_TEAM_NEAR_CLOSE = URL_APP
			+ "personLocation/closeRadar";

	// 周围
	public static final String URL_TEAM_NEAR_LOCATION = URL_APP
			+ "personLocation/near";

	// 队员所有位置
	public static final String URL_TEAM_ALL_MEMBEROCATION = URL_APP
			+ "personLocation?teamId=";
	
	public static final String URL_TEAM_PERSON_LOACTION = URL_APP
			+ "personLocation";

	// 单个队员位置
	public static final String URL_TEAM_MEMBERLOCATION = URL_APP
			+ "personLocation/person/get?personId=";

	// 创建队伍
	public static final String URL_TEAM_CREATETEAM = URL_APP + "team";

	// 获取团队信息
	public static final String URL_TEAM_INFO = URL_APP + "team/info";

	// 获取团队消息
	public static final String URL_TEAM_MESSAGE_LIST = URL_APP
			+ "teamMessage?teamId=";

	public static final String URL_TEAM_MESSAGE_READ = URL_APP
			+ "teamMessage/read?id=";

	public static final String URL_TEAM_MESSAGE_OK = URL_APP
			+ "teamMessage/sure?id=";

	public static final String URL_TEAM_SERACH = URL_APP
			+ "team/search?name=";

	// 申请加入队伍
	public static final String URL_TEAM_APPLYTEAM = URL_APP
			+ "team/apply?id=";

	public static final String URL_TEAM_TEAMAPPLY_OK = URL_APP
			+ "push?id=";

	// 删除队员
	public static final String URL_TEAM_DEL_MEMBER = URL_APP
			+ "member/delete?id=";

	// 根据坐标获取时区
	public static String teamGetGTMUrl(LatLng point) {
		// Doubles are turned into text by string concatenation, so latitude 31.2 and longitude
		// 121.5 give "personLocation/getTimeZoneByGPS?latitude=31.2&longitude=121.5". A null point
		// throws NullPointerException, and the path carries no app/ prefix.
		return "personLocation/getTimeZoneByGPS?latitude="
				+ point.latitude + "&longitude="
				+ point.longitude + "";
	}

	// 新增集合点
	public static final String URL_TEAM_ADDPOINT = URL_APP
			+ "gatherPoint?teamId=";

	// 获取集合点
	public static final String URL_TEAM_GET_POINTDATA = URL_APP
			+ "gatherPoint?id=";

	public static final String URL_TEAM_ADDMEMBER = URL_APP
			+ "team/invite?id=";

	// 邀请队员码
	public static final String URL_TEAM_INVITE = URL_APP + "team/invite";

	// 删除一个集合点
	public static final String URL_TEAM_DEL_POINT = URL_APP
			+ "gatherPoint/delete?id=";

	// 队伍解散
	public static final String URL_TEAM_DELETE_TEAM = URL_APP
			+ "team/dismiss?id=";

	// 群里提醒某个人
	public static final String URL_TEAM_REMIND_HIM = URL_APP
			+ "teamMessage/remind?id=";

	public static final String URL_TEAM_DETAIL = URL_APP
			+ "team/detail?id=";

	// 创建消息
	public static final String URL_TEAM_CREATE_MESSAGE = URL_APP
			+ "teamMessage?teamId=";

	// 群里提醒
	public static final String URL_TEAM_REMIND_THEY = URL_APP
			+ "teamMessage/remindAll?id=";

	// 退出队伍
	public static final String URL_TEAM_OUTTEAM = URL_APP
			+ "team/signOut?id=";

	// 行程表
	public static final String URL_TRAVEL_ITINERARY = URL_APP
			+ "article/itinerary?id=";

	public static final String URL_TEAM_UPCOVER = URL_APP + "team/upload";

	/**
	 * json数据的NAME
	 */
	public static final String JSON_DATA_TAG = "data";

	/**
	 * The shared client behind get, post, delete, postJSON, putJSON and every download. The static
	 * block configures it, and getClient() adds headers to it on each call.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();
	/**
	 * This client only receives the persistenceKey header in setPersistenceKey(String). None of
	 * the shown request methods send through it.
	 */
	private static SyncHttpClient syncClient = new SyncHttpClient();
	/**
	 * Kept separate so multipart uploads do not receive the JSON Content-Type header that
	 * getClient() puts on the shared client.
	 */
	private static AsyncHttpClient uploadFileClient;
	/**
	 * Only stored and returned here. None of the shown requests attach it to a client.
	 */
	private static PersistentCookieStore myCookieStore;

	// 共享客户端：线程池、超时与重试设置
	static {
		// Thirteen worker threads serve the shared client, so concurrent requests beyond thirteen
		// wait in the pool's queue.
		client.setThreadPool((ThreadPoolExecutor) Executors.newFixedThreadPool(13));
		client.setMaxConnections(600);
		// 600000 ms is ten minutes. The connect timeout set on the next line, 100000 ms, is a
		// hundred seconds.
		client.setTimeout(600000);
		client.setConnectTimeout(100000);
		// A failed request is retried up to five times, with a 500 ms pause between attempts.
		client.setMaxRetriesAndTimeout(5, 500);
		// The library's retry whitelist is static, so these two exception classes count as
		// retryable for every AsyncHttpClient in the process, not only this one.
		AsyncHttpClient.allowRetryExceptionClass(SocketTimeoutException.class);
		AsyncHttpClient.allowRetryExceptionClass(UnknownHostException.class);
		// Created with library defaults: none of the pool, timeout or retry settings above are
		// applied to it.
		uploadFileClient = new AsyncHttpClient();
	}

	/**
	 * Used by the instance methods as the request context and by the file handlers as their
	 * temp-file context. It may be null if the constructor received null.
	 */
	private Context context;

	public static PersistentCookieStore getMyCookieStore() {
		return myCookieStore;
	}

	/**
	 * A null argument is ignored, so an earlier store stays in place.
	 */
	public static void setMyCookieStore(PersistentCookieStore myCookieStore) {
		if (myCookieStore != null) {
			HttpRestClient.myCookieStore = myCookieStore;
		}
	}

	/**
	 * Sends through the same asynchronous shared client as get, with identical callback wrapping.
	 * The method returns before the response arrives.
	 */
	public static void syncGet(String url, RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		Log.i("get url", "" + HttpRestClient.getAbsoluteUrl(url));
		getClient().get(HttpRestClient.getAbsoluteUrl(url), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						// Only JsonHttpResponseHandler instances receive callbacks. Any other
						// handler type, or null, makes the response silently dropped.
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							getAuthorityByHeader(headers);

							// When RELOGIN is found, the login screen is opened from the top
							// activity, and the caller's onSuccess still runs afterwards with the
							// same response.
							if (IsReLogin(headers)) {
								Log.i("网络连接", "检测到未登录，跳转登录");
								MainApplication.getLastStackActivity()
										.startActivity(
												new Intent(
														MainApplication
																.getLastStackActivity(),
														LoginPager.class));
							}
							((JsonHttpResponseHandler) responseHandler)
									.onSuccess(statusCode, headers, response);
						}

					}

					// Only the JSONObject failure overload is forwarded. Failures that the library
					// reports with a string or array body take the library's default path.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers, throwable,
											errorResponse);
						}

					}

				});
	}

	public static void get(String url, RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {
		// getAbsoluteUrl logs on each call, so this line plus the request line log the URL twice
		// per GET.
		Log.i("get url", "" + HttpRestClient.getAbsoluteUrl(url));
		getClient().get(HttpRestClient.getAbsoluteUrl(url), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							getAuthorityByHeader(headers);

							if (IsReLogin(headers)) {
								MainApplication.getLastStackActivity()
										.startActivity(
												new Intent(
														MainApplication
																.getLastStackActivity(),
														LoginPager.class));
							}
							((JsonHttpResponseHandler) responseHandler)
									.onSuccess(statusCode, headers, response);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers, throwable,
											errorResponse);
						}

					}

				});
	}

	/**
	 * Follows the same wrapping rules as get: the relogin check runs before the caller's
	 * onSuccess, and only JSON-object failures are forwarded.
	 */
	public static void post(String url, RequestParams params,
			final AsyncHttpResponseHandler responseHandler) {

		getClient().post(HttpRestClient.getAbsoluteUrl(url), params,
				new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						Log.i("post", "posttttcalling");

						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							getAuthorityByHeader(headers);

							if (IsReLogin(headers)) {
								MainApplication.getLastStackActivity()
										.startActivity(
												new Intent(
														MainApplication
																.getLastStackActivity(),
														LoginPager.class));
							}
							((JsonHttpResponseHandler) responseHandler)
									.onSuccess(statusCode, headers, response);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers, throwable,
											errorResponse);
						}

					}

				});
	}

	/**
	 * Gives a web view a local file for an image element identified by id. A cached file is used
	 * at once; otherwise the file is downloaded, stored, and then announced. Both paths call the
	 * script function BindLoadImg with {"id":..., "src":...}.
	 */
	public static void persistenceImageForDetail(final Context context,
			final String id, final String fromFilePath,
			final String toFilePath, final NativeWebView webView) {
		// The existence check joins storage path and toFilePath with no separator, while the
		// download branch inserts "/" after removing one leading slash. With toFilePath
		// "/img/a.jpg", both forms name storage + "/img/a.jpg".
		final String filePath = UpdateServices.localStoragePath + toFilePath;
		File imageFile = new File(filePath);

		if (imageFile.exists()) {
			{
				JSONObject params = new JSONObject();
				try {
					params.put("id", id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					params.put("src", filePath);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.i("BindLoadImg", "BindLoadImg = " + params.toString());
				webView.callJs("BindLoadImg", params.toString());
			}

		} else {
			Log.i("fromFilePath", "fromFilePath=" + fromFilePath);
			// The absolute fromFilePath is fetched as-is, without BASE_URL, but still carries the
			// shared client's headers.
			getClient()
					.get(fromFilePath, new FileAsyncHttpResponseHandler(
							context) {
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, File file) {
							throwable.printStackTrace();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								File response) {
							String toFileFullPath = toFilePath;
							if (toFileFullPath != null
									&& toFileFullPath.startsWith("/")) {
								// Only one leading slash is removed, so "//x" becomes "/x" and the
								// joined path then holds a double slash.
								toFileFullPath = toFileFullPath.substring(1);
							}
							File targetFile = new File(
									UpdateServices.localStoragePath + "/"
											+ toFileFullPath);
							// Downloads whose target resolves outside the storage folder are
							// discarded without any script call.
							if (!isInsideStorage(targetFile)) {
								return;
							}
							// A failure to create the file is only logged. The copy is still
							// attempted, and the script is still called even if the copy fails.
							try {
								HttpRestClient.createFile(targetFile);
							} catch (IOException e) {
								e.printStackTrace();
							}

							try {
								FileUtils.copyFile(response, targetFile);
							} catch (IOException e) {
								e.printStackTrace();
							}

							{
								JSONObject params = new JSONObject();
								try {
									params.put("id", id);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								try {
									params.put("src",
											UpdateServices.localStoragePath
													+ "/"
													+ toFileFullPath);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								Log.i("BindLoadImg",
										"BindLoadImg = " + params.toString());
								webView.callJs("BindLoadImg", params.toString());
							}
						}
					});
		}
	}

	/**
	 * Builds a fresh client per call, so the request carries neither the persistenceKey and
	 * session headers nor the shared timeouts and pool. The handler is passed straight through,
	 * with no relogin check.
	 */
	public void postJSONWithoutPersistenceKey(final String url,
			final String body,
			final JsonHttpResponseHandler jsonHttpResponseHandler) {

		StringEntity strEntity = null;
		// A null body, or a failed UTF-8 encoding, leaves the entity null, and the POST is sent
		// with no body.
		if (body != null) {
			try {
				strEntity = new StringEntity(body, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Content-Type is removed and then re-added as application/json, so exactly one such
		// client header is set before the entity's own content type.
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.removeHeader("Content-Type");
		asyncHttpClient.addHeader("Content-Type", "application/json");
		asyncHttpClient.post(getContext(), getAbsoluteUrl(url), strEntity,
				"application/json", jsonHttpResponseHandler);
	}

	/**
	 * Sends the body as UTF-8 JSON through the shared client. Unlike get and post, the caller's
	 * onSuccess runs before the relogin check and the header hook.
	 */
	public void postJSON(final String url, final String body,
			final ResponseHandlerInterface responseHandler) {
		StringEntity strEntity = null;
		if (body != null) {
			try {
				strEntity = new StringEntity(body, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		getClient().post(getContext(), getAbsoluteUrl(url), strEntity,
				"application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onSuccess(statusCode, headers, response);
							if (IsReLogin(headers)) {
								MainApplication
										.getLastStackActivity()
										.startActivity(
												new Intent(
														MainApplication
																.getLastStackActivity(),
														LoginPager.class));
							}
							getAuthorityByHeader(headers);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						throwable.printStackTrace();
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers, throwable, errorResponse);
						}
					}

					// A non-JSON error body is reported to the caller as an empty JSONObject, so
					// callers only need the object-shaped onFailure.
					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString,
							Throwable throwable) {
						throwable.printStackTrace();
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers, throwable,
											new JSONObject());
						}

					}

					// The superclass handler runs first; an array error body is then also turned
					// into an empty JSONObject for the caller.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONArray errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers, throwable,
											new JSONObject());
						}

					}

				});
	}

	private static void getAuthorityByHeader(Header headers[]) {
	}

	/**
	 * Scans header values, not names, for the exact, case-sensitive text "RELOGIN". The first
	 * match returns true; a null or empty array returns false.
	 */
	private static boolean IsReLogin(Header headers[]) {

		if (headers != null && headers.length > 0) {
			for (int n = 0; n < headers.length; n++) {
				if (headers[n].getValue().equals("RELOGIN")) {
					Log.i("网络连接", "检测到未登录");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Sends DELETE with no extra headers and the given params through the shared client, wrapped
	 * like get: the relogin check runs before the caller's onSuccess.
	 */
	public void delete(final String url, final RequestParams requestParams,
			final ResponseHandlerInterface responseHandler) {
		getClient().delete(getContext(), getAbsoluteUrl(url), null,
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							getAuthorityByHeader(headers);
							if (IsReLogin(headers)) {
								MainApplication
										.getLastStackActivity()
										.startActivity(
												new Intent(
														MainApplication
																.getLastStackActivity(),
														LoginPager.class));
							}
							((JsonHttpResponseHandler) responseHandler)
									.onSuccess(statusCode, headers, response);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						if (responseHandler != null
								&& responseHandler instanceof JsonHttpResponseHandler) {
							((JsonHttpResponseHandler) responseHandler)
									.onFailure(statusCode, headers, throwable, errorResponse);
						}
					}

				});
	}

	/**
	 * Plain concatenation: "app/person" becomes BASE_URL + "app/person". Absolute URLs must not
	 * pass through here.
	 */
	private static String getAbsoluteUrl(String relativeUrl) {
		Log.i("requestUrl  +", BASE_URL + relativeUrl);

		return BASE_URL + relativeUrl;
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks, then decodes the whole buffer at once as
	 * UTF-8. Decoding at the end keeps multi-byte characters that span a chunk boundary intact.
	 * The stream is closed after a full read.
	 */
	public static String getString(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// 定义存储数据的数组
		byte[] buffer = new byte[1024];
		int len = 0;
		// 开始读数据
		while ((len = is.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		byte[] data = baos.toByteArray();
		baos.close();
		is.close();

		return new String(data, "utf-8");
	}

	/**
	 * Parent folders are created only when the file itself is missing. The return value is
	 * createNewFile's: false when the file already existed, which the callers ignore before
	 * overwriting it by copy.
	 */
	public static boolean createFile(File path) throws IOException {
		if (!path.exists()) {
			makeDir(path.getParentFile());
		}
		return path.createNewFile();
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
	 * The trailing separator stops a sibling such as storage + "2" from matching the storage
	 * prefix. An IOException counts as outside.
	 */
	private static boolean isInsideStorage(File target) {
		try {
			String base = new File(UpdateServices.localStoragePath + "/")
					.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return target.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
	 * leaving the remaining entries in place. A plain file is simply deleted.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Recurses up to the first existing ancestor, then creates each missing folder on the way back
	 * down. Errors are logged, not thrown.
	 */
	public static void makeDir(File path) {
		try {
			if (!path.getParentFile().exists()) {
				makeDir(path.getParentFile());
			}
			path.mkdir();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The context is kept for the instance request methods and the file download handlers.
	 */
	public HttpRestClient(Context context) {
		setContext(context);
	}

	/**
	 * Parses the file as JSON into XmlFileBean. Every listed file is fetched from serverpath +
	 * filename and stored under localpath + filename, so serverpath "icons/" with filename "a.png"
	 * yields "icons/a.png".
	 */
	void updateFile(File file) {
		try {

			InputStream in = new FileInputStream(file);
			String jsonString = HttpRestClient.getString(in);

			XmlFileBean xmlFileBean = GsonAnalize.getJsonParseBean(jsonString,
					XmlFileBean.class);

			List<UpdateFileBean> updateFiles = xmlFileBean.UpdateFiles;

			// Any exception, such as a null list, is caught below, which stops the remaining
			// downloads without telling the caller.
			for (UpdateFileBean updateFileBean : updateFiles) {
				List<UpdataInfoBean> iconNames = updateFileBean.files;
				for (UpdataInfoBean iconName : iconNames) {
					// Each download is only queued here; the downloads finish later and in no set
					// order.
					downloadFileRightNow(updateFileBean.serverpath
							+ iconName.filename, updateFileBean.localpath
							+ iconName.filename);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uploads one file as the multipart part "file" to BASE_URL + path. Success and failure are
	 * forwarded without a relogin check.
	 */
	public void fileUpload(final String path, final String filePath,
			final JsonHttpResponseHandler jsonHttpResponseHandler) {
		Log.i("filePath", "filePath=" + filePath);

		RequestParams requestParams = new RequestParams();
		// All backslashes are removed from the path, so an escaped path like "\/sdcard\/a.jpg"
		// becomes "/sdcard/a.jpg".
		File file = new File(filePath.replace("\\", ""));
		Log.i("", "file" + file.exists());
		try {
			// put throws FileNotFoundException for a missing file. That is logged below, no
			// request is sent, and the handler is never called.
			requestParams.put("file", file);

			// The upload client is used because it receives the persistenceKey header, not the
			// JSON Content-Type header.
			getUploadFileClient().post(getAbsoluteUrl(path), requestParams,
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							if (jsonHttpResponseHandler != null
									&& jsonHttpResponseHandler instanceof JsonHttpResponseHandler) {
								getAuthorityByHeader(headers);
								jsonHttpResponseHandler.onSuccess(statusCode,
										headers, response);
							}
						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, Throwable throwable,
								JSONObject errorResponse) {
							if (jsonHttpResponseHandler != null
									&& jsonHttpResponseHandler instanceof JsonHttpResponseHandler) {
								jsonHttpResponseHandler.onFailure(statusCode,
										headers, throwable, errorResponse);
							}
						}
					});
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Fetches an absolute URL and overwrites storage + "/" + toFilePath with the result. Unlike
	 * the image helpers, it does not strip a leading slash. Download failures are ignored without
	 * any log.
	 */
	public void downloadFileRightNow(final String fromFilePath,
			final String toFilePath) {
		getClient().get(fromFilePath, new FileAsyncHttpResponseHandler(context) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File response) {

				File targetFile = new File(UpdateServices.localStoragePath + "/"
						+ toFilePath);
				// A target outside the storage folder is dropped without writing anything.
				if (!isInsideStorage(targetFile)) {
					return;
				}
				try {
					HttpRestClient.createFile(targetFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					FileUtils.copyFile(response, targetFile);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Refreshes a local manifest: the downloaded copy replaces toFilePath only when it differs
	 * from it or the local file did not exist. Only then is the manifest parsed, and updateFile
	 * fetches every file it lists.
	 */
	public void downloadFile(final String fromFilePath, final File toFilePath) {
		getClient().get(fromFilePath, new FileAsyncHttpResponseHandler(context) {
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, File file) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, File response) {

				boolean isEquals = true;
				// When the file is present, UpdateServicesUtils.compareFile decides whether it is
				// unchanged. A file that is missing is always treated as changed.
				if (toFilePath.exists()) {
					isEquals = UpdateServicesUtils.compareFile(response,
							toFilePath);
				} else {
					isEquals = false;
					try {
						HttpRestClient.createFile(toFilePath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (!isEquals) {
					try {
						FileUtils.copyFile(response, toFilePath);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Runs after the copy, so updateFile parses the new contents.
					updateFile(toFilePath);
				}
			}
		});

	}

	/**
	 * Synchronized together with the header setters, so header changes and reads of the shared
	 * client do not interleave. Headers are set again on every call, so a persistenceKey saved to
	 * preferences after login reaches the very next request.
	 */
	public static synchronized AsyncHttpClient getClient() {

		client.addHeader("Content-Type", "application/json");
		client.addHeader("DeviceType", "android");
		// 获取当前activity栈
		if (MainApplication.getLastStackActivity() != null) {
			// Preferences are read through the top activity. With no activity on the stack, the
			// previous persistenceKey header stays as it was.
			String persistenceKey = new MysharedPre(MainApplication.getLastStackActivity())
					.GetShared("persistenceKey");
			if (persistenceKey != null)
				HttpRestClient.setPersistenceKey(persistenceKey);
		}
		return client;
	}

	/**
	 * Stores the session id in the application object and sends it as the CYSESSIONID header.
	 * Content-Type is removed here, but the next getClient() call adds it back.
	 */
	public static synchronized void setSessionId(String sessionId) {
		client.removeHeader("Content-Type");
		Log.i("http  setSessionId", "  updated");
		MainApplication.getInstance().setSessionKey(sessionId);
		client.addHeader("CYSESSIONID", sessionId);
	}

	/**
	 * Unlike the one-argument form, this also records the key in the application object before
	 * setting it on the given client.
	 */
	public static synchronized void setPersistenceKey(String persistenceKey,
			AsyncHttpClient uploadfileClient) {
		Log.i("http  setPersistenceKey", "  updated");
		MainApplication.getInstance().setPersistenceKey(persistenceKey);
		uploadfileClient.addHeader("persistenceKey", persistenceKey);

	}

	/**
	 * Sets the header on both shared clients only. The application object is left unchanged.
	 */
	public static synchronized void setPersistenceKey(String persistenceKey) {
		Log.i("http setPersistenceKey", "  updated");
		client.addHeader("persistenceKey", persistenceKey);
		syncClient.addHeader("persistenceKey", persistenceKey);

	}

	/**
	 * A replacement client does not get the pool, timeout or retry settings from the static block;
	 * getClient() still adds its headers.
	 */
	public static void setClient(AsyncHttpClient client) {
		HttpRestClient.client = client;
	}

	/**
	 * Not synchronized, unlike getClient(). It refreshes only the persistenceKey header from
	 * preferences before returning the upload client.
	 */
	public static AsyncHttpClient getUploadFileClient() {
		// 获取当前activity栈
		if (MainApplication.getLastStackActivity() != null) {
			String persistenceKey = new MysharedPre(MainApplication.getLastStackActivity())
					.GetShared("persistenceKey");
			if (persistenceKey != null)
				HttpRestClient.setPersistenceKey(persistenceKey,
						uploadFileClient);
		}
		return uploadFileClient;
	}

	public static void setUploadFileClient(AsyncHttpClient uploadFileClient) {
		HttpRestClient.uploadFileClient = uploadFileClient;
	}

	/**
	 * Loads one bitmap from the first URL in the background, and on the UI thread puts it into the
	 * given ImageView.
	 */
	class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;

		public ImageDownloader(ImageView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			// Only urls[0] is used; any further arguments are ignored.
			String urldisplay = urls[0];
			Log.i("url", "url=" + urldisplay);
			Bitmap bitmap = null;
			try {
				InputStream in = new java.net.URL(urldisplay).openStream();
				bitmap = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				// Any failure leaves the bitmap null, so onPostExecute sets a null bitmap on the
				// view.
				Log.e("Error", e.getMessage());
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			bmImage.setImageBitmap(result);
		}
	}

	/**
	 * 将文件路径转换为webview机器可以识别的文件路径url
	 * @param url
	 * @return
	 */
	private static String combineURLReplaceWebViewImage(String url){
		String resultURL ="";
		if(url!=null){
			try {
				if(!url.startsWith("file://")){
					resultURL = "file://"+url;
					Log.i("resultURL", "resultURL="+resultURL);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return resultURL;
	}
	/**
	 * 封装成json对象，返回字符串给页面
	 * @param url
	 * @return
	 */
	private static String combineReplaceWebViewImage(String url){
		String resultURL = null;
		JSONObject params = new JSONObject();
		try {
			if(url!=null){
					if(!url.startsWith("file://")){
						resultURL = "file://"+url;
					}else
						resultURL = url;
				}
				// org.json treats a null value as removal, so a null url produces "{}".
				params.put("localUrl", resultURL);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		return params.toString();
	}
	
	/**
	 * Maps a remote URL to its cache location by taking only its path; the host and the query are
	 * dropped. A malformed URL yields "".
	 */
	public static String getPathFromURL(String path) {
		String urlToFilePath = "";
		try {
			URL url = new URL(path);
			// URL paths start with "/", so "/img/a.jpg" becomes storage + "/img/a.jpg".
			urlToFilePath = UpdateServices.localStoragePath + url.getPath();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return urlToFilePath;
	}

	/**
	 * Shows a cached or freshly downloaded image in a zoomable view. Download failures are
	 * ignored, and a failed Picasso call shows a toast.
	 */
	public static void persistenceImage(final Context context,
			final String fromFilePath, final String toFilePath,
			final ImageView imageView, final PhotoViewAttacher photoViewAttacher) {
		final String filePath = UpdateServices.localStoragePath + toFilePath;

		File imageFile = new File(filePath);

		if (imageFile.exists()) {
			try {
				// Picasso scales the image to fit inside the view's size, centered, and loads it
				// asynchronously.
				Picasso.with(context).load(imageFile).fit().centerInside()
						.into(imageView, new com.squareup.picasso.Callback() {
							@Override
							public void onSuccess() {
								// The attacher is updated only after the drawable is set, so its
								// zoom state matches the new image.
								photoViewAttacher.update();
							}

							@Override
							public void onError() {
							}
						});
			} catch (Exception e) {
				Utiles.ShowToast(MainApplication.getLastStackActivity()
						.getApplicationContext(), "图片资源没有找到");
			}

		} else {
			getClient()
					.get(fromFilePath,
							new FileAsyncHttpResponseHandler(
									context) {

								@Override
								public void onFailure(int statusCode,
										Header[] headers, Throwable throwable,
										File file) {
								}

								@Override
								public void onSuccess(int statusCode,
										Header[] headers, File response) {
									// The same slash handling as persistenceImageForDetail: with a
									// leading slash, the cache check and this target name the same
									// file.
									String toFileFullPath = toFilePath;
									if (toFileFullPath != null
											&& toFileFullPath.startsWith("/")) {
										toFileFullPath = toFileFullPath
												.substring(1);
									}
									File targetFile = new File(
											UpdateServices.localStoragePath
													+ "/" + toFileFullPath);
									// An outside target ends the handler before any file is
									// written or any image is shown.
									if (!isInsideStorage(targetFile)) {
										return;
									}
									try {
										HttpRestClient.createFile(targetFile);
									} catch (IOException e) {
										e.printStackTrace();
									}

									try {
										FileUtils.copyFile(response,
												targetFile);
									} catch (IOException e) {
										e.printStackTrace();
									}

									try {
										Picasso.with(context)
												.load(new File(
														UpdateServices.localStoragePath
																+ "/"
																+ toFileFullPath))
												.fit().centerInside()
												.into(imageView, new com.squareup.picasso.Callback() {
													@Override
													public void onSuccess() {

														photoViewAttacher.update();
													}

													@Override
													public void onError() {

													}
												});
									} catch (Exception e) {
										Utiles.ShowToast(MainApplication.getLastStackActivity().getApplicationContext(), "图片资源没有找到");
									}

								}
							});
		}
	}


	public static void persistenceImage(final Context context,final String fromFilePath,
			final String toFilePath, final NativeWebView webView) {
		final String filePath = UpdateServices.localStoragePath + toFilePath;

		File imageFile = new File(filePath);

		if (imageFile.exists()) {
			Log.i("Http--", " 文件有");
			webView.callJs("replaceWebViewImage",combineReplaceWebViewImage(filePath));		
		} else {
			Log.i("Http--", " 文件没有");
			getClient().get(fromFilePath,new FileAsyncHttpResponseHandler(context) {

								@Override
								public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
								}

								@Override
								public void onSuccess(int statusCode, Header[] headers, File response) {
									String toFileFullPath = toFilePath;
									if (toFileFullPath != null && toFileFullPath.startsWith("/")) {
										toFileFullPath = toFileFullPath.substring(1);
									}
									File targetFile = new File(UpdateServices.localStoragePath + "/" + toFileFullPath);
									if (!isInsideStorage(targetFile)) {
										return;
									}
									try {
										Log.i("targetFile", "targetFile"+ targetFile.getPath());
										HttpRestClient.createFile(targetFile);
									} catch (IOException e) {
										e.printStackTrace();
									}

									try {
										FileUtils.copyFile(response, targetFile);
									} catch (IOException e) {
										e.printStackTrace();
									}
							// Called even when creating or copying the file failed, in which case
							// the page is pointed at a missing or stale file.
							webView.callJs("replaceWebViewImage",combineReplaceWebViewImage(UpdateServices.localStoragePath + "/" + toFileFullPath));	
								}
							});
		}
	}


    /**
     * Follows the same flow as postJSON but sends PUT. Only JSON-object failures are forwarded, so
     * string or array error bodies never reach the caller.
     */
    public void putJSON(final String url, final String body, final ResponseHandlerInterface responseHandler) {
    	StringEntity strEntity = null;
		if (body != null) {
			try {
				strEntity = new StringEntity(body,"utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
        getClient().put(getContext(), getAbsoluteUrl(url), strEntity, "application/json", new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				// The caller's onSuccess runs before the relogin check and the header hook, the
				// same order as in postJSON.
				if(responseHandler!=null&&
						responseHandler instanceof JsonHttpResponseHandler){
					((JsonHttpResponseHandler) responseHandler).onSuccess(statusCode, headers, response);
					if (IsReLogin(headers)) {
						MainApplication.getLastStackActivity()
								.startActivity(
										new Intent(
												MainApplication
														.getLastStackActivity(),
												LoginPager.class));
					}
					getAuthorityByHeader(headers);
				}	
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				if(responseHandler!=null&&
						responseHandler instanceof JsonHttpResponseHandler){
					((JsonHttpResponseHandler) responseHandler).onFailure(statusCode, headers, throwable, errorResponse);
				}
			}
        	
        });
    }

	public static void persistenceImageForDownload(final Context context,
			final String fromFilePath) {
		String urlToFilePath = null;
		try {
			URL url = new URL(fromFilePath);
			// The URL path, such as "/img/a.jpg", is used as the cache-relative path. The host and
			// the query are ignored.
			urlToFilePath = url.getPath();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// The photo is kept at the URL's path under the storage folder, where the reader looks.
		final String toFilePath = urlToFilePath;
		final String filePath = UpdateServices.localStoragePath
				+ toFilePath;

		File imageFile = new File(filePath);

		// Nothing happens when the file is already cached. This method only prefetches; it never
		// updates any view.
		if (!imageFile.exists()) {
		Log.i("fromFilePath", "fromFilePath=" + fromFilePath);
		getClient()
				.get(fromFilePath,
						new FileAsyncHttpResponseHandler(
								context) {

							@Override
							public void onFailure(int statusCode,
									Header[] headers, Throwable throwable,
									File file) {
								throwable.printStackTrace();
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, File response) {
								String toFileFullPath = toFilePath;
								if (toFileFullPath != null
										&& toFileFullPath.startsWith("/")) {
									toFileFullPath = toFileFullPath
											.substring(1);
								}
								File targetFile = new File(
										UpdateServices.localStoragePath
												+ "/" + toFileFullPath);
								if (!isInsideStorage(targetFile)) {
									return;
								}
								try {
									HttpRestClient.createFile(targetFile);
								} catch (IOException e) {
									e.printStackTrace();
								}

								try {
									FileUtils.copyFile(response,
											targetFile);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						});
		}
	}
	

}
