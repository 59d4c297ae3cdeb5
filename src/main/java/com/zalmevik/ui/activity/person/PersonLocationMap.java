/*
 * Shows one shared person's last reported location on an AMap map. onCreate reads "id" from the
 * intent extras, starts the location request, then sets up the map view and the GolderMapMarker
 * helper. A successful response's "data" object supplies gpsX, gpsY and name, which become a
 * titled marker and a camera move at zoom 20. The MapView receives onCreate, onPause, onResume and
 * onDestroy from the matching activity callbacks, and any click on the close area or close icon
 * finishes the activity.
 */
package com.zalmevik.ui.activity.person;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.map.golderMap.GolderMapMarker;
import com.zalmevik.core.utils.Utiles;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonLocationMap extends ZalmeVikActivity implements  View.OnClickListener  {
    private MapView mapView;
    private AMap aMap ;
    private GolderMapMarker marker;
    private LatLng latLng =  null;
    /**
     * Camera zoom level used for newLatLngZoom when the marker is placed.
     */
    private float zoomNum = 20.0f;
    private String id =  null;
    private String Tag = "PersonLocationMap  ";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_map);
        Bundle bundle = getIntent().getExtras();
        // Without extras no request is made and the map opens with no marker.
        if (bundle != null) {
            id = bundle.getString("id");
            loadData(id);

        }

        initMapView(savedInstanceState);

    }

    private void loadData(String id) {
        // The id is concatenated into the query string, so a null id is sent as the text "null".
        HttpRestClient.get("app/personLocation/sharePerson/get?personId=" + id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(Tag," response "+response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    JSONObject object =null;
                    try {
                        object = response.getJSONObject("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A missing or non-object "data" field is only logged and no marker is added.
                    if (object == null ) {
                        Log.i(Tag,"数据为空");
                    } else if(object != null){
                        addmemberLocation(object);
                    } else {
                        Utiles.ShowToast(PersonLocationMap.this,"您的共享位置人最近没有位置");
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // Shows the server's "errorReason" text; a failure without a JSON body shows
                // nothing.
                if(errorResponse != null){
                    try {
                        Utiles.ShowToast(PersonLocationMap.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void addmemberLocation(final JSONObject object) {
        if(object != null){
            // Both coordinates start at 0.0 and keep that value if their field is missing or
            // unreadable, so the check below treats a missing field the same as a zero coordinate.
            double GpsX = 0.0f;
            try {
                GpsX = object.getDouble("gpsX");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            double GpsY =0.0f;
            try {
                GpsY = object.getDouble("gpsY");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String name =null;
            try {
                name = object.getString("name");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A marker is drawn only when both coordinates are non-zero. Example: gpsX 30.5 with
            // gpsY 0.0 skips the marker and leaves the camera where it was.
            if ( GpsX != 0.0 && GpsY != 0.0 ) {

                Log.i(Tag,"解析到的个人位置  "+GpsY+"  "+ GpsX);
                // The location service reports latitude as gpsX and longitude as gpsY.
                latLng = new LatLng(GpsX,GpsY);
                MarkerOptions options = new MarkerOptions();
                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_location_icon));
                options.title(name);
                options.position(latLng);
                // marker is the helper created in initMapView around aMap.
                marker.addMarker(options);
                if (latLng != null) {
                    final CameraUpdate camera = CameraUpdateFactory.newLatLngZoom(latLng, zoomNum);
                    aMap.moveCamera(camera);

                }

            }

        }
    }


    private void initMapView(Bundle savedInstanceState) {
        RelativeLayout ll = (RelativeLayout) findViewById(R.id.close_ll);
        ll.setVisibility(View.VISIBLE);
        ll.setOnClickListener(this);
        ImageView close = (ImageView)findViewById(R.id.close_img);
        close.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.person_mapview);
        // The MapView is given the saved state before getMap is called.
        mapView.onCreate(savedInstanceState);
        if(mapView != null){
            aMap =  mapView.getMap();
        }
        // The helper wraps the same AMap instance that addmemberLocation moves the camera on.
        marker = new GolderMapMarker(aMap,PersonLocationMap.this);
    }


    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    /**
     * Both the close area and the close icon use this listener, so any click ends the activity
     * without checking which view was pressed.
     */
    @Override
    public void onClick(final View v) {
        finish();
    }
}
