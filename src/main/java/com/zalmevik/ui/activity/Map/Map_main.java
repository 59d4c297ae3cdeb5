/*
 * Shows a navigation map page in a WebView inside a fragment and registers the fragment with the
 * page as "android". The page calls LoadData with a radius and a position, which triggers a
 * nearby-items request; a successful response is stored and pushed to the page with BindData.
 * Location broadcasts are pushed with setLocation, but only after the page has reported ready
 * through onWebViewReady. Saved positions are fetched from and posted to the server. Search
 * history is kept in shared preferences as {"data":[...]}. The receiver is registered in onResume
 * and unregistered in onPause. WebView timers are paused while the fragment is hidden.
 */
package com.zalmevik.ui.activity.Map;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map_main extends ZalmeVikFragment implements View.OnClickListener {
    private View view;
    public NativeWebView web;
    /**
     * Becomes false the first time the fragment is hidden while the WebView exists, so
     * resumeTimers is called only after timers have been paused.
     */
    private boolean isFirstVistor = true;
    private String Tag = "Map_main  ";
    private boolean isReady = false;
    /**
     * Last successful nearby-items response text. bindData sends it to the page once the page is
     * ready.
     */
    private String LocationData = null;
    /**
     * Latest broadcast position as gpsX/gpsY JSON, held until the page is ready.
     */
    private String broadcastLocation = null;
    private List<Object> saveLocationList = new ArrayList<>();
    private IntentFilter intentFilter;
    private acceptBroadCast acceptBroadCast;
    /**
     * Position taken from the last LoadData call and used in the nearby query. Both stay 0.0 until
     * a value is parsed.
     */
    private double oldLat, oldLong;
    /**
     * Static, so it is shared by every instance. The first onPause of any instance sets it false,
     * and every later onResume then calls onHiddenChanged(false).
     */
    private static boolean isFirstVisitor = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(Tag, "创建地图界面");
        acceptBroadCast = new acceptBroadCast();
        intentFilter = new IntentFilter();
        // The filter is built here, but registration waits for onResume so that it pairs with the
        // unregister in onPause.
        intentFilter.addAction(Constant.INTENT_ACTION_UPDATE_DATA);
        view = inflater.inflate(R.layout.navigation_webview, container, false);
        init();
        return view;
    }


    private void initData(String parm) {
        Log.i(Tag, "--请求数据");
        // For example, oldLat 30.5, oldLong 114.3 and parm "1000" give
        // app/articleChapter/near?gpsX=30.5&gpsY=114.3&distance=1000. A null parm is concatenated
        // as the text null.
        HttpRestClient.get("app/articleChapter/near?gpsX=" + oldLat + "&gpsY=" + oldLong + "&distance=" + parm, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    Log.i(Tag, "请求数据 onSuccess--" + response.toString());
                    // The response is stored and bound only when Utiles.ResponseIsSuccessd accepts
                    // it. The failure path only logs.
                    if (Utiles.ResponseIsSuccessd(response)) {
                        setLocationData(response.toString());
                        bindData();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    Log.i(Tag, " " + errorResponse.toString());
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void init() {
        Log.i(Tag, "初始化截面0--");
        ImageView close = (ImageView) view.findViewById(R.id.map_close);
        ImageView ToNext = (ImageView) view.findViewById(R.id.ToNext);
        close.setOnClickListener(this);
        ToNext.setOnClickListener(this);
        web = (NativeWebView) view.findViewById(R.id.navigation_webview);
        web.addJavascriptInterface(this, "android");
        Log.i(Tag, "   " + UpdateServices.localStoragePath);
        web.load("file://" + UpdateServices.localStoragePath + "/html/navigationMap_android.html");
    }

    /*
    * 当浏览器初始化完毕时调用
    * */
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        Log.i(Tag, "浏览器准备完毕， 绑定数据");
        isReady = true;
        bindData();
        // Readiness also flushes any broadcast position that arrived before the page loaded.
        PutBroadCast();
    }

    /*解析当前位置返回的数据*/
    @JavascriptInterface
    public void LoadData(String parm) {
        Log.i(Tag, "LoadData  -" + parm);
        JSONObject object = null;
        try {
            object = new JSONObject(parm);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(Tag, "--object " + (object == null ? "是" : "否"));
        if (object != null) {
            // Each key is read in its own try block. A missing radius leaves null, a missing lat
            // or lonng keeps the previous coordinate, and the request is sent anyway.
            String radius = null;
            try {
                radius = object.getString("radius");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                oldLat = object.getDouble("lat");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                oldLong = object.getDouble("lonng");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            initData(radius);
        }
    }

    @JavascriptInterface
    public void GetLLocation(String parm) {
        Log.i(Tag, " GetLLocation " + parm);
        HttpRestClient.get("app/position", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(Tag, " GetLLocation " + response);
                if (Utiles.ResponseIsSuccessd(response)) {
                    // The call into the page is posted to the WebView's own thread instead of
                    // being made from the callback.
                    web.post(new Runnable() {
                        @Override
                        public void run() {
                            web.callJs("setSaveLocation", response.toString());
                        }
                    });
                }
            }

            @Override
            public void onFailure(final int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse != null) {
                    try {
                        // Shows the server's errorReason. If that key is absent, the exception is
                        // printed and no toast appears.
                        Utiles.ShowToast(getActivity(), errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void SaveLocation(final String parm) {
        Log.i(Tag, "SaveLocation  " + parm);
        // Confirming posts the page's raw string through saveNowLocation. Cancelling does nothing.
        new AlertDialog(getActivity()).builder()
                .setTitle("提示：").setMsg("是否保存位置" + Js_Native.getJSONString(parm, "address"))
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveNowLocation(parm);
                    }
                })
                .setNegativeButton("取消", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                })
                .show();
    }


    /**
     * Android显示Toast信息
     */
    @JavascriptInterface
    public void showText(final String parm) {
        Utiles.ShowToast(getActivity(), Js_Native.getJSONString(parm, "content"));
    }

    private void saveNowLocation(String str) {
        // The page-supplied string is sent unchanged as the JSON body. Success shows a toast, and
        // failure is only logged.
        new HttpRestClient(getActivity()).postJSON("app/position", str, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (Utiles.ResponseIsSuccessd(response)) {
                    Utiles.ShowToast(getActivity(), "收藏成功");
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                if (errorResponse != null) {
                    Log.i(Tag, errorResponse.toString());
                }
            }
        });
    }

    /**
     * Same gate as PutBroadCast: nothing is sent until the page is ready and a response has been
     * stored.
     */
    private void bindData() {
        if (isReady && getLocationData() != null) {
            web.callJs("BindData", getLocationData());
        }
    }

    public String getLocationData() {
        return LocationData;
    }

    public void setLocationData(String locationData) {
        LocationData = locationData;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // pauseTimers and resumeTimers act on all WebViews in the process, not only this one.
        if (!hidden) {
            if (!isFirstVistor) {
                web.resumeTimers();
            }
        } else {
            if (web != null) {
                web.pauseTimers();
                isFirstVistor = false;
            }
        }
    }

    @JavascriptInterface
    public void SaveSearchHistory(final String parm) {
        Log.i(Tag, "  SaveSearchHistory  " + parm);
        MysharedPre share = new MysharedPre(getActivity());
        String history = share.GetShared(Constant.MAP_SEARCHHISTORY);
        // First entry: creates {"data":[entry]} from the page's JSON.
        if (history == null) {
            JSONObject wrapper = new JSONObject();
            JSONArray array = new JSONArray();
            JSONObject object = null;
            try {
                object = new JSONObject(parm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
            try {
                wrapper.put("data", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            share.SaveShared(Constant.MAP_SEARCHHISTORY, wrapper.toString());
        } else {
            // Later entries are appended with no duplicate check and no size limit. For example,
            // stored {"data":[A]} plus B saves {"data":[A,B]}.
            JSONObject object = null;
            try {
                object = new JSONObject(history);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray array = null;
            try {
                array = object.getJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject nData = null;
            try {
                nData = new JSONObject(parm);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (nData != null) {
                array.put(nData);
            }
            try {
                object.put("data", array);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            share.SaveShared(Constant.MAP_SEARCHHISTORY, object.toString());
        }
    }

    @JavascriptInterface
    public void getSearchHistory(String parm) {
        Log.i(Tag, "   getSearchHistory  " + parm);
        MysharedPre share = new MysharedPre(getActivity());
        String history = share.GetShared(Constant.MAP_SEARCHHISTORY);
        // When no history has been stored, the page receives no call.
        if (history != null) {
            Log.i(Tag, "history --" + history);
            web.callJs(
                    "setHistory",
                    history
            );
        }

    }

    class SaveLoactionBean {
        String lonng;
        String city;
        String adress;
        String lat;
        String name;
        String country;
    }

    @Override
    public void onPause() {
        super.onPause();
        isFirstVisitor = false;
        // Pairs with the registration in onResume, so broadcasts are received only while the
        // fragment is resumed.
        getActivity().unregisterReceiver(acceptBroadCast);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes WebView timers through onHiddenChanged(false), which acts only if this instance
        // has already paused them.
        if (!isFirstVisitor) {
            onHiddenChanged(false);
        }
        Log.i(Tag, " 注册广播");
        getActivity().registerReceiver(acceptBroadCast, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (acceptBroadCast != null) {
            // the receiver is normally already unregistered in onPause
            try {
                // Context.unregisterReceiver throws IllegalArgumentException for a receiver that
                // is not registered, which is the usual case after onPause.
                getActivity().unregisterReceiver(acceptBroadCast);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Both buttons are wired in init, but neither case takes any action.
        switch (v.getId()) {
            case R.id.map_close:
                break;
            case R.id.ToNext:

        }

    }


    class acceptBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // Unlike the location-picking screen, zero or missing coordinates are not
                    // filtered here: a missing key gives 0.0, and that value is still sent to the
                    // page.
                    Double lat = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LAT);
                    Double lonng = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LONG);

                    JSONObject object = new JSONObject();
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
                    broadcastLocation = object.toString();
                    PutBroadCast();
                }
            }

        }
    }

    /**
     * Called both on page readiness and on each broadcast, so the latest position reaches the page
     * whichever of the two happens last.
     */
    public void PutBroadCast() {
        if (isReady && broadcastLocation != null)
            web.callJs("setLocation", broadcastLocation);
    }

}
