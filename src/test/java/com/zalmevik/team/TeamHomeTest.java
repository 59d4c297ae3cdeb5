package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;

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
        NativeWebView web = web(f.getView());
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("html/team_Info_member.html"));
        ((TeamInfo_Member_Fragment) f).onWebViewReady("");
        js(web, "BindData", "洱海徒步团");

        call("POST", "app/team/dismiss?id=" + teamId, leader, null);
        ShadowLooper.idleMainLooper(12, TimeUnit.SECONDS);
        await(() -> MainApplication.getInstance().getTeamsStatu() == 3);
        assertEquals(0, MainApplication.getInstance().getTeamId());
    }
}
