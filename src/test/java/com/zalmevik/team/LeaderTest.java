/*
 * Tests the leader's ways of adding and managing members against the stub backend. Members are
 * added by phone number and contact picker on AddMember_phone, by scanning a person's code and
 * through the nearby-people radar, and managed through a member's action sheet. Each test creates
 * users and a team through the shared helpers, opens the leader's home fragment or a screen
 * directly, taps dialog items by their text and hands activity results back through the shadows.
 * Outcomes are checked on the stub server, chiefly the TEAM_INVITE rows in its push table, and on
 * what the web page is sent.
 */
package com.zalmevik.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.reptilemobile.MultipleContactsPicker.ContactData;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.QRScan.QRScan;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.activity.team.AddMember_phone;
import com.zalmevik.ui.activity.team.Team_SeeOneLocation;
import com.zalmevik.ui.activity.team.findFriends.FindFriends;
import com.zalmevik.ui.activity.team.fragmentes.TeamInfo_Leader_Fragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LeaderTest extends TeamBase {
    /**
     * Set by leaderHome; stays null in tests that open AddMember_phone or FindFriends directly.
     */
    private TeamInfo_Leader_Fragment home;

    private void leaderHome(String leader, String teamName) {
        home = home(leader, teamName);
    }

    /**
     * Returns the TEAM_INVITE push row addressed to this user id, or null when none matches, as
     * the scan test's wait relies on. Its itemId is read as the team id.
     */
    static JsonObject invite(int to) {
        return row("push", x -> x.get("toPersonId").getAsInt() == to && "TEAM_INVITE".equals(x.get("type").getAsString()));
    }

    /** Job 47: the leader adds one member by phone and one from contacts; the invitations go out and the home lists the added. */
    @Test
    public void addMembersByPhoneAndFromContacts() {
        String leader = person("手机领队");
        int teamId = team(leader, "怒江峡谷团");
        String friend = person("手机好友"), contact = person("通讯录好友");
        leaderHome(leader, "怒江峡谷团");
        home.add_Member("");
        tap("手机号添加");
        // Choosing 手机号添加 starts AddMember_phone for a result with request code 101; its result is
        // later handed back to main by hand.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddMember_phone.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(101, started.requestCode);

        AddMember_phone add = open(AddMember_phone.class, started.intent);
        NativeWebView addWeb = ready(add);
        AddMember_phone p = page(addWeb);
        // The same number is added twice: the first call shows the friend through the page's
        // showMember callback, the second must only raise the duplicate toast.
        p.addNewMember("{\"callback\":\"showMember\",\"phone\":\"" + mobile(friend) + "\",\"area\":\"86\"}");
        js(addWeb, "showMember", "手机好友");
        p.addNewMember("{\"callback\":\"showMember\",\"phone\":\"" + mobile(friend) + "\",\"area\":\"86\"}");
        await(() -> ShadowToast.showedToast("请勿重复添加！"));
        p.addPersonFromMailist("");
        ShadowActivity.IntentForResult picker = shadowOf(add).getNextStartedActivityForResult();
        ArrayList<ContactData> picked = new ArrayList<>();
        // An unregistered number is passed to the page through AddMember with its spaces removed,
        // so 139 0000 7788 becomes 13900007788. A registered contact is shown through showMember.
        picked.add(new ContactData("139 0000 7788"));
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("CONTACTS_DATA", picked));
        js(addWeb, "AddMember", "13900007788");
        picked.set(0, new ContactData(mobile(contact)));
        shadowOf(add).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("CONTACTS_DATA", picked));
        js(addWeb, "showMember", "通讯录好友");
        // Complete sends one TEAM_INVITE per added person, each carrying the team id, and finishes
        // the screen with result code 2.
        add.findViewById(R.id.complete).performClick();
        await(add::isFinishing);
        assertEquals(teamId, invite(id(friend)).get("itemId").getAsInt());
        assertEquals(teamId, invite(id(contact)).get("itemId").getAsInt());
        assertEquals(2, shadowOf(add).getResultCode());

        // Handing code 2 back to main makes the home web view load a URL containing AddMemberList
        // and the friend's nick name.
        shadowOf(main).receiveResult(started.intent, 2, shadowOf(add).getResultIntent());
        await(() -> shadowOf(web).getLastLoadedUrl().contains("AddMemberList"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("手机好友"));
    }

    /** Job 47: contacts imported before any number is typed: a found member shows, numbers not registered keep their plus and each its own id. */
    @Test
    public void contactsImportedFirst() throws Exception {
        String leader = person("导入领队");
        team(leader, "导入团");
        String contact = person("先导入的好友");
        // The leader is logged in without the home fragment, so AddMember_phone starts from a
        // plain intent.
        Backend.loginApp(leader);
        AddMember_phone add = open(AddMember_phone.class, new Intent());
        NativeWebView w = ready(add);
        ((AddMember_phone) page(w)).addPersonFromMailist("");
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        pick(add, picker, mobile(contact));
        js(w, "AddMember", "先导入的好友");
        // +86 139 0000 4455 is passed on as +8613900004455, keeping its plus, and 139 0000 6677 as
        // 13900006677; the two unregistered entries must get different ids.
        pick(add, picker, "+86 139 0000 4455");
        String a = new JSONObject(js(w, "AddMember", "\"+8613900004455\"")).getJSONObject("data").getString("id");
        pick(add, picker, "139 0000 6677");
        String b = new JSONObject(js(w, "AddMember", "13900006677")).getJSONObject("data").getString("id");
        assertNotEquals(a, b);
    }

    /**
     * Hands the screen a RESULT_OK contact-picker result holding one contact with this number
     * under CONTACTS_DATA.
     */
    static void pick(Activity screen, Intent picker, String number) {
        ArrayList<ContactData> picked = new ArrayList<>();
        picked.add(new ContactData(number));
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("CONTACTS_DATA", picked));
    }

    /** Job 49: the radar, paused past its refresh and resumed, finds people who came meanwhile. */
    @Test
    public void theRadarSearchesAgainAfterAPause() {
        String leader = person("暂停雷达领队");
        int teamId = team(leader, "暂停雷达团");
        String first = person("先到的人"), later = person("后到的人");
        call("POST", "app/personLocation", first, "{\"gpsX\":\"28.1065\",\"gpsY\":\"99.2676\"}"); // away from the other radars
        // Each person posts a location and then queries near. The leader's point is 0.0001 off the
        // first person's in each coordinate.
        call("GET", "app/personLocation/near", first, null);
        call("POST", "app/personLocation", leader, "{\"gpsX\":\"28.1066\",\"gpsY\":\"99.2677\"}");
        Backend.loginApp(leader);
        ActivityController<FindFriends> c;
        synchronized (Backend.SERVER) { // the first answer comes while the screen is paused
            // The screen is set up and paused under the lock, so the first near answer can only
            // arrive while it is paused.
            c = Robolectric.buildActivity(FindFriends.class, new Intent().putExtra("id", String.valueOf(teamId))).setup();
            c.pause();
        }
        ViewGroup people = c.get().findViewById(R.id.personRL);
        // One person is found from the paused screen. The later person posts after that, and only
        // the search after resume is expected to show both.
        await(() -> people.getChildCount() == 1);
        call("POST", "app/personLocation", later, "{\"gpsX\":\"28.1067\",\"gpsY\":\"99.2678\"}");
        call("GET", "app/personLocation/near", later, null);
        c.resume();
        await(() -> people.getChildCount() == 2);
    }

    /** Job 47 rule: the leader cannot add his own phone number. */
    @Test
    public void ownPhoneNumberIsRefused() {
        String leader = person("自加领队");
        team(leader, "自加团");
        Backend.loginApp(leader);
        // The intent marks a team being created with id 1. Adding the leader's own number must
        // toast 不可添加自己的手机号 at once, with no wait.
        AddMember_phone add = open(AddMember_phone.class, new Intent().putExtra("isCreateTteam", true).putExtra("teamId", 1));
        ((AddMember_phone) page(web(add))).addNewMember("{\"callback\":\"x\",\"phone\":\"" + mobile(leader) + "\",\"area\":\"86\"}");
        assertEquals("不可添加自己的手机号", ShadowToast.getTextOfLatestToast());
    }

    /** Job 48: the leader scans a person's code and that person is invited; his own code is refused. */
    @Test
    public void addAMemberByScanningHisCode() {
        String leader = person("扫人领队");
        int teamId = team(leader, "怒江扫码团");
        String friend = person("被扫的人");
        leaderHome(leader, "怒江扫码团");
        home.add_Member("");
        tap("扫TA二维码");
        ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(QRScan.class.getName(), scan.intent.getComponent().getClassName());
        // The scan result theretravel|personid|<id> names the person to invite; the friend's
        // invite must carry the team id.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "theretravel|personid|" + id(friend)));
        await(() -> invite(id(friend)) != null);
        assertEquals(teamId, invite(id(friend)).get("itemId").getAsInt());

        home.add_Member("");
        tap("扫TA二维码");
        scan = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "theretravel|personid|" + id(leader)));
        // Scanning the leader's own id is refused with a toast checked at once, without awaiting
        // the server.
        assertEquals("不可添加自己！", ShadowToast.getTextOfLatestToast());

        home.add_Member("");
        tap("扫TA二维码");
        scan = shadowOf(main).getNextStartedActivityForResult();
        // This code matches none of the app's formats; it is only delivered, and nothing is
        // asserted after it.
        shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "其他二维码")); // none of the app's codes
    }

    /** Job 49: the leader opens the nearby radar, selects everyone found and invites them. */
    @Test
    public void inviteNearbyPeople() {
        String leader = person("雷达领队");
        int teamId = team(leader, "雷达团");
        String near = person("附近的人");
        // The two points differ by 0.0001 in each coordinate, so the leader's radar is expected to
        // find the other person.
        call("POST", "app/personLocation", near, "{\"gpsX\":\"25.6065\",\"gpsY\":\"100.2676\"}");
        call("GET", "app/personLocation/near", near, null);
        call("POST", "app/personLocation", leader, "{\"gpsX\":\"25.6066\",\"gpsY\":\"100.2677\"}");
        leaderHome(leader, "雷达团");
        home.add_Member("");
        tap("扫附近的人");
        Intent i = next(main, FindFriends.class);

        FindFriends radar = open(FindFriends.class, i);
        await(() -> radar.findViewById(R.id.personRL) != null && ((android.view.ViewGroup) radar.findViewById(R.id.personRL)).getChildCount() > 0);
        ((CheckBox) radar.findViewById(R.id.all_select)).setChecked(true);
        radar.findViewById(R.id.complete_findfriend).performClick();
        await(radar::isFinishing);
        assertEquals(teamId, invite(id(near)).get("itemId").getAsInt());
    }

    /** Job 50: from a member's sheet the leader calls him, opens his page, locates him and removes him. */
    @Test
    public void callLocateAndRemoveAMember() {
        String leader = person("管理领队");
        int teamId = team(leader, "管理团");
        String member = person("被管理的队员");
        join(member, teamId);
        // The address 大理古城 is what the locate page must later be given.
        call("POST", "app/personLocation", member, "{\"gpsX\":\"25.6\",\"gpsY\":\"100.2\",\"address\":\"大理古城\"}");
        leaderHome(leader, "被管理的队员");
        // The sheet's row data has an empty urgentMobile, so the emergency-contact item must only
        // toast and start no activity.
        String row = "{\"id\":\"" + id(member) + "\",\"mobile\":\"" + mobile(member) + "\",\"urgentMobile\":\"\",\"personId\":\"" + id(member) + "\"}";

        // The sheet is reopened with clickMember before each item is tapped.
        home.clickMember(row);
        tap("呼叫TA");
        Intent call = next(main);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + mobile(member), call.getDataString());
        home.clickMember(row);
        tap("呼叫紧急联系人");
        assertEquals("对方未设置紧急联系人", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        home.clickMember(row);
        tap("去TA主页");
        Intent other = next(main, Person_OtherHomepage.class);
        assertEquals(String.valueOf(id(member)), other.getStringExtra("id"));
        home.clickMember(row);
        tap("TA在哪儿");
        Team_SeeOneLocation where = open(Team_SeeOneLocation.class, next(main));
        NativeWebView whereWeb = ready(where);
        js(whereWeb, "BindData", "大理古城");

        // Removal asks for confirmation; the page is then told deleteMember with the member's id.
        // Afterwards the member's own team info request no longer returns result 200.
        home.clickMember(row);
        tap("删除团员");
        tap("确定");
        js(web, "deleteMember", String.valueOf(id(member)));
        assertTrue(call("GET", "app/team/info", member, null).optInt("result") != 200);
    }
}
