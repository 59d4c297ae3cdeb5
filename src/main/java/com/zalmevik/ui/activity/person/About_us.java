/*
 * Shows an about page from a local HTML file in a NativeWebView and hands it JSON data once the
 * page reports it is ready. The page calls onWebViewReady through the object exposed as android;
 * that sets isReady and calls binddata. binddata passes the stored data string to the page's
 * BindData function only when both the flag and the data are present. initData fills that string
 * from a server response that passes Utiles.ResponseIsSuccessd.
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
import com.loopj.android.http.RequestParams;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONObject;

public class About_us extends ZalmeVikActivity implements View.OnClickListener {
    private FrameLayout web_LL;
    private NativeWebView webView;

    /**
     * Set only by the page's callback, so it stays false until the HTML has loaded and called
     * onWebViewReady.
     */
    private boolean isReady = false;
    /**
     * Response JSON as text; it is null until a successful response arrives, and binddata skips
     * the call while it is null.
     */
    private String data;
    private String Tag = "About_us  ";

    public String getData() {
        return data;
    }

    /**
     * Only stores the value and does not push it to the page, so data set after onWebViewReady
     * stays unbound unless that callback runs again.
     */
    public void setData(String data) {
        this.data = data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_base_webview);
        initView();
    }

    private void initData(String url) {
        HttpRestClient.get(url, new RequestParams(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(Tag, " response" + response.toString());
                // Responses that fail this check are logged but not stored, which leaves data
                // unchanged.
                if (Utiles.ResponseIsSuccessd(response)) {
                    setData(response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                Log.i(Tag, " errorResponse" + errorResponse);
            }
        });
    }

    private void initView() {
        TextView title = (TextView) findViewById(R.id.person_title);
        ImageView back = (ImageView) findViewById(R.id.person_img_cancle);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        title.setText("关于我们");
        this.initWebView();
    }

    private void initWebView() {
        web_LL = (FrameLayout) findViewById(R.id.web_container_person);
        // Builds a file URL from the update service's storage directory followed by
        // /html/aboutUS.html.
        String htmlPath = "file://" + UpdateServices.localStoragePath
                + "/html/aboutUS.html";
        webView = new NativeWebView(this);

        webView.load(htmlPath);

        // Exposes this activity to the page as the JavaScript object android; the page can call
        // only methods marked @JavascriptInterface, such as onWebViewReady.
        webView.addJavascriptInterface(this, "android");

        web_LL.addView(webView);
    }

    /**
     * 网页加载完毕后由网页调用，标记就绪并给网页绑定数据
     */
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
        // The parameter is not read; readiness alone triggers binding. WebView calls this method
        // on its own background thread, not the UI thread.
        isReady = true;
        binddata();
    }

    private void binddata() {
        if (isReady && getData() != null) {
            webView.callJs("BindData", getData());
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            // pauseTimers pauses timers for every WebView in the process, not just this one, which
            // is why onResume resumes them.
            webView.pauseTimers();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (webView != null) {
            webView.resumeTimers();
            webView.showContextMenu();
        }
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
    public void onClick(View v) {
        // The back image is the only view given this listener, so any click closes the screen.
        finish();
    }
}
