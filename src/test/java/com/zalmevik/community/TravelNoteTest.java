/*
 * Exercises the travel note details page against the test backend: reading a note and its record,
 * opening photos, comments and the itinerary, liking, following, sharing and saving for offline
 * reading. arrange makes one author, one note and one record with a photo before each test;
 * openNote then builds the page and waits for the list header, and the other helpers act on the
 * page and list it leaves in the fields. Button checks pair the widget's checked state with rows
 * counted in the server's tables, and offline saving is checked through DownloadStorage under the
 * note's id. The itinerary check also runs the page's own script in an embedded JavaScript engine
 * to see which rows it marks.
 */
package com.zalmevik.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.Community_travelDetails_page;
import com.zalmevik.ui.activity.community.ImagePagerActivity;
import com.zalmevik.ui.activity.community.ImagePraisesPage;
import com.zalmevik.ui.activity.community.Travel_itinerary;
import com.zalmevik.ui.activity.person.CommunityShareActivity;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TravelNoteTest extends CommunityBase {
    /**
     * Set afresh by arrange before each test; page and list hold values only after openNote has
     * run.
     */
    private String author;
    private int noteId;
    private int photoId;
    private Community_travelDetails_page page;
    private ListView list;

    @Before
    public void arrange() throws Exception {
        author = user("作者");
        noteId = note(author, "大理游记");
        photoId = recordWithPhoto(author, noteId, "洱海日出");
    }

    private void openNote() {
        page = open(Community_travelDetails_page.class, "id", "" + noteId);
        list = page.findViewById(R.id.travel_details_Listview);
        // Waits until the list has a header, which is when the note has been bound; tests read
        // rows only after this.
        Backend.await(() -> list.getHeaderViewsCount() > 0);
    }

    private String saved() {
        // The offline copy stored under the note's id; the tests treat null as not downloaded.
        return new DownloadStorage(page).get("" + noteId);
    }

    /** Presses the bottom-bar button twice, checking the server row the first press adds and the second removes. */
    private void toggle(int button, String table, String field) throws Exception {
        // The logged-in user's id, so the counts below only see rows this user's taps made.
        int me = Integer.parseInt(Utiles.GetPersonId());
        RectImageView b = page.findViewById(button);
        tap(b);
        // Passes only once the button shows checked and exactly one row by this user for this note
        // exists; the second tap must bring both back to zero.
        Backend.await(() -> b.isChecked() && count(table, r -> is(r, field, noteId) && is(r, "personId", me)) == 1);
        tap(b);
        Backend.await(() -> !b.isChecked() && count(table, r -> is(r, field, noteId) && is(r, "personId", me)) == 0);
    }

    @Test
    public void readsANoteWithItsRecordAndOpensItsPhotos() throws Exception {
        openNote();
        // Because the list has a header, its adapter's position 0 is the header with the title and
        // position 1 the first record.
        assertEquals("大理游记", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.travel_item_title)).getText().toString());
        View record = list.getAdapter().getView(1, null, list);
        assertEquals("洱海日出", ((TextView) record.findViewById(R.id.travle_details_content)).getText().toString());

        // The record's photo opens the image viewer with the stored image path as the first URL
        // and the photo's id inside the imagesData JSON.
        click(record.findViewById(R.id.travel_item_bgimg));
        Intent viewer = next(page);
        assertEquals(ImagePagerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Backend.SERVER.table("image").get(photoId).get("path").getAsString(), viewer.getStringArrayExtra("image_urls")[0]);
        assertTrue(viewer.getStringExtra("imagesData").contains("\"id\":" + photoId));
        // The comment count opens the photo's comment page with the photo id as a string extra.
        click(record.findViewById(R.id.Travel_details_imgComment_num));
        Intent comments = next(page);
        assertEquals(ImagePraisesPage.class.getName(), comments.getComponent().getClassName());
        assertEquals("" + photoId, comments.getStringExtra("imgId"));
    }

    @Test
    public void showsTheItineraryOfTheNote() throws Exception {
        openNote();
        // The day label opens the itinerary page, whose bound data holds the note title, the
        // record and an index.
        click(page.findViewById(R.id.travel_day));
        Travel_itinerary itinerary = start(Travel_itinerary.class, next(page));
        js(itinerary, "onWebViewReady", "");
        String bound = awaitJs(itinerary, "BindData");
        assertTrue(bound.contains("大理游记") && bound.contains("洱海日出") && bound.contains("index"));
        ((TextView) page.findViewById(R.id.travel_day)).setText("第12天"); // the label of a later day, as the list sets it
        click(page.findViewById(R.id.travel_day));
        // The index extra is the number taken from the label's text: the label with 12 in it gives
        // "12".
        assertEquals("12", next(page).getStringExtra("index"));
    }

    /** Taps the day label showing the text and runs the itinerary page on what Travel_itinerary sends it: one mark (▶) or dot per row. */
    private String itineraryMarks(String label) throws Exception {
        ShadowLooper.idleMainLooper(); // the list's first layout sets the label, so it is set after that
        ((TextView) page.findViewById(R.id.travel_day)).setText(label);
        page.findViewById(R.id.travel_day).performClick();
        Travel_itinerary itinerary = start(Travel_itinerary.class, next(page));
        js(itinerary, "onWebViewReady", "");
        // The script sent to the page without its javascript: prefix, so the engine can run it as
        // plain code.
        String call = awaitJs(itinerary, "BindData").substring("javascript:".length());
        // The page's own markup; the regex keeps the text between the last <script> and the last
        // </script>, since both the leading and the inner .* are greedy.
        String html = new String(Files.readAllBytes(Paths.get("src/main/assets/html/journey_android.html")), StandardCharsets.UTF_8);
        // Context.enter binds an engine context to this thread; the finally exits it even when a
        // script throws.
        Context cx = Context.enter();
        try {
            Scriptable scope = cx.initStandardObjects();
            // bridge.js runs first so the page script finds the bridge it relies on.
            cx.evaluateString(scope, new String(Files.readAllBytes(Paths.get("src/main/assets/html/js/bridge.js")), StandardCharsets.UTF_8), "bridge.js", 1, null);
            // Sets window and an empty marks string, and replaces list with a stub that renders
            // each row's text and appends ▶ for a row whose text starts with that mark and a dot
            // otherwise; the page script follows, then the captured call runs it on the bound
            // data.
            cx.evaluateString(scope, "var window = this, marks = ''; list = function (id, arr, text) { arr.forEach(function (c) { marks += text(c).charAt(0) == '▶' ? '▶' : '·'; }); };"
                    + html.replaceAll("(?s).*<script>(.*)</script>.*", "$1") + call, "journey", 1, null);
            // One mark per row, in row order.
            return "" + scope.get("marks", scope);
        } finally {
            Context.exit();
        }
    }

    @Test
    public void itineraryMarksTheRecordsOfTheTappedDay() throws Exception {
        // The note now has four records: the first two share a day, and each of the other two is
        // on its own later day.
        recordWithPhoto(author, noteId, "古城夜景"); // the first record's date, later in the day
        Backend.call("POST", "app/articleChapter", author, "{\"articleId\":" + noteId + ",\"description\":\"苍山\",\"createTime\":\"2026-05-03 09:00:00\"}");
        Backend.call("POST", "app/articleChapter", author, "{\"articleId\":" + noteId + ",\"description\":\"双廊\",\"createTime\":\"2026-05-04 09:00:00\"}");
        openNote();
        // The first-day label marks both records of that day, the third-day label only the last
        // record, and the general itinerary label none.
        assertEquals("▶▶··", itineraryMarks("第1天"));
        assertEquals("···▶", itineraryMarks("第3天"));
        assertEquals("····", itineraryMarks("行程单"));
    }

    @Test
    public void aRecordShowsItsDateAlsoWhenItsRowIsBoundAgainAfterALaterOne() throws Exception {
        // Two more records on one later day, morning and evening, so the first of them is bound
        // between the first record and the evening one.
        Backend.call("POST", "app/articleChapter", author, "{\"articleId\":" + noteId + ",\"description\":\"苍山\",\"createTime\":\"2026-05-03 09:00:00\"}");
        Backend.call("POST", "app/articleChapter", author, "{\"articleId\":" + noteId + ",\"description\":\"双廊\",\"createTime\":\"2026-05-03 18:00:00\"}");
        openNote();
        for (int n = 1; n <= 3; n++) {
            list.getAdapter().getView(n, null, list); // the rows as the list shows them going down
        }
        View back = list.getAdapter().getView(2, null, list); // scrolled back up to the first record of the second day
        assertEquals("苍山", ((TextView) back.findViewById(R.id.travle_details_content)).getText().toString());
        // Its time field must still start with its own day after the later row of that day was
        // bound.
        assertTrue(((TextView) back.findViewById(R.id.travel_item_start_time)).getText().toString().startsWith("2026-05-03"));
    }

    @Test
    public void likesAndUnlikesANote() throws Exception {
        login("读者");
        openNote();
        // A like writes a praise row keyed by targetId.
        toggle(R.id.community_agree_RIVButton, "praise", "targetId");
    }

    @Test
    public void likingNeedsLogin() throws Exception {
        // No login here: the tap is refused with a toast and no praise row exists for the note.
        openNote();
        tap(page.findViewById(R.id.community_agree_RIVButton));
        awaitToast("请登录后再操作");
        assertEquals(0, count("praise", r -> is(r, "targetId", noteId)));
    }

    @Test
    public void followsAndUnfollowsANote() throws Exception {
        login("读者");
        openNote();
        // Following writes an attention row keyed by articleId rather than targetId.
        toggle(R.id.community_focus_RIVButton, "attention", "articleId");
    }

    @Test
    public void sharesANote() throws Exception {
        openNote();
        tap(page.findViewById(R.id.community_share_RIVButton));
        CommunityShareActivity share = start(CommunityShareActivity.class, next(page));
        js(share, "onWebViewReady", "");
        assertTrue(awaitJs(share, "BindData").contains("大理游记"));
        // Sharing to a platform shows a success toast and finishes the share page.
        js(share, "share", "{\"platform\":\"weixin\"}");
        awaitToast("分享成功");
        assertTrue(share.isFinishing());
    }

    @Test
    public void downloadsANoteForOfflineReadingAndRemovesIt() throws Exception {
        login("离线");
        openNote();
        tap(page.findViewById(R.id.community_download_RIVBotton));
        Backend.await(() -> saved() != null);
        assertTrue(saved().contains("洱海日出"));
        // The id list stores ids in quotes, so looking for the quoted id does not match a longer
        // id that contains it.
        assertTrue(new DownloadStorage(page).get(DownloadStorage.KEY_DOWNLOAD_IDS).contains("\"" + noteId + "\""));
        openNote(); // reopened, the note shows as downloaded, and a tap removes it
        assertTrue(((RectImageView) page.findViewById(R.id.community_download_RIVBotton)).isChecked());
        // No wait here: the copy and the quoted id must both be gone when the tap returns.
        tap(page.findViewById(R.id.community_download_RIVBotton));
        assertNull(saved());
        assertFalse(new DownloadStorage(page).get(DownloadStorage.KEY_DOWNLOAD_IDS).contains("\"" + noteId + "\""));
    }

    @Test
    public void downloadingLoggedOutIsRefused() throws Exception {
        openNote();
        // Logged out, the tap is refused with a toast and nothing is stored.
        tap(page.findViewById(R.id.community_download_RIVBotton));
        awaitToast("当前用户没登陆， 不可下载");
        assertNull(saved());
    }

    @Test
    public void downloadingWithoutAPhoneBindsOneFirstWithThePickedAreaCode() throws Exception {
        // A third-party login with a key that differs per run creates an account with no phone;
        // its persistence key then logs the app in.
        String key = Backend.call("POST", "app/account/login/thirdParty", null, "{\"thirdPartyKey\":\"wx" + System.nanoTime()
                + "\",\"type\":\"weixin\",\"nickName\":\"微信用户\"}").optJSONObject("data").optString("persistenceKey");
        Backend.loginApp(key);
        openNote();
        tap(page.findViewById(R.id.community_download_RIVBotton));
        // The download is held back by a dialog asking for a phone; nothing is saved before it is
        // confirmed.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.mobile) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNull(saved());

        click(dialog.findViewById(R.id.city_code));
        Intent pick = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(CountySelect.class.getName(), pick.getComponent().getClassName());
        // The area picker's result with code 66 shows as +66 on the area-code button.
        shadowOf(page).receiveResult(pick, CountySelect.RESULT_COUNTRY, new Intent().putExtra("code", "66"));
        assertEquals("+66", ((TextView) dialog.findViewById(R.id.city_code)).getText().toString());

        // A ten-digit number that differs per run: 08 and the time modulo 10^8 padded to eight
        // digits, so 1234 gives 0800001234.
        String mobile = "08" + String.format("%08d", System.nanoTime() % 100000000);
        ((EditText) dialog.findViewById(R.id.mobile)).setText(mobile);
        click(dialog.findViewById(R.id.confirm));
        // Confirming with no code, then with a wrong one, is each refused with its own toast
        // before the real code is typed in.
        awaitToast("验证码没有输入");
        click(dialog.findViewById(R.id.send_verify));
        // The server keeps the last code it sent per number; waiting for it shows the send went
        // through.
        Backend.await(() -> Backend.SERVER.lastCode(mobile) != null);
        EditText code = dialog.findViewById(R.id.verify_code);
        code.setText("x");
        click(dialog.findViewById(R.id.confirm));
        awaitToast("验证码错误");
        code.setText(Backend.SERVER.lastCode(mobile));
        click(dialog.findViewById(R.id.confirm));
        awaitToast("下载完成");
        assertTrue(saved().contains("洱海日出"));
        // The account now carries the number and the picked area code.
        String info = Backend.call("GET", "app/person/info", key, null).optJSONObject("data").toString();
        assertTrue(info, info.contains(mobile) && info.contains("66"));
    }
}
