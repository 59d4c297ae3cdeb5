package com.zalmevik.account;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.support.Backend;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up of the account tests: fresh accounts, screens, the page's side of a web screen. */
abstract class AccountBase {
    private static int serial;

    @BeforeClass
    public static void backend() {
        Backend.SERVER.port();
    }

    /** Utiles.isFastClick drops a second tap within 500 ms; each test taps as a new user would. */
    @Before
    public void forgetLastTap() throws ReflectiveOperationException {
        java.lang.reflect.Field f = Utiles.class.getDeclaredField("lastClickTime");
        f.setAccessible(true);
        f.setLong(null, 0);
    }

    static String phone() {
        return String.format("1580077%04d", ++serial);
    }

    static String mail() {
        return "acct" + (++serial) + "@mail.example";
    }

    /** The server's row of the user with this phone or email (read under the server's lock). */
    static JsonObject user(String account) {
        synchronized (Backend.SERVER) {
            for (JsonObject u : Backend.SERVER.table("user").values()) {
                if (account.equals(u.get("mobile").getAsString()) || account.equals(u.get("email").getAsString())) {
                    return u.deepCopy();
                }
            }
        }
        return null;
    }

    /** The JSON a page sends, from name/value pairs. */
    static String json(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone form of a page (area 86) with more fields. */
    static String phoneForm(String mobile, Object... more) {
        Object[] kv = java.util.Arrays.copyOf(new Object[] {"userName", mobile, "area", "86"}, 4 + more.length);
        System.arraycopy(more, 0, kv, 4, more.length);
        return json(kv);
    }

    /** Waits for the SMS or mail code the server sent to the target. */
    static String code(String target) {
        Backend.await(() -> Backend.SERVER.lastCode(target) != null);
        return Backend.SERVER.lastCode(target);
    }

    /** An email account whose verify mail was opened; returns the reply of its login. */
    static JSONObject mailUser(String email, String password) {
        Backend.call("POST", "app/sendEmail/regist", null, json("userName", email, "password", password));
        openMail(email);
        return Backend.call("POST", "app/account/login", null, json("userName", email, "password", password)).optJSONObject("data");
    }

    /** Opens the link of the last mail sent to the address. */
    static void openMail(String email) {
        Backend.call("GET", "app/mail/confirm?email=" + email + "&captcha=" + code(email), null, null);
    }

    static <T extends Activity> T open(Class<T> screen) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
    }

    /** Opens the screen the activity started, checking it is the expected one. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** The last javascript: call the screen made on its page. */
    static String js(Activity a) {
        NativeWebView web = find(a.getWindow().getDecorView(), NativeWebView.class);
        return String.valueOf(shadowOf(web).getLastLoadedUrl());
    }

    /** Waits until a toast with this text was shown (replies may arrive in any order, so not only the latest). */
    static void awaitToast(String text) {
        Backend.await(() -> ShadowToast.showedToast(text));
    }

    /** Taps the item with this text in the dialog shown last (ActionSheetDialog, AlertDialog). */
    static void tapDialog(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        for (TextView t : all(d.getWindow().getDecorView(), new java.util.ArrayList<>())) {
            if (text.equals(t.getText().toString())) {
                t.performClick();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the dialog");
    }

    private static java.util.List<TextView> all(View v, java.util.List<TextView> out) {
        if (v instanceof TextView) {
            out.add((TextView) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                all(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
