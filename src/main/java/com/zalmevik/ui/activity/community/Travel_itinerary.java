/*
 * Shows one travel itinerary in a web view and lets the user close the screen. onCreate reads an
 * id and an index from the launching intent, starts the itinerary request, then adds a
 * NativeWebView that loads a local HTML page and exposes this activity to it under the name
 * "android". The server response (stored in data) and the page's ready call (which sets isReady)
 * can come in either order. Each one ends by calling bindata, which sends the JSON to the page
 * only once both are present.
 */
package com.zalmevik.ui.activity.community;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这是行程单页面
 */

public class Travel_itinerary extends ZalmeVikActivity implements View.OnClickListener{

    private FrameLayout web_LL;
    private NativeWebView webView;
    /**
     * Stays null when the intent has no "id" extra; Initdata then sends no request, so the page
     * never receives data.
     */
    private String TravleId=null;
    private String Tag="Travel_itinerary  ";
    private String data=null;
    private boolean isReady=false;
    /**
     * Copied into the response JSON under the key "index" before the JSON is handed to the page.
     */
    private String Index=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.travel_itinerary_layout);

        Bundle bdl=this.getIntent().getExtras();

        if(bdl!=null)
        {
           TravleId=bdl.getString("id");
           Index=bdl.getString("index");
        }

        // The request may start before the web view exists; bindata touches webView only after
        // isReady, which the loaded page itself sets, so this order is fine.
        Initdata();
        InitView();
    }

    private void  InitView()
    {
        web_LL=(FrameLayout)this.findViewById(R.id.web_ll);
        initWebView();
        ImageView close=(ImageView)this.findViewById(R.id.travel_cloase);

        close.setOnClickListener(this);


    }

    private void initWebView()
    {
        webView = new NativeWebView(this);
        web_LL.addView(webView);

            //向js提供方法
        webView.addJavascriptInterface(this,"android");


        //加载本地存储中的行程单页
        webView.load("file://" + UpdateServices.localStoragePath + "/html/journey_android.html");
    }



    /**
     * 调取行程单数据
     */
    private void Initdata()
    {
        if(TravleId!=null) {
            // The id is appended to the query string exactly as received.
            HttpRestClient.get("app/article/itinerary?id=" + TravleId, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    // Responses that Utiles.ResponseIsSuccessd rejects are dropped without a log,
                    // and data stays null.
                    if (Utiles.ResponseIsSuccessd(response))
                    {
                        try {
                            // With a null Index, org.json's put removes the "index" key instead of
                            // adding it; a failed put is only printed, and the JSON is still sent.
                            response.put("index",Index);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        data = response.toString();

                        bindata();
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        Log.i(Tag, "  " + errorResponse.toString());
                    }
                }
            });
        }
    }
    private void bindata()
    {
        // Both conditions are needed: the response may arrive before the page can take it, or the
        // page may be ready before any data exists.
        if(isReady && data!=null) {
            Log.i("行程单", "  " + data);
            webView.callJs("BindData", data);
        }
    }

    /**
     * WebView calls JavaScript interface methods off the UI thread; the argument is ignored.
     */
    @JavascriptInterface
    public void onWebViewReady(String parm)
    {
        // Run on the UI thread, where the response also arrives, so the two flags are read and set
        // in one order. Set before bindata so that, if the data already arrived, it is pushed now.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isReady=true;
                bindata();
            }
        });
    }


    @Override
    public void onClick(View v) {
        // The close image is the only view registered with this listener.
        switch (v.getId())
        {
            case R.id.travel_cloase:
                this.close();
                break;
        }
    }
    public void close()
    {
        this.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
