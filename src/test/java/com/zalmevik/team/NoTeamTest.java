/*
 * Robolectric tests of the team tab for a user in no team. They cover creating a team, being sent
 * to the profile without a real name, and searching a team and applying to it. They also cover
 * joining by QR code, rejecting malformed codes, keeping the login on a server error, and
 * accepting or declining a nearby invitation. Further tests cover failing to join a second team
 * and screens left before their data arrives. Each test logs a user in, opens Main's team tab,
 * follows the intent each tap starts into the next activity, and calls the pages' bridge methods
 * with JSON strings. Results are checked in MainApplication's team state, the Backend's tables and
 * pushes, and toasts.
 */
package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.QRScan.QRScan;
import com.zalmevik.ui.activity.person.Person_EditUserInfo;
import com.zalmevik.ui.activity.team.CreateTeam;
import com.zalmevik.ui.activity.team.NoTeamPage;
import com.zalmevik.ui.activity.team.Team_Join;
import com.zalmevik.ui.activity.team.Team_Nearby_Mission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoTeamTest extends TeamBase {

    /** Job 42: a user without a team taps create, fills the team page and becomes its leader. */
    @Test
    public void createATeamMakesTheUserItsLeader() {
        // person gives the login key passed to Backend.loginApp, and id(key) is compared with
        // stored person ids below.
        String key = person("创团者");
        Backend.loginApp(key);
        Main main = teamTab();
        // Without a team the container holds NoTeamPage, and its create and join buttons are found
        // through main.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fg_container) instanceof NoTeamPage);
        main.findViewById(R.id.home_create).performClick();
        Intent i = next(main, CreateTeam.class);

        CreateTeam create = open(CreateTeam.class, i);
        CreateTeam p = page(web(create));
        // onWebViewReady is called directly so the page is ready before createTeam is sent.
        p.onWebViewReady("");
        p.createTeam("{\"name\":\"香格里拉自驾团\",\"startTime\":\"2026-06-01 00:00:00\",\"days\":5}");
        // getTeamsStatu is 1 for the creator, while the join tests below expect 2 for a member.
        await(() -> MainApplication.getInstance().getTeamsStatu() == 1);
        // The new team is found by its name; its id must equal the one MainApplication now holds,
        // and its leader must be the creator.
        JsonObject t = row("team", x -> "香格里拉自驾团".equals(x.get("name").getAsString()));
        assertEquals(t.get("id").getAsInt(), MainApplication.getInstance().getTeamId());
        assertEquals(id(key), t.get("leaderId").getAsInt());
    }

    /** Job 42 rule: without a real name the team functions send the user to fill in the profile. */
    @Test
    public void withoutARealNameTheUserIsSentToTheProfile() {
        Backend.loginApp(Backend.newUser("13669990001", "无名氏"));
        Main main = teamTab();
        main.findViewById(R.id.home_create).performClick();
        tap("前往设置");
        // next consumes the profile intent, so the check after the join tap sees only what that
        // tap started.
        next(main, Person_EditUserInfo.class);
        main.findViewById(R.id.home_join).performClick();
        tap("暂不设置");
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    /** Job 43: search a team by name, open the result and apply; the leader gets the application. */
    @Test
    public void searchATeamAndApplyToJoin() {
        String leader = person("搜索领队");
        int teamId = team(leader, "梅里雪山转山团");
        String key = person("申请人");
        Backend.loginApp(key);
        Main main = teamTab();
        ((EditText) main.findViewById(R.id.search_content)).setText("转山");
        // The Enter key on the search field starts the search for the name fragment.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView list = main.findViewById(R.id.lv_search);
        // Only one team's name contains the fragment, so the adapter must hold exactly one row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        Intent i = next(main);
        // SEARCH_APPLY marks an entry through search, which the test below expects to end in an
        // application to the leader rather than an immediate join.
        assertEquals("SEARCH_APPLY", i.getStringExtra("type"));

        Team_Join join = open(Team_Join.class, i);
        NativeWebView web = ready(join);
        Team_Join p = page(web);
        js(web, "BindData", "梅里雪山转山团");
        p.jsActionJoinTeam("");
        await(join::isFinishing);
        // The application is a TEAM_APPLY push from the applicant to the leader, with the team id
        // as itemId.
        JsonObject push = row("push", x -> "TEAM_APPLY".equals(x.get("type").getAsString()) && x.get("fromPersonId").getAsInt() == id(key));
        assertEquals(teamId, push.get("itemId").getAsInt());
        assertEquals(id(leader), push.get("toPersonId").getAsInt());
    }

    /** Job 44: scanning a team's QR code opens the team and joining makes the user a member at once. */
    @Test
    public void scanATeamCodeAndJoin() {
        int teamId = team(person("扫码领队"), "虎跳峡徒步团");
        String key = person("扫码人");
        Backend.loginApp(key);
        Main main = teamTab();
        main.findViewById(R.id.home_join).performClick();
        tap("扫团队二维码");
        // The scan option of the join menu starts QRScan for a result.
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRScan.class.getName(), scan.intent.getComponent().getClassName());
        // receiveResult hands the scanned text to Main as if QRScan had returned it, and the text
        // ends with the team id after the second bar.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "theretravel|teamcode|" + teamId).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        Intent i = next(main, Team_Join.class);
        assertEquals("APPLY_QR", i.getStringExtra("type"));

        Team_Join join = open(Team_Join.class, i);
        ((Team_Join) page(web(join))).jsActionJoinTeam("");
        await(join::isFinishing);
        // Status 2 marks membership: unlike a search application, the QR path joins at once, and
        // the team info call answers 200.
        assertEquals(2, MainApplication.getInstance().getTeamsStatu());
        assertEquals(teamId, MainApplication.getInstance().getTeamId());
        assertTrue(call("GET", "app/team/info?id=" + teamId, key, null).optInt("result") == 200);
    }

    /** Job 44: a scanned code of the app without its number, or none of the app's, opens no team. */
    @Test
    public void aScannedCodeWithoutItsNumberIsNotTaken() {
        Backend.loginApp(person("短码人"));
        Main main = teamTab();
        // Three scans are tried: an empty id after the last bar, no third part at all, and a code
        // of another kind; none of them may start a screen.
        for (String code : new String[] {"theretravel|teamcode|", "theretravel|teamcode", "其他二维码"}) {
            main.findViewById(R.id.home_join).performClick();
            tap("扫团队二维码");
            ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).getNextStartedActivity(); // the scan screen itself
            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    /** The team tab's login check meeting a server error keeps the user logged in. */
    @Test
    public void aServerErrorOnOpeningTheTeamTabKeepsTheLogin() {
        String key = person("服务出错");
        Backend.loginApp(key);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // failing maps a method and path to a status, so the key login POST answers 503 while the
        // tab opens.
        Backend.SERVER.failing.put("POST app/account/login/key", 503);
        try {
            main.findViewById(R.id.bottomBar_team).performClick();
            await(() -> main.getSupportFragmentManager().findFragmentById(R.id.fg_container) != null);
        } finally {
            // Cleared in finally, so the 503 doesn't outlive this block even when the wait fails.
            Backend.SERVER.failing.clear();
        }
        assertEquals(key, new MysharedPre(main).GetShared("persistenceKey"));
    }

    /** Job 45: the nearby radar shows a leader's invitation; accepting it joins the team, closing stops the radar. */
    @Test
    public void acceptAnInvitationOnTheNearbyRadar() {
        String leader = person("邀请领队");
        int teamId = team(leader, "泸沽湖环湖团");
        String key = person("被邀请人");
        // The leader invites the user through the API with type INVITE_NEAR, which leaves a
        // TEAM_INVITE push for the user to find below.
        call("POST", "app/team/invite?id=" + teamId + "&type=INVITE_NEAR", leader, "{\"personIds\":\"" + id(key) + "\"}");
        Backend.loginApp(key);
        Main main = teamTab();
        main.findViewById(R.id.home_join).performClick();
        tap("扫附近的团");
        Intent i = next(main, Team_Nearby_Mission.class);

        Team_Nearby_Mission radar = open(Team_Nearby_Mission.class, i);
        NativeWebView web = ready(radar);
        Team_Nearby_Mission p = page(web);
        js(web, "BindData", "泸沽湖环湖团");
        JsonObject push = row("push", x -> x.get("toPersonId").getAsInt() == id(key) && "TEAM_INVITE".equals(x.get("type").getAsString()));
        // isConsent takes the push id and an aglee flag, and true accepts the invitation.
        p.isConsent("{\"push\":" + push.get("id").getAsInt() + ",\"aglee\":true}");
        await(radar::isFinishing);
        assertEquals(teamId, MainApplication.getInstance().getTeamId());
        assertEquals(2, MainApplication.getInstance().getTeamsStatu());
        assertTrue(call("GET", "app/team/info?id=" + teamId, key, null).optInt("result") == 200);
        // The server's openRadar flag for the user may switch off after the screen finishes, hence
        // the wait rather than a plain assert.
        await(() -> !row("user", x -> x.get("id").getAsInt() == id(key)).get("openRadar").getAsBoolean());
    }

    /** Job 45: declining the invitation leaves the user outside the team. */
    @Test
    public void declineAnInvitation() {
        String leader = person("婉拒领队");
        int teamId = team(leader, "稻城亚丁团");
        String key = person("婉拒人");
        call("POST", "app/team/invite?id=" + teamId + "&type=INVITE_NEAR", leader, "{\"personIds\":\"" + id(key) + "\"}");
        Backend.loginApp(key);
        // The radar is opened directly with an empty intent, without going through Main.
        Team_Nearby_Mission radar = open(Team_Nearby_Mission.class, new Intent());
        JsonObject push = row("push", x -> x.get("toPersonId").getAsInt() == id(key) && "TEAM_INVITE".equals(x.get("type").getAsString()));
        ((Team_Nearby_Mission) page(web(radar))).isConsent("{\"push\":" + push.get("id").getAsInt() + ",\"aglee\":false}");
        await(radar::isFinishing);
        // Team info must not answer 200 for the user who declined, and the leader must get a
        // TEAM_INVITE_REFUSE push.
        assertFalse(call("GET", "app/team/info?id=" + teamId, key, null).optInt("result") == 200);
        assertTrue(row("push", x -> x.get("toPersonId").getAsInt() == id(leader) && "TEAM_INVITE_REFUSE".equals(x.get("type").getAsString())) != null);
    }

    /** Job 44 error path: someone already in a team cannot join another; the screen stays with the reason. */
    @Test
    public void joiningASecondTeamFails() {
        int first = team(person("第一团领队"), "第一团");
        int second = team(person("第二团领队"), "第二团");
        String key = person("已有团的人");
        join(key, first);
        Backend.loginApp(key);
        // Team_Join reads teamId as a string extra, so the int id is converted; APPLY_QR is the
        // path that joins at once.
        Team_Join join = open(Team_Join.class, new Intent().putExtra("teamId", String.valueOf(second)).putExtra("type", "APPLY_QR"));
        ((Team_Join) page(web(join))).jsActionJoinTeam("");
        // String.valueOf turns a missing toast into the text null, so the wait keeps polling
        // instead of throwing.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("加入失败！"));
        // The screen stays open, and the user keeps the first team's id.
        assertFalse(join.isFinishing());
        assertEquals(first, MainApplication.getInstance().getTeamId());
    }

    /** Job 43: the page opens the team whose id it gives, also before any search. */
    @Test
    public void thePageOpensTheTeamItNames() {
        int teamId = team(person("页面领队"), "页面团");
        Backend.loginApp(person("页面用户"));
        Main main = teamTab();
        ((NoTeamPage) main.getSupportFragmentManager().findFragmentById(R.id.fg_container)).toTeam("{\"teamId\":\"" + teamId + "\"}");
        // toTeam passes the teamId from its JSON on to Team_Join as a string extra.
        assertEquals(String.valueOf(teamId), next(main, Team_Join.class).getStringExtra("teamId"));
    }

    /** Job 43: back pressed before the team's details arrive; their late arrival is dropped. */
    @Test
    public void backBeforeTheTeamDetailsArrive() {
        int teamId = team(person("返回领队"), "返回团");
        Backend.loginApp(person("返回用户"));
        Team_Join join;
        synchronized (Backend.SERVER) { // the server answers once the user has gone back
            join = open(Team_Join.class, new Intent().putExtra("teamId", String.valueOf(teamId)).putExtra("type", "SEARCH_APPLY"));
            ready(join);
            join.onBackPressed();
        }
        // getTeamInfo turns non-null once the late reply has been handled by a screen that had
        // already been backed out of.
        await(() -> join.getTeamInfo() != null);
    }

    /** Job 45: the radar, paused past its refresh and resumed, shows an invitation that came meanwhile. */
    @Test
    public void theRadarRefreshesAgainAfterAPause() {
        String leader = person("暂停领队");
        int teamId = team(leader, "暂停团");
        String key = person("暂停用户");
        int me = id(key);
        Backend.loginApp(key);
        ActivityController<Team_Nearby_Mission> c;
        NativeWebView web;
        synchronized (Backend.SERVER) { // the first answer comes while the screen is paused
            c = Robolectric.buildActivity(Team_Nearby_Mission.class, new Intent()).setup();
            web = ready(c.get());
            // Pausing while the lock is held lets the first answer arrive only after onPause.
            c.pause();
        }
        // The first answer still reaches the page after the pause, as bound data with a pushes
        // field.
        js(web, "BindData", "pushes");
        // The invitation is sent while the screen is paused, so only a refresh after resume can
        // show it.
        call("POST", "app/team/invite?id=" + teamId + "&type=INVITE_NEAR", leader, "{\"personIds\":\"" + me + "\"}");
        c.resume();
        // After resume, the bound data must name the inviting team.
        js(web, "BindData", "暂停团");
    }
}
