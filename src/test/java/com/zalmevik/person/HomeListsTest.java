/*
 * Checks the person tab and the lists it leads to: the home page inside Main, the paged
 * travel-note list with its table view, the screen for followed people, fans and followed notes,
 * and another user's home page. Accounts and data are made over Backend first; then each screen is
 * opened, its onWebViewReady is called by hand, and js waits until the page is sent a given
 * function whose data holds a given text. Page handlers are called as the page would call them,
 * with JSON strings, and the started intents are checked for their target screen and extras.
 */
package com.zalmevik.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.Mainpager_person;
import com.zalmevik.ui.activity.person.Person_MyCare;
import com.zalmevik.ui.activity.person.Person_MyWord;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.activity.person.Person_TravelList;
import com.zalmevik.ui.activity.person.Person_UpData_articel;
import com.zalmevik.ui.activity.person.Person_help_Call;
import com.zalmevik.ui.activity.person.Person_myDownLoad;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 59-61: my home page, my travel notes, followed notes, followed people and fans. */
@RunWith(RobolectricTestRunner.class)
public class HomeListsTest extends PersonBase {

    /**
     * Opens Main and switches to the person tab, whose page loads into webview_ll.
     */
    private static Main mainWithPersonTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.bottomBar_person).performClick();
        return main;
    }

    @Test
    public void homePageShowsMyProfileAndOpensMyScreens() throws Exception {
        String key = me(phone(), "小周");
        call("POST", "app/article", key, "{\"title\":\"川西环线\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}");
        Main main = mainWithPersonTab();
        // The tab's web view appears only after the tab loads, so the test waits for it before
        // taking its page object.
        Backend.await(() -> web(main.findViewById(R.id.webview_ll)) != null);
        NativeWebView w = web(main.findViewById(R.id.webview_ll));
        Mainpager_person home = page(w);
        home.onWebViewReady("");
        // The home data is the data object of BindData; articleCount is 1 for the single note
        // posted above.
        JSONObject info = new JSONObject(js(w, "BindData", "小周")).optJSONObject("data");
        assertEquals(1, info.optInt("articleCount"));
        assertEquals("小周", ((TextView) main.findViewById(R.id.Main_person_title)).getText().toString());

        // travelId 0 names no note, so no editor is started.
        home.toMyTravel("{\"travelId\":\"0\"}");
        assertNull("no note, no editor", shadowOf(main).getNextStartedActivity());
        // The fans link opens Person_MyCare with type fans and the user's own id taken from the
        // bound data.
        home.toMyVermicelli("");
        Intent fans = next(main);
        assertEquals(Person_MyCare.class.getName(), fans.getComponent().getClassName());
        assertEquals("fans", fans.getStringExtra("type"));
        assertEquals("" + info.optInt("id"), fans.getStringExtra("id"));
        home.toMyTravelList("");
        assertEquals(Person_TravelList.class.getName(), next(main).getComponent().getClassName());
        home.globalWorldTel("");
        assertEquals(Person_help_Call.class.getName(), next(main).getComponent().getClassName());
        home.toMyDownLoad("");
        assertEquals(Person_myDownLoad.class.getName(), next(main).getComponent().getClassName());
    }

    @Test
    public void homePageWithAKeyTheServerNoLongerKnowsOpensTheLogin() throws Exception {
        String key = me(phone(), "过期");
        // Logging out over the backend leaves the app holding a key the server no longer accepts,
        // so opening the person tab starts LoginPager; the test polls the started activities until
        // it appears.
        call("POST", "app/account/loginOut", key, null);
        Main main = mainWithPersonTab();
        Backend.await(() -> {
            Intent i = shadowOf(main).getNextStartedActivity();
            return i != null && LoginPager.class.getName().equals(i.getComponent().getClassName());
        });
    }

    @Test
    public void myTravelNotesPageByTenInListAndTableAndOpenTheEditor() throws Exception {
        String key = me(phone(), "游记多");
        // Twelve notes split into a first page of ten rows, including note 12, and a load-more
        // page of the remaining two, including note 1.
        for (int i = 1; i <= 12; i++) {
            call("POST", "app/article", key, "{\"title\":\"第" + i + "篇\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}");
        }
        Person_TravelList list = open(Person_TravelList.class, new Intent());
        NativeWebView w = web(list);
        list.onWebViewReady("");
        JSONArray first = new JSONObject(js(w, "BindData", "第12篇")).optJSONArray("data");
        assertEquals(10, first.length());
        list.loadMoreArticle("");
        JSONArray more = new JSONObject(js(w, "BindMoreArticle", "第1篇")).optJSONArray("data");
        assertEquals(2, more.length());

        // The settings button switches the list to its table view.
        list.findViewById(R.id.person_img_setting).performClick();
        // the table page loads before its data is asked for, so its BindData may already have followed
        Backend.await(() -> shadowOf(w).getLastLoadedUrl().endsWith("user_articleTable.html")
                || shadowOf(w).getLastLoadedUrl().contains("articleChapterViews"));
        // The table's data arrives as a BindData whose payload mentions articleChapterViews.
        js(w, "BindData", "articleChapterViews");

        // Tapping a note opens Person_UpData_articel with the note's id as a string extra.
        list.toArticleDetail("{\"articleId\":\"" + first.optJSONObject(0).optInt("id") + "\"}");
        Intent edit = next(list);
        assertEquals(Person_UpData_articel.class.getName(), edit.getComponent().getClassName());
        assertEquals("" + first.optJSONObject(0).optInt("id"), edit.getStringExtra("id"));
    }

    @Test
    public void followedPeopleFansAndNotesAndFollowUnfollow() throws Exception {
        String lee = Backend.newUser(phone(), "阿李");
        String wang = Backend.newUser(phone(), "阿王");
        String key = me(phone(), "我自己");
        int leeId = Backend.loginApp(lee).optInt("id");
        int wangId = Backend.loginApp(wang).optInt("id");
        int myId = Backend.loginApp(key).optInt("id");
        // The user follows lee and wang follows the user, so lee appears under attention and wang
        // under fans; the user also follows lee's note, which fills the travel tab.
        call("POST", "app/attentionPerson?toPersonId=" + leeId, key, null);
        call("POST", "app/attentionPerson?toPersonId=" + myId, wang, null);
        int note = id(call("POST", "app/article", lee, "{\"title\":\"阿李的游记\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-02 00:00:00\"}"));
        call("POST", "app/attention?articleId=" + note, key, null);

        Person_MyCare care = open(Person_MyCare.class, extras("type", "attention", "id", "" + myId).putExtra("isMine", true));
        NativeWebView w = web(care);
        care.onWebViewReady("");
        JSONObject people = new JSONObject(js(w, "BindData", "阿李"));
        assertEquals("attention", people.optString("type"));
        assertEquals("no", people.optString("str_tag"));
        // changeType switches the tab by search_type and rebinds the list; the fans tab's data is
        // labelled with type fans.
        care.changeType("{\"search_type\":\"myFans\"}");
        assertTrue(js(w, "BindData", "阿王").contains("\"type\":\"fans\""));
        care.changeType("{\"search_type\":\"travel\"}");
        js(w, "BindData", "阿李的游记");

        // addFriend with YES follows the given id and NO unfollows it; the follow table is polled
        // until both changes are in.
        care.addFriend("{\"type\":\"YES\",\"id\":\"" + wangId + "\"}");
        care.addFriend("{\"type\":\"NO\",\"id\":\"" + leeId + "\"}");
        Backend.await(() -> follows(myId, wangId) && !follows(myId, leeId));
        care.travelNotes("{\"articleId\":\"" + note + "\"}");
        assertEquals("" + note, next(care).getStringExtra("id"));
        // A tap on the user's own row opens nothing, while another person's row opens
        // Person_OtherHomepage.
        care.toHisHome("{\"personId\":\"" + myId + "\"}");
        assertNull("my own row opens no other home", shadowOf(care).getNextStartedActivity());
        care.toHisHome("{\"personId\":\"" + leeId + "\"}");
        assertEquals(Person_OtherHomepage.class.getName(), next(care).getComponent().getClassName());
    }

    @Test
    public void hisWorldOpensTheWorldScreen() throws Exception {
        int his = Backend.loginApp(Backend.newUser(phone(), "世界")).optInt("id");
        me(phone(), "访客");
        Person_OtherHomepage home = open(Person_OtherHomepage.class, extras("id", "" + his));

        // The world link passes the id from the page on as the userId extra of Person_MyWord.
        home.toHisWorld("{\"id\":\"" + his + "\"}");

        Intent world = next(home);
        assertEquals(Person_MyWord.class.getName(), world.getComponent().getClassName());
        assertEquals("" + his, world.getStringExtra("userId"));
    }

    /**
     * Scans the backend follow table while holding Backend.SERVER's monitor; true when some row
     * runs from the first id to the second.
     */
    private static boolean follows(int from, int to) {
        synchronized (Backend.SERVER) {
            return Backend.SERVER.table("follow").values().stream()
                    .anyMatch(f -> f.get("personId").getAsInt() == from && f.get("toPersonId").getAsInt() == to);
        }
    }
}
