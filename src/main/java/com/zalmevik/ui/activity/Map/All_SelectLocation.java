/*
 * Runs a location-picking screen that hosts a WebView showing a local map page and registers
 * itself with the page as "android". Location broadcasts are turned into a gpsX/gpsY JSON string
 * and pushed to the page with BindData, but only once the page has called onWebViewReady, so
 * either event may come first. The complete button asks the page for its selection with getData,
 * and the page answers through setData, which finishes the activity with result code 2 and
 * latitude, longitude and name extras. The back button finishes with RESULT_CANCELED. The
 * broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.zalmevik.ui.activity.Map;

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

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.json.JSONException;
import org.json.JSONObject;

public class All_SelectLocation extends ZalmeVikActivity implements View.OnClickListener{
    /*
    * 选择坐标
    * */

    private NativeWebView webView;
    private FrameLayout web_LL;
    /**
     * Set only by onWebViewReady and never reset, so page calls made before the page has loaded
     * are held back.
     */
    private boolean isReady=false;
    private acceptBroadCast broadCast;
    private String Tag = "All_SelectLocation ";
    /**
     * Latest broadcast coordinates as JSON. It stays null until a broadcast carries a latitude and
     * a longitude that are both non-zero.
     */
    private String locationData=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.all_setlocation_pager);
        broadCast = new acceptBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constant.INTENT_ACTION_UPDATE_DATA);
        Log.i(Tag,"注册广播");
        // The receiver is registered here and unregistered in onDestroy, so it listens for the
        // whole life of the activity, including while it is in the background.
        registerReceiver(broadCast, intentFilter);
        initView();
    }

    /*
    * 初始化控件
    * */
    private void  initView(){
        Log.i(Tag,"初始化控件--");
        ImageView back_top = (ImageView) findViewById(R.id.back_top);
        TextView complete = (TextView) findViewById(R.id.complete_selectlocation);
        back_top.setOnClickListener(this);
        complete.setOnClickListener(this);
        web_LL= (FrameLayout) findViewById(R.id.select_webLL);
        initWeb();
    }

    /*
    * 初始化浏览器
    * */
    private void initWeb(){
        Log.i(Tag,"初始化浏览器--");
        webView=new NativeWebView(this);
        web_LL.addView(webView);
        // Exposes the @JavascriptInterface methods setData and onWebViewReady to the page's
        // scripts.
        webView.addJavascriptInterface(this, "android");
        webView.load("file://" + UpdateServices.localStoragePath + "/html/map_local_android.html");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_top:
                Log.i(Tag,"点击了返回");
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.complete_selectlocation:
                // The activity does not finish here; it finishes only when the page answers by
                // calling setData.
                webView.callJs("getData","");
                break;
        }
    }

    @JavascriptInterface
    public void setData(String parm){
        Log.i(Tag,"  setData  "+parm);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // gpsX becomes Double_Lat and gpsY becomes Double_Long, the same pairing onReceive uses
        // when it writes latitude into gpsX.
        bundle.putString("Double_Lat",Js_Native.getJSONString(parm,"gpsX"));
        bundle.putString("Double_Long",Js_Native.getJSONString(parm,"gpsY"));
        bundle.putString("name",Js_Native.getJSONString(parm,"address"));
        intent.putExtras(bundle);
        // Result code 2 marks a chosen location; RESULT_CANCELED is used for back.
        setResult(2,intent);
        finish();
    }
    @JavascriptInterface
    public void onWebViewReady(String parm){
        Log.i(Tag,"浏览器完毕");
        isReady=true;
        bindData();
    }

    /**
     * Called from both onWebViewReady and the receiver, so the data is sent when whichever of the
     * two arrives second. If a broadcast comes first, the data is only stored, and it is sent when
     * the page reports ready.
     */
    private void bindData(){
        if(isReady&&locationData !=null){
            webView.callJs("BindData",locationData);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(broadCast);
    }
    class acceptBroadCast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent!=null){
                Bundle bundle=intent.getExtras();
                if(bundle!=null){
                    Double lat = bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LAT);
                    Double lonng=bundle.getDouble(Constant.LOCATION_LOCATION_DATA_LONG);
                    JSONObject object = new JSONObject();
                    // Bundle.getDouble returns 0.0 for a missing key, so a bundle that lacks
                    // either coordinate, or has one exactly zero, is ignored.
                    if(lat!=0&&lonng!=0){
                        try {
                            object.put("gpsX",lat);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            object.put("gpsY",lonng);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.i(Tag+" 收到的位置"," lat " + lat + " gpsY " +lonng);
                        locationData= object.toString();
                        bindData();
                    }
                }
            }

        }
    }

}
