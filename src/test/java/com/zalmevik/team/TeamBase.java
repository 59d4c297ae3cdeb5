package com.zalmevik.team;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalmevik.Main;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.support.Backend;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Shared set-up of the team tests: people and teams on the backend, the app logged in, screens and their pages. */
abstract class TeamBase {
    private static int count;

    @BeforeClass
    public static void server() {
        assertNotNull(Backend.SERVER);
    }

    /** Utiles.isFastClick drops a second tap within 500 ms; each test taps as a user would. */
    @Before
    public void forgetLastTap() throws Exception {
        fresh();
    }

    /** Lets the next tap through Utiles.isFastClick, as a tap a second later would be. */
    static void fresh() throws Exception {
        java.lang.reflect.Field f = Utiles.class.getDeclaredField("lastClickTime");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    /** A person with a real name and mobile (the team functions need both); returns the login key. */
    static String person(String nick) {
        String key = Backend.newUser(String.format("1366%07d", ++count), nick);
        call("PUT", "app/person", key, "{\"name\":\"" + nick + "\"}");
        return key;
    }

    static int id(String key) {
        return call("GET", "app/person/info", key, null).optJSONObject("data").optInt("id");
    }

    static String mobile(String key) {
        return call("GET", "app/person/info", key, null).optJSONObject("data").optString("mobile");
    }

    /** The leader's team, created on the backend; returns its id. */
    static int team(String leaderKey, String name) {
        return call("POST", "app/team", leaderKey, "{\"name\":\"" + name + "\",\"startTime\":\"2026-05-01 00:00:00\",\"days\":3}")
                .optJSONObject("data").optInt("id");
    }

    static void join(String key, int teamId) {
        call("POST", "app/team/apply?id=" + teamId + "&type=APPLY_QR", key, null);
    }

    /** As Backend.await, with room for the slow first screens of a test JVM. */
    static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 2; i++) {
            try {
                Backend.await(condition);
                return;
            } catch (AssertionError e) {
                if (i == 1) {
                    throw e;
                }
            }
        }
    }

    /** A position fix as NaliLocationService broadcasts it. */
    static void fix(double lat, double lng) {
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("UP_LocationData").putExtra("Double_Lat", lat).putExtra("Double_Long", lng));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    static JSONObject call(String method, String path, String key, String json) {
        return Backend.call(method, path, key, json);
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Main with the team tab tapped, after the tab's login check has shown the team page. */
    static Main teamTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.findViewById(R.id.bottomBar_team).performClick();
        await(() -> Main.getCurrentIndex() == 2 && main.getSupportFragmentManager().findFragmentById(R.id.fg_container) != null);
        return main;
    }

    Main main;
    NativeWebView web;

    /** Logs the user in and opens the team tab; returns the team page's bridge once the page shows text. */
    <T> T home(String key, String text) {
        Backend.loginApp(key);
        main = teamTab();
        web = web(main.getSupportFragmentManager().findFragmentById(R.id.fg_container).getView());
        T home = page(web);
        call(home, "onWebViewReady");
        js(web, "BindData", text);
        return home;
    }

    static NativeWebView web(View v) {
        if (v instanceof NativeWebView) {
            return (NativeWebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) { // the newest, where a screen rebuilt its page
                NativeWebView w = web(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    static NativeWebView web(Activity a) {
        return web(a.getWindow().getDecorView());
    }

    /** The screen's page, after it told the screen it is ready. */
    static NativeWebView ready(Activity a) {
        NativeWebView w = web(a);
        call(page(w), "onWebViewReady");
        return w;
    }

    /** Calls a page method of the bridge with "", as the page does. */
    static void call(Object bridge, String method) {
        try {
            bridge.getClass().getMethod(method, String.class).invoke(bridge, "");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static com.google.gson.JsonObject row(String table, java.util.function.Predicate<com.google.gson.JsonObject> p) {
        return Backend.SERVER.table(table).values().stream().filter(p).findFirst().orElse(null);
    }

    /** The reminders of this type sent to the person. */
    static long pushes(int to, String type) {
        return Backend.SERVER.table("push").values().stream()
                .filter(x -> x.get("toPersonId").getAsInt() == to && type.equals(x.get("type").getAsString())).count();
    }

    /** The object the screen's page reaches as "android". */
    @SuppressWarnings("unchecked")
    static <T> T page(WebView w) {
        return (T) shadowOf(w).getJavascriptInterface("android");
    }

    /** Waits for the page function fn to be called with data holding text, and returns that data. */
    static String js(WebView w, String fn, String text) {
        String head = "javascript:(function(){jsbridge.callJs('" + fn + "','";
        await(() -> {
            String u = shadowOf(w).getLastLoadedUrl();
            return u != null && u.startsWith(head) && u.contains(text);
        });
        String u = shadowOf(w).getLastLoadedUrl();
        return u.substring(head.length(), u.length() - "')})();".length()).replace("\\'", "'").replace("\\\\", "\\");
    }

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("a screen was started", i);
        return i;
    }

    static Intent next(Activity a, Class<?> screen) {
        Intent i = next(a);
        org.junit.Assert.assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Taps the item with this text in the dialog (action sheet or alert) shown last. */
    static void tap(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("a dialog is shown", d);
        if (!Backend.clickText(d.getWindow().getDecorView(), text)) {
            throw new AssertionError("no item " + text);
        }
    }
}
