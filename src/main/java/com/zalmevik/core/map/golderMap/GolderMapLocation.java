/*
 * Fragment that shows an AMap map, follows the device location and marks places the user picks.
 * init must run after onCreateView: it inserts a MapView into the inflated layout, sets up the map
 * and its listeners, and creates the marker helper. Location fixes arrive once activate has
 * registered this fragment with NaliLocationService. Each good fix goes to the map's location
 * layer and becomes the app's start location. A POI tap places a marker directly. A map tap starts
 * an async reverse geocode whose callback places an address-labelled marker. A long press also
 * records coordinates, which the callback completes with the address and posts to the server.
 */
package com.zalmevik.core.map.golderMap;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.domain.article.LocationData;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.NaliLocationService;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <b>功能：</b>地图的主要方法<br>
 */
public class GolderMapLocation extends ZalmeVikFragment implements LocationSource, AMapLocationListener, AMap.OnMapClickListener, AMap.OnMapLongClickListener, AMap.OnPOIClickListener, GeocodeSearch.OnGeocodeSearchListener {

    private View golderFragment;
    private MapView mapview;
    private AMap golderMap;
    private LinearLayout map_LL;
    private LocationSource.OnLocationChangedListener locationChangeLis;
    private LocationManagerProxy managerProxy;
    private GolderMapMarker marker;
    private GeocodeSearch geocoderSearch;
    /**
     * This holds the label only between building it and adding the marker in onRegeocodeSearched.
     */
    private String addressName = null;
    private ProgressDialog progDialog = null;    // 搜索时进度条
    private String Tag = "GolderMapLocation  ";
    public static final String KEY_TG = "GolderMapLocation";

    public GolderMapLocation() {
    }

    private boolean isPause = false;

    /**
     * Only a long press sets this field. A non-null value tells the next successful
     * reverse-geocode result to save the point, and it is cleared after posting.
     */
    private JSONObject poitnData = null;

    private LocationData ld;

    /**
     * If the system recreates this fragment, it uses the no-argument constructor, and isPause is
     * then false.
     */
    @SuppressLint("ValidFragment")
    public GolderMapLocation(boolean isPause) {
        this.isPause = isPause;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(Tag, "创建地图界面");
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        golderFragment = inflater.inflate(R.layout.golder_map_location_fragment, container, false);
        RelativeLayout titleBar = (RelativeLayout) golderFragment.findViewById(R.id.TeamMap_titlebar);
        titleBar.setVisibility(View.GONE);
        return golderFragment;
    }

    /**
     * Requires golderFragment from onCreateView, otherwise findViewById is called on null. The
     * MapView is created in code on the application context rather than inflated.
     */
    public void init() {

        map_LL = (LinearLayout) golderFragment.findViewById(R.id.map_LL);
        mapview = new MapView(getActivity().getApplicationContext());
        map_LL.addView(mapview);
        // Passing null means no saved map state is restored.
        initMap(null);

        // The marker helper gets the activity's support fragment manager, which its click handler
        // uses to swap in the navigation screen.
        marker = new GolderMapMarker(golderMap, getActivity().getSupportFragmentManager());

    }

    private void initMap(Bundle savedInstanceState) {
        // 此方法是必须调用的，必须实现地图生命周期管理
        mapview.onCreate(savedInstanceState);
        // 初始化Map
        if (golderMap == null) {
            // Map attributes are set only when the AMap is first obtained, while the listeners
            // below are registered on every call.
            golderMap = mapview.getMap();
            setMapAttribute();
        }
        progDialog = new ProgressDialog(getActivity());
        geocoderSearch = new GeocodeSearch(getActivity());
        golderMap.setOnMapClickListener(this);//对地图的点击监听
        golderMap.setOnMapLongClickListener(this);
        geocoderSearch.setOnGeocodeSearchListener(this);//对逆地址解析监听
        golderMap.setOnPOIClickListener(this);   //对兴趣点的点击监听

    }

    /**
     * 对地图的基本属性进行设置
     */
    private void setMapAttribute() {
        golderMap.setLocationSource(this);           // 设置定位监听
        golderMap.getUiSettings().setMyLocationButtonEnabled(true); // 设置默认定位按钮是否显示
        golderMap.getUiSettings().setScaleControlsEnabled(false);  // 设置比例尺是否显示
        golderMap.getUiSettings().setZoomControlsEnabled(false);// 设置默认缩放按钮是否显示
        golderMap.getUiSettings().setCompassEnabled(false);    // 设置默认指南针是否显示
        golderMap.setMyLocationEnabled(true);            // 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        golderMap.moveCamera(CameraUpdateFactory.zoomTo(25)); // 设置地图的缩放级别
        golderMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);//定位一次，且将视角移动到地图中心点。
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapview != null) {
            mapview.onLowMemory();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The map resumes and shows only while Main's current index is 1. Otherwise it stays
        // paused and hidden from the last onPause.
        if (Main.getCurrentIndex() == 1 && this.mapview != null) {
            this.mapview.onResume();
            this.mapview.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        if (this.mapview != null) {
            this.mapview.onPause();
            // The map is hidden as well as paused, and onResume only shows it again under the
            // index check.
            this.mapview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        //界面销毁时结束地图
        if (this.mapview != null) this.mapview.onDestroy();
        // The MapView is destroyed before the fragment's own teardown.
        super.onDestroy();

    }

    /**
     * 对定位进行激活
     */
    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        Log.i("activate", "do activate");
        // onLocationChanged forwards fixes to this listener only while it is set, so clearing it
        // in deactivate stops forwarding.
        locationChangeLis = listener;
        // Registers this fragment with NaliLocationService under KEY_TG; deactivate resigns under
        // the same key.
        NaliLocationService.onRegister(KEY_TG, GolderMapLocation.this);
        if (managerProxy == null) {
            // The proxy comes from the service and is fetched only when none is cached.
            managerProxy = NaliLocationService.getmLocationManagerProxy();
        }
        Log.i("managerProxy == null", managerProxy == null ? "null" : "no");

    }

    /**
     * 对定位进行停止
     */
    @Override
    public void deactivate() {

        locationChangeLis = null;
        // Updates are removed, the proxy destroyed and the registration resigned only when a proxy
        // exists. The reference is nulled in every case, so the next activate fetches it again.
        if (managerProxy != null) {
            managerProxy.removeUpdates(this);
            managerProxy.destroy();
            NaliLocationService.onResign(KEY_TG);
        }
        managerProxy = null;
    }

    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        // Fixes are ignored while deactivated or null. An error code of 0 counts as success: the
        // fix is passed to the map layer and stored as MainApplication's start location. Any other
        // code is only logged.
        if (locationChangeLis != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getAMapException().getErrorCode() == 0) {
                locationChangeLis.onLocationChanged(amapLocation);

                MainApplication.getInstance().setStartLocation(new LatLng(amapLocation.getLatitude(), amapLocation.getLongitude()));

            } else {
                Log.e("定位错误：", "Location ERR："+amapLocation.getAMapException().getErrorCode());
            }
        }
    }


    /**
     * These android.location callbacks belong to the listener interface and do nothing here.
     */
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

    @Override
    public void onMapClick(LatLng latLng) {

        // A plain tap only starts the reverse geocode; the address marker appears in
        // onRegeocodeSearched.
        getAddress(new LatLonPoint(latLng.latitude, latLng.longitude));

    }

    @Override
    public void onMapLongClick(LatLng latLng) {
        // Each long press starts a fresh payload and replaces any unsent one. The two puts are
        // wrapped separately, so a failure on latitude still leaves longitude set.
        poitnData = new JSONObject();
        try {
            poitnData.put("latitude", latLng.latitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            poitnData.put("longitude", latLng.longitude);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The address arrives later in onRegeocodeSearched, which adds it as city and posts the
        // payload.
        getAddress(new LatLonPoint(latLng.latitude, latLng.longitude));
    }

    public void savePo() {

        if (poitnData != null) {
            // The payload is posted as JSON to app/position. A toast appears only when Utiles
            // judges the response successful, and failures are only logged.
            new HttpRestClient(getActivity()).postJSON("app/position", poitnData.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i("保存位置收藏", " " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.ShowToast(GolderMapLocation.this.getActivity(), "收藏位置成功");
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        Log.i("保存位置收藏", "errorResponse " + errorResponse.toString());
                    }
                }
            });
        }
    }

    @Override
    public void onPOIClick(Poi poi) {

        // Earlier markers are removed first, so the POI's marker, titled with its name, is the one
        // shown.
        marker.removeMarker();
        marker.addMarker(poi.getCoordinate(), poi.getName());

    }

    /**
     * 响应地理编码
     */
    public void getAddress(final LatLonPoint latLonPoint) {
        // Searches a radius of 20 around the point using AMap coordinates. The answer arrives in
        // onRegeocodeSearched.
        RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 20, GeocodeSearch.AMAP);
        geocoderSearch.getFromLocationAsyn(query);// 设置异步逆地理编码请求
    }

    /**
     * 逆地理编码回调
     */
    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

        // 0 is success. Codes 27 and 32 get network-error and key-error toasts, and any other code
        // is shown with its number.
        if (rCode == 0) {
            if (result != null && result.getRegeocodeAddress() != null
                    && result.getRegeocodeAddress().getFormatAddress() != null) {
                // The label is the formatted address followed by the suffix meaning "nearby"; for
                // example, an address A becomes "A附近".
                addressName = result.getRegeocodeAddress()
                        .getFormatAddress() + "附近";
                // A pending long-press payload receives the formatted address as city and is
                // posted. savePo turns it into a string at call time, so clearing it right after
                // does not change the request.
                if (poitnData != null) {
                    try {
                        poitnData.put("city", result.getRegeocodeAddress()
                                .getFormatAddress());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    savePo();
                    poitnData = null;
                }
                marker.removeMarker();
                Log.i("golderMap", "地图是否进入选点跳转");
                // The marker goes at the point stored in the query, i.e. where the geocode was
                // requested.
                marker.addMarker(result.getRegeocodeQuery().getPoint(), addressName);
                addressName = null;
            } else {
                Utiles.ShowToast(getActivity(), "无返回结果");
            }
        } else if (rCode == 27) {
            Utiles.ShowToast(getActivity(), "网络错误");
        } else if (rCode == 32) {
            Utiles.ShowToast(getActivity(), "APP_Key验证错误");
        } else {
            Utiles.ShowToast(getActivity(), "其他错误：" + rCode);
        }
    }


    /**
     * 地理编码回调
     */
    @Override
    public void onGeocodeSearched(GeocodeResult result, int rCode) {

    }
}
