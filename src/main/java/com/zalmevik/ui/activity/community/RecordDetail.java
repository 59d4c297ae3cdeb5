/*
 * Shows an article's comment page: a locally stored HTML page in a NativeWebView that the activity
 * fills from three GET requests and serves through methods exposed to JavaScript under the name
 * "android". The article content, its comments and its praise list arrive in any order and are
 * merged into one shared JSON object, which goes to the page's BindData once the page is ready and
 * all three keys are present. Page actions (saving or deleting a comment, toggling praise, opening
 * a profile, the praise list or all comments, loading images) run HTTP calls or start activities,
 * and answer through the callback name the page passed. Lifecycle hooks pause, rebuild or destroy
 * the WebView, and the flags set in onPause decide whether onResume and onWebViewReady reload data
 * or replay the last call.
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
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class RecordDetail extends ZalmeVikActivity implements View.OnClickListener {

    private String Tag = "RecordDetail";
    private FrameLayout mWebContainer;
    private NativeWebView webView;
    /**
     * The praise, content and comment data of this activity's article.
     */
    private JSONObject globalInitDataObject = null;// 存储初始化页面需要传递给js的数据
    /**
     * Index order is fixed: keys[0] holds the praise JSONArray, keys[1] the article detail object
     * and keys[2] the comment object; loaddata stores each reply under its index and
     * containsALLKeyObject checks all three.
     */
    private static String[] keys = new String[]{"praiseData", "data", "commentData"};//为了区分其中保存的值分别是 点赞 内容 和评论
    /**
     * Static and only ever set to true (in onPause and onWebViewReady), so once set it stays true
     * for later instances of this activity in the same process.
     */
    private static boolean isReady = false;// 判断js是否已经绑定好
    /**
     * Logged-in user's id from the MainApplication user info; stays 0 when no user info exists,
     * and 0 turns off deleteMyComment.
     */
    private static int personId = 0;
    /**
     * Callback name and result field name from the page's latest call; request handlers copy them
     * into finals first, so a later page call can't change where an earlier reply goes.
     */
    private String CallbackName = "";
    /**
     * Last JS method and argument passed to setLastCallJs; onWebViewReady replays them when the
     * page reports ready again with no reload pending.
     */
    private String methodName;
    private String jsonData;
    private String CallBackValueName = "";
    private static RectImageView cancel;
    /**
     * Taken from the launching intent's "id" extra and stays null without extras; sent as the id
     * of every request and passed on to the activities opened from here.
     */
    private String articleId = null;
    private TextView titleTV = null;
    /**
     * Comment picked in deleteMyComment, held until the confirm dialog's positive button hands it
     * to deleComment.
     */
    private String commentId;
    /**
     * Cleared by the first onPause that finds a WebView; while true, onWebViewReady sends user
     * info and binds the data.
     */
    private boolean isFirstVisit = true;
    /**
     * Set by every onPause and cleared in onResume or onWebViewReady; marks a return from the
     * background.
     */
    private boolean checkIsBack = false;
    /**
     * Set when toPage opens the full comment list, so the next onResume after a pause reloads all
     * three requests and shows comments added there.
     */
    private boolean isJumpAll = false;

    /**
     * Order matters: articleId must be read before loaddata sends it, and init creates the WebView
     * that initWV loads; the requests start last so their replies find a WebView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_native_webview);
        Log.i(Tag, "进入");
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            articleId = b.getString("id");
            Log.i(Tag, "Loaddata  " + articleId + "  数据");
        }
        init();
        initWV();
        loaddata();
    }

    /**
     * A WebView released after an earlier pause is rebuilt, which reloads the page. Otherwise the
     * paused JavaScript timers are resumed, after reloading all data when the user went to the
     * full comment list since the last pause.
     */
    @Override
    protected void onResume() {
        if (!isFirstVisit && webView == null) {
            initWebView();
        } else {
            Log.i(Tag, "加载数据");
            if (checkIsBack) {
                if (isJumpAll) {
                    loaddata();
                    isJumpAll = false;
                }
                checkIsBack = false;
            }
            webView.resumeTimers();
        }


        super.onResume();
    }

    /**
     * pauseTimers pauses JavaScript timers for every WebView in the process, not just this one;
     * the flags set here steer the next onResume and onWebViewReady.
     */
    @Override
    protected void onPause() {
        if (webView != null) {
            webView.pauseTimers();
            isFirstVisit = false;
        }

        Log.i(Tag, "pause数据");
        checkIsBack = true;
        isReady = true;
        super.onPause();
    }

    /**
     * Drops the WebView and its container; the null container also stops combineData and the
     * praise failure handler from rebuilding a WebView for a finished activity.
     */
    @Override
    protected void onDestroy() {
        Log.i("RecordDetail", "Destory");

        super.onDestroy();
        mWebContainer.removeAllViews();
        if (webView != null) {
            webView.destroy();
        }
        webView = null;
        mWebContainer = null;
        setContentView(R.layout.null_layout);
    }

    /**
     * Loads the comment page from the app's local storage path and registers this activity as the
     * "android" object the page calls.
     */
    private void initWV() {
        webView.load("file://" + UpdateServices.localStoragePath + "/html/article_comments.html");
        webView.addJavascriptInterface(this, "android");
    }

    /**
     * 设置最后一个js方法属性
     *
     * @param methodName
     * @param jsonData
     */
    private void setLastCallJs(String methodName, String jsonData) {
        // Kept so onWebViewReady can repeat the last bind when the page reloads in place.
        this.methodName = methodName;
        this.jsonData = jsonData;
    }

    /**
     * 绑定资源
     */
    private synchronized void combineData(JSONArray initJsobj, String key) {
        // Used for the praise list. The value is stored first so nothing is lost while the page
        // isn't ready; once isReady is set and all three keys exist, the merged object is
        // remembered for replay and sent to BindData.
        addGlobalInitDataObject(initJsobj, key);
        // After onDestroy there is no container to rebuild the WebView in, nor a page to bind.
        if (webView == null && mWebContainer != null) {
            initWebView();
        }
        if (isReady && containsALLKeyObject()) {
            setLastCallJs("BindData", getGlobalInitDataObject().toString());
            if (getGlobalInitDataObject() != null && webView != null) {
                webView.callJs("BindData", getGlobalInitDataObject().toString());
            }
        }
    }

    /**
     * 绑定资源
     */
    private synchronized void combineData(JSONObject initJsobj, String key) {
        // Same merge as the array overload, used for the article and comment objects, but without
        // rebuilding the WebView; an exception from callJs, such as on a null webView, is caught
        // and printed.
        addGlobalInitDataObject(initJsobj, key);
        if (isReady && containsALLKeyObject()) {
            Log.i("combineData", "==========");
            setLastCallJs("BindData", getGlobalInitDataObject().toString());
            try {
                webView.callJs("BindData", getGlobalInitDataObject().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * JSONObject.get throws JSONException for a missing key, so the result is true only when all
     * three keys were stored. Example: with praise and article stored but comments still in
     * flight, the "commentData" lookup throws, the result is false and binding waits.
     */
    private boolean containsALLKeyObject() {
        boolean result = true;
        if (getGlobalInitDataObject() != null) {
            for (String key : keys) {
                try {
                    if (getGlobalInitDataObject().get(key) == null) {
                        result = false;
                    }
                } catch (JSONException e) {
                    result = false;
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Created lazily so callers never get null; synchronized so all reply handlers share one
     * instance.
     */
    public synchronized JSONObject getGlobalInitDataObject() {
        if (globalInitDataObject == null) {
            globalInitDataObject = new JSONObject();
        }
        return globalInitDataObject;
    }

    public synchronized void clearGlobalInitDataObject() {
        if (globalInitDataObject != null) {
            Iterator<String> iterator = globalInitDataObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                globalInitDataObject.remove(key);
            }
        }
    }

    /**
     * JSONObject.put replaces an earlier value under the same key, so a reload overwrites stale
     * data instead of adding to it.
     */
    public void addGlobalInitDataObject(JSONArray globalInitDataObject, String key) {
        try {
            getGlobalInitDataObject().put(key, globalInitDataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addGlobalInitDataObject(JSONObject globalInitDataObject, String key) {
        try {
            getGlobalInitDataObject().put(key, globalInitDataObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fires three independent GET requests with the same id parameter; each accepted reply passes
     * its "data" field to combineData under its key. On a first load a failed or rejected request
     * is only logged, so BindData never goes out; on reloads the keys kept from earlier replies
     * let every fresh reply rebind at once.
     */
    private void loaddata() {
        final RequestParams rp = new RequestParams();
        rp.put("id", articleId);
        HttpRestClient.get("app/data/article/detail", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers,
                                  JSONObject response) {
                Log.i(Tag, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    try {
                        combineData(response.getJSONObject("data"), keys[1]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Log.i(Tag, "请求失败" + errorResponse);
            }
        });
        HttpRestClient.get("app/comment/article", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers,
                                  JSONObject response) {
                Log.i(Tag, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    try {
                        combineData(response.getJSONObject("data"), keys[2]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Log.i(Tag, "请求失败");
            }
        });
        HttpRestClient.get("app/praise/article", rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode,
                                  Header[] headers,
                                  JSONObject response) {
                Log.i(Tag, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    try {
                        // The praise reply's data is an array, hence the JSONArray overload, which
                        // can also rebuild a released WebView.
                        combineData(response.getJSONArray("data"), keys[0]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Log.i(Tag, "请求失败");
            }
        });
    }

    /**
     * mWebContainer must be set before initWebView adds the new WebView to it.
     */
    private void init() {
        titleTV = (TextView) findViewById(R.id.title);
        titleTV.setText("游记评论");
        cancel = (RectImageView) findViewById(R.id.titlebar)
                .findViewById(R.id.cancel);
        cancel.setImageResource(R.drawable.back_top);
        mWebContainer = (FrameLayout) this.findViewById(R.id.web_container);
        JSONObject obj = MainApplication.getInstance().getUserInfo();
        if (obj != null) {
            try {
                // A missing or non-numeric id leaves personId at its previous value, which, being
                // static, may come from an earlier instance.
                personId = obj.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        initWebView();
        initEvent();
    }

    /**
     * Builds a fresh WebView, adds it to the container and loads the page; used at start and
     * whenever the WebView was released, so the container must still exist.
     */
    private void initWebView() {
        webView = new NativeWebView(this);
        mWebContainer.addView(webView);
        initWV();
    }

    private void initEvent() {
        cancel.setOnClickListener(this);

    }

    /**
     * Only records the callback; nothing is sent back to the page here.
     */
    @JavascriptInterface
    public void onShowAllComment(String s) {
        // The page's callback name is kept in a field; the requests that follow answer through
        // their own copies of it.
        CallbackName = Js_Native.getJSONString(s, "callback");
        CallBackValueName = "";
        Log.i("onShowAllComment", "调用成功");
    }

    /**
     * Guarded by Utiles.isFastClick so a double tap doesn't open the list twice; the full comment
     * list gets the same article id, and isJumpAll makes the resume after returning reload the
     * data.
     */
    @JavascriptInterface
    public void toPage(String parm) {
        if (!Utiles.isFastClick()) {
        Log.i("RD_topage", "调用成功");
        Bundle mbundle = new Bundle();
        mbundle.putString("id", articleId);
        Intent it = new Intent(getApplicationContext(),
                ArticleAllComents.class);
        it.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        it.putExtras(mbundle);
        startActivity(it);
        isJumpAll = true;
        }
    }

    /**
     * Posts the page's comment to app/comment/article/<articleId>. Example:
     * {"callback":"cb","commentContent":"hi","toUserId":"12"} sends
     * {"content":"hi","replyAuthorId":12} and on success calls cb with
     * {"isSuccess":"true","data":<reply data>}; toUserId "0" leaves replyAuthorId out, making a
     * plain comment.
     */
    @JavascriptInterface
    public void onSaveComment(String parm) {
        Log.i(Tag, "onSaveComment   " + parm);
        CallbackName = Js_Native.getJSONString(parm, "callback");
        String comment = Js_Native.getJSONString(parm, "commentContent");
        CallBackValueName = "isSuccess";
        final String callback = CallbackName, valueName = CallBackValueName;
        JSONObject dat = new JSONObject();
        try {
            dat.put("content", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A toUserId that isn't an integer makes Integer.valueOf throw NumberFormatException
        // before anything is sent.
        int toid = Integer.valueOf(Js_Native.getJSONString(parm, "toUserId"));
        if (toid != 0) {
            try {
                dat.put("replyAuthorId", toid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.i("保存的Comments内容", "" + dat.toString());
        final HttpRestClient mHttpRestClient = new HttpRestClient(RecordDetail.this);
        mHttpRestClient.postJSON("app/comment/article/" + articleId, dat.toString(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                Log.i("response  +++", response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    // org.json's put with a null value removes the key, so a reply without a
                    // "data" object gives the page only isSuccess.
                    JSONObject object = null;
                    try {
                        object = response.getJSONObject("data");
                    } catch (JSONException e) {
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
                    // View.post runs callJs on the UI thread.
                    if (webView != null) webView.post(new Runnable() {

                        @Override
                        public void run() {
                            webView.callJs(callback, BigObject.toString());
                        }
                    });
                }

            }

            // The page gets isSuccess false, and the server's errorReason is shown when the error
            // body has one.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                if (webView != null) webView.callJs(callback, Js_Native.StringTOJsonObject(
                        valueName, "false"));
                if (errorResponse != null) {
                    try {
                        Utiles.ShowToast(RecordDetail.this,
                                errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        });
    }


    /**
     * Expects {"imagelist":[...]} and hands each URL to loadImage in order; a missing or non-array
     * imagelist throws JSONException and stops the batch, while a bad single URL is handled in
     * loadImage and the loop goes on.
     */
    @JavascriptInterface
    public void onLoadWebViewImages(String params) {
        JSONObject jsonData;
        try {
            jsonData = new JSONObject(params);
            if (jsonData != null) {
                JSONArray itemJSON = jsonData.getJSONArray("imagelist");
                for (int n = 0; n < itemJSON.length(); n++) {
                    loadImage(itemJSON.getString(n));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The URL's path is passed to HttpRestClient.persistenceImage as the local path, together with
     * the WebView; e.g. an URL with path /img/a.jpg gives local path /img/a.jpg. A malformed URL
     * is printed and skipped.
     */
    private void loadImage(String url) {
        try {
            Log.i("loadImage", "loadImage url = " + url
                    + ",localpath=" + (new URL(url)).getPath());
            HttpRestClient.persistenceImage(this, url,
                    (new URL(url)).getPath(), webView);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Praise record id from the last successful praise, read back through getId when the success
     * reply is built.
     */
    private String Id;

    /**
     * A fast repeat click is ignored and gets no reply. Favorite "true" creates a praise with POST
     * app/praise/article/<articleId>; the other branch removes the praise whose id the page passes
     * as praisedId.
     */
    @JavascriptInterface
    public void onToggleFavorite(String parmms) {
        Log.i(Tag + "onToggleFavorite", "  调用成功" + parmms);
        if (!Utiles.isFastClick()) {
        CallbackName = Js_Native.getJSONString(parmms, "callback");
        CallBackValueName = "favorite";
        final String callback = CallbackName, valueName = CallBackValueName;
        String isPraised = Js_Native.getJSONString(parmms, "favorite");
        // Compared as a string, so any value other than "true", including "false", takes the
        // removal branch.
        if (isPraised.equals("true")) {
            final HttpRestClient mHttpRestClient = new HttpRestClient(RecordDetail.this);
            mHttpRestClient.postJSON("app/praise/article/" + articleId,
                    null, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode,
                                              Header[] headers, JSONObject response) {
                            Log.i(Tag, "点赞成功   " + response.toString());
                            String praisedId = null;
                            // On success the heart is switched on first, then the new praise id is
                            // stored and sent with isSuccess true; this reply uses the key
                            // isSuccess, while failure replies use the key favorite.
                            if (Utiles.ResponseIsSuccessd(response)) {
                                try {
                                    // A reply without data.id leaves praisedId null, and the page
                                    // then gets isSuccess true with no praisedId key.
                                    praisedId = response.getJSONObject("data").getString("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (webView != null) webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        webView.callJs("clickHeart", Js_Native.StringTOJsonObject("success", "true"));
                                    }
                                });
                                setId(praisedId);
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
                                            jsobj.put("praisedId", getId());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        webView.callJs(callback, jsobj.toString());
                                    }
                                });
                            }

                        }

                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, Throwable throwable,
                                              JSONObject errorResponse) {
                            Log.i(Tag, " 失败");
                            // The WebView is rebuilt if it was released while the request was in
                            // flight, unless the activity is already destroyed.
                            if (webView == null && mWebContainer != null) {
                                initWebView();
                            }
                            // The callback gets favorite false and clickHeart gets success false,
                            // so the page shows the praise as not given; errorReason is shown when
                            // present.
                            if (webView != null) webView.post(new Runnable() {

                                @Override
                                public void run() {
                                    webView.callJs(callback, Js_Native
                                            .StringTOJsonObject(valueName,
                                                    "false"));
                                }
                            });

                            if (webView != null) webView.post(new Runnable() {

                                @Override
                                public void run() {
                                    webView.callJs("clickHeart",
                                            Js_Native.StringTOJsonObject("success",
                                                    "false"));
                                }
                            });
                            if (errorResponse != null) {
                                try {
                                    Utiles.ShowToast(
                                            RecordDetail.this,
                                            errorResponse
                                                    .getString("errorReason"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });


        } else {
            // Removal uses the praise id the page sends, not the Id stored on creation.
            String praiseId = Js_Native.getJSONString(parmms, "praisedId");
            final HttpRestClient mHttpRestClient = new HttpRestClient(RecordDetail.this);
            mHttpRestClient.post("app/praise/article?id=" + praiseId, null, new JsonHttpResponseHandler() {
                // On success the callback gets favorite true while clickHeart gets success false,
                // switching the heart off.
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(Tag, "取消成功");
                    if (webView != null) webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.callJs(callback, Js_Native.StringTOJsonObject(valueName, "true"));
                        }
                    });
                    if (webView != null) webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.callJs("clickHeart", Js_Native.StringTOJsonObject("success", "false"));
                        }
                    });


                }

                // A failed removal answers favorite false and, unlike a failed creation, leaves
                // clickHeart alone.
                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    {
                        Log.i(Tag, " 失败");
                        if (webView != null) webView.post(new Runnable() {

                            @Override
                            public void run() {
                                webView.callJs(callback, Js_Native
                                        .StringTOJsonObject(valueName,
                                                "false"));
                            }
                        });

                        if (errorResponse != null) {
                            try {
                                Utiles.ShowToast(
                                        RecordDetail.this,
                                        errorResponse
                                                .getString("errorReason"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }}

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    /**
     * DeleteTxt is called on the page first. personId "-1" opens Community_praisePage for this
     * article; another id opens that person's homepage, except when it equals the logged-in id
     * from Utiles.GetPersonId, where nothing opens. With no logged-in id the homepage opens
     * without any id check.
     */
    @JavascriptInterface
    public void toHisHome(String parm) {
        webView.callJs("DeleteTxt", "");
        String id = Js_Native.getJSONString(parm, "personId");
        if (id != null && "-1".equals(id)) {
            Intent i = new Intent();
            i.setClass(this, Community_praisePage.class);
            Bundle b = new Bundle();
            b.putString("id", articleId);
            i.putExtras(b);
            startActivity(i);
        } else {
        String personID = Utiles.GetPersonId();
        if (personID != null) {
            if (id != null && !id.equals(personID)) {
                Intent i = new Intent();
                i.setClass(this, Person_OtherHomepage.class);
                Bundle b = new Bundle();
                b.putString("id", id);
                i.putExtras(b);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else {
            Intent i = new Intent();
            i.setClass(this, Person_OtherHomepage.class);
            Bundle b = new Bundle();
            b.putString("id", id);
            i.putExtras(b);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }}

    /**
     * On the first visit user info goes to the page through callJsUserInfo, binding is enabled and
     * whatever is already complete is bound. After a pause all three requests are reloaded
     * instead, and their replies rebind; otherwise the last call remembered by setLastCallJs is
     * repeated, so a reloaded page gets its data back.
     */
    @JavascriptInterface
    public void onWebViewReady(String params) {
        if (isFirstVisit) {
            callJsUserInfo(webView);
            isReady = true;
            combineData();
        }
        if (checkIsBack) {
            loaddata();
            checkIsBack = false;
        } else {
            if (methodName != null && jsonData != null) {
                webView.callJs(methodName, jsonData);
            }
        }
    }

    /**
     * 绑定资源
     */
    private synchronized void combineData() {
        // Unlike the two overloads, nothing is stored for replay here.
        if (isReady && containsALLKeyObject()) {
            Log.i("Bindata 评论", "  " + getGlobalInitDataObject().toString());
            webView.callJs("BindData", getGlobalInitDataObject().toString());
        }
    }

    /**
     * Only the logged-in author may delete: personId must be non-zero and equal the page's
     * personId. Example: logged-in user 7 sending {"personId":"7","commentId":"55"} gets the
     * confirm dialog for comment 55, while personId "8" is ignored; a non-numeric personId makes
     * Integer.valueOf throw first.
     */
    @JavascriptInterface
    public void deleteMyComment(String parm) {
        Log.e(Tag, " deleteMyComment  " + parm);
        int pId = Integer.valueOf(Js_Native.getJSONString(parm, "personId"));
        String cId = Js_Native.getJSONString(parm, "commentId");
        if (personId != 0 && personId == pId) {
            webView.callJs("DeleteTxt", "");
            commentId = "" + cId;
            showTokenDialog();
        }
    }

    /**
     * Only the positive button deletes, passing the commentId field set by deleteMyComment; the
     * negative button's handler does nothing.
     */
    public void showTokenDialog() {
        new AlertDialog(this).builder().setTitle("提示")
                .setMsg("确定要删除吗？")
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
     * On success the page's deleteComment gets the commentId field as read when the reply arrives,
     * and a toast confirms; a failure only shows the server's errorReason when present.
     */
    private void deleComment(String cid) {
        if (commentId != null) {
            HttpRestClient.post("app/comment/delete?id="
                    + cid, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.e(Tag, " deleComment+response " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        if (webView != null) webView.post(new Runnable() {
                            @Override
                            public void run() {
                                webView.callJs("deleteComment",
                                        Js_Native.StringTOJsonObject("commentId", commentId));
                            }

                        });
                        Utiles.ShowToast(RecordDetail.this, "删除成功");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers,
                                      Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        try {
                            Utiles.ShowToast(RecordDetail.this,
                                    errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

        }
    }

    /**
     * The WebView is destroyed and nulled before finishing, so reply handlers that check webView
     * skip calls into the dead page and onDestroy has nothing left to destroy.
     */
    @Override
    public void onBackPressed() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onBackPressed();
    }

    /**
     * Only the title bar's back button uses this listener; a click finishes the activity unless
     * Utiles.isFastClick reports a repeat.
     */
    @Override
    public void onClick(View v) {
        if (!Utiles.isFastClick()) {
            finish();
        }
    }


}
