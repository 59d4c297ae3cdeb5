package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;

import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Leader_Fragment;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Member_Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TeamHomeTest extends TeamBase {

    /** Job 46: the leader opens the team tab, sees the team, and a new member shows up on the next 12 s refresh. */
    @Test
    public void leaderHomeShowsTheTeamAndRefreshesLive() {
        String leader = person("领队甲");
        int teamId = team(leader, "大理骑行团");
        Backend.loginApp(leader);
        Main main = teamTab();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fg_container);
        assertTrue(f instanceof TeamInfo_Leader_Fragment);
        assertEquals(1, ((ViewGroup) f.getView().findViewById(R.id.web_container)).getChildCount());
        NativeWebView web = web(f.getView());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("html/team_Info_leader.html"));
        ((TeamInfo_Leader_Fragment) f).onWebViewReady("");
        assertTrue(js(web, "BindData", "大理骑行团").contains("领队甲"));

        join(person("队员乙"), teamId);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        js(web, "BindData", "队员乙");
    }

    /** Job 46: a member's team tab shows the member page; losing the team on the server ends the member state. */
    @Test
    public void memberHomeShowsTheTeamUntilItIsGone() {
        String leader = person("领队丙");
        int teamId = team(leader, "洱海徒步团");
        String member = person("队员丁");
        join(member, teamId);
        Backend.loginApp(member);
        Main main = teamTab();
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fg_container);
        assertTrue(f instanceof TeamInfo_Member_Fragment);
        assertEquals(1, ((ViewGroup) f.getView().findViewById(R.id.web_container)).getChildCount());
        NativeWebView web = web(f.getView());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("html/team_Info_member.html"));
        ((TeamInfo_Member_Fragment) f).onWebViewReady("");
        js(web, "BindData", "洱海徒步团");

        call("POST", "app/team/dismiss?id=" + teamId, leader, null);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        await(() -> MainApplication.getInstance().getTeamsStatu() == 3);
        assertEquals(0, MainApplication.getInstance().getTeamId());
    }

    /** Job 46: a leader home removed with a refresh on its way drops that reply and asks the server no more. */
    @Test
    public void leaderHomeStopsRefreshingWhenRemoved() throws Exception {
        String leader = person("领队戊");
        int teamId = team(leader, "苍山徒步团");
        TeamInfo_Leader_Fragment f = home(leader, "苍山徒步团");
        f.setTeamInfo(null);
        f.onHiddenChanged(false);
        main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        await(() -> f.getTeamInfo() != null);

        call("POST", "app/team/dismiss?id=" + teamId, leader, null);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        settle(); // a refresh now would fail on the dismissed team and report to a screen no longer there
    }

    /** Job 46: a member home removed with a refresh on its way drops that reply and asks the server no more. */
    @Test
    public void memberHomeStopsRefreshingWhenRemoved() throws Exception {
        String leader = person("领队己");
        int teamId = team(leader, "苍山骑行团");
        String member = person("队员庚");
        join(member, teamId);
        TeamInfo_Member_Fragment f = home(member, "苍山骑行团");
        f.setTeamInfo(null);
        f.onHiddenChanged(false);
        main.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        await(() -> f.getTeamInfo() != null);

        call("POST", "app/team/dismiss?id=" + teamId, leader, null);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        settle();
        assertEquals(2, MainApplication.getInstance().getTeamsStatu()); // no request of the removed home found the team gone
    }

    /** Job 46: a member calls the leader; a number the leader has not set is reported, not dialled. */
    @Test
    public void memberCallsOnlyTheLeadersNumbersSet() {
        String leader = person("领队辛");
        int teamId = team(leader, "玉龙雪山团");
        String member = person("队员壬");
        join(member, teamId);
        TeamInfo_Member_Fragment f = home(member, "玉龙雪山团");
        String unset = "{\"mobile\":\"13900001111\",\"inAreaMobile\":\"\",\"inMobile\":\"\",\"outAreaMobile\":\"\",\"outMobile\":\"\"}";
        f.callLeader(unset);
        tap("呼叫境内电话");
        assertEquals("抱歉！他没有设置此电话", ShadowToast.getTextOfLatestToast());
        f.callLeader(unset);
        tap("呼叫境外电话");
        assertNull(shadowOf(main).getNextStartedActivity());

        f.callLeader("{\"mobile\":\"13900001111\",\"inAreaMobile\":\"\",\"inMobile\":\"\",\"outAreaMobile\":\"1\",\"outMobile\":\"2025550123\"}");
        tap("呼叫境外电话");
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+12025550123", call.getDataString());
    }

    /** Lets replies on their way arrive. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
