/*
 * Checks the map tab against the test backend: records near a fed position are bound to the map, a
 * place can be saved after a confirm dialog and then shows on the map and in the person tab's
 * place list, and search history is kept in order and survives a new Main. Each test builds Main
 * with the map tab through MapBase, calls the map page's bridge methods directly, and reads what
 * the activity sends the web view through Calls.
 */
package com.zalmevik.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.location.LocationManagerProxy;
import com.google.gson.JsonObject;
import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.Map.Map_main;
import com.zalmevik.ui.activity.person.Mainpager_person;
import com.zalmevik.ui.activity.person.Person_myAllLocation;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Jobs 38-40: the map tab's nearby records, saved places and search history. */
@RunWith(RobolectricTestRunner.class)
public class MapTabTest extends MapBase {

    @Test
    public void job38_mapTabShowsTheRecordsNearTheFedPosition() throws Exception {
        String key = Backend.newUser(phone(), "近处");
        // One record next to the position fed below and one far away from it.
        record(key, "古城夜色", "26.872", "100.233");
        record(key, "长城远眺", "40.431", "116.570");
        startLocation();
        Main main = mainWithMapTab();
        NativeWebView w = mapWeb(main);
        Map_main map = mapPage(main);
        Calls page = new Calls(w);

        // The position is fed before the page is ready, so nothing may reach the page until
        // onWebViewReady.
        LocationManagerProxy.feed(26.873, 100.234, "丽江古城");
        assertTrue("held until the page is ready", page.now("setLocation").isEmpty());
        map.onWebViewReady("");
        // In what the page gets, gpsX carries the latitude and gpsY the longitude.
        JSONObject at = page.await("setLocation", "26.873");
        assertEquals(100.234, at.getDouble("gpsY"), 1e-9);

        // The page's position is sent back as lat and lonng with a radius of 5000.
        map.LoadData(new JSONObject().put("lat", at.get("gpsX")).put("lonng", at.get("gpsY")).put("radius", "5000").toString());
        JSONArray near = page.await("BindData", "古城夜色").getJSONArray("data");
        assertEquals("26.872", near.getJSONObject(0).getString("gpsX"));
        assertFalse("far records stay off the map", near.toString().contains("长城远眺"));
    }

    @Test
    public void job39_savesTheCurrentPlaceAndListsItOnTheMapAndInMyPlaces() throws Exception {
        String key = me("收藏家");
        Main main = mainWithMapTab();
        Map_main map = mapPage(main);
        Calls page = new Calls(mapWeb(main));
        map.onWebViewReady("");
        String place = "{\"address\":\"玉龙雪山\",\"gpsX\":\"27.10\",\"gpsY\":\"100.20\"}";

        // The first save is cancelled and the second confirmed; exactly one row for this user
        // shows the cancel saved nothing.
        map.SaveLocation(place);
        tapDialog("取消");
        map.SaveLocation(place);
        tapDialog("确定");
        Backend.await(() -> ShadowToast.showedToast("收藏成功"));
        // loginApp's reply carries the user's id, used to pick this user's rows from the position
        // table.
        int me = Backend.loginApp(key).optInt("id");
        assertEquals(1, Backend.SERVER.table("position").values().stream().filter(p -> p.get("personId").getAsInt() == me).count());
        JsonObject row = Backend.SERVER.table("position").values().stream().filter(p -> p.get("personId").getAsInt() == me).findFirst().get();
        assertEquals("27.10", row.get("gpsX").getAsString());

        // The saved places are then sent to the map page.
        map.GetLLocation("");
        assertEquals("玉龙雪山", page.await("setSaveLocation", "玉龙雪山").getJSONArray("data").getJSONObject(0).getString("address"));

        long t = System.currentTimeMillis();
        Backend.await(() -> System.currentTimeMillis() - t > 520);
        main.findViewById(R.id.bottomBar_person).performClick();
        // The person tab's web view appears after the click; its page object opens the saved
        // places list.
        Backend.await(() -> web(main.findViewById(R.id.webview_ll)) != null);
        Mainpager_person home = page(web(main.findViewById(R.id.webview_ll)));
        home.toGonePosition("");
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(Person_myAllLocation.class.getName(), list.getComponent().getClassName());
        // The list activity is built from the launch the person page made and must be sent the one
        // saved place.
        Person_myAllLocation mine = Robolectric.buildActivity(Person_myAllLocation.class, list).setup().get();
        NativeWebView lw = web(mine.findViewById(R.id.web_container_person));
        Calls listPage = new Calls(lw);
        mine.onWebViewReady("");
        assertEquals(1, listPage.await("BindData", "玉龙雪山").getJSONArray("data").length());
    }

    @Test
    public void job40_searchHistoryIsKeptInOrderAndHandedToThePage() throws Exception {
        Main main = mainWithMapTab();
        Map_main map = mapPage(main);
        Calls page = new Calls(mapWeb(main));
        map.onWebViewReady("");
        map.getSearchHistory("");
        // Before any save, asking for history sends the page nothing.
        assertTrue("no history yet, nothing sent", page.now("setHistory").isEmpty());

        map.SaveSearchHistory("{\"name\":\"古城\"}");
        map.SaveSearchHistory("{\"name\":\"雪山\"}");
        map.getSearchHistory("");
        JSONArray h = page.await("setHistory", "雪山").getJSONArray("data");
        assertEquals(2, h.length());
        // Oldest first: 古城 was saved before 雪山.
        assertEquals("古城", h.getJSONObject(0).getString("name"));

        // A new Main, with its tab fragments cleared, still gets both entries, so the history is
        // kept beyond the first map page.
        Main again = mainWithMapTab();
        Map_main later = mapPage(again);
        later.onWebViewReady("");
        Calls next = new Calls(mapWeb(again));
        later.getSearchHistory("");
        assertEquals(2, next.await("setHistory", "古城").getJSONArray("data").length());
    }
}
