/*
 * Robolectric tests for the community screens that show likes and comments on a note:
 * Community_recommend, Travel_comment_page, ArticleAllComents, Trave_AllComment_page, RecordDetail
 * and Community_praisePage. Before each test, arrange creates an author and one of their notes.
 * Tests log readers in, act either through the page bridge methods via js or through native views,
 * and check the comment and praise tables of Backend.SERVER. Several tests control timing: answers
 * arriving before a page is ready, a page being reused for a second note, repeated scroll or
 * resume events, and requests still pending when the screen is left.
 */
package com.zalmevik.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.EditText;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalmevik.R;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.ArticleAllComents;
import com.zalmevik.ui.activity.community.Community_praisePage;
import com.zalmevik.ui.activity.community.Community_recommend;
import com.zalmevik.ui.activity.community.RecordDetail;
import com.zalmevik.ui.activity.community.Trave_AllComment_page;
import com.zalmevik.ui.activity.community.Travel_comment_page;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CommentsTest extends CommunityBase {
    /**
     * Login token of the note's author; each test gets a fresh one from arrange.
     */
    private String author;
    /**
     * Id of the note every test works on.
     */
    private int noteId;

    @Before
    public void arrange() {
        author = user("作者");
        noteId = note(author, "丽江游记");
    }

    /**
     * Finds a comment on this note by its text; null when there is none, which is how the
     * deletions are checked.
     */
    private JsonObject comment(String text) {
        return Backend.SERVER.table("comment").values().stream()
                .filter(c -> is(c, "interactiveId", noteId) && c.get("content").getAsString().equals(text)).findFirst().orElse(null);
    }

    /**
     * Counts the likes whose target is this note.
     */
    private int praises() {
        return count("praise", p -> is(p, "targetId", noteId));
    }

    @Test
    public void recommendedArticleIsLikedCommentedAndOwnCommentDeleted() throws Exception {
        // login returns a token, and myId turns it into the user id that comments store as their
        // author.
        int me = myId(login("推荐读者"));
        Community_recommend page = open(Community_recommend.class, "id", "" + noteId);
        js(page, "onWebViewReady", "");
        assertTrue(awaitJs(page, "BindData").contains("丽江游记"));

        // The toggleFavorite answer includes praisedId, and that id is needed later to remove the
        // like.
        js(page, "clickPraise", "{\"favorite\":\"true\"}");
        assertTrue(awaitJs(page, "toggleFavorite").contains("praisedId"));
        assertEquals(1, praises());
        int praisedId = Backend.SERVER.table("praise").values().stream().filter(p -> is(p, "targetId", noteId)).findFirst().get().get("id").getAsInt();

        js(page, "SendComment", "{\"toUserId\":\"0\",\"commentContent\":\"写得真好\"}");
        awaitJs(page, "saveComment");
        assertEquals(me, comment("写得真好").get("author").getAsInt());
        // Deleting one's own comment asks for confirmation before the server is called.
        js(page, "deleteMyComment", "{\"personId\":\"" + me + "\",\"commentId\":\"" + comment("写得真好").get("id").getAsInt() + "\"}");
        confirmDialog();
        awaitJs(page, "deleteComment");
        assertNull(comment("写得真好"));

        // Removing the like sends favorite false together with the praisedId saved earlier.
        js(page, "clickPraise", "{\"favorite\":\"false\",\"praisedId\":\"" + praisedId + "\"}");
        Backend.await(() -> praises() == 0);
        js(page, "toPage", "");
        // toPage must start Trave_AllComment_page.
        start(Trave_AllComment_page.class, next(page));
    }

    @Test
    public void likingARecommendedArticleNeedsLogin() throws Exception {
        Community_recommend page = open(Community_recommend.class, "id", "" + noteId);
        js(page, "clickPraise", "{\"favorite\":\"true\"}");
        // Without a login the page is answered with false, a toast asks the user to log in, and no
        // like is stored.
        assertTrue(awaitJs(page, "toggleFavorite").contains("false"));
        awaitToast("请登录后再执行操作");
        assertEquals(0, praises());
    }

    /** The comment row as the list shows it. */
    private static View row(RecyclerView list, String text) {
        // Each position is bound into a new view holder, so the row can be found without the list
        // being laid out; the user text view of the matching row is returned, and the test fails
        // if no row matches.
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int n = 0; n < a.getItemCount(); n++) {
            RecyclerView.ViewHolder h = a.createViewHolder(list, a.getItemViewType(n));
            a.bindViewHolder(h, n);
            if (((TextView) h.itemView.findViewById(R.id.comment_item_userText)).getText().toString().equals(text)) {
                return h.itemView.findViewById(R.id.comment_item_userText);
            }
        }
        throw new AssertionError("no comment " + text);
    }

    @Test
    public void commentsRepliesAndDeletesOwnCommentOnANote() throws Exception {
        Backend.call("POST", "app/comment/article/" + noteId, author, "{\"content\":\"欢迎留言\"}");
        int me = myId(login("评论者"));
        Travel_comment_page page = open(Travel_comment_page.class, "id", "" + noteId);
        RecyclerView list = page.findViewById(R.id.travel_comment_RecyclerView);
        TextView count = page.findViewById(R.id.travel_comment_num);
        // The header count and the list both wait for the author's comment, which was posted
        // before the screen opened.
        Backend.await(() -> list.getAdapter().getItemCount() == 1 && count.getText().toString().equals("1"));

        EditText box = page.findViewById(R.id.comment_hreat_editText);
        box.setText("第一条评论");
        click(page.findViewById(R.id.comment_hreat_sendBotton));
        Backend.await(() -> list.getAdapter().getItemCount() == 2 && comment("第一条评论") != null);
        assertEquals("2", count.getText().toString());

        // Clicking someone else's comment turns the box into a reply to them, and the next send
        // stores that user as replyAuthorId.
        click(row(list, "欢迎留言"));
        assertTrue(box.getHint().toString().contains("回复作者"));
        box.setText("谢谢");
        click(page.findViewById(R.id.comment_hreat_sendBotton));
        Backend.await(() -> comment("谢谢") != null);
        assertEquals(myId(author), comment("谢谢").get("replyAuthorId").getAsInt());
        assertEquals(me, comment("谢谢").get("author").getAsInt());

        // Clicking one's own comment asks to delete it instead.
        click(row(list, "第一条评论"));
        confirmDialog();
        awaitToast("删除成功");
        assertNull(comment("第一条评论"));
        click(page.findViewById(R.id.comment_All_comment));
        start(Trave_AllComment_page.class, next(page));
    }

    @Test
    public void commentingNeedsLoginAndText() throws Exception {
        Travel_comment_page page = open(Travel_comment_page.class, "id", "" + noteId);
        TextView count = page.findViewById(R.id.travel_comment_num);
        Backend.await(() -> count.getText().toString().equals("0"));
        // Sending while logged out gives the login toast; once logged in, an empty box gives the
        // empty-content toast, and the count stays 0.
        click(page.findViewById(R.id.comment_hreat_sendBotton));
        awaitToast("请先登录");
        login("空评论");
        click(page.findViewById(R.id.comment_hreat_sendBotton));
        awaitToast("评论内容不能为空");
        assertEquals("0", count.getText().toString());
    }

    @Test
    public void webCommentListSavesAndDeletesOnlyOwnComments() throws Exception {
        int me = myId(login("网页评论"));
        ArticleAllComents page = open(ArticleAllComents.class, "id", "" + noteId);
        js(page, "onWebViewReady", "");
        awaitJs(page, "BindData");
        js(page, "onSaveComment", "{\"callback\":\"saved\",\"commentContent\":\"网页上的评论\",\"toUserId\":\"0\"}");
        assertTrue(awaitJs(page, "saved").contains("网页上的评论"));
        int id = comment("网页上的评论").get("id").getAsInt();
        // A personId other than the viewer's own must not open the delete dialog.
        js(page, "deleteMyComment", "{\"personId\":\"" + (me + 1) + "\",\"commentId\":\"" + id + "\"}");
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        js(page, "deleteMyComment", "{\"personId\":\"" + me + "\",\"commentId\":\"" + id + "\"}");
        confirmDialog();
        awaitJs(page, "deleteComment");
        assertNull(comment("网页上的评论"));
        // Only checks that the page can make this call without failing.
        js(page, "onLoadWebViewImages", "{\"imagelist\":[]}"); // reachable from the page
    }

    @Test
    public void seesWhoLikedANote() throws Exception {
        post("app/praise/article/" + noteId, user("点赞人"));
        RecordDetail detail = open(RecordDetail.class, "id", "" + noteId);
        // toHisHome with personId -1 opens the list of users who liked the note.
        js(detail, "toHisHome", "{\"personId\":\"-1\"}");
        Community_praisePage likers = start(Community_praisePage.class, next(detail));
        js(likers, "onWebViewReady", "");
        assertTrue(awaitJs(likers, "BindData").contains("点赞人"));
    }

    @Test
    public void aSecondRecommendedArticleShowsItsOwnData() throws Exception {
        Community_recommend first = open(Community_recommend.class, "id", "" + noteId);
        js(first, "onWebViewReady", "");
        assertTrue(awaitJs(first, "BindData").contains("丽江游记"));
        first.finish();
        // Only create has run, so the requests for the second note have not been answered yet.
        ActivityController<Community_recommend> c = Robolectric.buildActivity(Community_recommend.class,
                new android.content.Intent().putExtra("id", "" + note(author, "泸沽湖游记"))).create();
        // what the page is bound with if it is ready before the answers to the screen's requests
        assertFalse(c.get().getGlobalInitDataObject().toString().contains("丽江游记"));
        Community_recommend second = c.start().resume().visible().get();
        js(second, "onWebViewReady", "");
        assertTrue(awaitJs(second, "BindData").contains("泸沽湖游记"));
    }

    @Test
    public void aCommentSentBeforeTheHeaderIsFilledIsShown() throws Exception {
        login("抢先评论");
        Travel_comment_page page = Robolectric.buildActivity(Travel_comment_page.class,
                new android.content.Intent().putExtra("id", "" + noteId)).create().start().resume().get();
        // The sleep lets the background requests finish while their results wait on the paused
        // main looper; the comment is then sent before the header has been filled.
        Thread.sleep(600); // the page's requests have answered; the main looper has not run them yet
        ((EditText) page.findViewById(R.id.comment_hreat_editText)).setText("沙发");
        page.findViewById(R.id.comment_hreat_sendBotton).performClick();
        Backend.await(() -> comment("沙发") != null);
        RecyclerView list = page.findViewById(R.id.travel_comment_RecyclerView);
        Backend.await(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void ownLikeIsRemovedAlsoWhenItsAvatarWasNotShown() throws Exception {
        String me = login("早先点赞");
        // Posting one's own like first makes it the last of 13 avatars; clicking the checked heart
        // must still remove it, leaving 12 likes and 12 avatars.
        post("app/praise/article/" + noteId, me); // the oldest like, last in the row
        for (int n = 0; n < 12; n++) {
            post("app/praise/article/" + noteId, user("赞" + n));
        }
        Travel_comment_page page = open(Travel_comment_page.class, "id", "" + noteId);
        RecyclerView likers = page.findViewById(R.id.travel_comment_recycleView);
        CheckBox heart = page.findViewById(R.id.comment_hreat_checkbox);
        Backend.await(() -> likers.getAdapter().getItemCount() == 13 && heart.isChecked());
        click(heart);
        Backend.await(() -> praises() == 12);
        Backend.await(() -> likers.getAdapter().getItemCount() == 12);
    }

    @Test
    public void allCommentsFooterShowsForTwoSecondsEachTimeItIsBound() throws Exception {
        Backend.call("POST", "app/comment/article/" + noteId, author, "{\"content\":\"第一条\"}");
        // The clock is moved forward 60 seconds first, so the footer's 2-second timer runs on a
        // clock that is well past zero.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS); // the phone has been on a while
        Trave_AllComment_page page = open(Trave_AllComment_page.class, "id", "" + noteId);
        RecyclerView list = page.findViewById(R.id.commentall_recyclerView);
        Backend.await(() -> list.getAdapter().getItemCount() == 2);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> a = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Position 1 is the footer after the single comment; it shows after binding, is hidden
        // after 3 seconds, and shows again when it is bound once more.
        RecyclerView.ViewHolder foot = a.createViewHolder(list, a.getItemViewType(1));
        TextView text = foot.itemView.findViewById(R.id.allcomment_footText);
        a.bindViewHolder(foot, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, text.getVisibility());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, text.getVisibility());
        a.bindViewHolder(foot, 1);
        assertEquals(View.VISIBLE, text.getVisibility());
    }

    @Test
    public void webCommentListComesBackOnceAndLoadsItsNextPage() throws Exception {
        login("翻页读者");
        for (int n = 0; n < 11; n++) {
            Backend.call("POST", "app/comment/article/" + noteId, author, "{\"content\":\"评论" + n + "\"}");
        }
        ActivityController<ArticleAllComents> c = Robolectric.buildActivity(ArticleAllComents.class,
                new android.content.Intent().putExtra("id", "" + noteId)).setup();
        ArticleAllComents page = c.get();
        js(page, "onWebViewReady", "");
        // Of the 11 comments, the first page holds the newest, 评论10; loading more from 评论1's id
        // brings 评论0 in a later BindData call.
        assertTrue(awaitJs(page, "BindData").contains("评论10"));
        // A pause and resume must not add a second web view to the container.
        c.pause().resume(); // another screen was opened and closed
        FrameLayout container = page.findViewById(R.id.web_container);
        assertEquals(1, container.getChildCount());
        js(page, "onWebViewReady", "");
        awaitJs(page, "BindData");
        js(page, "loadMoreComment", "{\"id\":\"" + comment("评论1").get("id").getAsInt() + "\"}");
        assertTrue(awaitJs(page, "评论0").contains("BindData"));
    }

    @Test
    public void allCommentsAsksForTheNextPageOnceWhileItIsPending() throws Exception {
        for (int n = 0; n < 11; n++) {
            Backend.call("POST", "app/comment/article/" + noteId, author, "{\"content\":\"评论" + n + "\"}");
        }
        Trave_AllComment_page page = open(Trave_AllComment_page.class, "id", "" + noteId);
        RecyclerView list = page.findViewById(R.id.commentall_recyclerView);
        Backend.await(() -> list.getAdapter().getItemCount() == 11);
        list.scrollToPosition(10);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // RecyclerView keeps its scroll listener in a private field, read here by reflection so
        // that scroll events can be sent directly.
        java.lang.reflect.Field f = RecyclerView.class.getDeclaredField("mScrollListener");
        f.setAccessible(true);
        RecyclerView.OnScrollListener scroll = (RecyclerView.OnScrollListener) f.get(list);
        scroll.onScrolled(list, 0, 0);
        scroll.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE); // the user reaches the bottom
        scroll.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_IDLE); // and again before the page came
        // Two idle events while the next page is pending must request it only once: the list must
        // end at 12 items, not 13.
        Backend.await(() -> list.getAdapter().getItemCount() >= 12);
        // Waits and idles again so that a second answer, if one were coming, would have shown up
        // in the count.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void anotherArticlesCommentPageShowsOnlyThatArticle() throws Exception {
        RecordDetail first = open(RecordDetail.class, "id", "" + noteId);
        js(first, "onWebViewReady", "");
        assertTrue(awaitJs(first, "BindData").contains("丽江游记"));
        int other = note(author, "大理游记");
        RecordDetail second;
        synchronized (Backend.SERVER) { // the second page is ready before its data has arrived
            // Inside the block the second page is opened and made ready and the looper is idled;
            // whatever it loaded by then must not include the first note's title.
            second = open(RecordDetail.class, "id", "" + other);
            js(second, "onWebViewReady", "");
            ShadowLooper.idleMainLooper();
            assertFalse(String.valueOf(shadowOf(web(second.getWindow().getDecorView())).getLastLoadedUrl()).contains("丽江游记"));
        }
        String bound = awaitJs(second, "BindData");
        assertTrue(bound.contains("大理游记"));
        assertFalse(bound.contains("丽江游记"));
    }

    /** Runs the main looper task by task until the page has been called with each text; returns every call made. */
    private static String callsUntil(Activity a, String... texts) throws InterruptedException {
        // The main looper is run one task at a time, and each new loaded URL is recorded; the
        // comparison is by reference, so a new call with the same text as the previous one is
        // still recorded.
        WebView w = web(a.getWindow().getDecorView());
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        StringBuilder calls = new StringBuilder();
        // Gives up after 30 seconds and fails with every page call seen so far.
        long end = System.currentTimeMillis() + 30000;
        while (!Arrays.stream(texts).allMatch(t -> calls.indexOf(t) >= 0)) {
            if (System.currentTimeMillis() > end) {
                fail("page calls so far:\n" + calls);
            }
            Thread.sleep(50);
            while (!l.isIdle()) {
                String before = shadowOf(w).getLastLoadedUrl();
                l.runOneTask();
                String u = shadowOf(w).getLastLoadedUrl();
                if (u != null && u != before) {
                    calls.append(u).append('\n');
                }
            }
        }
        return calls.toString();
    }

    @Test
    public void aCommentSavedJustBeforeALikeAnswersThroughItsOwnCallback() throws Exception {
        login("先评后赞");
        RecordDetail page = open(RecordDetail.class, "id", "" + noteId);
        js(page, "onWebViewReady", "");
        awaitJs(page, "BindData");
        Thread.sleep(600);
        js(page, "onSaveComment", "{\"callback\":\"saved\",\"commentContent\":\"先评论\",\"toUserId\":\"0\"}");
        js(page, "onToggleFavorite", "{\"callback\":\"liked\",\"favorite\":\"true\"}");
        // The comment and the like are sent back to back, and each must be answered through its
        // own callback: saved with the comment, and liked with a praisedId.
        String calls = callsUntil(page, "callJs('saved'", "callJs('liked'");
        assertTrue(calls, calls.matches("(?s).*callJs\\('saved','\\{\"isSuccess\":\"true\".*先评论.*"));
        assertTrue(calls, calls.matches("(?s).*callJs\\('liked','\\{\"isSuccess\":\"true\",\"praisedId\".*"));
        assertEquals(1, praises());
    }

    @Test
    public void leavingTheArticleCommentsWhileRequestsArePendingKeepsTheComment() throws Exception {
        login("说完就走");
        ActivityController<RecordDetail> c = Robolectric.buildActivity(RecordDetail.class, new Intent().putExtra("id", "" + noteId)).setup();
        js(c.get(), "onSaveComment", "{\"callback\":\"saved\",\"commentContent\":\"说完就走\",\"toUserId\":\"0\"}");
        // The screen is left and destroyed while the save is still pending; the comment must still
        // reach the server.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        Backend.await(() -> comment("说完就走") != null);
        // Waiting and idling then runs the late answers after the screen is destroyed, and the
        // test passes only if none of them throws.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }
}
