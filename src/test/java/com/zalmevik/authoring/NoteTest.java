/*
 * Robolectric tests that drive the travel-note editor AddTravel_notes through the bridge methods
 * its web page calls, and then check the rows held by the in-process Backend.SERVER. Each test
 * opens the editor and passes in the JSON text the page would send. Pickers and activity results
 * are answered through Robolectric shadows, and the JavaScript callbacks are read back from the
 * editor's web view with await. The flows covered are: creating a note with a cropped cover and
 * dates, editing a note, the rules checked before saving, saving on a UTC device, a refusal from
 * the server, and managing and deleting a note from Person_UpData_articel.
 */
package com.zalmevik.authoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.AddTravel_chapters;
import com.zalmevik.ui.activity.community.AddTravel_notes;
import com.zalmevik.ui.activity.community.ImagePraisesPage;
import com.zalmevik.ui.activity.community.SelectLocation;
import com.zalmevik.ui.activity.community.Travel_itinerary;
import com.zalmevik.ui.activity.person.Person_UpData_articel;
import com.zalmevik.ui.ext.widgets.crop.CropImg;

import java.io.File;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NoteTest extends AuthoringBase {

    /**
     * Looks up a note by its numeric id in the server's article table; after a note is deleted the
     * last test expects null here.
     */
    private JsonObject row(int id) {
        return Backend.SERVER.table("article").get(id);
    }

    /** Picks a day in the date picker the page opened. */
    private static void pickDay(AddTravel_notes notes, int y, int m, int d) {
        // The DatePicker is found inside the dialog shown under DATEPICKER_TAG, so pickDay only
        // works after onSelectStartTime or onSelectEndTime has opened that dialog; idling the main
        // looper then runs what the date change posted before the test waits for the page's
        // answer.
        inDialog(notes, AddTravel_notes.DATEPICKER_TAG, DatePicker.class).updateDate(y, m, d);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void job32_createsANoteWithACroppedCoverAndDatesThenManagesIt() throws Exception {
        // The editor is opened the way the more menu's new-note entry opens it; its web view is
        // kept because every later await reads the page calls from it.
        AddTravel_notes notes = open(AddTravel_notes.class, fromMoreMenu(NEW_NOTE));
        NativeWebView web = notes.web;
        notes.onWebViewReady("");
        pause();
        // The argument names the JavaScript callback, coverChosen, and the editor answers the page
        // under that name, which is what await waits for.
        notes.onSelectCover("{\"callback\":\"coverChosen\"}");
        ShadowActivity s = shadowOf(notes);
        // The first result request must be a gallery pick, and it is answered with RESULT_OK and a
        // file Uri for a test photo.
        Intent pick = s.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        s.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("cover"))));

        // Handling the gallery result makes the editor start a second request for a result, which
        // must resolve to the CropImg screen.
        Intent crop = s.getNextStartedActivityForResult().intent;
        assertEquals(CropImg.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(crop, 0).activityInfo.name);
        // The crop intent is run by a real CropImg, with its class set explicitly; that screen's
        // own result code and intent are then passed back, so the editor gets what the cropper
        // produced.
        CropImg cropper = Robolectric.buildActivity(CropImg.class, new Intent(crop).setClass(notes, CropImg.class)).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        s.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String cover = await(web, "coverChosen").getString("coverUrl");
        // The cropped file lies in a dropImg folder; savingANoteKeepsToItsRules shows that a cover
        // outside it is saved without an upload.
        assertTrue(cover, cover.contains("/dropImg/"));
        // Pausing and resuming between the cover and the dates checks that the rest of the flow
        // still works after the screen goes through that cycle.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(notes); // the screen goes off and on
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(notes);

        notes.onSelectStartTime("{\"callback\":\"dateChosen\"}");
        // DatePicker months start at zero, so month index 6 reaches the page as month 07 in the
        // startdate string.
        pickDay(notes, 2026, 6, 1);
        assertEquals("2026-07-01", await(web, "dateChosen").getString("startdate"));
        pause();
        notes.onSelectEndTime("{\"callback\":\"dateChosen\"}");
        pickDay(notes, 2026, 6, 4);
        assertEquals("2026-07-04", await(web, "dateChosen").getString("enddate"));

        pause();
        // The url field carries the crop path; the saved row must then have a picPath under the
        // server's files/ path, plus the picture width and height stored as strings.
        notes.onSave("{\"title\":\"川西自驾\",\"content\":\"一路向西\",\"startTime\":\"2026-07-01 00:00:00\",\"endTime\":\"2026-07-04 00:00:00\",\"url\":\"" + cover + "\"}");
        // After a successful save the editor starts Person_UpData_articel with the new note's id
        // as a string extra, and it finishes itself.
        Intent detail = started(notes, Person_UpData_articel.class);
        JsonObject row = row(Integer.parseInt(detail.getStringExtra("id")));
        assertEquals("川西自驾", row.get("title").getAsString());
        assertEquals("2026-07-04 00:00:00", row.get("endTime").getAsString());
        assertTrue(row.get("picPath").getAsString().startsWith(Backend.SERVER.baseUrl() + "files/"));
        assertEquals("200", row.get("picWidth").getAsString());
        assertEquals("106", row.get("picHeight").getAsString());
        assertTrue(notes.isFinishing());

        // Opening the detail screen with that same intent checks that its page is bound through
        // setSource with the saved title.
        Person_UpData_articel mine = open(Person_UpData_articel.class, detail);
        assertEquals("川西自驾", await(webOf(mine), "setSource")
                .getJSONObject("data").getString("title"));
    }

    @Test
    public void job33_editsTheNoteInformation() throws Exception {
        int id = note("洱海骑行");
        // manage gives the Person_UpData_articel screen for the note; setSource must have arrived
        // before the edit button is used.
        Person_UpData_articel mine = manage(id);
        await(webOf(mine), "setSource");
        pause();
        mine.findViewById(R.id.person_Updata_edit).performClick();
        // The edit button starts the editor with isEdit set to true.
        Intent edit = next(mine);
        assertTrue(edit.getBooleanExtra("isEdit", false));
        AddTravel_notes notes = open(AddTravel_notes.class, edit);
        notes.onWebViewReady("");
        // In edit mode, onWebViewReady binds the stored note to the page through BindTravelInfo.
        assertEquals("洱海骑行", call(js(notes.web), "BindTravelInfo").getJSONObject("data").getString("title"));

        pause();
        notes.onSelectEndTime("{\"callback\":\"dateChosen\"}");
        // The end-date picker opens on the stored end date: day 3 and month index 4, because the
        // months are zero-based.
        DatePicker p = inDialog(notes, AddTravel_notes.DATEPICKER_TAG, DatePicker.class);
        assertEquals(3, p.getDayOfMonth());
        assertEquals(4, p.getMonth());
        pickDay(notes, 2026, 4, 5);
        assertEquals("2026-05-05", await(notes.web, "dateChosen").getString("enddate"));

        pause();
        // The save leaves out url and sends empty content, yet the edit still finishes, so an edit
        // does not ask for a new cover.
        notes.onSave("{\"title\":\"洱海环湖\",\"content\":\"\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-05 00:00:00\"}");
        Backend.await(notes::isFinishing);
        assertEquals("洱海环湖", row(id).get("title").getAsString());
        // The days field counts both ends of the range: a note from the 1st to the 5th is stored
        // as 5 days.
        assertEquals(5, row(id).get("days").getAsInt());
    }

    @Test
    public void savingANoteKeepsToItsRules() throws Exception {
        // Opening with no intent puts the editor in new-note mode.
        AddTravel_notes notes = open(AddTravel_notes.class, null);
        notes.onWebViewReady("");
        int before = Backend.SERVER.table("article").size();
        pause();
        // A start time later than the end time is refused with a toast, before any request is
        // made.
        notes.onSave("{\"title\":\"倒着走\",\"startTime\":\"2026-05-03 00:00:00\",\"endTime\":\"2026-05-01 00:00:00\",\"url\":\"/x.jpg\"}");
        assertEquals("开始时间不能比结束时间大", ShadowToast.getTextOfLatestToast());
        pause();
        // Without a url the save is refused with the cover-required toast.
        notes.onSave("{\"title\":\"没封面\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}");
        assertEquals("必须选择背景！", ShadowToast.getTextOfLatestToast());
        // Neither refused save added a row.
        assertEquals(before, Backend.SERVER.table("article").size());

        // a cover from outside the crop folder is not uploaded
        File outside = photo("outside");
        pause();
        // A cover path outside the crop folder still saves the note, but picPath is stored as an
        // empty string.
        notes.onSave("{\"title\":\"别处的图\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\",\"url\":\"" + outside.getPath() + "\"}");
        Backend.await(notes::isFinishing);
        int id = Integer.parseInt(started(notes, Person_UpData_articel.class).getStringExtra("id"));
        assertEquals("别处的图", row(id).get("title").getAsString());
        assertEquals("", row(id).get("picPath").getAsString());
    }

    /** Job 32: a phone whose zone's short name has no offset in it, such as UTC, saves its note too. */
    @Test
    public void aNoteIsSavedOnAPhoneInUtc() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        AddTravel_notes notes = open(AddTravel_notes.class, null);
        notes.onWebViewReady("");
        pause();
        // Reaching the detail screen with a readable id is what shows that the save went through
        // under UTC.
        notes.onSave("{\"title\":\"零时区\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\",\"url\":\"" + photo("utc").getPath() + "\"}");
        Backend.await(notes::isFinishing);
        int id = Integer.parseInt(started(notes, Person_UpData_articel.class).getStringExtra("id"));
        assertEquals("零时区", row(id).get("title").getAsString());
    }

    @Test
    public void editingSomeoneElsesNoteShowsTheServerReason() throws Exception {
        // A second user is created on the server, and the note is posted with that user's
        // credentials, so the logged-in user does not own it.
        String other = Backend.newUser("13669999001", "别人");
        int id = id(Backend.call("POST", "app/article", other, "{\"title\":\"别人的\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}"));
        // The edit intent is built by hand with isEdit, the note id and the other user's note
        // data, taken from the chapter endpoint.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AddTravel_notes.class).putExtra("isEdit", true).putExtra("id", "" + id)
                .putExtra("data", Backend.call("GET", "app/articleChapter/article?id=" + id, other, null).toString());
        AddTravel_notes notes = open(AddTravel_notes.class, i);
        pause();
        notes.onSave("{\"title\":\"改别人的\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}");
        // The server's refusal text is shown as a toast; the editor stays open and the row keeps
        // its old title.
        Backend.await(() -> ShadowToast.showedToast("无权操作"));
        assertFalse(notes.isFinishing());
        assertEquals("别人的", row(id).get("title").getAsString());
    }

    @Test
    public void job36_managesTheNoteRecordsPhotosPlacesItineraryAndDeletesIt() throws Exception {
        int id = note("香格里拉");
        // A chapter with an address and GPS values is posted to the note, and a photo is then
        // uploaded to it with sn 0.
        int ch = id(call("POST", "app/articleChapter", "{\"articleId\":\"" + id + "\",\"content\":\"松赞林寺\",\"endTime\":\"2026-05-02 10:00\",\"address\":\"松赞林寺\",\"gpsX\":\"27.87\",\"gpsY\":\"99.70\"}"));
        int img = id(upload("app/articleChapter/upload?id=" + ch + "&sn=0", photo("temple")));
        Person_UpData_articel mine = manage(id);
        // The setSource data lists the chapters under articleChapterViews, each with its images.
        JSONObject c = await(webOf(mine), "setSource").getJSONObject("data").getJSONArray("articleChapterViews").getJSONObject(0);
        assertEquals(img, c.getJSONArray("images").getJSONObject(0).getInt("id"));

        pause();
        // toPage with an imgId opens ImagePraisesPage for that image.
        mine.toPage("{\"imgId\":\"" + img + "\"}");
        Intent photo = next(mine);
        assertEquals(ImagePraisesPage.class.getName(), photo.getComponent().getClassName());
        assertEquals("" + img, photo.getStringExtra("imgId"));
        // toPosition_Point forwards the chapter's address and GPS values to SelectLocation.
        mine.toPosition_Point("{\"address\":\"" + c.getString("address") + "\",\"gpsX\":\"" + c.getString("gpsX") + "\",\"gpsY\":\"" + c.getString("gpsY") + "\"}");
        Intent place = next(mine);
        assertEquals(SelectLocation.class.getName(), place.getComponent().getClassName());
        assertEquals("27.87", place.getStringExtra("gpsX"));
        // showJourneyList opens Travel_itinerary for this note's id.
        mine.showJourneyList("{\"index\":\"0\"}");
        Intent days = next(mine);
        assertEquals(Travel_itinerary.class.getName(), days.getComponent().getClassName());
        assertEquals("" + id, days.getStringExtra("id"));
        pause();
        // The add button opens the record editor for this note, with isMyCenter set to true.
        mine.findViewById(R.id.person_Updata_add).performClick();
        Intent add = next(mine);
        assertEquals(AddTravel_chapters.class.getName(), add.getComponent().getClassName());
        assertEquals("" + id, add.getStringExtra("id"));
        assertTrue(add.getBooleanExtra("isMyCenter", false));

        pause();
        // Delete asks for confirmation; after 确定 the server removes the note together with its
        // chapter and image rows, a toast is shown and the screen finishes.
        mine.findViewById(R.id.person_Updata_Delete).performClick();
        tapDialog("确定");
        Backend.await(mine::isFinishing);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertNull(row(id));
        assertNull(Backend.SERVER.table("chapter").get(ch));
        assertNull(Backend.SERVER.table("image").get(img));
    }
}
