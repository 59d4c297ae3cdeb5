/*
 * Tests of the photo screens: the full-screen viewer with like toggling and saving, and the
 * web-based comments page driven through its bridge. Further tests cover how the viewer handles
 * restored state and late replies. arrange runs before each test, creating an author whose note
 * has one photo and logging a viewer in; mine counts rows that the viewer made for that photo.
 * twoPhotos adds a second photo to the same record and builds the Intent the viewer expects, and
 * photoAt and commentsOpenedFor check which photo the viewer acts on.
 */
package com.zalmevik.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.Community_Img_praisePage;
import com.zalmevik.ui.activity.community.Community_travelDetails_page;
import com.zalmevik.ui.activity.community.ImagePagerActivity;
import com.zalmevik.ui.activity.community.ImagePraisesPage;
import com.zalmevik.ui.activity.community.fragment.ImageDetailFragment;
import com.zalmevik.ui.activity.team.dataWeight.PopWindowMenu;

import java.io.File;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest extends CommunityBase {
    /**
     * A fresh folder per test, set as localStoragePath, so downloaded files from one test never
     * satisfy another's check.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private String author;
    private int noteId;
    private int photoId;
    private int me;
    private String viewerKey;

    @Before
    public void arrange() throws Exception {
        author = user("摄影");
        noteId = note(author, "洱海照片");
        photoId = recordWithPhoto(author, noteId, "日落");
        viewerKey = login("看客");
        me = myId(viewerKey);
    }

    /**
     * field names the column holding the photo id: targetId for praise rows, interactiveId for
     * comment rows.
     */
    private int mine(String table, String field) {
        return count(table, r -> is(r, field, photoId) && is(r, "personId", me));
    }

    @Test
    public void viewsAPhotoFullScreenLikesItAndSavesIt() throws Exception {
        // Set before any screen opens, so the viewer downloads into the temporary folder that is
        // awaited below.
        new MysharedPre(RuntimeEnvironment.getApplication()).SaveShared("localStoragePath", dir.getRoot().getPath());
        Community_travelDetails_page note = open(Community_travelDetails_page.class, "id", "" + noteId);
        ListView list = note.findViewById(R.id.travel_details_Listview);
        // Headers appearing is taken as the sign the note has loaded; position 1 assumes one
        // header before the record's row.
        Backend.await(() -> list.getHeaderViewsCount() > 0);
        click(list.getAdapter().getView(1, null, list).findViewById(R.id.travel_item_bgimg));
        ImagePagerActivity viewer = start(ImagePagerActivity.class, next(note));

        CheckBox like = viewer.findViewById(R.id.img_P_zan);
        TextView likes = viewer.findViewById(R.id.img_p_praiseCount);
        // Likes are toggled twice through the surrounding layout and twice through the checkbox
        // itself; each step waits until the checkbox, the server's row count and the shown count
        // agree.
        click(viewer.findViewById(R.id.zan_P_ll));
        Backend.await(() -> like.isChecked() && mine("praise", "targetId") == 1 && likes.getText().toString().equals("1"));
        click(viewer.findViewById(R.id.zan_P_ll));
        Backend.await(() -> !like.isChecked() && mine("praise", "targetId") == 0 && likes.getText().toString().equals("0"));
        click(like);
        Backend.await(() -> like.isChecked() && mine("praise", "targetId") == 1 && likes.getText().toString().equals("1"));
        click(like);
        Backend.await(() -> !like.isChecked() && mine("praise", "targetId") == 0 && likes.getText().toString().equals("0"));

        // The local file name is the last path segment of the stored path.
        String name = Backend.SERVER.table("image").get(photoId).get("path").getAsString().replaceAll(".*/", "");
        // The long press below needs the download to have finished.
        Backend.await(() -> new File(dir.getRoot(), "files/" + name).isFile());
        View photo = null;
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            photo = f instanceof ImageDetailFragment ? f.getView() : photo;
        }
        long now = SystemClock.uptimeMillis();
        // A DOWN with no UP, followed by one second of main-looper time, goes past the long-press
        // timeout.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The long press asks for confirmation through a screen started for a result; Robolectric
        // does not return that result itself, so it is fed back to the viewer by hand below.
        Intent confirm = shadowOf(viewer).getNextStartedActivityForResult().intent;
        PopWindowMenu menu = start(PopWindowMenu.class, confirm);
        menu.findViewById(R.id.pop_Ok).performClick();
        shadowOf(viewer).receiveResult(confirm, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        awaitToast("图片保存在：");
        // The saved copy must be in DCIM under the same name as the download.
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM, name).isFile());
    }

    @Test
    public void commentsOnAndLikesAPhotoDeletesOwnCommentAndSeesTheLikers() throws Exception {
        ImagePraisesPage page = open(ImagePraisesPage.class, "imgId", "" + photoId);
        js(page, "onWebViewReady", "");
        // The page's ready call makes the screen push BindData carrying this photo's id.
        assertTrue(awaitJs(page, "BindData").contains("\"id\":" + photoId));

        // toUserId "0" is a plain comment; the next one replies to the author and must be stored
        // with the author's id as replyAuthorId.
        js(page, "onSaveComment", "{\"callback\":\"saved\",\"commentContent\":\"真美\",\"toUserId\":\"0\"}");
        assertTrue(awaitJs(page, "saved").contains("真美"));
        int author = myId(this.author);
        js(page, "onSaveComment", "{\"callback\":\"saved\",\"commentContent\":\"谢谢作者\",\"toUserId\":\"" + author + "\"}");
        awaitJs(page, "谢谢作者");
        assertEquals(1, count("comment", c -> c.get("content").getAsString().equals("谢谢作者") && is(c, "replyAuthorId", author)));
        // Both comments belong to the viewer and the photo, hence 2.
        assertEquals(2, mine("comment", "interactiveId"));

        js(page, "onToggleFavorite", "{\"callback\":\"liked\",\"favorite\":\"true\"}");
        awaitJs(page, "liked");
        Backend.await(() -> mine("praise", "targetId") == 1);

        int commentId = Backend.SERVER.table("comment").values().stream()
                .filter(c -> c.get("content").getAsString().equals("真美") && is(c, "interactiveId", photoId)).findFirst().get().get("id").getAsInt();
        // Deleting asks for confirmation first; after confirmDialog the page gets deleteComment
        // and only the reply remains.
        js(page, "deleteMyComment", "{\"articleId\":\"" + me + "\",\"commentId\":\"" + commentId + "\"}");
        confirmDialog();
        awaitJs(page, "deleteComment");
        Backend.await(() -> mine("comment", "interactiveId") == 1);

        // With articleId -1 the page opens the likers list, which must include the viewer's nick.
        js(page, "toHisHome", "{\"articleId\":\"-1\"}");
        Community_Img_praisePage likers = start(Community_Img_praisePage.class, next(page));
        js(likers, "onWebViewReady", "");
        assertTrue(awaitJs(likers, "BindData").contains("看客"));

        js(page, "onToggleFavorite", "{\"callback\":\"liked\",\"favorite\":\"false\"}");
        // Unliking removes the viewer's praise row.
        Backend.await(() -> mine("praise", "targetId") == 0);
    }

    /** A second photo in the record of the first; the viewer opened on that record's photos at index, as the note page opens it. */
    private Intent twoPhotos(int index) throws Exception {
        new MysharedPre(RuntimeEnvironment.getApplication()).SaveShared("localStoragePath", dir.getRoot().getPath());
        // resourceId of the first photo is its record, so the second upload lands in the same
        // record at position 1.
        int record = Backend.SERVER.table("image").get(photoId).get("resourceId").getAsInt();
        uploadPhoto(author, record, 1);
        // The record's images come from the server in the same shape the viewer receives, so urls
        // and imagesData match by index.
        JSONArray images = Backend.call("GET", "app/articleChapter/article?id=" + noteId, viewerKey, null).optJSONObject("data")
                .optJSONArray("articleChapterViews").optJSONObject(0).optJSONArray("images");
        String[] urls = new String[images.length()];
        for (int n = 0; n < urls.length; n++) {
            urls[n] = images.getJSONObject(n).getString("path");
        }
        return new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class).putExtra("image_urls", urls)
                .putExtra("image_index", index).putExtra("imagesData", images.toString()).putExtra("personId", "" + me);
    }

    private static int photoAt(Intent viewer, int index) throws Exception {
        // imagesData is the JSON array passed to the viewer, so index n gives the id of the photo
        // at pager page n.
        return new JSONArray(viewer.getStringExtra("imagesData")).getJSONObject(index).getInt("id");
    }

    /** The photo whose comments the viewer's comment button opens. */
    private static String commentsOpenedFor(ImagePagerActivity viewer) throws Exception {
        click(viewer.findViewById(R.id.img_P_ping));
        // click waits before pressing; the started comments page's imgId tells which photo the
        // viewer acts on.
        return start(ImagePraisesPage.class, next(viewer)).getIntent().getStringExtra("imgId");
    }

    @Test
    public void aTurnedViewerKeepsTheDataOfThePhotoItShows() throws Exception {
        Intent opened = twoPhotos(0);
        Bundle turned = new Bundle();
        // Opened at index 0 but restored at page 1, as after a rotation; the comments button must
        // then use the second photo's id.
        turned.putInt("STATE_POSITION", 1);
        ImagePagerActivity viewer = Robolectric.buildActivity(ImagePagerActivity.class, opened).setup(turned).get();
        assertEquals(1, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        // The wait plus idle lets the viewer's delayed work run before the button is pressed.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals("" + photoAt(opened, 1), commentsOpenedFor(viewer));
    }

    @Test
    public void aLateReplyForThePreviousPhotoLeavesTheShownPhotoAlone() throws Exception {
        Intent opened = twoPhotos(1);
        ImagePagerActivity viewer = start(ImagePagerActivity.class, opened);
        ViewPager pager = viewer.findViewById(R.id.pager);
        int second = photoAt(opened, 1);
        click(viewer.findViewById(R.id.zan_P_ll)); // likes the second photo; its details are fetched again once the like's reply is read
        // Polls the server table directly until the like is stored, so the viewer's reply is still
        // unread when the swipe happens.
        while (count("praise", p -> is(p, "targetId", second)) == 0) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        pager.setCurrentItem(0, true); // the user swipes to the first photo before that reply is read
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, pager.getCurrentItem());
        // The late reply for the second photo must not overwrite the first photo's count or
        // selection.
        assertEquals("0", ((TextView) viewer.findViewById(R.id.img_p_praiseCount)).getText().toString());
        assertEquals("" + photoAt(opened, 0), commentsOpenedFor(viewer));
    }

    @Test
    public void leavingThePhotoCommentsWhileRequestsArePendingKeepsTheComment() throws Exception {
        ActivityController<ImagePraisesPage> c = Robolectric.buildActivity(ImagePraisesPage.class, new Intent().putExtra("imgId", "" + photoId)).setup();
        js(c.get(), "onWebViewReady", "");
        js(c.get(), "onSaveComment", "{\"callback\":\"saved\",\"commentContent\":\"走之前\",\"toUserId\":\"0\"}");
        // The screen is destroyed before the save request's reply arrives; the comment must still
        // be stored.
        c.pause().stop().destroy();
        Backend.await(() -> mine("comment", "interactiveId") == 1);
        // The wait plus idle runs any late callbacks on the destroyed screen, so the test fails if
        // they throw.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
    }
}
