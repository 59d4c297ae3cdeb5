/*
 * Covers the message centre and the offline-notes screens. The message test builds an inbox over
 * Backend, with a comment, a like and a team invitation from another user on the user's note, then
 * walks Person_MessageList's message, remind and heart tabs, confirms the invitation and follows
 * reply links. The offline tests fill DownloadStorage the way a downloaded note is stored, then
 * have Person_myDownLoad list, refresh, open and delete it, checking the stored keys and the
 * fetched photo file in the temporary storage folder set up before each test.
 */
package com.zalmevik.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.community.ImagePagerActivity;
import com.zalmevik.ui.activity.community.ImagePraisesPage;
import com.zalmevik.ui.activity.community.Travel_comment_page;
import com.zalmevik.ui.activity.person.Person_MessageList;
import com.zalmevik.ui.activity.person.Person_myDownLoad;
import com.zalmevik.ui.activity.person.Person_myDownLoadDetail;

import java.io.File;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 62-63: the message centre and offline notes. */
@RunWith(RobolectricTestRunner.class)
public class MessagesOfflineTest extends PersonBase {

    /**
     * Note body for app/article, with %s as the title.
     */
    private static final String NOTE = "{\"title\":\"%s\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}";

    @Test
    public void messagesRemindersWithATeamInvitationToConfirmAndLikes() throws Exception {
        String key = me(phone(), "收信人");
        int myId = Backend.loginApp(key).optInt("id");
        String lin = Backend.newUser(phone(), "林队");
        int note = id(call("POST", "app/article", key, String.format(NOTE, "滇藏线")));
        call("POST", "app/comment/article/" + note, lin, "{\"content\":\"写得真好\"}");
        call("POST", "app/praise/article/" + note, lin, null);
        int team = id(call("POST", "app/team", lin, "{\"name\":\"滇藏小队\"}"));
        // The invitation names the user by id, so it shows up among the user's reminders.
        call("POST", "app/team/invite", lin, "{\"personIds\":\"" + myId + "\"}");

        Person_MessageList box = open(Person_MessageList.class, extras("id", "" + myId));
        NativeWebView w = web(box);
        box.onWebViewReady("");
        // The message tab is bound first, and the comment's text is in its data.
        JSONObject message = new JSONObject(js(w, "BindData", "写得真好"));
        assertEquals("message", message.optString("type"));
        box.changeType("{\"search_type\":\"remind\"}");
        JSONArray reminders = new JSONObject(js(w, "BindData", "滇藏小队")).optJSONArray("data");
        int invite = reminders.optJSONObject(0).optInt("id");
        // Confirming the invitation makes the application's team id the new team and its team
        // status 2, and the reminders are bound again with state AGREE.
        box.affirmMes("{\"id\":\"" + invite + "\"}");
        Backend.await(() -> MainApplication.getInstance().getTeamId() == team);
        assertEquals(2, MainApplication.getInstance().getTeamsStatu());
        js(w, "BindData", "\"state\":\"AGREE\"");

        box.changeType("{\"search_type\":\"heart\"}");
        // The heart tab's first row is the like on the note; its type and itemId are what the
        // reply handler reads.
        JSONObject like = new JSONObject(js(w, "BindData", "\"type\":\"heart\"")).optJSONArray("data").optJSONObject(0);
        box.toReply("{\"type\":\"" + like.optString("type") + "\",\"itemId\":\"" + like.optString("itemId") + "\"}"); // as the page sends a like row
        Intent reply = next(box);
        assertEquals(Travel_comment_page.class.getName(), reply.getComponent().getClassName());
        assertEquals("" + note, reply.getStringExtra("id"));
        // A like of type img opens ImagePraisesPage with the itemId as imgId rather than the
        // comment page.
        box.toReply("{\"type\":\"img\",\"itemId\":\"7\"}");
        Intent img = next(box);
        assertEquals(ImagePraisesPage.class.getName(), img.getComponent().getClassName());
        assertEquals("7", img.getStringExtra("imgId"));

        box.affirmMes("{\"id\":\"" + invite + "\"}"); // after the likes: its reload of the reminders would be labelled with the tab shown
        // A second confirmation of the same invitation is refused with the already-handled toast.
        Backend.await(() -> ShadowToast.showedToast("该消息已处理"));
    }

    @Test
    public void offlineNotesListRefreshReadPhotosAndDelete() throws Exception {
        String key = me(phone(), "离线读者");
        int note = id(call("POST", "app/article", key, String.format(NOTE, "离线的游记")));
        int chapter = id(call("POST", "app/articleChapter", key, "{\"articleId\":" + note + ",\"content\":\"第一天\"}"));
        // The uploaded file's path is what the refresh must fetch and the reader must show.
        String photo = upload("app/articleChapter/upload?id=" + chapter + "&sn=0", key);
        // Saved as Community_travelDetails_page saves a downloaded note.
        DownloadStorage storage = new DownloadStorage(RuntimeEnvironment.getApplication());
        storage.add("" + note);
        storage.save("" + note, call("GET", "app/articleChapter/article?id=" + note, key, null).optJSONObject("data").toString());

        Person_myDownLoad list = open(Person_myDownLoad.class, new Intent());
        NativeWebView w = web(list);
        list.onWebViewReady("");
        assertEquals(1, new JSONArray(js(w, "BindData", "离线的游记")).length());
        // The complete button refreshes the note from the server: it stores the photo's URL under
        // the id followed by _fileName, adds loadDate to the saved data and fetches the photo
        // under localStoragePath.
        list.findViewById(R.id.person_text_complete).performClick();
        File kept = new File(UpdateServices.localStoragePath + new URL(photo).getPath()); // where the reader looks
        Backend.await(() -> photo.equals(storage.get(note + "_fileName")) && storage.get("" + note).contains("loadDate") && kept.exists());
        assertEquals("离线的游记", new JSONObject(storage.get("" + note)).optString("title"));

        list.travelNotes("{\"id\":\"" + note + "\"}");
        // Tapping the note opens Person_myDownLoadDetail, whose setSource data holds the chapter
        // text and, once escaped slashes are undone, the photo's URL.
        Person_myDownLoadDetail reader = open(Person_myDownLoadDetail.class, next(list));
        NativeWebView rw = web(reader);
        reader.onWebViewReady("");
        assertTrue(js(rw, "setSource", "第一天").replace("\\/", "/").contains(photo));
        // seePhoto turns width 300 into an @300w suffix on the image URL handed to
        // ImagePagerActivity.
        reader.seePhoto("{\"recordId\":\"" + chapter + "\",\"imgIndex\":\"0\",\"width\":\"300\"}");
        Intent photos = next(reader);
        assertEquals(ImagePagerActivity.class.getName(), photos.getComponent().getClassName());
        assertEquals(photo + "@300w", photos.getStringArrayExtra("image_urls")[0]);

        // Deleting asks for confirmation in a dialog; after it the id leaves KEY_DOWNLOAD_IDS,
        // nothing is stored under it and the list rebinds as an empty array.
        list.deleteArticle("{\"id\":\"" + note + "\"}");
        assertTrue(Backend.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认"));
        assertFalse(storage.get("KEY_DOWNLOAD_IDS").contains("\"" + note + "\""));
        assertEquals(null, storage.get("" + note));
        Backend.await(() -> js(w, "BindData", "").equals("[]"));
    }

    @Test
    public void offlineNotesBeforeAnyDownloadArrivedOpenAndRefreshEmpty() throws Exception {
        Person_myDownLoad empty = open(Person_myDownLoad.class, new Intent());
        // A refresh with nothing downloaded must not fail.
        empty.findViewById(R.id.person_text_complete).performClick(); // nothing downloaded yet

        // An id that is listed but has no saved data is left out, so the list binds an empty
        // array.
        new DownloadStorage(RuntimeEnvironment.getApplication()).add("4711"); // a download whose note never came
        Person_myDownLoad list = open(Person_myDownLoad.class, new Intent());
        list.onWebViewReady("");
        assertEquals("[]", js(web(list), "BindData", ""));
    }

    /** Taking one note off the offline list leaves the others and stores nothing under its id. */
    @Test
    public void removingANoteFromTheOfflineListKeepsTheOthers() throws Exception {
        // Removing an id that was never added leaves nothing under it; removing one of two ids
        // keeps the other as a JSON array of strings.
        DownloadStorage storage = new DownloadStorage(RuntimeEnvironment.getApplication());
        storage.remove("7");
        assertEquals(null, storage.get("7"));
        storage.add("7");
        storage.add("8");
        storage.remove("7");
        assertEquals("[\"8\"]", storage.get("KEY_DOWNLOAD_IDS"));
    }
}
