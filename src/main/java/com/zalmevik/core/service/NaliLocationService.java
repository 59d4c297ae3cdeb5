package com.zalmevik.core.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.LocationSource;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 后台定位服务
 */
public class NaliLocationService extends Service implements AMapLocationListener,GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Action string declared for this service; nothing in this class reads it.
     */
    public static final String ACTION = "com.zalmevik.core.service.ACTION";
    private String TAG = "NaliLocationService";
    private AMapLocation aMapLocation;
    private LocationSource.OnLocationChangedListener mListener;
    private static LocationManagerProxy mLocationManagerProxy;
    public static final long LOCATION_UPDATE_MIN_TIME = 30000;// 获取位置信息更新频率
    public static final float LOCATION_UPDATE_MIN_DISTANCE = 10;// 获取位置信息距离变化频率
    JSONObject locationReport = new JSONObject();

    /**
     * Static registry shared by all instances, keyed by caller tag. Registering the same tag again
     * replaces the earlier listener.
     */
    private static Map<String, AMapLocationListener> listOfGPSLocationShareInstance = new HashMap<String, AMapLocationListener>();
    private GeocodeSearch geocoderSearch;
    private Handler mDelayHandler = new Handler();


    /**
     * Listeners stay registered until onResign is called with the same tag; the service does not
     * remove them itself.
     */
    public static void onRegister(String tg, AMapLocationListener listener) {
        getListOfGPSLocationShareInstance().put(tg, listener);
    }

    public static void onResign(String tg) {
        getListOfGPSLocationShareInstance().remove(tg);
    }

    /**
     * @see :初始化数据
     * @paramters :
     * @return :
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The proxy is kept in a static field so other classes can reach it through
        // getmLocationManagerProxy while the service is alive.
        mLocationManagerProxy = LocationManagerProxy.getInstance(this);
        // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
        // 注意设置合适的定位时间的间隔
        mLocationManagerProxy.requestLocationData("lbs", LOCATION_UPDATE_MIN_TIME, LOCATION_UPDATE_MIN_DISTANCE, this);
        mLocationManagerProxy.setGpsEnable(true);

        // The reverse-geocode result comes back asynchronously through onRegeocodeSearched on this
        // service.
        geocoderSearch = new GeocodeSearch(getApplicationContext());
        geocoderSearch.setOnGeocodeSearchListener(this);


        Log.v(TAG, "locationservicestart 定位服务开启 ");
    }


    /* (non-Javadoc)
         * @see android.app.Service#onDestroy()
         */
    @Override
    public void onDestroy() {
        Log.i("onDestroy", "onDestr");
        super.onDestroy();
        // Updates are removed before the proxy is destroyed so no callback reaches this service
        // after teardown. The static field is then cleared, so the getter returns null from here
        // on.
        if (mLocationManagerProxy != null) {
            mLocationManagerProxy.removeUpdates(this);
            mLocationManagerProxy.destory();
        }
        mLocationManagerProxy = null;
        mDelayHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }


    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {

        // Only a fix whose error code is 0 is used. Anything else, including null, is dropped
        // before the shared JSON or stored location is touched.
        if (amapLocation != null && amapLocation.getAMapException().getErrorCode() == 0) {

        } else {
            return;
        }

        try {
            // Latitude is sent as gpsX and longitude as gpsY. The same object is reused for every
            // fix, so later fields overwrite earlier ones.
            locationReport.put("gpsX", amapLocation.getLatitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            locationReport.put("gpsY", amapLocation.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Stored before sendBordCast, which reads this field, so the broadcast carries the current
        // fix.
        this.aMapLocation = amapLocation;
        /**
         * 转换成address
         */
        getAddress(new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude()));

        // Registered listeners are told about the fix at once, without waiting for the address
        // lookup.
        Notify(amapLocation);

        sendBordCast();

    }

    /**
     * @summary :地图界面的持续刷新广播
     * @paramters :
     * @return :
     */
    private void sendBordCast() {
        // The Handler binds to the looper of the thread that created the service, so the reposted
        // runnable runs on that thread.
        Log.i(TAG, "发送广播");
        // 发送广播
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        intent.setAction(Constant.INTENT_ACTION_UPDATE_DATA);
        bundle.putDouble(Constant.LOCATION_LOCATION_DATA_LAT, aMapLocation.getLatitude());
        bundle.putDouble(Constant.LOCATION_LOCATION_DATA_LONG, aMapLocation.getLongitude());

        intent.putExtras(bundle);

        sendBroadcast(intent);

        // Reposts itself every 1500 ms until the service is destroyed, so the last stored fix keeps
        // being broadcast between location updates; a new fix replaces the pending repost.
        mDelayHandler.removeCallbacksAndMessages(null);
        mDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendBordCast();
            }
        }, 1500);
    }

    /**
     * 响应逆地理编码
     */
    public void getAddress(LatLonPoint latLonPoint) {
        // Searches within 20 m of the point, treating the point as being in AMap coordinates.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 20, GeocodeSearch.AMAP);// 第一个参数表示一个Latlng，第二参数表示范围多少米，第三个参数表示是火系坐标系还是GPS原生坐标系
        geocoderSearch.getFromLocationAsyn(query);
    }


    /**
     * 发送个人位置
     */
    private void sendMyLocation(String address) {
        // Adds the address and platform type to the shared object that already holds gpsX and
        // gpsY, then posts the whole object.
        final MysharedPre share = new MysharedPre(getApplicationContext());

        try {
            locationReport.put("address", "" + address);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            locationReport.put("type", "ANDROID");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String persistenceKey = share.GetShared("persistenceKey");

        // Nothing is sent when no persistenceKey has been stored.
        if (persistenceKey != null) {
            HttpRestClient.setPersistenceKey(persistenceKey);
            HttpRestClient httpRestClient = new HttpRestClient(getApplicationContext());
            httpRestClient.postJSON("app/personLocation", locationReport.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                    if (Utiles.ResponseIsSuccessd(response)) {
                        Log.i("定位服务response—", "上报位置成功  " + response.toString());
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        Log.i("定位服务errorResponse——", " " + errorResponse.toString());
                    }

                    // Any failed report clears the stored shared preferences. This includes the
                    // persistenceKey, so later reports are skipped until it is saved again.
                    share.clear();
                }


            });

        }
    }

    /**
     * 定位监听的信息传递
     *
     * @param pMapLocation
     */
    private static void Notify(AMapLocation pMapLocation) {
        // Listeners must not call onRegister or onResign from inside their callback. Changing the
        // HashMap during this iteration throws ConcurrentModificationException.
        Iterator<HashMap.Entry<String, AMapLocationListener>> it = getListOfGPSLocationShareInstance().entrySet().iterator();
        while (it.hasNext()) {
            HashMap.Entry<String, AMapLocationListener> entry = it.next();
            entry.getValue().onLocationChanged(pMapLocation);
        }

    }


    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    public static LocationManagerProxy getmLocationManagerProxy() {
        return mLocationManagerProxy;
    }

    public static void setmLocationManagerProxy(LocationManagerProxy mLocationManagerProxy) {
        NaliLocationService.mLocationManagerProxy = mLocationManagerProxy;
    }

    public static Map<String, AMapLocationListener> getListOfGPSLocationShareInstance() {
        return listOfGPSLocationShareInstance;
    }

    public static void setListOfGPSLocationShareInstance(Map<String, AMapLocationListener> listOfGPSLocationShareInstance) {
        NaliLocationService.listOfGPSLocationShareInstance = listOfGPSLocationShareInstance;
    }

    /**
     * 获取逆地理编码的值并并发送
     *
     * @param regeocodeResult 逆地理编码结果
     * @param rCode           错误码
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
        // Only error code 0 is handled. Other codes are ignored without logging, and an empty
        // formatted address is not sent.
        if (rCode == 0) {
            if (regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null
                    && regeocodeResult.getRegeocodeAddress().getFormatAddress() != null) {
                String name = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                if (name != null && !name.equals("")) {
                    sendMyLocation(name);
                }

            } else {
                Log.e("地理服务出错", "");
            }
        }
    }

    /**
     * 获取地理编码的值
     */
    @Override
    public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

    }
}
