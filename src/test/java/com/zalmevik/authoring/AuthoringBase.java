package com.zalmevik.authoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.ui.activity.person.Person_UpData_articel;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.support.Backend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up of the authoring tests: a logged-in author, the app's storage folder, photos, screens and pages. */
abstract class AuthoringBase {
    private static int count;
    String key;

    @BeforeClass
    public static void server() {
        assertNotNull(Backend.SERVER);
    }

    /** A fresh logged-in author; the storage folder set as UpdateServices leaves it after the first start. */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void zoneBack() {
        TimeZone.setDefault(ZONE);
    }

    @Before
    public void author() {
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00")); // the phone's zone, named as Android names it
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zalmevik");
        root.mkdirs();
        key = Backend.newUser(String.format("1367%07d", ++count), "作者" + count);
        Backend.loginApp(key);
        new MysharedPre(RuntimeEnvironment.getApplication()).SaveShared(UpdateServices.KEY_localStoragePath, root.getPath());
        Robolectric.setupContentProvider(Gallery.class, "media");
    }

    /** Stands in for the system media store the gallery answers from: content://media/.../ID with its file in _data. */
    public static class Gallery extends ContentProvider {
        static final Map<String, String> FILES = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] p, String sel, String[] args, String sort) {
            String id = args != null ? args[0] : uri.getLastPathSegment();
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data"});
            c.addRow(new Object[]{id, FILES.get(id)});
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A 200x120 PNG photo on the device. */
    static File photo(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        Bitmap b = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        try (OutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** The photo as the gallery hands it back. */
    static Uri inGallery(File f, String id) {
        Gallery.FILES.put(id, f.getPath());
        return Uri.parse("content://media/external/images/media/" + id);
    }

    JSONObject call(String method, String path, String json) {
        return Backend.call(method, path, key, json);
    }

    static int id(JSONObject reply) {
        return reply.optJSONObject("data").optInt("id");
    }

    /** A note of the author, arranged on the server. */
    int note(String title) {
        return id(call("POST", "app/article", "{\"title\":\"" + title
                + "\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}"));
    }

    /** Uploads a file as the app's multipart uploads do. */
    JSONObject upload(String path, File f) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("persistenceKey", key);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XB\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + f.getName()
                    + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes());
            out.write(Files.readAllBytes(f.toPath()));
            out.write("\r\n--XB--\r\n".getBytes());
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        if (intent != null) {
            assertEquals(screen.getName(), intent.getComponent().getClassName());
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Main with the more menu opened from the bottom bar and one of its options tapped. */
    static Intent fromMoreMenu(int option) {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Main.bottombar.getCheckBok().toggle();
        ShadowLooper.idleMainLooper();
        main.findViewById(option).performClick();
        return next(main);
    }

    static Person_UpData_articel manage(int id) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), Person_UpData_articel.class).putExtra("id", "" + id);
        return open(Person_UpData_articel.class, i);
    }

    /** The first view under v (v included) that passes the test. */
    static View find(View v, Predicate<View> test) {
        if (test.test(v)) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), test);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> type) {
        return (T) find(v, type::isInstance);
    }

    /** A view of the picker dialog the screen shows under this tag. */
    static <T> T inDialog(FragmentActivity a, String tag, Class<T> type) {
        ShadowLooper.idleMainLooper();
        return find(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getView(), type);
    }

    static NativeWebView webOf(Activity a) {
        return find(a.getWindow().getDecorView(), NativeWebView.class);
    }

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("a screen was started", i);
        return i;
    }

    /** Waits for the screen to start the given screen (passing over screens it started before) and returns its intent. */
    static Intent started(Activity a, Class<?> screen) {
        Intent[] found = new Intent[1];
        Backend.await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(a).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The user waits out the app's double-tap guard (Utiles.isFastClick, 500 ms) before the next tap. */
    static void pause() {
        long t = System.currentTimeMillis();
        Backend.await(() -> System.currentTimeMillis() - t > 520);
    }

    /** Runs the main looper task by task and returns every JS call the page got, one per line, decoded. */
    static String js(WebView w) {
        StringBuilder s = new StringBuilder();
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        String last = shadowOf(w).getLastLoadedUrl();
        while (!l.isIdle()) {
            l.runOneTask();
            String u = shadowOf(w).getLastLoadedUrl();
            if (u != null && u != last && u.startsWith("javascript:")) {
                s.append(decode(u)).append('\n');
            }
            last = u;
        }
        return s.toString();
    }

    /** The data of the call of fn among the lines js returned. */
    static JSONObject call(String lines, String fn) throws Exception {
        for (String l : lines.split("\n")) {
            if (l.startsWith(fn + " ")) {
                return new JSONObject(l.substring(fn.length() + 1));
            }
        }
        throw new AssertionError(fn + " not called in:\n" + lines);
    }

    /** Waits for the page function fn to be called and returns its data. */
    static JSONObject await(WebView w, String fn) throws Exception {
        return await(w, fn, "");
    }

    /** Waits for the page function fn to be called with data holding text, and returns its data. */
    static JSONObject await(WebView w, String fn, String text) throws Exception {
        String head = "javascript:(function(){jsbridge.callJs('" + fn + "','";
        Backend.await(() -> String.valueOf(shadowOf(w).getLastLoadedUrl()).startsWith(head) && shadowOf(w).getLastLoadedUrl().contains(text));
        String u = decode(shadowOf(w).getLastLoadedUrl());
        return new JSONObject(u.substring(fn.length() + 1));
    }

    /** "fn data" of a javascript: call. */
    static String decode(String u) {
        String body = u.substring("javascript:(function(){jsbridge.callJs('".length(), u.length() - "')})();".length());
        return body.replaceFirst("','", " ").replace("\\'", "'").replace("\\\\", "\\").replace("\\/", "/");
    }

    /** Taps the button with this text in the dialog now showing. */
    static void tapDialog(String text) {
        assertEquals(true, click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        ShadowLooper.idleMainLooper();
    }

    static boolean click(View v, String text) {
        View b = find(v, x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()) && x.hasOnClickListeners());
        return b != null && b.performClick();
    }

    static final int NEW_RECORD = R.id.mro_menu_new_record, NEW_NOTE = R.id.mro_menu_browse_record, CAMERA = R.id.mro_menu_camera;
}
