/*
 * Hosts a local HTML page in a NativeWebView where the user creates a team gathering point, or
 * edits an existing one when started with isEdit. The page calls the activity through the
 * "android" JavaScript interface to open a time picker, open a reminder menu, show toasts, go back
 * and submit. The activity answers with callJs. Point data loaded from the server and location
 * data from the update broadcast reach the page only after onWebViewReady, so whichever of page
 * load or network reply finishes last does the push. Submitting validates the page's JSON, adds
 * the time zone, and then posts a new point for teamId or puts changes to pointId.
 */
package com.zalmevik.ui.activity.team;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.amap.api.location.AMapLocation;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.ActionSheetDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.team.dataWeight.WheelWidgetsMenu;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Add_Team_point extends ZalmeVikActivity {


    private NativeWebView webView;
    private FrameLayout web_LL;
    private int teamId;
    /**
     * Set only in edit mode; it is the id query parameter for both loading and updating the point.
     */
    private String pointId;
    private String Tag = " Add_Team_point ";
    private acceptBroadCast broadCast;
    /**
     * JSON string with gpsX (latitude) and gpsY (longitude) from the latest broadcast that had
     * nonzero coordinates.
     */
    private String locationData = null;
    /**
     * Becomes true only in onWebViewReady; bindData and SetLocation push nothing until then.
     */
    private boolean isReady = false;
    private AMapLocation aMapLocation;
    /**
     * functionName and valueName are filled by selectTime before the picker opens and read by
     * setPointDate when the result comes back; they are null until the first selectTime call.
     */
    private String functionName = null;
    private String valueName = null;

    public AMapLocation getaMapLocation() {
        return aMapLocation;
    }

    public void setaMapLocation(AMapLocation aMapLocation) {
        this.aMapLocation = aMapLocation;
    }

    /**
     * Chooses PUT over POST in upData and stops setPointDate from pushing the picked time to the
     * page.
     */
    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.team_add_point);
        // Expected extras are teamId (int), isEdit (boolean) and, when editing, pointId; with no
        // extras teamId stays 0 and the screen runs in create mode.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            teamId = bundle.getInt("teamId");
            isEdit = bundle.getBoolean("isEdit");
            if (isEdit) {
                pointId = bundle.getString("pointId");
                // The request starts before initView creates the webView; this is harmless because
                // bindData needs isReady, which the loaded page can only set after the view
                // exists.
                initPointData();

            }
        }
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Constant.INTENT_ACTION_UPDATE_DATA);
        broadCast = new acceptBroadCast();
        Log.i(Tag, " 注册广播");
        //注册广播
        registerReceiver(broadCast, intentfilter);
        initView();

    }

    /**
     * Holds the whole server response as a string, not only its data part, and is handed unchanged
     * to the page's BindData.
     */
    private String pointData=null;

    private void initPointData() {
        if (pointId != null) {
            HttpRestClient.get("app/gatherPoint?id=" + pointId, null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(Tag, "  " + response.toString());
                    // Only a successful response is stored; on failure the body is just logged and
                    // the page stays empty.
                    if (Utiles.ResponseIsSuccessd(response)) {
                        setPointData(response.toString());
                        // Does nothing if the page is not ready yet; onWebViewReady calls bindData
                        // again later, so the data arrives either way.
                        bindData();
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

    private void initView() {
        web_LL = (FrameLayout) findViewById(R.id.webLL);
        initWeb();

    }

    private void initWeb() {
        webView = new NativeWebView(this);
        web_LL.addView(webView);
        // The interface is registered before load so the page's calls to "android" resolve as soon
        // as its scripts run.
        webView.addJavascriptInterface(this, "android");
        webView.load("file://" + UpdateServices.localStoragePath + "/html" + "/" + "team_addLocal_android.html");

    }

    /**
     * The page calls this once it has loaded; it is the second of the two paths into bindData.
     */
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        isReady = true;
        bindData();
    }

    private void bindData() {
        // Example: if the reply arrives first, pointData is set but isReady is false, so nothing
        // happens; the later ready call then pushes the data. Either order ends in exactly one
        // push.
        if (isReady && getPointData() != null) {
            Log.i(Tag, " bindData " + getPointData());
            webView.callJs("BindData", getPointData());
        }
    }

    @JavascriptInterface
    public void selectTime(String parm) {
        // isFastClick drops quick repeated taps so only one picker opens.
        if (!Utiles.isFastClick()) {
            Log.i(Tag, "  selectTime " + parm);
            functionName = "setPointTime";
            valueName = "pointTime";

            Intent intent = new Intent();
            Log.i("选择时间", "selectTime " + parm);
            intent.setClass(Add_Team_point.this, WheelWidgetsMenu.class);
            // onActivityResult ignores the request code 3 and reacts only to the picker's result
            // code.
            Add_Team_point.this.startActivityForResult(intent, 3);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data intent, such as when the picker closes without a choice, leaves the page
        // unchanged.
        if (data != null) {
            Bundle bundle = data.getExtras();
            switch (resultCode) {
                // Result code 10 carries separate date and time strings, joined with one space, so
                // date D and time T become "D T".
                case 10:
                    if (bundle != null) {
                        String date = bundle.getString("date");
                        String time = bundle.getString("time");
                        String newTime = date + " " + time;
                        setPointDate(newTime);
                    }
                    break;
            }
        }
    }

    private void setPointDate(String dateTime) {
        Log.i(Tag, dateTime);
        // In edit mode the picked time is logged but not sent to the page.
        if (!isEdit) {
            webView.callJs(functionName, Js_Native.StringTOJsonObject(valueName, dateTime));
        }
    }

    @JavascriptInterface
    public void selectRemind(String parm) {
        Log.i(Tag, "  selectRemind");
        if (!Utiles.isFastClick()) {

            // The sheet cannot be cancelled or closed by an outside touch, so the user must pick
            // an item; the items pass 15, 30, 60, 120 and 240 minutes to setWebRemind.
            new ActionSheetDialog(Add_Team_point.this).builder().setCancelable(false).setCanceledOnTouchOutside(false).
                    addSheetItem("15 min/分钟", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    setWebRemind(15);
                                }
                            }
                    ).
                    addSheetItem("30 min/分钟", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    setWebRemind(30);

                                }
                            }
                    ).
                    addSheetItem("1 hour/小时", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    setWebRemind(60);
                                }
                            }
                    ).
                    addSheetItem("2 min/小时", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    setWebRemind(120);

                                }
                            }
                    ).
                    addSheetItem("4 min/小时", ActionSheetDialog.SheetItemColor.Blue,
                            new ActionSheetDialog.OnSheetItemClickListener() {
                                @Override
                                public void onClick(int which) {
                                    setWebRemind(240);

                                }
                            }
                    ).show();
        }

    }

    public void setWebRemind(int data) {
        // The minute count goes to the page's setRemind as a string under remindMinute, so 60 is
        // sent as "60".
        webView.callJs("setRemind", Js_Native.StringTOJsonObject("remindMinute", data + ""));
    }


    @JavascriptInterface
    public void sendData(final String parm) {
        Log.i(Tag, " sendData " + parm);
        if (!Utiles.isFastClick()) {
            // gatherTime is checked first, so when both values are empty only the time toast
            // shows. Only an empty string counts as missing here.
            String RmTime = Js_Native.getJSONString(parm, "remindMinute");
            String gatherTime = Js_Native.getJSONString(parm, "gatherTime");
            if ("".equals(gatherTime)) {
                Utiles.ShowToast(Add_Team_point.this, "必须选择时间！");
            } else if ("".equals(RmTime)) {
                Utiles.ShowToast(Add_Team_point.this, "必须选择提醒时间！");
            } else {
                upData(parm);
            }
        }
    }

    @JavascriptInterface
    public void showText(String parm) {
        Utiles.ShowToast(Add_Team_point.this, Js_Native.getJSONString(parm, "content"));
    }

    @JavascriptInterface
    public void toBack(String parm) {
        // Finishes without setting a result, so the caller gets no point data.
        Add_Team_point.this.finish();
    }


    private void SetLocation() {
        // onWebViewReady does not call this, so a location stored before the page was ready
        // reaches it only with the next broadcast.
        if (isReady && locationData != null) {
            webView.callJs("setLocation", locationData);
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadCast);
    }

    //上传数据
    private void upData(String data) {
        // The page JSON must contain rawOffset; it is copied to a timeZone key before upload.
        JSONObject object = null;
        try {
            object = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String timezone = null;
        try {
            timezone = object.getString("rawOffset");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing rawOffset makes getString throw, leaves timezone null, shows a toast and sends
        // nothing.
        if (timezone == null) {
            Utiles.ShowToast(Add_Team_point.this, "无法定位，无法保存");
        } else {
            try {
                object.put("timeZone", timezone);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (!isEdit) {
                // Create: POST to the team's point list. On success the full response string goes
                // back as the pointData extra with result code 7, and the activity finishes.
                new HttpRestClient(Add_Team_point.this).postJSON("app/gatherPoint?teamId=" + teamId, object.toString(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i("创建集合点", " " + response.toString());
                        if (Utiles.ResponseIsSuccessd(response)) {
                            Log.i("保存成功     ", "" + response.toString());
                            Bundle bulid = new Bundle();
                            bulid.putString("pointData", response.toString());
                            Intent intent = new Intent();
                            intent.putExtras(bulid);
                            Add_Team_point.this.setResult(7, intent);

                            Add_Team_point.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        // The toast shows the server's errorReason; if that key is absent, only
                        // the stack trace is printed.
                        if (errorResponse != null) {
                            try {
                                Utiles.ShowToast(Add_Team_point.this, errorResponse.getString("errorReason"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.i("创建集合点", " " + errorResponse.toString());
                        }

                    }
                });
            } else {
                // Edit: PUT by pointId. On success it shows a toast and finishes without setting a
                // result.
                new HttpRestClient(getApplicationContext()).putJSON("app/gatherPoint?id=" + pointId, object.toString(), new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        if (response != null) {
                            Log.i(" 保存消息", "  " + response.toString());
                        }
                        if (Utiles.ResponseIsSuccessd(response)) {
                            Utiles.ShowToast(Add_Team_point.this, "修改成功");
                            Add_Team_point.this.finish();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                        if (errorResponse != null) {
                            Log.i(" 保存消息errorResponse", "  " + errorResponse.toString());
                        }
                        // The failure toast is shown even when there is no error body.
                        Utiles.ShowToast(Add_Team_point.this, "修改失败");
                    }
                });
            }
        }
    }


    class acceptBroadCast extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    // getDouble returns 0.0 for a missing key, so the nonzero check skips
                    // broadcasts without coordinates, and also any coordinate that is exactly 0.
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


                        // Each accepted broadcast overwrites the previous location; only the
                        // latest one is kept.
                        locationData = object.toString();
                        SetLocation();

                    }
                }
            }

        }

    }


    public String getPointData() {
        return pointData;
    }

    public void setPointData(String pointData) {
        this.pointData = pointData;
    }
}
