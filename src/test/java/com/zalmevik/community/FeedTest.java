/*
 * End-to-end tests of the community feed on the main screen. Each test arranges notes, records and
 * follows on the Backend, opens Main, and waits for the list to fill. It then switches tabs by
 * clicking views in the list header and checks rows, titles and launched screens. rows and row
 * read the adapter wrapped inside the HeaderViewListAdapter, so header views are never counted.
 * Paging is driven by calling the feed fragment's onRefresh and onLoadMore directly.
 */
package com.zalmevik.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.Community_recommend;
import com.zalmevik.ui.activity.community.Community_travelDetails_page;
import com.zalmevik.ui.activity.community.Mainpager_community;
import com.zalmevik.ui.bean.MainDataBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends CommunityBase {
    /**
     * Both fields are set by openMain, which each test calls before using them.
     */
    private Main main;
    private ListView list;

    private void openMain() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        list = main.findViewById(R.id.MainList);
    }

    private int rows() {
        // 0 before any adapter exists; otherwise the count excludes header views, which is why the
        // wrapped adapter is read.
        return list.getAdapter() == null ? 0 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    private MainDataBean row(int n) {
        return (MainDataBean) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getItem(n);
    }

    private TextView text(int id) {
        return main.findViewById(id);
    }

    private Mainpager_community feed() {
        Mainpager_community feed = null;
        // The last Mainpager_community in the manager's list wins; null if there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            feed = f instanceof Mainpager_community ? (Mainpager_community) f : feed;
        }
        return feed;
    }

    @Test
    public void featuredNotesShowTheBannerRefreshAndPageOn() throws Exception {
        String key = user("精选");
        recordWithPhoto(key, note(key, "封面游记"), "第一天");
        // Eleven notes in all, one more than the single page awaited below holds.
        for (int i = 0; i < 10; i++) {
            note(key, "精选" + i);
        }
        openMain();
        // Exactly 10 rows even though 11 notes exist, i.e. the first page holds ten.
        Backend.await(() -> rows() == 10 && main.findViewById(R.id.banner_splash_pager) != null);
        clickable(main.findViewById(R.id.banner_splash_pager), null).performClick();
        // The banner must start Community_recommend with the id of a stored article.
        String opened = start(Community_recommend.class, next(main)).getIntent().getStringExtra("id");
        assertTrue(Backend.SERVER.table("article").containsKey(Integer.parseInt(opened)));

        int fresh = note(key, "新游记");
        feed().onRefresh();
        // A note made after loading must top the list after refresh, i.e. newest first.
        Backend.await(() -> row(0).id == fresh);
        feed().onLoadMore();
        Backend.await(() -> rows() > 10);
        // The second page continues in descending id order after the first.
        assertTrue(row(10).id < row(9).id);

        int heads = list.getHeaderViewsCount();
        main.findViewById(R.id.hot_handPick_ll).performClick();
        // Clicking the already shown featured tab must not add header views again.
        assertEquals(heads, list.getHeaderViewsCount());
    }

    @Test
    public void latestFootprintsListRecordsWithPhotosAndOpenTheirNote() throws Exception {
        String key = user("足迹");
        int noteId = note(key, "足迹游记");
        recordWithPhoto(key, noteId, "洱海边");
        openMain();
        Backend.await(() -> rows() > 0);
        // Switches to the newest-footprints tab; the first row must be the record just added to
        // this note.
        main.findViewById(R.id.newest_footmark_ll).performClick();
        Backend.await(() -> rows() > 0 && row(0).articleId == noteId);
        assertEquals("最新足迹", text(R.id.TopBar_title).getText().toString());
        ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(0, null, list).findViewById(R.id.mP_item_backgroud).performClick();
        // The row view comes from the adapter outside the list, and clicking its background must
        // open the note details with the note id as a string.
        assertEquals("" + noteId, start(Community_travelDetails_page.class, next(main)).getIntent().getStringExtra("id"));
    }

    @Test
    public void followedNotesNeedLoginThenShowOnlyTheFollowedNotesRecordsAlsoOnTheNextPage() throws Exception {
        String author = user("作者");
        recordWithPhoto(author, note(author, "未关注的游记"), "苍山");
        int followed = note(author, "被关注的游记");
        // Eleven records on the followed note and one on another note: a 10-row first page, then
        // exactly one more.
        for (int i = 0; i < 11; i++) {
            recordWithPhoto(author, followed, "古城" + i);
        }
        openMain();
        Backend.await(() -> rows() > 0);
        main.findViewById(R.id.mine_attention_ll).performClick();
        // Before any login, the followed tab shows a message in the center text instead of rows.
        assertEquals("您还没有登录！", text(R.id.main_centerText).getText().toString());

        // login also makes the app act as the reader, so the next tab click loads that reader's
        // follows.
        post("app/attention?articleId=" + followed, login("读者"));
        main.findViewById(R.id.mine_attention_ll).performClick();
        Backend.await(() -> rows() > 0);
        assertEquals(10, rows());
        feed().onLoadMore();
        Backend.await(() -> rows() > 10);
        assertEquals(11, rows());
        for (int n = 0; n < rows(); n++) {
            // The unfollowed note's record must not appear on either page.
            assertEquals(followed, row(n).articleId);
        }
    }

    @Test
    public void pullingDownAfterTheLastPageShowsEachItemOnce() throws Exception {
        String author = user("翻页作者");
        int followed = note(author, "翻到底的游记");
        recordWithPhoto(author, followed, "一");
        recordWithPhoto(author, followed, "二");
        post("app/attention?articleId=" + followed, login("翻页读者"));
        openMain();
        Backend.await(() -> rows() > 0);
        main.findViewById(R.id.mine_attention_ll).performClick();
        Backend.await(() -> rows() == 2 && row(0).articleId == followed);
        feed().onLoadMore();
        // Loading past the last page shows the no-more toast.
        awaitToast("没有更多了");
        recordWithPhoto(author, followed, "三");
        feed().onRefresh();
        Backend.await(() -> rows() >= 3);
        // After reaching the end, refresh must replace the two rows, not append to them: 2 + 1 new
        // record gives 3, not 5.
        assertEquals(3, rows());
    }

    @Test
    public void followedListWithNothingFollowedSaysSo() {
        // Another user's note keeps the feed non-empty while the new user follows nothing.
        note(user("旁人"), "旁人的游记");
        login("新人");
        openMain();
        Backend.await(() -> rows() > 0);
        main.findViewById(R.id.mine_attention_ll).performClick();
        Backend.await(() -> text(R.id.main_centerText).getVisibility() == View.VISIBLE);
        assertEquals("您还没有关注！", text(R.id.main_centerText).getText().toString());
    }
}
