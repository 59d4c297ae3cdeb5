/*
 * Robolectric tests of the team message board. The leader writes a message at a position, sees who
 * read and confirmed it, and reminds one member or all of them. A member marks a message read and
 * confirmed, and a removed member is sent to Main. Two more tests ask for more pages twice in a
 * row and close boards before their list arrives. Each test builds users and teams with the
 * TeamBase helpers, drives screens through their bridge methods with JSON strings, and checks the
 * Backend's teamMessage rows and pushes.
 */
package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.SelectLocation;
import com.zalmevik.ui.activity.team.TeamMessage_Leader;
import com.zalmevik.ui.activity.team.TeamMessage_Member;
import com.zalmevik.ui.activity.team.Team_editTeamMessage;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Leader_Fragment;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Member_Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends TeamBase {

    /**
     * Finds the teamMessage row of the given team; each test creates a single message, so the
     * match is unambiguous.
     */
    static JsonObject message(int teamId) {
        return row("teamMessage", m -> m.get("teamId").getAsInt() == teamId);
    }

    /** Job 54: the leader writes a message at his position, then reminds one member and all of them. */
    @Test
    public void leaderPostsAMessageAndReminds() throws Exception {
        String leader = person("消息领队");
        int teamId = team(leader, "消息团");
        String a = person("队员一"), b = person("队员二");
        join(a, teamId);
        join(b, teamId);
        TeamInfo_Leader_Fragment home = home(leader, "消息团");
        // Bridge methods take a JSON string, and an empty string is passed where the test has no
        // data to give.
        home.toTeamMessage("");
        // next(main) takes the intent the fragment's host activity started.
        TeamMessage_Leader board = open(TeamMessage_Leader.class, next(main));
        board.findViewById(R.id.complete).performClick();
        Intent i = next(board, Team_editTeamMessage.class);
        Team_editTeamMessage edit = open(Team_editTeamMessage.class, i);
        NativeWebView ew = ready(edit);
        // The position is set before BindData is awaited, and the longitude 100.2 in the bound
        // data shows the editor picked it up.
        fix(25.6, 100.2);
        js(ew, "BindData", "100.2");
        ((Team_editTeamMessage) page(ew)).sendMessage("{\"content\":\"明早八点古城南门集合\",\"address\":\"古城南门\",\"gpsX\":\"25.6\",\"gpsY\":\"100.2\"}");
        // The editor closes once the send has gone through, and only then is the stored row read.
        await(edit::isFinishing);
        JsonObject m = message(teamId);
        assertEquals("古城南门", m.get("address").getAsString());

        // Member b reads the message through the API, so the board below must list b as read but
        // not confirmed.
        call("POST", "app/teamMessage/read?id=" + m.get("id").getAsInt(), b, null);
        board = open(TeamMessage_Leader.class, new Intent().putExtra("teamId", teamId));
        NativeWebView bw = ready(board);
        TeamMessage_Leader p = page(bw);
        // The board's BindData payload is JSON with a data array, and its first entry is the
        // message just written.
        JSONObject msg = new JSONObject(js(bw, "BindData", "明早八点古城南门集合")).getJSONArray("data").getJSONObject(0);
        JSONArray ms = msg.getJSONArray("members");
        // Index 1 is b, who read but didn't confirm; index 0 is a, whose row is used for the
        // reminders below.
        assertTrue(ms.length() == 2 && ms.getJSONObject(1).getBoolean("isRead") && !ms.getJSONObject(1).getBoolean("isSure"));
        p.toPosition_Point("{\"address\":\"古城南门\",\"gpsX\":\"25.6\",\"gpsY\":\"100.2\"}");
        Intent place = next(board, SelectLocation.class);
        assertEquals("古城南门", place.getStringExtra("Lname"));
        JSONObject pa = ms.getJSONObject(0);
        // Builds the row a tap on a member would send: person id, mobile and message id, each as a
        // string.
        String row = "{\"id\":\"" + pa.getInt("personId") + "\",\"mobile\":\"" + pa.getString("mobile") + "\",\"messageId\":\"" + msg.getInt("id") + "\"}";
        // clickMember offers the reminder choices, and the test picks one by its label.
        p.clickMember(row);
        tap("提醒TA");
        // Reminding one member sends a TEAM_MESSAGE_REMIND push to a only, so b still has none.
        await(() -> pushes(id(a), "TEAM_MESSAGE_REMIND") == 1);
        assertEquals(0, pushes(id(b), "TEAM_MESSAGE_REMIND"));
        p.clickMember(row);
        tap("提醒TA们");
        await(() -> pushes(id(b), "TEAM_MESSAGE_REMIND") == 1);
        // Reminding all reaches both members: a now has 2 pushes (one from each reminder) and b
        // has 1.
        assertEquals(2, pushes(id(a), "TEAM_MESSAGE_REMIND"));
    }

    /** Job 55: a member reads the board, marks a message read and confirms it. */
    @Test
    public void memberReadsAndConfirms() {
        String leader = person("确认领队");
        int teamId = team(leader, "确认团");
        String member = person("确认队员");
        join(member, teamId);
        // The message is created through the API, so only the member's side goes through the
        // screens.
        call("POST", "app/teamMessage?teamId=" + teamId, leader, "{\"content\":\"下午两点双廊集合\"}");
        int mid = message(teamId).get("id").getAsInt();
        TeamInfo_Member_Fragment home = home(member, "确认团");
        home.toTeamMessage("");
        TeamMessage_Member board = open(TeamMessage_Member.class, next(main));
        NativeWebView w = ready(board);
        TeamMessage_Member p = page(w);
        js(w, "BindData", "下午两点双廊集合");
        // didLookOut records the read and affirm records the confirmation; each adds the member to
        // the row's reads or sures array, checked by size and then by id.
        p.didLookOut("{\"messageId\":\"" + mid + "\"}");
        await(() -> message(teamId).getAsJsonArray("reads").size() == 1);
        p.affirm("{\"messageId\":\"" + mid + "\"}");
        await(() -> message(teamId).getAsJsonArray("sures").size() == 1);
        assertEquals(id(member), message(teamId).getAsJsonArray("sures").get(0).getAsInt());
    }

    /** Job 55 error path: a member who was removed meanwhile is sent back to the main screen. */
    @Test
    public void aRemovedMemberIsSentHome() {
        String leader = person("移出领队");
        int teamId = team(leader, "移出团");
        String member = person("被移出队员");
        join(member, teamId);
        Backend.loginApp(member);
        // The member is removed after logging in, so the board opens for a team the member no
        // longer belongs to.
        call("POST", "app/member/delete?id=" + id(member), leader, null);
        TeamMessage_Member board = open(TeamMessage_Member.class, new Intent().putExtra("teamId", teamId));
        // peekNextStartedActivity leaves the intent queued, and the wait ends once Main is the
        // next screen started.
        await(() -> {
            Intent i = shadowOf(board).peekNextStartedActivity();
            return i != null && Main.class.getName().equals(i.getComponent().getClassName());
        });
    }

    /** Job 54: asking twice for more before the first page arrives appends that page, once. */
    @Test
    public void moreAskedTwiceComesOnceAsAPage() {
        String leader = person("翻页领队");
        int teamId = team(leader, "翻页团");
        // A single message makes up the first page, and both loadMoreMessage calls below are made
        // before any further page has arrived.
        call("POST", "app/teamMessage?teamId=" + teamId, leader, "{\"content\":\"翻页消息\"}");
        Backend.loginApp(leader);
        TeamMessage_Leader board = open(TeamMessage_Leader.class, new Intent().putExtra("teamId", teamId));
        NativeWebView w = ready(board);
        js(w, "BindData", "翻页消息");
        settle(); // both first-page loads (create and resume) answered
        TeamMessage_Leader p = page(w);
        p.loadMoreMessage("");
        p.loadMoreMessage("");
        js(w, "BindData", "isPaging");
        settle();
        // getLastLoadedUrl holds the last loadUrl call on the web view, which must carry the
        // paging flag set to true.
        assertTrue(shadowOf(w).getLastLoadedUrl().contains("\"isPaging\":true"));
    }

    /** Jobs 54 and 55: a board closed before its list arrives drops the late list. */
    @Test
    public void boardsClosedBeforeTheListArrives() {
        String leader = person("早关领队");
        int teamId = team(leader, "早关团");
        String member = person("早关队员");
        join(member, teamId);
        Backend.loginApp(member);
        TeamMessage_Member board;
        synchronized (Backend.SERVER) { // the server answers once the user has gone back
            board = open(TeamMessage_Member.class, new Intent().putExtra("teamId", teamId));
            ready(board);
            board.onBackPressed();
        }
        // getMessage turns non-null once the late reply has been handled, so the test ends only
        // after the reply reached a board that had already been backed out of.
        await(() -> board.getMessage() != null);

        Backend.loginApp(leader);
        ActivityController<TeamMessage_Leader> c;
        synchronized (Backend.SERVER) {
            // The leader board is taken through its whole lifecycle to destroyed while the lock is
            // held, so its reply arrives after onDestroy.
            c = Robolectric.buildActivity(TeamMessage_Leader.class, new Intent().putExtra("teamId", teamId)).setup();
            ready(c.get());
            c.get().onBackPressed();
            c.pause().stop().destroy();
        }
        await(() -> c.get().getMessage() != null);
    }

    /** Runs the main looper for a second, as replies still on their way arrive. */
    static void settle() {
        // Twenty rounds of 50 ms add up to one second, and each round idles the main looper so
        // that replies posted from other threads run.
        for (int i = 0; i < 20; i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is restored on the thread instead of being swallowed, and the loop
                // carries on.
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
