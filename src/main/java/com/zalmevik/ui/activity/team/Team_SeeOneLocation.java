/*
 * Shows on a local map page where one person, or a person who shared a location, is, along with
 * positions from a location broadcast. onCreate registers a receiver for location updates, reads
 * the member id and type from the launch extras and fetches that person's location, tagging the
 * response with the type before bindData hands it to the page's BindData. Each broadcast with a
 * non-zero position becomes a gpsX/gpsY object sent through setLocation. Both pushes wait for the
 * page to call onWebViewReady, and the receiver is unregistered in onDestroy.
 */
package com.zalmevik.ui.activity.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看同一个人的,或者一群人的地理位置
 */
public class Team_SeeOneLocation extends ZalmeVikActivity implements View.OnClickListener
{
    private NativeWebView webView;
    private FrameLayout webll;
    /**
     * Latest broadcast position as gpsX/gpsY JSON text; onWebViewReady does not resend it, so a
     * position stored before the page is ready reaches the page with the next broadcast.
     */
    private String locationData = null;
    private String Tag = "Team_SeeOneLocation ";
    private boolean isReady = false;
    /**
     * Fetched location response with a "type" field added; null until the fetch is accepted.
     */
    private String oneLocationData = null;
    /**
     * Launch mode from the extras: "one" fetches a person's location, "two" a shared person's
     * location; it is also copied into the response for the page.
     */
    private String type = null;
    private String OneMemberID = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_native_webview);

        //启动经度纬度更新广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.INTENT_ACTION_UPDATE_DATA);// 注册广播
        broadCast = new acceptBroadCast();
        Log.i(Tag, " 注册广播");
        // Registered before the fetch starts, so updates that arrive while the request runs are
        // already kept in locationData.
        registerReceiver(broadCast, intentFilter);

        //获取参数
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            OneMemberID = bundle.getString("oneMemberId");
            type = bundle.getString("type");
            Log.i(Tag, "  " + bundle);
            // A switch on a String throws NullPointerException when type is null, so extras must
            // include it; any value other than "one" or "two" fetches nothing and the page gets no
            // BindData call.
            switch (type)
            {
                case "one":
                    // For oneMemberId "42" the request path is
                    // app/personLocation/person/get?personId=42.
                    initData("app/personLocation/person/get?personId=" + OneMemberID);// 拿到单个人地理位置
                    break;
                case "two":
                    initData("app/personLocation/sharePerson/get?personId=" + OneMemberID);// 拿到分享的人地理位置
                    break;
            }
        }
        initView();
    }

    /**
     * 获取数据
     */
    private void initData(String url)
    {
        HttpRestClient.get(url, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.i(Tag, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response))
                {
                    try
                    {
                        // Adding type lets the page tell the two launch modes apart; if put
                        // throws, the response is still stored without it.
                        response.put("type", type);
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    setOneLocationData(response.toString());
                    bindData();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                if (errorResponse != null)
                {
                    Log.i("" + Tag, "  " + errorResponse.toString());
                    try
                    {
                        Utiles.ShowToast(Team_SeeOneLocation.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initView()
    {
        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        titleBar.setVisibility(View.GONE);
        ImageView Nweb_close = (ImageView) findViewById(R.id.Nweb_close);
        Nweb_close.setVisibility(View.VISIBLE);
        Nweb_close.setOnClickListener(this);
        webll = (FrameLayout) findViewById(R.id.web_container);
        initWeb();
    }

    /**
     * 初始化Web
     */
    private void initWeb()
    {
        webView = new NativeWebView(this);
        webll.addView(webView);
        webView.load("file://" + UpdateServices.localStoragePath + "/html/map_member_android.html");
        //使js可以调用Native相应方法
        webView.addJavascriptInterface(this, "android");
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.Nweb_close:
                // Only finishes; unlike the nearby radar screen, nothing is posted to the server
                // on close.
                finish();
                break;
        }
    }

    /**
     * 监听，web端页面加载完毕
     *
     * @param parm 参数为空
     */
    @JavascriptInterface
    public void onWebViewReady(String parm)
    {
        isReady = true;
        bindData();
    }

    /**
     * 消息弹窗
     *
     * @param parm {"content":""}
     */
    @JavascriptInterface
    public void showText(String parm)
    {
        // Shows the "content" field of the JSON argument as a toast.
        Utiles.ShowToast(this, Js_Native.getJSONString(parm, "content"));
    }

    /**
     * 绑定数据
     */
    private void bindData()
    {
        // isReady only turns true once the page inside webView has loaded, so webView is set
        // whenever this check passes.
        if (isReady && getOneLocationData() != null)
        {
            webView.callJs("BindData", getOneLocationData());
        }
    }

    /**
     * 设置地理位置
     */
    private void SetLocation()
    {
        if (isReady && locationData != null)
        {
            webView.callJs("setLocation", locationData);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pairs with the registerReceiver call in onCreate; a receiver still registered when the
        // activity is destroyed is reported by Android as leaked.
        unregisterReceiver(broadCast);// 销毁是取消注册广播
        super.onDestroy();
    }

    public String getOneLocationData()
    {
        return oneLocationData;
    }

    public void setOneLocationData(String oneLocationData)
    {
        this.oneLocationData = oneLocationData;
    }

    /**
     * 监听地理位置的更改
     */
    private acceptBroadCast broadCast;

    class acceptBroadCast extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent != null)
            {
                Bundle bundle = intent.getExtras();
                if (bundle != null)
                {
                    Double lat = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LAT);// 纬度
                    Double lonng = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LONG);// 经度
                    JSONObject object = new JSONObject();
                    // Bundle.getDouble returns 0 for a missing key, so a broadcast lacking either
                    // coordinate is ignored; a position at exactly latitude 0 or longitude 0 is
                    // skipped as well.
                    if (lat != 0 && lonng != 0)
                    {
                        try
                        {
                            // Latitude is sent as gpsX and longitude as gpsY; for example lat 31.2
                            // and long 121.5 give {"gpsX":31.2,"gpsY":121.5}.
                            object.put("gpsX", lat);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            object.put("gpsY", lonng);
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        Log.i(Tag + " 收到的位置", " lat " + lat + " gpsY " + lonng);
                        locationData = object.toString();
                        SetLocation();
                    }
                }
            }
        }
    }
}
