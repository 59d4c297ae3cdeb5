/*
 * Drives the map screens under Robolectric: place picking in All_SelectLocation, the gathering
 * point the team page opens in SelectLocation, the native GolderMapLocation map with its taps,
 * long-press saving and marker navigation, and PersonLocationMap, which shows a person's last
 * position only once it has been shared. Positions reach the screens through
 * LocationManagerProxy.feed after startLocation. Server state lives in Backend, whose tables the
 * tests read back to check what was saved. The tests wait with Backend.await or the Calls helper
 * for page calls and map changes before asserting, rather than checking at once.
 */
package com.zalmevik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Poi;
import com.google.gson.JsonObject;
import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.map.golderMap.GolderMapLocation;
import com.zalmevik.core.map.golderMap.GolderMapMarker;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.Map.All_SelectLocation;
import com.zalmevik.ui.activity.community.SelectLocation;
import com.zalmevik.ui.activity.person.PersonLocationMap;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Leader_Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Job 41: picking a place, viewing a place; the native map screens of the map part. */
@RunWith(RobolectricTestRunner.class)
public class PlaceTest extends MapBase {

    @Test
    public void job41_picksAPlaceAtTheFedPositionAndHandsItBackWithResult2() throws Exception {
        All_SelectLocation pick = Robolectric.buildActivity(All_SelectLocation.class).setup().get();
        NativeWebView w = web(pick.getWindow().getDecorView());
        Calls page = new Calls(w);
        // onWebViewReady is called by hand because the page announces nothing itself here; the
        // BindData read that follows, before any fix, makes the check after the zero fix look only
        // at what that fix caused.
        pick.onWebViewReady("");
        startLocation();
        page.now("BindData");

        // A fix at 0,0 must not be bound as a position; only the real fix below gives a BindData
        // whose data holds 25.606.
        LocationManagerProxy.feed(0, 0, "无信号");
        assertEquals("a zero fix is no position", "[]", page.now("BindData").toString());
        LocationManagerProxy.feed(25.606, 100.267, "大理");
        // gpsX carries the latitude and gpsY the longitude, as the result extras show: Double_Lat
        // is 25.606 and Double_Long is 100.267.
        JSONObject at = page.await("BindData", "25.606");
        assertEquals(100.267, at.getDouble("gpsY"), 1e-9);

        // Tapping complete asks the page for its data exactly once through getData; the page's
        // answer comes back through setData, played here by hand with the fed coordinates as
        // strings and an address.
        pick.findViewById(R.id.complete_selectlocation).performClick();
        assertEquals(1, page.now("getData").size());
        pick.setData(new JSONObject().put("gpsX", "" + at.get("gpsX")).put("gpsY", "" + at.get("gpsY")).put("address", "洱海").toString());
        // Result code 2 marks a chosen place, while the back arrow below finishes with 0, which is
        // Activity.RESULT_CANCELED.
        assertEquals(2, shadowOf(pick).getResultCode());
        Intent chosen = shadowOf(pick).getResultIntent();
        assertEquals("25.606", chosen.getStringExtra("Double_Lat"));
        assertEquals("100.267", chosen.getStringExtra("Double_Long"));
        assertEquals("洱海", chosen.getStringExtra("name"));
        assertTrue(pick.isFinishing());

        // A fresh screen is used for the back arrow, so nothing from the pick above affects its
        // result code.
        All_SelectLocation back = Robolectric.buildActivity(All_SelectLocation.class).setup().get();
        back.findViewById(R.id.back_top).performClick();
        assertEquals(0, shadowOf(back).getResultCode());
        assertTrue(back.isFinishing());
    }

    @Test
    public void job41_viewsTheGatheringPointTheTeamPageSends() throws Exception {
        // The key from me creates a team over the backend before Main opens, so the team tab loads
        // the leader's fragment.
        String key = me("领队");
        Backend.call("POST", "app/team", key, "{\"name\":\"苍山队\"}");
        Main main = main();
        main.findViewById(R.id.bottomBar_team).performClick();
        // The team page exists only after the tab has loaded, so the test waits until web finds
        // the view carrying the leader fragment.
        Backend.await(() -> web(main.getWindow().getDecorView(), TeamInfo_Leader_Fragment.class) != null);
        TeamInfo_Leader_Fragment team = page(web(main.getWindow().getDecorView(), TeamInfo_Leader_Fragment.class));
        ShadowLooper.idleMainLooper();
        // Drops whatever was started while the tab loaded, so the next started activity is the one
        // toPosition_Point starts.
        shadowOf(main).clearNextStartedActivities();

        // The page sends the point as JSON with Lname, gpsX and gpsY; SelectLocation is started
        // with it and binds the same point back to its own page under data.
        team.toPosition_Point("{\"Lname\":\"蝴蝶泉\",\"gpsX\":\"25.89\",\"gpsY\":\"100.10\"}");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(SelectLocation.class.getName(), view.getComponent().getClassName());
        SelectLocation show = Robolectric.buildActivity(SelectLocation.class, view).setup().get();
        Calls page = new Calls(web(show.getWindow().getDecorView()));
        show.onWebViewReady("");
        JSONArray places = page.await("BindData", "蝴蝶泉").getJSONArray("data");
        assertEquals("25.89", places.getJSONObject(0).getString("gpsX"));
        // In this view mode the screen's title reads the view-location text, not the picking
        // title.
        assertEquals("查看位置", ((TextView) show.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void nativeMapSavesALongPressedPlaceMarksTapsAndNavigatesToAMarker() throws Exception {
        String key = me("测绘");
        int me = Backend.loginApp(key).optInt("id");
        startLocation();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow makes the fragment's view exist before init and before the MapView is taken as
        // the first child of map_LL.
        GolderMapLocation map = new GolderMapLocation();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        map.init();
        AMap aMap = ((MapView) ((ViewGroup) map.getView().findViewById(R.id.map_LL)).getChildAt(0)).getMap();

        LocationManagerProxy.feed(27.10, 100.23, "束河");
        // The map's own location is set from the fed fix; the test waits for it before reading the
        // latitude.
        Backend.await(() -> aMap.getMyLocation() != null);
        assertEquals(27.10, aMap.getMyLocation().getLatitude(), 1e-9);

        // A plain tap marks the spot with a title built from the coordinates plus a nearby suffix,
        // so 27.2 and 100.3 give 27.2,100.3 followed by the suffix; a point-of-interest tap takes
        // the poi's name as its title instead.
        aMap.clickMap(new LatLng(27.2, 100.3));
        Backend.await(() -> aMap.getMarkers().size() == 1);
        assertEquals("27.2,100.3附近", aMap.getMarkers().get(0).getTitle());
        aMap.clickPoi(new Poi("白沙古镇", new LatLng(26.95, 100.22)));
        assertEquals("白沙古镇", aMap.getMarkers().get(aMap.getMarkers().size() - 1).getTitle());

        // A long press stores a row in the position table for this user, with gpsX as the latitude
        // and the address joined from both coordinates, and shows a success toast.
        aMap.longClickMap(new LatLng(27.05, 100.15));
        Backend.await(() -> ShadowToast.showedToast("收藏位置成功"));
        JsonObject row = Backend.SERVER.table("position").values().stream().filter(p -> p.get("personId").getAsInt() == me).findFirst().get();
        assertEquals("27.05", row.get("gpsX").getAsString());
        assertEquals("27.05,100.15", row.get("address").getAsString());
        aMap.clickMap(new LatLng(27.3, 100.4)); // a later tap marks the place and saves nothing
        Backend.await(() -> "27.3,100.4附近".equals(aMap.getMarkers().get(aMap.getMarkers().size() - 1).getTitle()));
        // Twenty rounds of 50 ms with the main looper idled, one second in all, give any late save
        // from the tap time to land before the count checks that only the long-pressed row exists.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, Backend.SERVER.table("position").values().stream().filter(p -> p.get("personId").getAsInt() == me).count());

        // With setSetOnclick(true), a tap on a marker added through navi opens the navigation
        // panel in host; its distance line comes from the map's location, and 27.10 to 27.11 at
        // the same longitude is about 0.01 degree of latitude, roughly 1.1 km.
        GolderMapMarker navi = new GolderMapMarker(aMap, host.getSupportFragmentManager());
        navi.setSetOnclick(true);
        navi.addMarker(new LatLng(27.11, 100.23), "玉湖");
        Marker end = aMap.getMarkers().get(aMap.getMarkers().size() - 1);
        aMap.clickMarker(end);
        ShadowLooper.idleMainLooper();
        TextView info = host.findViewById(R.id.screens_navi_info);
        assertTrue(info.getText().toString(), info.getText().toString().contains("距离：1.1 公里"));
        host.findViewById(R.id.screens_navi_start).performClick();
        // Starting navigation launches a geo URI carrying the marker's coordinates both as the
        // point and as the query.
        assertEquals("geo:27.11,100.23?q=27.11,100.23", shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void personMapShowsASharersLastPositionOnlyToThoseTheyShareWith() throws Exception {
        String mobile = phone();
        String sharerKey = Backend.newUser(mobile, "分享者");
        String friend = phone();
        String friendKey = Backend.newUser(friend, "朋友");
        Backend.loginApp(friendKey);
        // The sharer posts a last position before anyone is allowed to see it.
        Backend.call("POST", "app/personLocation", sharerKey, "{\"gpsX\":\"39.90\",\"gpsY\":\"116.40\",\"address\":\"天安门\",\"type\":\"ANDROID\"}");
        // The sharer's id is read from a key login made directly against the backend.
        String sharer = "" + Backend.call("POST", "app/account/login/key", null, "{\"persistenceKey\":\"" + sharerKey + "\"}").getJSONObject("data").getInt("id");

        // Before any sharing, opening the sharer's map shows the not-shared toast and places no
        // marker.
        PersonLocationMap notYet = Robolectric.buildActivity(PersonLocationMap.class, new Intent().putExtra("id", sharer)).setup().get();
        Backend.await(() -> ShadowToast.showedToast("对方没有向你共享位置"));
        assertTrue(((MapView) notYet.findViewById(R.id.person_mapview)).getMap().getMarkers().isEmpty());

        // Sharing names the friend by mobile number and area code 86.
        Backend.call("POST", "app/sharePosition", sharerKey, "{\"mobile\":\"" + friend + "\",\"area\":\"86\"}");
        Backend.loginApp(friendKey); // a late login reply of an earlier test may have replaced the stored key
        PersonLocationMap shown = Robolectric.buildActivity(PersonLocationMap.class, new Intent().putExtra("id", sharer)).setup().get();
        AMap aMap = ((MapView) shown.findViewById(R.id.person_mapview)).getMap();
        Backend.await(() -> !aMap.getMarkers().isEmpty());
        assertEquals("分享者", aMap.getMarkers().get(0).getTitle());
        assertEquals(39.90, aMap.getMarkers().get(0).getPosition().latitude, 1e-9);
        // The latest camera update targets the marker's latitude, so the map is centred on the
        // sharer.
        assertEquals(39.90, aMap.getCameraUpdates().get(aMap.getCameraUpdates().size() - 1).target.latitude, 1e-9);
        assertFalse(aMap.clickMarker(aMap.getMarkers().get(0))); // a tap on the marker keeps the map's own handling
    }
}
