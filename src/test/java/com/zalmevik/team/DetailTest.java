package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalmevik.MainApplication;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.team.CreateTeam;
import com.zalmevik.ui.activity.team.ShowQR;
import com.zalmevik.ui.activity.team.Team_detail_Leader;
import com.zalmevik.ui.activity.team.Team_detali_Member;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Leader_Fragment;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Member_Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends TeamBase {

    /** Opens ShowQR as started by a details screen and returns what its page is given. */
    static String qr(Intent i) {
        assertEquals(ShowQR.class.getName(), i.getComponent().getClassName());
        ShowQR qr = open(ShowQR.class, i);
        NativeWebView w = ready(qr);
        return js(w, "BindData", "type");
    }

    /** Job 56: the leader opens the team details, shows the team's code, renames the team and dismisses it. */
    @Test
    public void leaderEditsShowsAndDismissesTheTeam() {
        String leader = person("详情领队");
        int teamId = team(leader, "苍山徒步团");
        TeamInfo_Leader_Fragment home = home(leader, "苍山徒步团");
        home.teamInfo("");
        Team_detail_Leader detail = open(Team_detail_Leader.class, next(main));
        NativeWebView w = ready(detail);
        Team_detail_Leader p = page(w);
        js(w, "BindData", "苍山徒步团");
        p.toQRcodePage("");
        String code = qr(next(detail));
        assertTrue(code, code.contains("苍山徒步团") && code.contains("leader"));

        p.editTeam("");
        Intent i = next(detail);
        assertEquals("true", i.getStringExtra("editTeam"));
        CreateTeam edit = open(CreateTeam.class, i);
        NativeWebView ew = ready(edit);
        js(ew, "BindData", "苍山徒步团");
        ((CreateTeam) page(ew)).createTeam("{\"name\":\"苍山洱海团\",\"startTime\":\"2026-05-01 00:00:00\",\"days\":4}");
        await(() -> "苍山洱海团".equals(Backend.SERVER.table("team").get(teamId).get("name").getAsString()));

        p.deleteTeam("");
        tap("确定");
        await(detail::isFinishing);
        assertNull(Backend.SERVER.table("team").get(teamId));
        await(() -> MainApplication.getInstance().getTeamsStatu() == 3); // once the re-login after dismissing has answered
    }

    /** Job 57: a member opens the details, shows the code, calls the leader and leaves the team. */
    @Test
    public void memberShowsCodeCallsLeaderAndLeaves() {
        String leader = person("退团领队");
        int teamId = team(leader, "鸡足山团");
        String member = person("退团队员");
        join(member, teamId);
        TeamInfo_Member_Fragment home = home(member, "鸡足山团");
        home.teamInfo("");
        Team_detali_Member detail = open(Team_detali_Member.class, next(main));
        NativeWebView w = ready(detail);
        Team_detali_Member p = page(w);
        js(w, "BindData", "鸡足山团");
        p.toQRcodePage("");
        assertTrue(qr(next(detail)).contains("鸡足山团"));
        p.callLeader("{\"mobile\":\"" + mobile(leader) + "\"}");
        Intent call = next(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + mobile(leader), call.getDataString());

        p.secedeTeam("");
        tap("确定");
        await(() -> MainApplication.getInstance().getTeamsStatu() == 3);
        assertTrue(call("GET", "app/team/info?id=" + teamId, member, null).optInt("result") != 200);
    }

    /** Jobs 56 and 57: details whose member list comes back empty still reach both pages. */
    @Test
    public void detailsWithAnEmptyMemberList() {
        int teamId = team(person("空名单领队"), "空名单团");
        Backend.SERVER.table("member").values().removeIf(m -> m.get("teamId").getAsInt() == teamId);
        Intent i = new Intent().putExtra("teamId", teamId);
        js(ready(open(Team_detail_Leader.class, i)), "BindData", "空名单团");
        js(ready(open(Team_detali_Member.class, i)), "BindData", "空名单团");
    }

    /** Job 57: the member goes back before the details arrive; their late arrival is dropped. */
    @Test
    public void memberGoesBackBeforeTheDetailsArrive() {
        int teamId = team(person("早退领队"), "早退团");
        Team_detali_Member detail;
        synchronized (Backend.SERVER) { // the server answers once the user has gone back
            detail = open(Team_detali_Member.class, new Intent().putExtra("teamId", teamId));
            ready(detail);
            detail.onBackPressed();
        }
        await(() -> detail.getTeamInfo() != null);
    }
}
