/*
 * Robolectric tests for the travel-record editor AddTravel_chapters and the camera screens that
 * feed it. Records are built up as they would be on the page. Photos come from the gallery through
 * addPhoto, the time comes from a date dialog followed by a time dialog, and the place comes from
 * All_SelectLocation, whose result is passed back. The save payload is assembled by save, and the
 * chapter and image tables of Backend.SERVER are checked afterwards. The chapter and images
 * helpers set up and query server rows, and camera prepares a back camera and a preview surface,
 * so that shutter presses in MainActivity can produce photos.
 */
package com.zalmevik.authoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.DatePicker;

import com.google.gson.JsonObject;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.datetimepicker.time.RadialPickerLayout;
import com.zalmevik.core.ext.widgets.opencamera.MainActivity;
import com.zalmevik.core.ext.widgets.opencamera.TakePhoto;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.Map.All_SelectLocation;
import com.zalmevik.ui.activity.community.AddTravel_chapters;
import com.zalmevik.ui.activity.community.AddTravel_notes;
import com.zalmevik.ui.activity.community.CameraActivity;
import com.zalmevik.ui.activity.person.Person_UpData_articel;

import java.io.File;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AuthoringBase {

    /**
     * Posts a chapter to the note with a fixed end time, as the logged-in user, and returns the
     * new chapter's id.
     */
    private int chapter(int note, String content) {
        return id(call("POST", "app/articleChapter", "{\"articleId\":\"" + note + "\",\"content\":\"" + content + "\",\"endTime\":\"2026-05-02 10:00\"}"));
    }

    private static List<JsonObject> images(int chapter) {
        // The image rows of a chapter are found by resourceId, which holds the chapter id for
        // chapter images.
        return Backend.SERVER.table("image").values().stream().filter(i -> i.get("resourceId").getAsInt() == chapter).collect(Collectors.toList());
    }

    /** The page asks for a photo and the gallery hands one back; returns the path the page got. */
    private static String addPhoto(AddTravel_chapters rec, String name, String galleryId) throws Exception {
        // onAddPicture starts a gallery pick; the Uri handed back is built by inGallery from the
        // photo file and the gallery id.
        rec.onAddPicture("{\"callback\":\"AddNewPicture\"}");
        Intent pick = shadowOf(rec).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(rec).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(inGallery(photo(name), galleryId)));
        // The page is answered through AddNewPicture with a coverUrl; the extra name.png text ties
        // the wait to the call for this photo and not an earlier one.
        return await(rec.web, "AddNewPicture", name + ".png").getString("coverUrl");
    }

    private static String save(JSONArray pics, String time, String text, String note, String delArr) throws Exception {
        // articleId is only added when note is not null, so passing null tests the missing-note
        // rule or leaves an edit to its bound note; delArr names the image ids to remove.
        JSONObject o = new JSONObject().put("pictureList", pics).put("endTime", time).put("description", text).put("delArr", delArr);
        return (note == null ? o : o.put("articleId", note)).toString();
    }

    @Test
    public void job34_addsARecordWithPhotosTextTimeAndPlaceToANote() throws Exception {
        int note = note("大理");
        AddTravel_chapters rec = open(AddTravel_chapters.class, fromMoreMenu(NEW_RECORD));
        NativeWebView web = rec.web;
        rec.onWebViewReady("");
        // BindData lists the user's notes, and the note just made comes first.
        assertEquals("大理", await(web, "BindData").getJSONArray("data").getJSONObject(0).getString("title"));
        String p1 = addPhoto(rec, "sunset", "101"), p2 = addPhoto(rec, "boat", "102");

        // onChangeTime shows a date dialog tagged dataSelect and a time dialog tagged timeSelect,
        // and both are answered before confirming.
        rec.onChangeTime("{\"callback\":\"timeChosen\"}");
        inDialog(rec, "dataSelect", DatePicker.class).updateDate(2026, 4, 3);
        RadialPickerLayout hand = inDialog(rec, "timeSelect", RadialPickerLayout.class);
        hand.setHour(9);
        hand.setMinute(7);
        // The confirm button is found by its text in the time picker's parent.
        assertTrue(click((View) hand.getParent(), "确定"));
        String time = await(web, "timeChosen").getString("createTime");
        // The month and day are not padded but the hour and minute are: month index 4, day 3, at
        // 9:07 gives 5-3 09:07.
        assertEquals("2026-5-3 09:07", time);

        pause();
        // onChangeLocation starts All_SelectLocation for a result; the map screen's complete
        // button and setData supply the place, and that screen's result is passed back to the
        // editor.
        rec.onChangeLocation("{\"callback\":\"placeChosen\"}");
        Intent where = shadowOf(rec).getNextStartedActivityForResult().intent;
        All_SelectLocation map = open(All_SelectLocation.class, where);
        map.onWebViewReady("");
        map.findViewById(R.id.complete_selectlocation).performClick();
        map.setData("{\"gpsX\":\"25.61\",\"gpsY\":\"100.27\",\"address\":\"洱海公园\"}");
        shadowOf(rec).receiveResult(where, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // The answer holds locationName, latitude and longitude; the payload below stores latitude
        // as gpsX and longitude as gpsY, which the row checks confirm as 25.61 and 100.27.
        JSONObject place = await(web, "placeChosen").getJSONObject("location");
        assertEquals("洱海公园", place.getString("locationName"));

        pause();
        JSONObject page = new JSONObject(save(new JSONArray().put(p1).put(p2), time, "洱海边的日落", "" + note, ""))
                .put("location", new JSONObject().put("address", "洱海公园").put("gpsX", place.getString("latitude")).put("gpsY", place.getString("longitude")));
        rec.onSave(page.toString());
        // After a save the editor opens the note's detail screen with the note id.
        assertEquals("" + note, started(rec, Person_UpData_articel.class).getStringExtra("id"));
        JsonObject row = Backend.SERVER.table("chapter").values().stream().filter(c -> c.get("articleId").getAsInt() == note).findFirst().get();
        assertEquals("洱海边的日落", row.get("content").getAsString());
        assertEquals("洱海公园", row.get("address").getAsString());
        assertEquals("25.61", row.get("gpsX").getAsString());
        assertEquals("100.27", row.get("gpsY").getAsString());
        // The stored end time begins with the exact time string the page was given.
        assertTrue(row.get("endTime").getAsString().startsWith("2026-5-3 09:07"));
        List<JsonObject> imgs = images(row.get("id").getAsInt());
        assertEquals(2, imgs.size());
        // Photos are numbered by sn in list order, starting from 0.
        assertEquals("[0, 1]", imgs.stream().map(i -> i.get("sn").getAsInt()).sorted().collect(Collectors.toList()).toString());
        assertEquals("200", imgs.get(0).get("width").getAsString());
    }

    @Test
    public void aNewRecordStartsAtTheTimeOfDayOnThe24HourClock() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // This picks the UTC offset at which the local hour is now 15. If it is 20:00 UTC,
        // floorMod(-5, 24) gives 19, which is above 14, so UTC-5 is used; if it is 03:00 UTC, the
        // result is 12, so UTC+12 is used.
        int offset = Math.floorMod(15 - LocalTime.now(ZoneOffset.UTC).getHour(), 24); // a zone where it is now 15 o'clock
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset > 14 ? offset - 24 : offset)));
        try {
            AddTravel_chapters rec = open(AddTravel_chapters.class, fromMoreMenu(NEW_RECORD));
            ShadowLooper.idleMainLooper();
            rec.onWebViewReady("");
            // Only one task is run, so the first page call, setCreateTime, is still the last
            // loaded URL before the data calls replace it.
            shadowOf(Looper.getMainLooper()).runOneTask(); // the page's first call, before its data
            // The time has to be in 24-hour form, 15 or 16 o'clock, where the 16 allows for the
            // hour turning over during the test.
            assertTrue(decode(shadowOf(rec.web).getLastLoadedUrl()).matches("setCreateTime .* 1[56]:\\d\\d\"}"));
            rec.onChangeTime("{\"callback\":\"timeChosen\"}");
            inDialog(rec, "dataSelect", DatePicker.class).updateDate(2026, 4, 3);
            // The time picker opens on the current hour on the 24-hour clock, so it must not be
            // below 15.
            assertTrue(inDialog(rec, "timeSelect", RadialPickerLayout.class).getHour() >= 15);
        } finally {
            // The default zone is put back so that later tests run in the zone they started with.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void job35_editsARecordAndDeletesAnother() throws Exception {
        int note = note("苍山");
        int ch = chapter(note, "半山腰"), gone = chapter(note, "索道");
        int old = id(upload("app/articleChapter/upload?id=" + ch + "&sn=0", photo("hill")));
        Person_UpData_articel mine = manage(note);
        await(webOf(mine), "setSource");
        // editRecord starts the record editor for the given record id.
        mine.editRecord("{\"recordId\":\"" + ch + "\"}");
        AddTravel_chapters rec = open(AddTravel_chapters.class, started(mine, AddTravel_chapters.class));
        rec.onWebViewReady("");
        // BindEditRecord carries the note title, the record content, its end time and its images.
        JSONObject bound = call(js(rec.web), "BindEditRecord");
        assertEquals("苍山", bound.getString("title"));
        assertEquals("半山腰", bound.getString("content"));
        String fresh = addPhoto(rec, "top", "201");
        pause();
        // The old image is named in delArr and one new photo is sent, so the chapter ends with
        // exactly one image, and its id differs from the old one.
        rec.onSave(save(new JSONArray().put(fresh), bound.getString("endTime"), "山顶", null, "" + old));
        Backend.await(rec::isFinishing);
        assertEquals("山顶", Backend.SERVER.table("chapter").get(ch).get("content").getAsString());
        List<JsonObject> imgs = images(ch);
        assertEquals(1, imgs.size());
        assertTrue(imgs.get(0).get("id").getAsInt() != old);

        // The second record is opened the same way; delArticle asks for confirmation and then
        // deletes only that chapter.
        mine.editRecord("{\"recordId\":\"" + gone + "\"}");
        AddTravel_chapters other = open(AddTravel_chapters.class, started(mine, AddTravel_chapters.class));
        other.delArticle("");
        tapDialog("确定");
        Backend.await(other::isFinishing);
        assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
        assertNull(Backend.SERVER.table("chapter").get(gone));
    }

    @Test
    public void anEditedRecordKeepingOnlyItsUploadedPhotoIsSaved() throws Exception {
        int note = note("玉龙雪山");
        int ch = chapter(note, "山脚");
        int old = id(upload("app/articleChapter/upload?id=" + ch + "&sn=0", photo("snow")));
        Person_UpData_articel mine = manage(note);
        await(webOf(mine), "setSource");
        mine.editRecord("{\"recordId\":\"" + ch + "\"}");
        AddTravel_chapters rec = open(AddTravel_chapters.class, started(mine, AddTravel_chapters.class));
        rec.onWebViewReady("");
        JSONObject bound = call(js(rec.web), "BindEditRecord");
        // kept is the server path of the photo already uploaded; the new photo is added on the
        // page but left out of pictureList.
        String kept = bound.getJSONArray("images").getJSONObject(0).getString("path");
        addPhoto(rec, "cloud", "401"); // added, then removed again on the page
        pause();
        // With the old path alone in pictureList and an empty delArr, the old image row is kept
        // and nothing new is uploaded.
        rec.onSave(save(new JSONArray().put(kept), bound.getString("endTime"), "山顶", null, ""));
        Backend.await(rec::isFinishing);
        assertEquals("山顶", Backend.SERVER.table("chapter").get(ch).get("content").getAsString());
        assertEquals(old, images(ch).get(0).get("id").getAsInt());
        assertEquals(1, images(ch).size());
    }

    @Test
    public void savingARecordNeedsANoteAPhotoAndTheNotesOwner() throws Exception {
        AddTravel_chapters rec = open(AddTravel_chapters.class, null);
        rec.onWebViewReady("");
        int before = Backend.SERVER.table("chapter").size();
        pause();
        // With no articleId the save stops with a toast asking for a note.
        rec.onSave(save(new JSONArray().put("/a.jpg"), "2026-05-02 10:00", "无游记", null, ""));
        assertEquals("请选择游记", ShadowToast.getTextOfLatestToast());
        pause();
        // An empty picture list is refused even when a note is given.
        rec.onSave(save(new JSONArray(), "2026-05-02 10:00", "无照片", "" + note("无照片"), ""));
        assertEquals("请至少选择一张图片！", ShadowToast.getTextOfLatestToast());

        String other = Backend.newUser("13669999002", "别人");
        int theirs = id(Backend.call("POST", "app/article", other, "{\"title\":\"别人的\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}"));
        String p = addPhoto(rec, "x", "301");
        pause();
        // Saving to a note owned by another user reaches the server, whose refusal is shown as a
        // toast; across all three attempts no chapter is added.
        rec.onSave(save(new JSONArray().put(p), "2026-05-02 10:00", "写到别人的", "" + theirs, ""));
        Backend.await(() -> ShadowToast.showedToast("无权操作"));
        assertEquals(before, Backend.SERVER.table("chapter").size());
    }

    @Test
    public void aNoteCreatedFromTheRecordPageIsListedOnReturn() throws Exception {
        AddTravel_chapters rec = open(AddTravel_chapters.class, null);
        rec.onWebViewReady("");
        pause();
        // toPage starts AddTravel_notes for a result; passing that screen's result back makes the
        // record page reload its note list.
        rec.toPage("");
        Intent create = shadowOf(rec).getNextStartedActivityForResult().intent;
        AddTravel_notes notes = open(AddTravel_notes.class, create);
        pause();
        notes.onSave("{\"title\":\"新游记\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\",\"url\":\"/sdcard/a.jpg\"}");
        Backend.await(notes::isFinishing);
        shadowOf(rec).receiveResult(create, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
        assertEquals("新游记", await(rec.web, "BindData", "新游记").getJSONArray("data").getJSONObject(0).getString("title"));
    }

    /** A back camera on the phone; the camera screen opened from intent with its preview surface made. */
    private static MainActivity camera(Intent intent) {
        // Registers a back-facing camera with id 0 and orientation 90 on the Robolectric camera
        // shadow, before the screen opens it.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        MainActivity camera = open(MainActivity.class, intent);
        // surfaceCreated is called on each callback of the preview's fake holder, and the loop
        // runs over a copy so that callbacks added or removed during the calls cannot disturb it.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(find(camera.getWindow().getDecorView(), SurfaceView.class)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
            c.surfaceCreated(holder);
        }
        return camera;
    }

    @Test
    public void job37_photosTakenWithTheCameraReachANewRecord() throws Exception {
        CameraActivity start = open(CameraActivity.class, fromMoreMenu(CAMERA));
        Intent shoot = shadowOf(start).getNextStartedActivityForResult().intent;
        MainActivity camera = camera(shoot);
        // Two shutter presses and then done give a result intent with count 2 and the photo paths
        // in img0 and img1.
        camera.findViewById(R.id.screens_camera_shutter).performClick();
        camera.findViewById(R.id.screens_camera_shutter).performClick();
        camera.findViewById(R.id.screens_camera_done).performClick();
        Intent photos = shadowOf(camera).getResultIntent();
        assertEquals(2, photos.getIntExtra("count", 0));
        assertTrue(new File(photos.getStringExtra("img1")).exists());
        shadowOf(start).receiveResult(shoot, shadowOf(camera).getResultCode(), photos);

        // CameraActivity starts the record editor with the photos and then finishes; once the page
        // is ready, each photo is passed in through AddNewPicture.
        AddTravel_chapters rec = open(AddTravel_chapters.class, started(start, AddTravel_chapters.class));
        assertTrue(start.isFinishing());
        rec.onWebViewReady("");
        String calls = js(rec.web);
        assertTrue(calls, calls.contains("AddNewPicture {\"coverUrl\":\"" + photos.getStringExtra("img0") + "\"}"));
        assertTrue(calls, calls.contains("AddNewPicture {\"coverUrl\":\"" + photos.getStringExtra("img1") + "\"}"));
        assertTrue(rec.isCheck());
    }

    @Test
    public void quickShotTakesAPhotoAsSoonAsThePreviewRunsAndCancelGivesNone() throws Exception {
        TakePhoto quick = open(TakePhoto.class, null);
        // TakePhoto starts the camera screen and finishes straight away.
        Intent shot = next(quick);
        assertTrue(quick.isFinishing());
        MainActivity camera = camera(shot);
        // The done button reads 完成(1), so exactly one photo was taken once the preview surface
        // existed.
        assertEquals("完成(1)", ((TextView) camera.findViewById(R.id.screens_camera_done)).getText().toString());
        camera.findViewById(R.id.screens_camera_cancel).performClick();
        // Cancel ends the camera screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        assertTrue(camera.isFinishing());
    }
}
