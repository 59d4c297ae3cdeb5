/*
 * Shows one map location in a web page that is loaded from local storage and driven through a
 * JavaScript bridge. The intent extras are turned into a JSON payload in setData, and the page
 * tells the activity through onWebViewReady when it can accept that payload. bindData runs from
 * both places and pushes the data only when the page is ready and the payload exists, so the data
 * arrives whichever event comes second. The back button closes the activity.
 */
package com.zalmevik.ui.activity.community;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.domain.article.LocationData;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLocation extends ZalmeVikActivity implements View.OnClickListener{
    private Bundle locationData = null;
    private LocationData ld = null;
    private NativeWebView webView;
    private boolean isReady = false;
    private boolean isMoreLocation = false;
    private String Tag = "  SelectLocation ";
    private String GatherIdData = null;
    private FrameLayout web_LL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectlocation_page);
        Bundle b = this.getIntent().getExtras();
        // Without extras, no payload is built and the page is never sent any data.
        if(b!=null) {
            isMoreLocation = b.getBoolean("isMore");
            ld = new LocationData();
            ld.setLocationName(b.getString("Lname"));
            ld.setLatitude(b.getString("gpsX"));
            ld.setLongitude(b.getString("gpsY"));
            Log.i(Tag, "   gpsX " + ld.getLatitude() + "    gpsY  " + ld.getLongitude());
            // This runs before initView, so webView is still null here; the call does nothing yet
            // because isReady is false.
            setData();
        }

        initView();
    }
    /**
     * 控件初始化
     */
    private void initView(){
        //返回按钮
        RectImageView cancle = (RectImageView) findViewById(R.id.cancel);
        cancle.setVisibility(View.VISIBLE);
        cancle.setImageResource(R.drawable.back_top);
        cancle.setOnClickListener(this);
        //标题设置
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("查看位置");

        web_LL = (FrameLayout) findViewById(R.id.web_LL);
        initWebView();
    }

    /**
     * 创建webView
     */
    private void initWebView() {
        webView = new NativeWebView(this);
        // Registers this activity under the name "android", so the page's script can call
        // onWebViewReady.
        webView.addJavascriptInterface(this, "android");
        // The load is posted to run after the view is attached, which happens on the next line.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.load("file://" + UpdateServices.localStoragePath + "/html/show_local_android.html");
            }
        });
        web_LL.addView(webView);
    }
    private void back()
    {
        if (!Utiles.isFastClick())
        {
            finish();
        }
    }
    //控件单击事件监听
    @Override
    public void onClick(View v) {
        finish();
    }
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        isReady = true;
        bindData();
    }
    public void setData(){
        JSONObject Bdata = new JSONObject();
        JSONArray array = new JSONArray();
        // When "isMore" is true, no point is added and the page receives the empty object "{}".
        if(!isMoreLocation){
            JSONObject object = new JSONObject();
            try {
                // The "gpsX" extra was stored as latitude and "gpsY" as longitude, so the keys go
                // back out under their original names.
                object.put("gpsX", ld.getLatitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                object.put("gpsY", ld.getLongitude());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                object.put("address", ld.getLocationName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
            try {
                Bdata.put("data", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        GatherIdData = Bdata.toString();
        bindData();
    }
    private void bindData() {
        // Both conditions are needed: callJs before the page reports ready, or with no payload, is
        // skipped.
        if (isReady && GatherIdData != null) {
            webView.callJs("BindData", GatherIdData);
        }

    }


}
