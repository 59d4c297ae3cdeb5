/*
 * Provides a WebView with JavaScript enabled and a fixed user agent, which loads app pages and
 * pushes user data into them through a page-side jsbridge object. It records the origin of each
 * non-script URL it loads in pageOrigin. When a page finishes loading and its origin matches,
 * setUserInfo sends UserInfo and then fireWebViewReady through callJs. load falls back to bundled
 * assets when a file URL has no local file, and destroy tears the view down before the platform
 * destroy.
 */
package com.zalmevik.core.ext.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalmevik.MainApplication;
import com.zalmevik.core.config.SystemConfig;
import com.zalmevik.core.service.UpdateServices;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.json.JSONObject;

public class NativeWebView extends WebView {

    //定义UserDataFilledIntl监听对象，
    private UserDataFilledIntl userDataFilledIntl = null;

    // 由应用自身打开的页面来源，仅向该来源的页面填充用户数据
    private String pageOrigin = null;

    public NativeWebView(Context context) {
        super(context);
        // enableJS installs a WebViewClient that init then replaces, so init's client is the one
        // in effect in every constructor.
        enableJS();
        init();
    }

    public NativeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableJS();
        init();
    }

    public NativeWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        enableJS();
        init();
    }

    @TargetApi(21)
    public NativeWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        enableJS();
        init();
    }

   @TargetApi(16)
   @Deprecated
   public NativeWebView(Context context, AttributeSet attrs, int defStyleAttr,
                        boolean privateBrowsing) {
       super(context, attrs, defStyleAttr, privateBrowsing);

       enableJS();
       init();
   }


    /**
     * 加载原生回调接口
     **/
    public UserDataFilledIntl getUserDataFilledIntl() {
        return userDataFilledIntl;
    }
    public void setUserDataFilledIntl(UserDataFilledIntl userDataFilledIntl) {
        this.userDataFilledIntl = userDataFilledIntl;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back first walks the page history, and default key handling runs only when no earlier
        // page remains.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void init() {

        WebSettings setting = getSettings();
        setting.setUserAgentString(SystemConfig.WEB_VIEW_CALL_BACK_TAG);

        setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Returning false keeps every link loading inside this view instead of handing it
                // to another app.
                return false;
            }

            public void onPageFinished(WebView view, String url) {
                if (isAppPage(url)) {
                    setUserInfo();
                }
            }

        });
    }

    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if (host != null && host.length() > 0) {
            return host.toLowerCase(Locale.ROOT);
        }
        String scheme = uri.getScheme();
        return scheme == null ? null : scheme.toLowerCase(Locale.ROOT) + ":";
    }

    private boolean isAppPage(String url) {
        // Before any load, pageOrigin is null, so no user data is pushed.
        if (url == null || pageOrigin == null) {
            return false;
        }
        return pageOrigin.equals(originOf(url));
    }

    public void load(final String url) {
        post(new Runnable() {

            @Override
            public void run() {
                // url must not be null, since startsWith is called on it first.
                if (!url.startsWith("file://")) {
                    loadUrl(url);
                }else{
                    if (null!=url && !("".equals(url))){
                        File file = new File(url.replace("file://",""));
                        if (file.exists()) {
                            loadUrl(url);
                        }else{
                            Log.i("android_asset --  ","file:///android_asset" + url.replace("file://"+ UpdateServices.localStoragePath,""));
                            String assetUrl = "file:///android_asset" + url.replace("file://"+ UpdateServices.localStoragePath,"");
                            // Set here because the two-argument loadUrl is not overridden and
                            // would not update pageOrigin.
                            pageOrigin = originOf(assetUrl);
                            loadUrl(assetUrl,null);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void loadUrl(final String url) {
        // javascript: URLs, such as those from callJs, keep the current page's origin so the check
        // still matches the loaded page.
        if (url != null && !url.startsWith("javascript:")) {
            pageOrigin = originOf(url);
        }
        super.loadUrl(url);
    }

    @Override
    public void pauseTimers() {
    }

    @Override
    public void resumeTimers() {
    }

    /**
     * destory the webview.
     */
    @Override
    public void destroy() {
        try {
            // WebView.onPause is invoked by reflection, and any failure is printed without
            // stopping the teardown.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(this, (Object[]) null);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Loading stops and both clients are detached before clearing, so no onPageFinished or
        // setUserInfo runs mid-teardown. super.destroy comes last.
        stopLoading();
        setWebChromeClient(null);
        setWebViewClient(null);
        clearMatches();
        clearSslPreferences();
        clearFocus();
        clearHistory();
        clearCache(true);
        clearView();
        removeAllViews();

        super.destroy();

    }


    public void callJs(final String function, final String data) {
        // Both values are escaped into single-quoted literals inside a self-invoking function. For
        // example, data it's becomes 'it\'s'. A null argument is concatenated as the text null.
        final String script = "javascript:(function(){jsbridge.callJs('"+escapeJs(function)+"',\'" + escapeJs(data) + "\')})();";
        Log.i("", "callJs=" + script);
        Log.i("callwebView " + function, "  calldata" + data);
        // Posted so that loadUrl runs on the view's thread whichever thread calls callJs.
        post(new Runnable() {

            @Override
            public void run() {
                loadUrl(script);
            }
        });
    }

    // 转义后放入 JS 单引号字符串字面量
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so the backslashes added for quotes and line breaks are
        // not doubled again. For example, a'b becomes a\'b and c:\d becomes c:\\d.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void enableJS (){
        WebSettings setting = getSettings();
        setting.setJavaScriptEnabled(true);
        setting.setUserAgentString(SystemConfig.WEB_VIEW_CALL_BACK_TAG);

        setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                if (isAppPage(url)) {
                    setUserInfo();
                }
            }

        });
    }
    public void setUserInfo() {

        Log.i("setUserInfo","setUserInfo");
        // When no user info is available, only fireWebViewReady is sent, with empty data.
        JSONObject userinfo  = MainApplication.getInstance().getUserInfo();
        if (userinfo != null) {
            Log.i("添加用户数据到浏览器", "userinfo.toString()");
            // Both scripts are posted to the same queue in order, so UserInfo reaches the page
            // before fireWebViewReady.
            callJs("UserInfo", userinfo.toString());
        }
        callJs("fireWebViewReady", "");
    }

}
