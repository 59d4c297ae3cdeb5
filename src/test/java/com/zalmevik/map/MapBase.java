/*
 * Gives the map tests their shared setup: phone numbers and logged-in users, notes with one
 * located record, a fresh Main with the map tab shown, and lookups of a web view's page object.
 * Calls records the JavaScript calls the app sends to a web view by stepping the main looper one
 * task at a time and decoding each javascript: URL, so tests can wait for a call by name and
 * content. The location service is built only on request and destroyed after each test; tapDialog
 * and click find a clickable text view by its exact text, depth first.
 */
package com.zalmevik.map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.service.NaliLocationService;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.Map.Map_main;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up of the map tests: accounts, the location service, the map tab and its page. */
abstract class MapBase {
    /**
     * Counter behind phone, shared by every test class in the JVM; each call raises it before use.
     */
    private static int count;
    private ServiceController<NaliLocationService> location;

    @BeforeClass
    public static void server() {
        // Fails the whole class at once when the test backend is not up.
        assertNotNull(Backend.SERVER);
    }

    @After
    public void stopLocation() {
        if (location != null) {
            // Runs only after tests that called startLocation, so no service outlives its test.
            location.destroy();
        }
    }

    /** The background location service as Welcome starts it; fixes then come from LocationManagerProxy.feed. */
    void startLocation() {
        location = Robolectric.buildService(NaliLocationService.class).create();
    }

    static String phone() {
        // 1386 and the counter padded to seven digits: the first call gives 13860000001, the
        // second 13860000002.
        return String.format("1386%07d", ++count);
    }

    static String me(String nick) {
        // Creates the user and logs the app in as it, returning the key for backend calls.
        String key = Backend.newUser(phone(), nick);
        Backend.loginApp(key);
        return key;
    }

    static int id(JSONObject reply) {
        // The id field of the reply's data object; optInt gives 0 when data has no id.
        return reply.optJSONObject("data").optInt("id");
    }

    /** A note of the user's with one record at the given place. */
    static void record(String key, String content, String gpsX, String gpsY) {
        // Makes the note first, then one record in it at gpsX and gpsY, with the content also used
        // as the title and address.
        int note = id(Backend.call("POST", "app/article", key,
                "{\"title\":\"" + content + "\",\"startTime\":\"2026-05-01 00:00:00\",\"endTime\":\"2026-05-03 00:00:00\"}"));
        Backend.call("POST", "app/articleChapter", key, "{\"articleId\":\"" + note + "\",\"content\":\"" + content
                + "\",\"address\":\"" + content + "\",\"endTime\":\"2026-05-02 10:00\",\"gpsX\":\"" + gpsX + "\",\"gpsY\":\"" + gpsY + "\"}");
    }

    /** Main keeps its tab fragments in a static map: a Main of an earlier test must not lend this one its tabs. */
    static Main main() throws Exception {
        // fragments is private and static, so it is read by reflection, and get(null) needs no
        // instance.
        java.lang.reflect.Field tabs = Main.class.getDeclaredField("fragments");
        tabs.setAccessible(true);
        ((java.util.Map<?, ?>) tabs.get(null)).clear();
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static Main mainWithMapTab() throws Exception {
        Main main = main();
        // The bottom-bar button shows the map tab; idling the looper runs the work it queued
        // before the tests look for the map web view.
        main.findViewById(R.id.bottomBar_GPs).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    static NativeWebView mapWeb(Main main) {
        return main.findViewById(R.id.navigation_webview);
    }

    static NativeWebView web(View v) {
        // Object.class matches any NativeWebView whose page object is non-null, since isInstance
        // of null is false.
        return web(v, Object.class);
    }

    /** The first web view under v whose page object is a kind. */
    static NativeWebView web(View v, Class<?> kind) {
        if (v instanceof NativeWebView && kind.isInstance(page((NativeWebView) v))) {
            return (NativeWebView) v;
        }
        // Depth first, returning the first match in child order; the loop runs no times for a view
        // that is not a group.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NativeWebView w = web(((ViewGroup) v).getChildAt(i), kind);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static <T> T page(WebView w) {
        // The object registered under the name android; the unchecked cast is only checked where
        // the caller assigns the result, as a ClassCastException.
        return (T) shadowOf(w).getJavascriptInterface("android");
    }

    static Map_main mapPage(Main main) {
        return page(mapWeb(main));
    }

    /** Every page call the view got so far (and gets while the looper runs task by task), as "fn data". */
    static final class Calls {
        final List<String> seen = new ArrayList<>();
        private final WebView w;
        private String last;

        Calls(WebView w) {
            this.w = w;
            // The URL loaded at construction counts as already seen, so only calls after this are
            // recorded.
            last = shadowOf(w).getLastLoadedUrl();
        }

        /**
         * The shadow web view keeps only the last loaded URL, so the looper runs one task at a
         * time with a look after each; running it all at once would leave only the final call.
         */
        private void run() {
            ShadowLooper l = shadowOf(Looper.getMainLooper());
            note();
            while (!l.isIdle()) {
                l.runOneTask();
                note();
            }
        }

        private void note() {
            String u = shadowOf(w).getLastLoadedUrl();
            if (u != null && u != last && u.startsWith("javascript:")) {
                // Strips the bridge wrapper, turns the first ',' into a space and undoes the
                // escaping, so a URL wrapping callJs('BindData','{"a":1}') becomes BindData
                // {"a":1}; every javascript: URL is taken to have this wrapper.
                String b = u.substring("javascript:(function(){jsbridge.callJs('".length(), u.length() - "')})();".length());
                seen.add(b.replaceFirst("','", " ").replace("\\'", "'").replace("\\\\", "\\"));
            }
            last = u;
        }

        /** Waits for the call of fn whose data holds text, and returns its data. */
        JSONObject await(String fn, String text) throws Exception {
            // A ten-second limit, checked after each pass, with a 50 ms pause between passes.
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                run();
                for (String s : seen) {
                    if (s.startsWith(fn + " ") && s.contains(text)) {
                        // A match clears every recorded call, matched or not, so the next wait
                        // only sees later calls.
                        seen.clear();
                        // The data is parsed as a JSON object, so the matched call must send an
                        // object.
                        return new JSONObject(s.substring(fn.length() + 1));
                    }
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws, which ends the loop.
                    fail(fn + " with " + text + " not called; calls: " + seen);
                }
                Thread.sleep(50);
            }
        }

        /** The calls of fn made since the last look, running the tasks now queued. */
        List<String> now(String fn) {
            run();
            List<String> r = new ArrayList<>();
            for (String s : seen) {
                if (s.startsWith(fn + " ")) {
                    r.add(s);
                }
            }
            // Clears everything seen, calls of other names included.
            seen.clear();
            return r;
        }
    }

    static void tapDialog(String text) {
        // The latest dialog's whole window is searched; the assertion fails when no clickable view
        // shows exactly that text.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        ShadowLooper.idleMainLooper();
    }

    static boolean click(View v, String text) {
        // Only a TextView, buttons included, with that exact text and a click listener counts;
        // contentEquals compares it with the view's CharSequence text.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (click(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
