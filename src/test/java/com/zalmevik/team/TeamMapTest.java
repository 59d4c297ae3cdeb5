package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.team.PopTimeSelect;
import com.zalmevik.ui.activity.team.TeamMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        Backend.loginApp(leader);
        TeamMap map = open(TeamMap.class, new Intent().putExtra("isAllLocation", true).putExtra("teamId", teamId).putExtra("isLerder", true));
        NativeWebView w = ready(map);
        assertTrue(js(w, "BindData", "挖色").contains("全员队员"));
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
