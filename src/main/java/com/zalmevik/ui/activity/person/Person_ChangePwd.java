/*
 * Shows a password form from locally stored HTML in a WebView and sends its result to the server,
 * either as a password change for the logged-in account or as a password recovery. The mode is
 * fixed in onCreate: any intent extras switch the screen to recovery and keep the "data" extra.
 * After the page is filled, isFilled tells it which mode applies. The complete button asks it for
 * the password through getPassWord. changePassWordSuccess, exposed to the page as "android",
 * receives the form JSON, merges in account or recovery fields, and PUTs it to one of two
 * endpoints, finishing the activity on success.
 */
package com.zalmevik.ui.activity.person;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.UserDataFilledIntl;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the web form and handles the header buttons, and also receives the filled callback from
 * NativeWebView through UserDataFilledIntl.
 */
public class Person_ChangePwd extends ZalmeVikActivity implements View.OnClickListener, UserDataFilledIntl {

    private FrameLayout web_LL;
    private NativeWebView webView;
    /**
     * Set to true only in isFilled and read only by binddata, so nothing is sent to the page
     * before it reports being filled.
     */
    private boolean isReady = false;
    /**
     * Raw extra string; in recovery mode its captcha, userName, tag and area fields are copied
     * into the request.
     */
    private String data = null;
    private String Tag = "Person_ChangePwd  ";
    /**
     * True whenever the intent carries any extras bundle, even one without a "data" key, so data
     * can still be null in recovery mode.
     */
    private Boolean isRecover = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_base_webview);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            data = bundle.getString("data");
            isRecover = true;
            Log.i(Tag, "我是传进的数据 " + data);
        }
        // When a persisted key exists, it is passed to Utiles.login before the views are built.
        String key = MainApplication.getInstance().getPersistenceKey();
        if (key != null) {
            Utiles.login(key, this);
        }
        initView();

    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.person_title);
        TextView complete = (TextView) findViewById(R.id.person_text_complete);
        ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
        ImageView setting = (ImageView) findViewById(R.id.person_img_setting);

        setting.setVisibility(View.GONE);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
        complete.setOnClickListener(this);
        complete.setVisibility(View.VISIBLE);
        // The title text differs between recovery and change mode.
        if (isRecover) {
            title.setText("重置密码");
        } else {
            title.setText("修改密码");
        }
        initWebView();
    }

    private void initWebView() {
        web_LL = (FrameLayout) findViewById(R.id.web_container_person);
        webView = new NativeWebView(this);
        // The page path is built from the local storage path plus the html folder and loaded as a
        // file URL.
        webView.load("file://" + UpdateServices.localStoragePath + "/html/user_editPassword.html");
        // Registers this activity as the page's "android" object, so its JavascriptInterface
        // methods can be called from the page's script.
        webView.addJavascriptInterface(this, "android");
        // Makes NativeWebView call back isFilled on this activity.
        webView.setUserDataFilledIntl(this);
        web_LL.addView(webView);
    }

    /**
     * Called by the page once it is ready; pushes the user info into the page through setUserInfo.
     */
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
        webView.setUserInfo();
    }

    /**
     * 页面读取完成，开始获取webview给的值
     * 如果是修改，从userData拿到表单数据
     * 如果是重置，传递表单数据
     * 开始请求修改密码接口
     */
    @JavascriptInterface
    public void changePassWordSuccess(final String parm) {
        Log.i(Tag, " changePassWordSuccess");
        // Change mode: the request is the page JSON plus the stored account's userName and area.
        if (!isRecover) {
            JSONObject userdata = MainApplication.getInstance().getUserInfo();
            JSONObject account = null;
            try {
                account = userdata.getJSONObject("account");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(Tag + "   Userdata", "---  " + userdata.toString());
            String name = null;
            String area = null;
            try {
                account.getString("type");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                name = account.getString("userName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The page's JSON is the base object; put replaces any userName key the page already
            // sent with the account's name.
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(parm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                jsonObject.put("userName", name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                area = account.getString("area");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request always carries an area key: a missing area (getString threw, area stays
            // null) or an empty one both become "", otherwise the account's value is used.
            if (area != null && !area.equals("")) {
                try {
                    jsonObject.put("area", area);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    jsonObject.put("area", "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Log.i(Tag, "这是要传递的数据");
            // Sends the merged JSON with PUT to the password update endpoint.
            new HttpRestClient(this).putJSON("app/account/updatePwd", jsonObject.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(Tag, "" + response.toString());
                    // The activity closes only when Utiles.ResponseIsSuccessd accepts the body;
                    // otherwise it stays open and shows no toast.
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(Person_ChangePwd.this, "修改成功,下次请用新密码登录");
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // A failure without a JSON body shows nothing; with one, its errorReason field
                    // is shown as a toast.
                    if (errorResponse != null) {
                        Log.i(Tag, "" + errorResponse.toString());
                        try {
                            Utiles.ShowToast(Person_ChangePwd.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // Recovery mode: the page's JSON is the base and the recovery fields are added to it.
            JSONObject olddata = null;
            try {
                olddata = new JSONObject(parm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // When data is present, captcha, userName, tag and area are read from it with
            // Js_Native.getJSONString and replace any same-named keys from the page.
            if (data != null) {
                try {
                    olddata.put("captcha", Js_Native.getJSONString(data, "captcha"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    olddata.put("userName", Js_Native.getJSONString(data, "userName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    olddata.put("tag", Js_Native.getJSONString(data, "tag"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    olddata.put("area", Js_Native.getJSONString(data, "area"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Sends the recovery request with PUT to the forget endpoint; success and failure are
            // handled the same way as in change mode.
            new HttpRestClient(this).putJSON("app/account/forget", olddata.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(Tag, "response  " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(Person_ChangePwd.this, "找回成功，请输入新密码");
                        finish();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        try {
                            Log.i(Tag, errorResponse.toString());
                            Utiles.ShowToast(Person_ChangePwd.this, errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * Finishes the activity.
     */
    public void close() {
        finish();
    }

    /**
     * Sends data to the page's getSource function only after isFilled has set isReady and only
     * when data is non-null.
     */
    private void binddata() {
        if (isReady) {
            if (getData() != null) {
                webView.callJs("getSource", getData());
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
        // Complete asks the page to run getPassWord with an empty argument, which starts the
        // submit flow; back closes without sending anything.
        if (v.getId() == R.id.person_text_complete) {
            webView.callJs("getPassWord", "");
        }else if(v.getId() == R.id.person_img_cancle){
            finish();
        }
    }

    @Override
    protected void onPause() {
        // Pauses WebView timers while the activity is in the background and resumes them when it
        // returns; WebView timers are shared by every WebView in the process.
        if (webView != null)
            webView.pauseTimers();
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (webView != null)
            webView.resumeTimers();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void isFilled() {
        isReady = true;
        if (isRecover) {
            webView.callJs("isRecover", "");
        }else {
            webView.callJs("getSource", "");
        }
    }
}
