/*
 * Hosts a local HTML page in a web view for creating or editing a travel note, and answers the
 * page's calls through the methods exposed under the name "android". The page drives the flow: it
 * reports that it is ready, asks for start and end dates, asks for a cover image and finally
 * submits the form to onSave. The activity replies by calling the JavaScript function named in
 * each request, passing a one-key JSON value. Saving sends the form as JSON, by PUT to the
 * existing article in edit mode or by POST to create one. Only after that does it upload a cropped
 * cover when isCheckImg is set, so a new article's ID from the POST response is known before the
 * upload URL is built. The pending callback name, its parameter name, the cover path and the crop
 * destination are static, so every instance shares them and the latest request overwrites them.
 */
package com.zalmevik.ui.activity.community;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.domain.Data;
import com.zalmevik.core.ext.widgets.NaliLoadding;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.datetimepicker.date.DatePickerDialog;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.jsonParser.JSONParser;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.Person_UpData_articel;
import com.zalmevik.ui.ext.widgets.crop.CropImg;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能描述: 游记
 */
public class AddTravel_notes extends ZalmeVikActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * 日历对话框标签
     */
    public static final String DATEPICKER_TAG = "datepicker";
    /**
     * JS回调函数名及回传参数名
     */
    private static String callbackFun = "";
    /**
     * Set to "startdate" or "enddate" by the date selectors and used by onDateSet as the single
     * key of the JSON sent back. callbackFun is also overwritten by onSelectCover and set to null
     * by handleCrop, so only the most recent page request is answered.
     */
    private static String callbackParamName = "";
    /**
     * 用户获取被选中的图片路径
     */
    private static String imgPath = null;
    /**
     * 图片剪切的输出路径
     */
    public static Uri destination = null;
    /**
     * 功能描述:标题
     */
    private TextView titleTV;
    /**
     * 功能描述:取消按钮
     */
    private RectImageView cancel;
    /**
     * 功能描述:WebView容器
     */
    private FrameLayout mWebContainer;
    /**
     * 功能描述:WebView控件
     */
    public NativeWebView web;
    /**
     * 功能描述：等待的等待条对话框
     */
    private NaliLoadding loadding;

    /**
     * Creates the loading dialog on first use and shows the same instance on later calls;
     * dimissLoad does nothing until that instance exists.
     */
    public void showLoad() {
        if (loadding == null) {
            loadding = new NaliLoadding(this);
            loadding.show();
        } else {
            loadding.show();
        }
    }

    public void dimissLoad() {
        if (loadding != null) {
            loadding.dismissWithSuccess();
        }
    }

    /**
     * 判断是否是回调模式
     */
    private boolean isCallback = false;
    private String UserKey = null;
    private boolean One = true;
    private String Tag = "AddTravel_notes  ";
    /**
     * Becomes true only when the page calls onWebViewReady. Binddata checks it so that note data
     * is not pushed into a page that has not finished loading.
     */
    private boolean isReady = false;
    /**
     * 功能描述：游记ID
     */
    private String articleId = null;
    /**
     * 功能描述：截取日期
     */
    private String[] date = new String[2];
    /**
     * 功能描述：判断是否 是编辑模式
     */
    private boolean isEdit = false;
    /**
     * 功能描述：编辑模式下接收的数据
     */
    private String noteData = null;
    /**
     * 判断用户是否进行了图片替换，如果进行了替换，那么替换成功后需要再次调用上传图片的接口
     */
    private boolean isCheckImg = false;
    /**
     * 功能描述:日历插件
     */
    final Calendar calendar = Calendar.getInstance();
    /**
     * Built once with today's date when the activity is constructed, and shared by both the start
     * and end selectors. In edit mode each selector re-initialises it with the stored date.
     */
    final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(this,
            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalmevik.core.framework.ZalmeVikActivity#onCreate(android.os.Bundle
     * )
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.base_native_webview);
        // Extras read: isCallback decides whether a result is set for AddTravel_chapters after
        // saving, isEdit switches to edit mode, data holds the note JSON to bind into the page,
        // and id is the article to update. Without extras all of these keep their defaults, which
        // means create mode.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            this.setIsCallback(bundle.getBoolean("isCallback"));
            Log.i("aa", "不为空   " + this.isCallback());
            isEdit = bundle.getBoolean("isEdit");
            noteData = bundle.getString("data");
            articleId = bundle.getString("id");
        } else {
            Log.i("aa", "为空");
        }
        // 编辑模式数据获取
        if (isEdit == true) {
            try {
                Log.i(Tag, "  " + noteData);
                // Fills date[0] and date[1] from the note's data object, which the selectors read
                // later in edit mode. A parse failure is only logged and leaves both dates null.
                getData_Date(new JSONObject(noteData));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (noteData != null) {
                try {
                    getData_Date(new JSONObject(noteData));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Runs before init creates the web view, so it does nothing here because isReady is
            // still false. The binding actually happens when the page later calls onWebViewReady.
            Binddata();
        }
        init();
    }

    /**
     * 功能描述:PageApp:WebView数据绑定
     */
    private void Binddata() {
        // Both conditions are needed: the data can exist before the page has loaded, and in create
        // mode the page becomes ready with no data. The call from onCreate and the call from
        // onWebViewReady both reach here, but only one made after the page is ready and with data
        // present sends anything.
        if (isReady == true && noteData != null) {
            web.callJs("BindTravelInfo", noteData);
        }
    }

    /**
     * 功能描述:PageApp: 提供NativeMethod页面加载完毕事件
     *
     * @param:NativeMethod页面加载完毕事件
     */
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        // Called from the page's JavaScript on the web view's bridge thread rather than the UI
        // thread. It marks the page as ready and then tries the binding.
        Log.i(Tag, "浏览器准备完毕");
        isReady = true;
        Binddata();
    }

    /**
     * 功能描述:数据和控件初始化
     *
     * @param:void
     */
    private void init() {
        titleTV = (TextView) this.findViewById(R.id.title);
        if (isEdit == true) {
            titleTV.setText("编辑游记");
        } else {
            titleTV.setText("添加游记");
        }
        cancel = (RectImageView) this.findViewById(R.id.cancel);
        mWebContainer = (FrameLayout) this.findViewById(R.id.web_container);
        // The web view is created in code rather than from the layout and added to the container,
        // which is why onDestroy removes it from the container before destroying it.
        web = new NativeWebView(this);
        mWebContainer.addView(web);
        if (UpdateServices.localStoragePath != null && !"".equals(UpdateServices.localStoragePath)) {
            // The load is posted to the view's queue, so it runs after the rest of this setup,
            // including the JavaScript interface registration below. If localStoragePath is null
            // or empty, no page is loaded at all.
            web.post(new Runnable() {
                @Override
                public void run() {
                    web.load("file://" + UpdateServices.localStoragePath
                            + "/html/travel_create.html");
                }
            });
        }
        // Exposes this activity's @JavascriptInterface methods to the page as the object
        // "android". The posted load above runs after this line, so the interface exists before
        // the page starts loading.
        web.addJavascriptInterface(this, "android");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through back(), which ignores rapid repeat taps.
                back();
            }
        });
    }

    /**
     * 功能描述:获取当前是否是回调模式
     *
     * @param:boolean
     *            返回回调模式状态
     */
    public boolean isCallback() {
        return isCallback;
    }

    /**
     * 功能描述:设置是否是回调模式
     *
     * @param:boolean 回调模式状态
     */
    public void setIsCallback(boolean isCallback) {
        this.isCallback = isCallback;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.zalmevik.core.ext.widgets.datetimepicker.date.DatePickerDialog.
     * OnDateSetListener
     * #onDateSet(com.zalmevik.core.ext.widgets.datetimepicker
     * .date.DatePickerDialog, int, int, int)
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year,
                          int monthOfYear, int dayOfMonth) {
        // Replies to whichever selector opened the dialog, with one key (startdate or enddate)
        // holding a year-month-day string joined with dashes. The picker's month is zero-based, so
        // monthOfYear 0 becomes 1 after the +1. Month and day both pass through
        // Utiles.convertIntTimeToString before joining.
        web.callJs(
                callbackFun,
                Js_Native.StringTOJsonObject(
                        callbackParamName,
                        year + "-" + Utiles.convertIntTimeToString(monthOfYear + 1) + "-"
                                + Utiles.convertIntTimeToString(dayOfMonth)));
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 9162: 选择图片返回, 6709: 剪切图片返回
        if (requestCode == CropImg.REQUEST_PICK
                && resultCode == Activity.RESULT_OK) {
            // A picked image is not used directly. Its URI goes to the system crop activity, whose
            // result returns under 6709 and is handled by handleCrop.
            beginCrop(data.getData());
        } else if (requestCode == 6709
                && resultCode == Activity.RESULT_OK) {
            handleCrop(resultCode, data);
        }
    }

    /**
     * 功能描述:处理图片剪切结果
     */
    private void handleCrop(int resultCode, Intent result) {

        // Reads the cropped image from the static destination set by beginCrop, not from the
        // returned intent. It sends that file's canonical path to the page's cover callback under
        // the key coverUrl.
        Log.i("resultCode=", "resultCode=" + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            if (destination != null) {
                File file = new File(destination.getPath());
                try {
                    Log.i("crop", "" + file.getCanonicalPath());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The callback name is set to null after one use, so a later crop result without a
                // new onSelectCover request sends nothing. isCheckImg is set here, but onSave
                // recomputes it from the URL the page submits.
                if (callbackFun != null) {
                    try {
                        isCheckImg = true;
                        web.callJs(
                                callbackFun,
                                Js_Native.StringTOJsonObject("coverUrl",
                                        file.getCanonicalPath()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    callbackFun = null;
                }
            }
        } else if (resultCode == CropImg.RESULT_ERROR) {
            Toast.makeText(this,
                    CropImg.getError(result).getMessage(),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 功能描述:开始时间选择器
     *
     * @param:String型字符串传递的格式为：{callback:'jsfunc name'}
     */
    @JavascriptInterface
    public void onSelectStartTime(String param) {
        Log.i(Tag, "onSelectStartTime  " + param);
        // The page passes JSON of the form {callback:'name'}. The name is stored in the shared
        // callbackFun so that onDateSet knows which function to call once a date is picked.
        callbackFun = Js_Native.getJSONString(param, "callback");
        callbackParamName = "startdate";
        datePickerDialog.setVibrate(true);
        // Limits the selectable years to 1985 through 2028, and closes the dialog on a single tap
        // of a day.
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.setCloseOnSingleTapDay(true);
        datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
        // Edit mode only. date[0] must have been filled by getData_Date and must contain a space,
        // because the text before the first space is split on dashes into year, month and day. The
        // month is reduced by one for the zero-based picker, so month 3 is passed as 2.
        if (isEdit == true) {
            String time = date[0];
            String[] times = time.substring(0, time.indexOf(" ")).split("-");
            Log.i("设置日历-",
                    "  " + Integer.valueOf(times[0])
                            + Integer.valueOf(times[1])
                            + Integer.valueOf(times[2]));
            datePickerDialog.initialize(this,
                    Integer.valueOf(times[0]),
                    Integer.valueOf(times[1]) - 1,
                    Integer.valueOf(times[2]),
                    true);
        }
    }

    /**
     * 功能描述:结束时间选择器
     *
     * @param:String型字符串传递的格式为：{callback:'jsfunc name'}
     */
    @JavascriptInterface
    public void onSelectEndTime(String param) {
        Log.i(Tag, "onSelectEndTime  " + param);
        // Works like onSelectStartTime, but tags the reply as enddate and, in edit mode, starts
        // the picker at date[1], the stored end time.
        callbackFun = Js_Native.getJSONString(param, "callback");
        callbackParamName = "enddate";
        datePickerDialog.setVibrate(true);
        datePickerDialog.setYearRange(1985, 2028);
        datePickerDialog.setCloseOnSingleTapDay(true);
        datePickerDialog.show(getSupportFragmentManager(), DATEPICKER_TAG);
        if (isEdit == true) {
            String time = date[1];
            String[] times = time.substring(0, time.indexOf(" ")).split("-");
            Log.i("设置日历-",
                    "  " + Integer.valueOf(times[0])
                            + Integer.valueOf(times[1])
                            + Integer.valueOf(times[2]));
            datePickerDialog.initialize(this,
                    Integer.valueOf(times[0]),
                    Integer.valueOf(times[1]) - 1,
                    Integer.valueOf(times[2]),
                    true);
        }
    }

    /**
     * 功能描述:保存并更新内容， 与此同时需要写入Token和ID到HTTP头中
     *
     * @param:String型字符串传递的格式为：{ ‘title’:’标题’,'url’:’背景图片地址’, ‘startTime’:’开始日期’,
     *                  ‘endTime’:’结束日期’}
     */
    @JavascriptInterface
    public void onSave(String parm) {
        // Called by the page with the form JSON, which carries title, url, startTime and endTime.
        // Nothing below runs unless the fast-click check passes.
        Log.i(Tag, "onsave  " + parm);
        JSONObject parmObj = null;
        try {
            parmObj = new JSONObject(parm);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        // Rapid repeat saves are dropped here, before any request is sent.
        if (!Utiles.isFastClick()) {
            String startTime = null;
            try {
                startTime = parmObj.getString("startTime");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            String endTime = null;
            try {
                endTime = parmObj.getString("endTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When Utiles.CompareDate rejects the start and end pair, the save stops with a toast
            // and no request is made.
            if (!Utiles.CompareDate(startTime, endTime)) {
                Utiles.ShowToast(this, "开始时间不能比结束时间大");
            } else {
                String url = null;
                try {
                    url = parmObj.getString("url");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.i(Tag, "这是取到的Url " + url);
                // An http or https URL is an image already on the server, so isCheckImg keeps
                // whatever value it had.
                if (url != null && !url.startsWith("http")) {
                    // A local path is kept for upload only when it resolves under the crop folder,
                    // which sets isCheckImg; any other local path clears it, so no upload is made.
                    if (isCroppedImage(url)) {
                        setImgPath(url);
                        isCheckImg = true;
                    } else {
                        isCheckImg = false;
                    }
                }
                // A cover is required only when creating; in edit mode a save with no url still
                // goes ahead.
                if (url == null && !isEdit) {
                    Utiles.ShowToast(this, "必须选择背景！");
                } else {
                    try {
                        // The device's GMT time zone from Utiles.GetGMTzone is added to the body
                        // as timeZone before sending.
                        parmObj.put("timeZone", Utiles.GetGMTzone());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The stored persistence key is set on HttpRestClient before each request.
                    // When the key is null, the request is still sent and only a log line is
                    // written.
                    String kye = MainApplication.getInstance()
                            .getPersistenceKey();
                    Log.i(Tag, "isEdit  " + isEdit + "   isCheckImg  "
                            + isCheckImg);
                    if (isEdit) {
                        if (kye != null) {
                            HttpRestClient.setPersistenceKey(kye);
                        } else {
                            Log.i(Tag, "key 为空");
                        }
                        // Edit mode updates the article given by articleId with PUT. On success it
                        // uploads the pending cover if there is one; otherwise it finishes and, in
                        // callback mode, sets RESULT_CODE_NOTES for AddTravel_chapters.
                        new HttpRestClient(this).putJSON("app/article?id="
                                + getArticleId(), parmObj.toString(),
                                new JsonHttpResponseHandler() {

                                    @Override
                                    public void onSuccess(int statusCode,
                                                          Header[] headers, JSONObject response) {
                                        Log.i(Tag, "  " + response.toString());
                                        // A reply whose body Utiles.ResponseIsSuccessd rejects
                                        // ends silently: no toast is shown and the page stays
                                        // open.
                                        if (Utiles.ResponseIsSuccessd(response)) {
                                            Log.i(Tag, "准备上传图片--  ");
                                            if (isCheckImg) {
                                                Log.i(Tag, "准备上传图片--");
                                                imageUpload("app/article/upload?id="
                                                        + getArticleId());
                                            } else {
                                                Utiles.ShowToast(
                                                        AddTravel_notes.this,
                                                        "保存成功");
                                                if (isCallback()) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(
                                                            getApplicationContext(),
                                                            AddTravel_chapters.class);
                                                    setResult(AddTravel_chapters.RESULT_CODE_NOTES, intent);
                                                }
                                                Log.i("游记修改成功", "");
                                                // In edit mode the activity simply finishes, whereas
                                                // create mode opens the detail screen through
                                                // close().
                                                finish();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode,
                                                          Header[] headers, Throwable throwable,
                                                          JSONObject errorResponse) {
                                        // The server's errorReason is shown only when a JSON error
                                        // body arrives; otherwise the failure shows nothing.
                                        if (errorResponse != null) {
                                            Log.i(Tag, "errorResponse  "
                                                    + errorResponse.toString());
                                            try {
                                                Utiles.ShowToast(AddTravel_notes.this
                                                        , errorResponse.getString("errorReason"));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    } else {
                        Log.i("图片地址", "  " + url);
                        if (kye != null) {
                            HttpRestClient.setPersistenceKey(kye);
                        } else {
                            Log.i(Tag, "key 为空");
                        }
                        // Create mode posts a new article. The new ID is read from data.id in the
                        // response and stored before the upload URL is built, because that URL
                        // needs it.
                        new HttpRestClient(this).postJSON("app/article",
                                parmObj.toString(), new JsonHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode,
                                                          Header[] headers, JSONObject response) {
                                        Log.i("", "游记创建   " + statusCode + "    "
                                                + response.toString());
                                        if (Utiles.ResponseIsSuccessd(response)) {
                                            Log.i(Tag, "  " + isCheckImg);
                                            try {
                                                Data result = new Data(response);
                                                String id = result.getData()
                                                        .getString("id");
                                                setArticleId(id);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (isCheckImg) {
                                                Log.i(Tag, "准备上传图片--");
                                                imageUpload("app/article/upload?id="
                                                        + getArticleId());
                                            } else {
                                                Utiles.ShowToast(
                                                        AddTravel_notes.this,
                                                        "保存成功");
                                                if (isCallback()) {
                                                    Intent intent = new Intent();
                                                    intent.setClass(
                                                            getApplicationContext(),
                                                            AddTravel_chapters.class);
                                                    setResult(AddTravel_chapters.RESULT_CODE_NOTES, intent);
                                                }
                                                Log.i("   保存成功", "");
                                                // Opens the detail screen for the newly created
                                                // article and finishes this activity.
                                                close();
                                            }
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode,
                                                          Header[] headers, Throwable e,
                                                          JSONObject errorResponse) {
                                        if (errorResponse != null) {
                                            Log.i(Tag,
                                                    "---"
                                                            + errorResponse
                                                            .toString());
                                            try {
                                                Utiles.ShowToast(
                                                        AddTravel_notes.this,
                                                        errorResponse
                                                                .getString("errorReason"));
                                            } catch (JSONException e1) {
                                                e1.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        }

    }

    /**
     * 功能描述:图片上传功能函数
     *
     * @param:String 图片上传借口
     */
    private void imageUpload(String uri) {
        // Uploads the file at the static imgPath, which onSave sets from the submitted cover URL,
        // to the given endpoint. On success in edit mode it goes straight to close(). In create
        // mode it shows a toast, sets the callback result when isCallback is true, and then also
        // calls close().
        Log.i(Tag, "  " + getImgPath());
        String key = MainApplication.getInstance().getPersistenceKey();
        if (key != null) {
            HttpRestClient.setPersistenceKey(key);
            Log.i(Tag, "key 不为空");
        } else {
            Log.i(Tag, "key 为空");
        }
        Log.i(Tag, "开始上传图片--");
        new HttpRestClient(this).fileUpload(uri, getImgPath(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Log.i(Tag, " " + response.toString());
                        if (Utiles.ResponseIsSuccessd(response)) {
                            if (isEdit) {
                                close();
                            } else {
                                Utiles.ShowToast(AddTravel_notes.this, "保存成功");
                                if (isCallback()) {
                                    Intent intent = new Intent();
                                    intent.setClass(getApplicationContext(),
                                            AddTravel_chapters.class);
                                    setResult(AddTravel_chapters.RESULT_CODE_NOTES, intent);
                                }
                                Log.i("   游记保存成功", "");
                                if (isEdit) {
                                    finish();
                                } else {
                                    close();
                                }
                            }
                        }
                    }

                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        if (errorResponse != null) {
                            Log.i(Tag, "errorResponse  "
                                    + errorResponse.toString());
                            try {
                                Utiles.ShowToast(AddTravel_notes.this,
                                        errorResponse.getString("errorReason"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 功能描述:游记保存后返回游记编辑详情页面
     *
     * @param:void
     */
    public void close() {
        // Opens Person_UpData_articel with the current article ID in the id extra, then finishes
        // this activity. In create mode that ID is the one stored from the POST response.
        Log.i(Tag, " close " + getArticleId());
        Intent intent = new Intent();
        intent.setClass(AddTravel_notes.this, Person_UpData_articel.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", getArticleId());
        intent.putExtras(bundle);
        startActivity(intent);
        finish();
    }

    /**
     * 功能描述:图片剪切功能
     *
     * @param:Uri
     */
    private void beginCrop(Uri source) {

        // Cropped images go into a dropImg folder under localStoragePath, which is created if
        // missing. isCroppedImage later accepts only paths inside this same folder.
        String sdPath = UpdateServices.localStoragePath + "/dropImg";
        File file = new File(sdPath);
        if (!file.exists()) {
            HttpRestClient.makeDir(file);
        }

        // Each crop gets a new file named by the current time in milliseconds. The URI is kept in
        // the static destination because handleCrop reads the output from there.
        sdPath = sdPath + "/" + System.currentTimeMillis() + ".jpg";
        Log.i("sdPath", "sdPath=" + sdPath);
        destination = Uri.fromFile(new File(sdPath));
        // Uses the platform crop action with a 100:53 aspect ratio, writes the result to
        // destination and returns under request code 6709.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 100);
        intent.putExtra("aspectY", 53);
        intent.putExtra("scale", true);
        intent.putExtra("output", destination);
        startActivityForResult(intent, 6709);
    }

    public static String getImgPath() {
        return imgPath;
    }

    /**
     * Both paths are made canonical so that dot segments and links are resolved before comparing,
     * and a separator is appended to the base so that only entries inside the folder match. With a
     * base of /s/dropImg, /s/dropImg/a.jpg passes; /s/dropImg/../a.jpg resolves to /s/a.jpg and
     * fails, and /s/dropImgX/a.jpg fails for lack of the separator. An IOException while resolving
     * counts as not cropped.
     */
    private static boolean isCroppedImage(String path) {
        try {
            String base = new File(UpdateServices.localStoragePath + "/dropImg").getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static void setImgPath(String imgPath) {
        AddTravel_notes.imgPath = imgPath;
    }

    /**
     * 功能描述:对控件的点击处理
     *
     * @param:void
     */
    private void back() {
        // Finishes only when Utiles.isFastClick reports no rapid repeat, so a double tap on cancel
        // does not act twice.
        if (!Utiles.isFastClick()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // After the default handling, the web view is destroyed and the field cleared, so
        // onDestroy skips its own teardown of the view.
        super.onBackPressed();
        this.finish();
        if (web != null) {
            web.destroy();
            web = null;
        }
    }

    @Override
    protected void onPause() {
        // A pending cover flag is dropped whenever the activity pauses; onSave sets it again when
        // the page's cover is a cropped image.
        isCheckImg = false;
        // Timers are paused while the activity is in the background and resumed in onResume.
        if (web != null)
            web.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i("-----", "AddTravel_notes onDestroy");
        if (web != null) {
            // The view is removed from its container before it is destroyed, and both references
            // are cleared afterwards.
            mWebContainer.removeAllViews();
            web.destroy();
        }
        web = null;
        mWebContainer = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Each resume checks the login. If Utiles.checkLogin fails, a dialog offers the login
        // screen or closes this activity.
        if (!Utiles.checkLogin()) {
            showTokenDialog();
        }
        if (web != null)
            web.resumeTimers();
        super.onResume();
    }

    /**
     * 功能描述:游记背景图片选择
     *
     * @param:String
     */
    @JavascriptInterface
    public void onSelectCover(String setCover) {
        // Stores the requested callback name in the shared callbackFun, then opens the image
        // picker. The chosen image comes back through onActivityResult, beginCrop and handleCrop,
        // which answers this callback.
        if (!Utiles.isFastClick()) {
            callbackFun = JSONParser.getJSONString(setCover, "callback");
            Log.i("callbackFun", callbackFun);
            CropImg.pickImage(this);
        }
    }

    /**
     * 功能描述: 提供用户登陆对话框
     *
     * @param:void
     */
    public void showTokenDialog() {
        // Confirming starts LoginPager without finishing this activity, so onResume checks the
        // login again on return. Cancelling finishes this activity.
        new AlertDialog(this)
                .builder()
                .setTitle("提示：")
                .setMsg("是否要跳转到登录？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(AddTravel_notes.this, LoginPager.class);
                        startActivity(intent);
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddTravel_notes.this.finish();
                    }
                }).show();
    }

    /**
     * 功能描述: 提取编辑数据的日期项
     *
     * @param:JSONObject
     *            数据转换对象
     * @return:void
     */
    public void getData_Date(JSONObject object) {
        // Expects the note JSON to wrap its fields in a data object, and copies data.startTime and
        // data.endTime into date[0] and date[1]. A missing key is logged and leaves that entry
        // unchanged; a null object does nothing.
        JSONObject ob = null;
        if (object != null) {
            try {
                ob = object.getJSONObject("data");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            try {
                date[0] = ob.getString("startTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                date[1] = ob.getString("endTime");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;

    }

    /**
     * 功能描述: 页面加载完毕后请提取页面图片的地址
     *
     * @param: @onLoadWebViewImages(String)
     */
    @JavascriptInterface
    public void onLoadWebViewImages(String parm) {
        // Expects {"imagelist": [url, ...]} and hands each entry to loadImage in order. A JSON
        // error stops the loop at that point, while a malformed URL is caught inside loadImage, so
        // later entries are still processed.
        JSONObject imageList;
        try {
            imageList = new JSONObject(parm);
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
            Log.i("loadImage", "loadImage url = " + url + ",localpath="
                    + new URL(url).getPath());

            // The URL's path part is passed as the local path; for example, a URL whose path is
            // /img/a.jpg passes /img/a.jpg. HttpRestClient.persistenceImage also receives the web
            // view.
            HttpRestClient.persistenceImage(this, url,
                    new URL(url).getPath(), web);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
