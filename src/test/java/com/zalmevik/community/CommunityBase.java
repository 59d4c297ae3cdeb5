/*
 * Static helpers for the community tests, run against a running Backend. They create users, notes,
 * records and photo uploads through the Backend's HTTP API, then open screens with Robolectric and
 * drive them the way a user or a web page would. Results are checked by reading Backend.SERVER
 * tables through count and is. A screen is opened either directly with open, or from the Intent
 * another screen just fired (next, then start). The WebView helpers find the first WebView under a
 * decor view, so js and awaitJs talk to that page; tap and click sleep real time before acting.
 */
package com.zalmevik.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalmevik.support.Backend;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up of the community tests: data another user arranges, screens opened as the app opens them, page calls. */
public abstract class CommunityBase {
    /**
     * Counter behind the phone numbers user makes: each call in one run gets the next value, and
     * the seed varies between runs, e.g. nanoTime ending in 123456789 gives 456789 * 100 =
     * 45678900.
     */
    private static final AtomicLong NEXT = new AtomicLong(System.nanoTime() % 1000000 * 100);

    @BeforeClass
    public static void startBackend() {
        // Fails every test of the class at once if the shared server is null.
        assertNotNull(Backend.SERVER);
    }

    static String user(String nick) {
        // The number is "176" plus the counter modulo 100000000 padded to eight digits, e.g.
        // counter 45678901 gives "17645678901"; after 10^8 values the numbers repeat.
        return Backend.newUser("176" + String.format("%08d", NEXT.incrementAndGet() % 100000000), nick);
    }

    /**
     * Same as user, but the app also acts as the new user; the key is still returned for direct
     * Backend calls.
     */
    static String login(String nick) {
        String key = user(nick);
        Backend.loginApp(key);
        return key;
    }

    static int myId(String key) {
        // optInt yields 0 when data has no id.
        return Backend.call("GET", "app/person/info", key, null).optJSONObject("data").optInt("id");
    }

    static int note(String key, String title) {
        // The title is placed into the JSON unescaped, so callers pass titles without quotes or
        // backslashes; the result is the new note's id, or 0 if the reply carries none.
        return Backend.call("POST", "app/article", key, "{\"title\":\"" + title
                + "\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}").optJSONObject("data").optInt("id");
    }

    /** A record of the note with one uploaded photo; returns the photo's id. */
    static int recordWithPhoto(String key, int noteId, String text) throws Exception {
        // The record is created first because the upload needs its id; the photo goes in at
        // position 0.
        int chapter = Backend.call("POST", "app/articleChapter", key, "{\"articleId\":" + noteId + ",\"description\":\"" + text
                + "\",\"createTime\":\"2026-05-02 10:00:00\"}").optJSONObject("data").optInt("id");
        return uploadPhoto(key, chapter, 0);
    }

    /** Uploads a photo into the record at position sn; returns the photo's id. */
    static int uploadPhoto(String key, int chapter, int sn) throws Exception {
        // Uses a raw connection instead of Backend.call because the body must be multipart; the
        // key travels in the persistenceKey header.
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER.baseUrl() + "app/articleChapter/upload?id=" + chapter + "&sn=" + sn).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("persistenceKey", key);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = c.getOutputStream()) {
            // A single form part named file, with a few placeholder bytes; its boundary matches
            // the "b" declared in Content-Type.
            out.write("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"p.jpg\"\r\n\r\nJPEG\r\n--b--\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        // getInputStream throws on an HTTP error status, so a rejected upload fails the test
        // instead of returning 0.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).optJSONObject("data").optInt("id");
    }

    static JSONObject post(String path, String key) {
        return Backend.call("POST", path, key, null);
    }

    static int count(String table, Predicate<JsonObject> p) {
        // Counts the table's rows, taken from the values of the server's table map, that satisfy
        // p.
        return (int) Backend.SERVER.table(table).values().stream().filter(p).count();
    }

    static boolean is(JsonObject row, String field, int value) {
        // Rows lacking the field never match.
        return row.has(field) && row.get(field).getAsInt() == value;
    }

    static <T extends Activity> T open(Class<T> type, String... extras) {
        Intent i = new Intent();
        // Extras are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int n = 0; n < extras.length; n += 2) {
            i.putExtra(extras[n], extras[n + 1]);
        }
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Opens the screen the app asked to start, checking it is the expected one. */
    static <T extends Activity> T start(Class<T> type, Intent i) {
        // Also fails with a NullPointerException if no activity was started or the Intent named no
        // component.
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    static Intent next(Activity a) {
        // Each call takes the Intent off the queue, so a second call returns the next one, or
        // null.
        return shadowOf(a).getNextStartedActivity();
    }

    static WebView web(View v) {
        if (v instanceof WebView) {
            return (WebView) v;
        }
        // Depth-first in child order; the first WebView found wins, and null means the tree has
        // none.
        for (int n = 0; v instanceof ViewGroup && n < ((ViewGroup) v).getChildCount(); n++) {
            WebView w = web(((ViewGroup) v).getChildAt(n));
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    /** Calls the page bridge method as a page would: only methods marked @JavascriptInterface are reachable. */
    static void js(Activity a, String method, String json) throws Exception {
        // The page reaches the bridge under the name "android", so the same name is looked up
        // here.
        Object bridge = shadowOf(web(a.getWindow().getDecorView())).getJavascriptInterface("android");
        // getMethod finds only public methods taking one String, and throws NoSuchMethodException
        // for anything else.
        Method m = bridge.getClass().getMethod(method, String.class);
        assertNotNull(method + " is not reachable from the page", m.getAnnotation(JavascriptInterface.class));
        m.invoke(bridge, json);
    }

    /** Waits for the last javascript: call the screen made to its page to contain the text. */
    static String awaitJs(Activity a, String text) {
        WebView w = web(a.getWindow().getDecorView());
        // valueOf turns a null URL into "null", so polling before any load keeps waiting instead
        // of throwing.
        Backend.await(() -> String.valueOf(shadowOf(w).getLastLoadedUrl()).contains(text));
        return shadowOf(w).getLastLoadedUrl();
    }

    /** A finger press, after the app's double-tap guards (300/500 ms of real time) have passed. */
    static void tap(View v) throws InterruptedException {
        // 600 ms exceeds both guards; idling then runs whatever the earlier action posted.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        // DOWN then UP at (0,0) lets the view's own touch handling decide whether this is a click.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Same wait as tap, but performClick calls the listener directly, without touch dispatch.
     */
    static void click(View v) throws InterruptedException {
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        v.performClick();
    }

    static void awaitToast(String text) {
        // Only the latest toast is read, so a toast replaced before the poll will not match.
        Backend.await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(text));
    }

    /** Clicks the first clickable view under root (showing the text, if given). */
    static View clickable(View root, String text) {
        // With text given, only a TextView whose text equals it exactly matches; a matching parent
        // is returned before its children are searched, and null means none matched.
        if (root.hasOnClickListeners() && (text == null || root instanceof TextView && text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        for (int n = 0; root instanceof ViewGroup && n < ((ViewGroup) root).getChildCount(); n++) {
            View v = clickable(((ViewGroup) root).getChildAt(n), text);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    static void confirmDialog() {
        // Presses the button labelled with this text in the most recent dialog; throws if there is
        // no dialog or no such button.
        clickable(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定").performClick();
    }
}
