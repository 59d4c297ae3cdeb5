/*
 * Shows team members' positions on a local HTML map page inside a NativeWebView. onCreate
 * registers a receiver for location broadcasts, reads type and teamId, requests the team's person
 * locations and builds the view. The reply's data object, tagged with type, goes to the page's
 * BindData once the page reports ready. Location broadcasts are forwarded to setLocation as
 * gpsX/gpsY under the same readiness check, and the close image finishes the activity.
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
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.Main;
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

public class All_member_loc_pager extends ZalmeVikActivity implements View.OnClickListener, View.OnFocusChangeListener {

    private FrameLayout web_LL_F;
    private NativeWebView bigWebView;
    private String type;
    private int teamId;
    /**
     * The response's data object with a "type" key added, stored as a string for BindData.
     */
    private String TeamLocationData = null;
    private String Tag = "All_member_loc_pager  ";
    private boolean isReady = false;
    private acceptBroadCast broadCast;
    private String locationData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_member_location_list);

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Constant.INTENT_ACTION_UPDATE_DATA);
        broadCast = new acceptBroadCast();
        Log.i(Tag, " 注册广播");
        //注册广播
        registerReceiver(broadCast, intentfilter);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
            teamId = bundle.getInt("teamId");
            if (type != null) {
                // "All" and "One" request the same URL; the page tells them apart only through the
                // type field added to the data. Any other type sends no request.
                switch (type) {
                    case "All":

                        initMainData("app/personLocation?teamId=" + teamId);
                        break;
                    case "One":
                        initMainData("app/personLocation?teamId=" + teamId);
                        break;

                }
            }

        }
        initView();
    }

    private void initMainData(String Url) {
        HttpRestClient.get(Url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(Tag, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    JSONObject object = null;
                    try {
                        // If data is missing, object stays null and nothing is bound.
                        object = response.getJSONObject("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (object != null) {
                        try {
                            object.put("type", type);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        setTeamLocationData(object.toString());

                        bindData();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.i(Tag, "  " + errorResponse.toString());
                    String error = null;
                    try {
                        error = errorResponse.getString("errorReason");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Shows the toast even when errorReason could not be read.
                    Utiles.ShowToast(All_member_loc_pager.this, error);
                    // Only this exact errorReason text sends the user to Main.
                    if (error != null && "该团不存在".equals(error)) {
                        All_member_loc_pager.this.startActivity(new Intent(All_member_loc_pager.this, Main.class));
                    }

                }
            }
        });
    }

    private void bindData() {
        // Both conditions are needed: the network reply and the page load can finish in either
        // order, and whichever comes last pushes the data.
        if (isReady && getTeamLocationData() != null) {
            Log.i("memberLoc", "  " + getTeamLocationData());
            bigWebView.callJs("BindData", getTeamLocationData());
        }
    }


    private void initView() {
        ImageView close_img = (ImageView) findViewById(R.id.close_img);
        TextView text = (TextView) findViewById(R.id.loc_text);
        // "All" gives the member title; every other type gives the leader title.
        if (type.equals("All")) {
            text.setText("团员位置");
        } else {
            text.setText("领队位置");
        }
        close_img.setOnClickListener(this);

        web_LL_F = (FrameLayout) findViewById(R.id.web_LL_F);
        initWebView();

    }

    private void initWebView() {
        bigWebView = new NativeWebView(this);
        web_LL_F.addView(bigWebView);
        bigWebView.load("file://" + UpdateServices.localStoragePath + "/html" + "/" + "team_membermap_android.html");
        // The page can only call onWebViewReady through this "android" interface, and binding
        // waits for that call.
        bigWebView.addJavascriptInterface(this, "android");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_img:
                finish();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Any view given this listener is hidden once it loses focus.
        if (!hasFocus) {
            v.setVisibility(View.GONE);
        }
    }


    @JavascriptInterface
    public void onWebViewReady(String parm) {
        isReady = true;
        bindData();
    }

    @JavascriptInterface
    public void showText(String parm) {
        Utiles.ShowToast(All_member_loc_pager.this, Js_Native.getJSONString(parm, "content"));
    }

    public String getTeamLocationData() {
        return TeamLocationData;
    }

    public void setTeamLocationData(String teamLocationData) {
        TeamLocationData = teamLocationData;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadCast);
    }

    class acceptBroadCast extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    // Missing keys read as 0.0, so the check below skips them, along with any
                    // coordinate that is exactly 0.
                    Double lat = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LAT);
                    Double lonng = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LONG);
                    JSONObject object = new JSONObject();
                    if (lat != 0 && lonng != 0) {

                        try {
                            object.put("gpsX", lat);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            object.put("gpsY", lonng);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i(Tag + " 收到的位置", " lat " + lat + " gpsY " + lonng);

                        // The latest location replaces the earlier one; it is pushed now only if
                        // the page is ready, because onWebViewReady calls bindData, not
                        // SetLocation.
                        locationData = object.toString();
                        //map地图回调用户经纬度信息
                        SetLocation();

                    }
                }
            }

        }

    }

    private void SetLocation() {
        // Same readiness check as bindData: the page's setLocation function exists only after it
        // has loaded.
        if (isReady && locationData != null) {
            bigWebView.callJs("setLocation", locationData);
        }

    }
}
