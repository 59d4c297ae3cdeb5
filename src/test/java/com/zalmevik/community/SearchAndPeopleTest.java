/*
 * Drives the community search page and another user's homepage through their JavaScript bridge
 * calls against the test backend, checking what the pages are sent and which screens they open.
 * Each test first makes its data with the base class helpers, then builds the activity, calls the
 * bridge methods the page itself would call (onWebViewReady first), and waits for the script the
 * activity sends back. follows reads the server's follow table directly, so the stored relation is
 * checked apart from what the page shows.
 */
package com.zalmevik.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.CommunitySearchActivity;
import com.zalmevik.ui.activity.community.Community_travelDetails_page;
import com.zalmevik.ui.activity.person.Person_MyCare;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.activity.person.Person_TravelList_other;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchAndPeopleTest extends CommunityBase {

    /**
     * True when the follow table holds at least one row from me to him; any number of matching
     * rows counts the same, so this checks existence, not a single row.
     */
    private static boolean follows(int me, int him) {
        return count("follow", f -> is(f, "personId", me) && is(f, "toPersonId", him)) > 0;
    }

    @Test
    public void searchesNotesByWordAndLabelAndPeopleByName() throws Exception {
        // A suffix of at most five digits that differs between runs, so names and labels left by
        // earlier runs on the same server do not match these searches: a nanoTime ending in
        // 123456789 gives 56789.
        String tag = "" + System.nanoTime() % 100000;
        String key = user("搜索达人" + tag);
        int noteId = note(key, "雨崩徒步" + tag);
        // A second article whose title differs but whose label carries the tag, so the word search
        // and the label search can be told apart by which title comes back.
        Backend.call("POST", "app/article", key, "{\"title\":\"梅里雪山" + tag + "\",\"label\":\"徒步" + tag
                + "\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}");

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.TopBar_search).performClick();
        // The search page is built from the launch the top-bar click made, so the click path from
        // Main is covered too.
        CommunitySearchActivity search = start(CommunitySearchActivity.class, next(main));
        // pending is private, so it is read by reflection; the lambda rethrows the checked access
        // exception unchecked because the wait condition cannot throw it.
        Field pending = CommunitySearchActivity.class.getDeclaredField("pending");
        pending.setAccessible(true);
        Backend.await(() -> { // hot labels and recommended people are both in before the page is ready
            try {
                return ((Map<?, ?>) pending.get(search)).size() == 2;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        js(search, "onWebViewReady", "");

        js(search, "searchArticle", "{\"keyword\":\"雨崩徒步" + tag + "\"}");
        // The script carrying the first title must not also carry the second, so the word search
        // did not match the labelled article.
        assertFalse(awaitJs(search, "雨崩徒步" + tag).contains("梅里雪山" + tag));
        js(search, "searchLabel", "{\"label\":\"徒步" + tag + "\"}");
        assertFalse(awaitJs(search, "梅里雪山" + tag).contains("雨崩徒步" + tag));
        js(search, "toArticle", "{\"id\":\"" + noteId + "\"}");
        // Opening a result must hand the note's id to the details page as a string extra.
        assertEquals("" + noteId, start(Community_travelDetails_page.class, next(search)).getIntent().getStringExtra("id"));

        js(search, "searchPerson", "{\"keyword\":\"搜索达人" + tag + "\"}");
        assertTrue(awaitJs(search, "BindPerson").contains("搜索达人" + tag));
        // The person found is this test's own user, so the expected id comes from the same key.
        js(search, "toHisHome", "{\"personId\":\"" + myId(key) + "\"}");
        assertEquals("" + myId(key), start(Person_OtherHomepage.class, next(search)).getIntent().getStringExtra("id"));
    }

    @Test
    public void visitsAnotherUserFollowsHimAndSeesHisFollowsFansAndNotes() throws Exception {
        String his = user("旅行家");
        int him = myId(his);
        int noteId = note(his, "旅行家的游记");
        // He follows a friend first, so his follow list has one known name to look for.
        post("app/attentionPerson?toPersonId=" + myId(user("他的朋友")), his);
        // The visitor logs in last, so the follow made below is by this visitor and not by the
        // users made above.
        int me = myId(login("访客"));

        Person_OtherHomepage home = open(Person_OtherHomepage.class, "id", "" + him);
        js(home, "onWebViewReady", "");
        assertTrue(awaitJs(home, "BindData").contains("旅行家"));
        js(home, "changeCare", "{\"type\":\"YES\"}");
        awaitToast("关注成功");
        assertTrue(follows(me, him));
        Backend.await(() -> !awaitJs(home, "BindData").contains("\"isAttention\":0")); // the page is shown the follow

        // The follow list, fan list and note list are each opened from his homepage with his id;
        // the visitor is among his fans only because of the follow just made.
        js(home, "toHisCare", "{\"id\":\"" + him + "\"}");
        Person_MyCare care = start(Person_MyCare.class, next(home));
        js(care, "onWebViewReady", "");
        assertTrue(awaitJs(care, "BindData").contains("他的朋友"));
        js(home, "toHisVermicelli", "{\"id\":\"" + him + "\"}");
        Person_MyCare fans = start(Person_MyCare.class, next(home));
        js(fans, "onWebViewReady", "");
        assertTrue(awaitJs(fans, "BindData").contains("访客"));
        js(home, "toHisTravelList", "{\"id\":\"" + him + "\"}");
        Person_TravelList_other notes = start(Person_TravelList_other.class, next(home));
        js(notes, "onWebViewReady", "");
        assertTrue(awaitJs(notes, "BindData").contains("旅行家的游记"));
        js(notes, "toArticleDetail", "{\"articleId\":\"" + noteId + "\"}");
        assertEquals("" + noteId, start(Community_travelDetails_page.class, next(notes)).getIntent().getStringExtra("id"));

        // Unfollowing must remove the row and bring the page back to the not-followed state.
        js(home, "changeCare", "{\"type\":\"NO\"}");
        awaitToast("取消关注成功");
        assertFalse(follows(me, him));
        awaitJs(home, "\"isAttention\":0");
    }

    @Test
    public void oneCannotFollowOneself() throws Exception {
        int me = myId(login("自己"));
        // Following one's own homepage is refused with a toast and leaves no follow row.
        Person_OtherHomepage home = open(Person_OtherHomepage.class, "id", "" + me);
        js(home, "changeCare", "{\"type\":\"YES\"}");
        awaitToast("不能关注自己哦！");
        assertFalse(follows(me, me));
    }
}
