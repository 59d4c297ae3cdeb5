/*
 * Robolectric tests of gathering points and the team map. They check the time-zone URL built from
 * a position, and a leader adding, editing and deleting a point. They also check the rules a point
 * must pass before it is saved, a member viewing a point together with the member's own position,
 * and the all-members and leader-only maps, plus a dismissed team's map. Screens are reached from
 * the team home fragments and driven through their bridge methods with JSON strings and the wheel
 * picker activity. Results are checked in the Backend's gatherPoint table, the pages' bound data
 * and toasts.
 */
package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amap.api.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.team.Add_Team_point;
import com.zalmevik.ui.activity.team.All_member_loc_pager;
import com.zalmevik.ui.activity.team.Team_point_detail;
import com.zalmevik.ui.activity.team.dataWeight.WheelWidgetsMenu;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Leader_Fragment;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Member_Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointTest extends TeamBase {

    /**
     * Returns the team's gatherPoint row; a deletion is confirmed by this turning null.
     */
    static JsonObject point(int teamId) {
        return row("gatherPoint", g -> g.get("teamId").getAsInt() == teamId);
    }

    /**
     * Creates a point through the API and returns its id from data.id; optString yields an empty
     * string if the id is absent.
     */
    static String addPoint(String leader, String address) {
        // rawOffset 28800000 is in milliseconds: 28800000 / 3600000 = 8 hours.
        return call("POST", "app/gatherPoint", leader, "{\"gatherTime\":\"2026-05-02 08:00\",\"remindMinute\":\"30\",\"rawOffset\":\"28800000\",\"address\":\""
                + address + "\",\"gpsX\":\"25.69\",\"gpsY\":\"100.16\"}").optJSONObject("data").optString("id");
    }

    /** Job 51: the time zone at a gathering point's place is asked for at its latitude and longitude. */
    @Test
    public void theTimeZoneAtAPlaceIsAskedForAtItsLatitudeAndLongitude() {
        // Latitude comes first and longitude second, each printed as given, so 25.69 and 100.16
        // appear unchanged in the query.
        assertEquals("personLocation/getTimeZoneByGPS?latitude=25.69&longitude=100.16", HttpRestClient.teamGetGTMUrl(new LatLng(25.69, 100.16)));
    }

    /** Job 51: the leader adds a gathering point with its time from the wheels and a reminder, edits it, then deletes it. */
    @Test
    public void addEditAndDeleteAGatheringPoint() throws Exception {
        String leader = person("集合领队");
        int teamId = team(leader, "喜洲集合团");
        TeamInfo_Leader_Fragment home = home(leader, "喜洲集合团");
        // addPoint opens Add_Team_point from the leader's home, and next(main) takes that intent.
        home.addPoint("");
        Add_Team_point add = open(Add_Team_point.class, next(main));
        NativeWebView addWeb = ready(add);
        Add_Team_point p = page(addWeb);
        // The position is set first, so setLocation must carry the latitude 25.69.
        fix(25.69, 100.16);
        js(addWeb, "setLocation", "25.69");
        p.selectTime("");
        // Robolectric doesn't route results between activities, so the wheel picker is opened and
        // confirmed, and its result code and intent are handed back to add by hand.
        ShadowActivity.IntentForResult wheels = shadowOf(add).getNextStartedActivityForResult();
        WheelWidgetsMenu menu = open(WheelWidgetsMenu.class, wheels.intent);
        menu.findViewById(R.id.time_ok).performClick();
        shadowOf(add).receiveResult(wheels.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        String time = js(addWeb, "setPointTime", "pointTime");
        // The time set on the page must contain a date and time: a four-digit year, month, day,
        // hour and minute.
        assertTrue(time, time.matches(".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d.*"));
        fresh();
        p.selectRemind("");
        // The reminder option is picked by its label, and the page then gets the quoted string 30.
        tap("30 min/分钟");
        js(addWeb, "setRemind", "\"30\"");
        fresh();
        // sendData carries the full point: time, reminder minutes, offset, description, address
        // and position.
        p.sendData("{\"gatherTime\":\"2026-05-02 08:00\",\"remindMinute\":\"30\",\"rawOffset\":\"28800000\",\"introduce\":\"喜洲古镇门口\",\"address\":\"喜洲古镇\",\"gpsX\":\"25.69\",\"gpsY\":\"100.16\"}");
        await(add::isFinishing);
        // Saving finishes the screen with result code 7 for its caller.
        assertEquals(7, shadowOf(add).getResultCode());
        JsonObject g = point(teamId);
        assertEquals("喜洲古镇门口", g.get("introduce").getAsString());

        String pointId = g.get("id").getAsString();
        // Editing reuses Add_Team_point with the point id, and its BindData must show the saved
        // description.
        home.editPointInfo("{\"pointId\":\"" + pointId + "\"}");
        Add_Team_point edit = open(Add_Team_point.class, next(main));
        NativeWebView editWeb = ready(edit);
        js(editWeb, "BindData", "喜洲古镇门口");
        fresh();
        ((Add_Team_point) page(editWeb)).sendData("{\"gatherTime\":\"2026-05-02 09:30\",\"remindMinute\":\"60\",\"rawOffset\":\"28800000\",\"introduce\":\"改到码头\",\"address\":\"喜洲码头\",\"gpsX\":\"25.7\",\"gpsY\":\"100.17\"}");
        await(edit::isFinishing);
        // The row found for the team now holds the edited description.
        assertEquals("改到码头", point(teamId).get("introduce").getAsString());

        home.deletePointInfo("{\"pointId\":\"" + pointId + "\"}");
        // Deleting from the home fragment removes the row, so the lookup turns null.
        await(() -> point(teamId) == null);
    }

    /** Job 51 rules: a point needs a time, a reminder and a time zone from the position. */
    @Test
    public void aPointNeedsTimeReminderAndPosition() throws Exception {
        String leader = person("规则领队");
        int teamId = team(leader, "规则团");
        Backend.loginApp(leader);
        Add_Team_point add = open(Add_Team_point.class, new Intent().putExtra("teamId", teamId));
        Add_Team_point p = page(web(add));
        // The checks run in order: an empty gatherTime fails first, then an empty remindMinute,
        // and with both set the missing position fails, as no fix was given.
        p.sendData("{\"gatherTime\":\"\",\"remindMinute\":\"30\"}");
        assertEquals("必须选择时间！", ShadowToast.getTextOfLatestToast());
        fresh();
        p.sendData("{\"gatherTime\":\"2026-05-02 08:00\",\"remindMinute\":\"\"}");
        assertEquals("必须选择提醒时间！", ShadowToast.getTextOfLatestToast());
        fresh();
        p.sendData("{\"gatherTime\":\"2026-05-02 08:00\",\"remindMinute\":\"30\"}");
        assertEquals("无法定位，无法保存", ShadowToast.getTextOfLatestToast());
        // None of the three attempts stored a point.
        assertNull(point(teamId));
    }

    /** Job 52: a member opens a gathering point and sees it with his own position for the way there. */
    @Test
    public void viewAGatheringPointAndNavigate() {
        String leader = person("导航领队");
        int teamId = team(leader, "双廊导航团");
        // The point is made through the API and opened from the member's home by its id.
        String pointId = addPoint(leader, "双廊码头");
        String member = person("导航队员");
        join(member, teamId);
        TeamInfo_Member_Fragment home = home(member, "双廊码头");
        home.PointInfo("{\"pointId\":\"" + pointId + "\"}");
        Intent i = next(main, Team_point_detail.class);
        Team_point_detail detail = open(Team_point_detail.class, i);
        NativeWebView w = ready(detail);
        // The detail binds the point's address first; then the member's own position is fed and
        // must appear with longitude 100.19.
        js(w, "BindData", "双廊码头");
        fix(25.91, 100.19);
        js(w, "setLocation", "100.19");
    }

    /** Job 53: the leader sees all members on the map; a member sees where the leader is. */
    @Test
    public void membersOnTheMapAndTheLeadersPosition() throws Exception {
        String leader = person("地图领队");
        int teamId = team(leader, "地图团");
        String member = person("地图队员");
        join(member, teamId);
        // Both positions are posted through the API, so the map has two members at distinct
        // addresses.
        call("POST", "app/personLocation", leader, "{\"gpsX\":\"25.6\",\"gpsY\":\"100.2\",\"address\":\"才村码头\"}");
        call("POST", "app/personLocation", member, "{\"gpsX\":\"25.61\",\"gpsY\":\"100.21\",\"address\":\"龙龛码头\"}");
        TeamInfo_Leader_Fragment home = home(leader, "地图团");
        home.teamLocation("");
        All_member_loc_pager map = open(All_member_loc_pager.class, next(main));
        NativeWebView w = ready(map);
        String all = js(w, "BindData", "龙龛码头");
        // The leader's view binds data with both addresses and the type All.
        assertTrue(all.contains("才村码头") && all.contains("All"));
        fix(25.62, 100.22);
        js(w, "setLocation", "100.22");

        TeamInfo_Member_Fragment mine = home(member, "地图团");
        mine.leaderPosition("");
        Intent i = next(main);
        // A member asking for the leader's position gets the same map screen with type One.
        assertEquals("One", i.getStringExtra("type"));
        All_member_loc_pager one = open(All_member_loc_pager.class, i);
        NativeWebView ow = ready(one);
        // The payload of the One view names the leader by leaderId.
        assertEquals(id(leader), new JSONObject(js(ow, "BindData", "才村码头")).getInt("leaderId"));
    }

    /** Job 53 error path: the map of a team that no longer exists sends the user back to the main screen. */
    @Test
    public void theMapOfADismissedTeamSendsHome() {
        String leader = person("解散地图领队");
        int teamId = team(leader, "解散地图团");
        Backend.loginApp(leader);
        // The team is dismissed before its map opens, so loading the map finds no team.
        call("POST", "app/team/dismiss?id=" + teamId, leader, null);
        All_member_loc_pager map = open(All_member_loc_pager.class, new Intent().putExtra("type", "All").putExtra("teamId", teamId));
        // peekNextStartedActivity waits without consuming the intent; next then checks and takes
        // the Main intent, after which the toast is read.
        await(() -> shadowOf(map).peekNextStartedActivity() != null);
        next(map, Main.class);
        assertEquals("该团不存在", ShadowToast.getTextOfLatestToast());
    }
}
