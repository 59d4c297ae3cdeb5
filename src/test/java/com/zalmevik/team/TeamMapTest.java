package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.google.gson.JsonObject;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.team.PopTimeSelect;
import com.zalmevik.ui.activity.team.TeamMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** The older map screen for gathering points and members (TeamMap), opened with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class TeamMapTest extends TeamBase {

    /** Job 51 on the map: the leader taps a place, fills the point page and saves; "2小时" is stored as 120 minutes. */
    @Test
    public void addAPointByTappingTheMap() {
        String leader = person("地图点领队");
        int teamId = team(leader, "地图点团");
        Backend.loginApp(leader);
        TeamMap map = open(TeamMap.class, new Intent().putExtra("addPoint", true).putExtra("teamId", teamId).putExtra("isLerder", true));
        map.onMapClick(new LatLng(25.69, 100.16));
        await(() -> ((android.widget.TextView) map.findViewById(R.id.team_loaction_name)).getText().length() > 0);
        NativeWebView w = ready(map);
        map.findViewById(R.id.complete).performClick();
        js(w, "getData", "");
        ((TeamMap) page(w)).putData("{\"isRepeat\":false,\"introduce\":\"古镇北门\",\"remindMinute\":\"2小时\",\"pointTime\":\"2026-05-02 08:00\"}");
        await(map::isFinishing);
        assertEquals(7, shadowOf(map).getResultCode());
        JsonObject g = row("gatherPoint", x -> x.get("teamId").getAsInt() == teamId);
        assertEquals("120", g.get("remindMinute").getAsString());
        assertEquals("古镇北门", g.get("introduce").getAsString());
    }

    /** Job 53 on the map: the leader's member list page gets every member's last position and the points. */
    @Test
    public void allMembersOnTheMap() {
        String leader = person("全员领队");
        int teamId = team(leader, "全员团");
        String member = person("全员队员");
        join(member, teamId);
        call("POST", "app/personLocation", member, "{\"gpsX\":\"25.7\",\"gpsY\":\"100.1\",\"address\":\"挖色\"}");
        call("POST", "app/gatherPoint?teamId=" + teamId, leader, POINT);
        Backend.loginApp(leader);
        TeamMap map = open(TeamMap.class, new Intent().putExtra("isAllLocation", true).putExtra("teamId", teamId).putExtra("isLerder", true));
        NativeWebView w = ready(map);
        assertTrue(js(w, "BindData", "挖色").contains("全员队员"));
        List<Marker> markers = map(map).getMarkers();
        assertEquals(2, markers.size()); // the member and the point, at latitude gpsX
        for (Marker m : markers) {
            assertEquals(25.7, m.getPosition().latitude, 0.1);
        }
    }

    /** Job 53 on the map: a member's list page, ready before the positions arrive, still gets them. */
    @Test
    public void aMembersListGetsThePositions() {
        String leader = person("列表领队");
        int teamId = team(leader, "列表团");
        String member = person("列表队员");
        join(member, teamId);
        call("POST", "app/personLocation", leader, "{\"gpsX\":\"25.7\",\"gpsY\":\"100.1\",\"address\":\"才村\"}");
        Backend.loginApp(member);
        NativeWebView w;
        synchronized (Backend.SERVER) { // the positions come after the page is ready
            w = ready(open(TeamMap.class, new Intent().putExtra("isAllLocation", true).putExtra("teamId", teamId)));
        }
        js(w, "BindData", "才村");
    }

    /** Job 51 on the map: the tapped place stays when a new fix comes after a picker was open. */
    @Test
    public void aTappedPlaceOutlivesTheNextFix() {
        String leader = person("定点领队");
        int teamId = team(leader, "定点团");
        Backend.loginApp(leader);
        ActivityController<TeamMap> c = Robolectric.buildActivity(TeamMap.class,
                new Intent().putExtra("addPoint", true).putExtra("teamId", teamId).putExtra("isLerder", true)).setup();
        TeamMap map = c.get();
        map.onMapClick(new LatLng(25.69, 100.16));
        await(() -> ((android.widget.TextView) map.findViewById(R.id.team_loaction_name)).getText().length() > 0);
        NativeWebView w = ready(map);
        c.pause().resume();
        LocationManagerProxy.feed(30.5, 114.3, "武汉");
        ShadowLooper.idleMainLooper();
        map.findViewById(R.id.complete).performClick();
        ((TeamMap) page(w)).putData("{\"isRepeat\":false,\"introduce\":\"北门\",\"remindMinute\":\"30分钟\",\"pointTime\":\"2026-05-02 08:00\"}");
        await(map::isFinishing);
        JsonObject g = row("gatherPoint", x -> x.get("teamId").getAsInt() == teamId);
        assertEquals(25.69, g.getAsJsonObject("location").get("gpsX").getAsDouble(), 1e-6);
    }

    /** Job 51 on the map: editing a point, the place chosen in the place picker is saved. */
    @Test
    public void editingAPointSavesThePickedPlace() {
        String leader = person("改点领队");
        int teamId = team(leader, "改点团");
        int pointId = call("POST", "app/gatherPoint?teamId=" + teamId, leader, POINT).optJSONObject("data").optInt("id");
        Backend.loginApp(leader);
        TeamMap map = open(TeamMap.class, new Intent().putExtra("addPoint", true).putExtra("editPoint", true)
                .putExtra("pointId", String.valueOf(pointId)).putExtra("teamId", teamId).putExtra("isLerder", true));
        NativeWebView w = ready(map);
        js(w, "BindData", "旧地点");
        map.findViewById(R.id.rightTExt).performClick();
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, 2,
                new Intent().putExtra("name", "新地点").putExtra("Double_Lat", "25.8").putExtra("Double_Long", "100.3"));
        map.findViewById(R.id.complete).performClick();
        ((TeamMap) page(w)).putData("{\"isRepeat\":false,\"introduce\":\"北门\",\"remindMinute\":\"30分钟\",\"pointTime\":\"2026-05-02 08:00\"}");
        await(map::isFinishing);
        assertEquals("新地点", Backend.SERVER.table("gatherPoint").get(pointId).getAsJsonObject("location").get("address").getAsString());
    }

    static final String POINT = "{\"address\":\"旧地点\",\"gpsX\":\"25.69\",\"gpsY\":\"100.16\",\"gatherTime\":\"2026-05-02 08:00\",\"remindMinute\":\"30\",\"introduce\":\"古镇\"}";

    /** The map of the screen, where its markers are. */
    static AMap map(TeamMap screen) {
        android.view.ViewGroup ll = screen.findViewById(R.id.map_LL);
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (ll.getChildAt(i) instanceof MapView) {
                return ((MapView) ll.getChildAt(i)).getMap();
            }
        }
        throw new AssertionError("no map");
    }

    /** The reminder picker screen hands back the chosen lead time (hours as 1, 2, 4) with result 7. */
    @Test
    public void reminderPickerReturnsTheChoice() {
        PopTimeSelect pick = open(PopTimeSelect.class, new Intent());
        pick.findViewById(R.id.time_picker_2H).performClick();
        assertEquals(7, shadowOf(pick).getResultCode());
        assertEquals(2, shadowOf(pick).getResultIntent().getIntExtra("time", 0));
    }
}
