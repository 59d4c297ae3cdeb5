package com.zalmevik.support;

import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmevik.MainApplication;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** Starts the stub backend once per test JVM and points the app's address settings at it. */
public final class Backend {
    public static final StubServer SERVER;

    static {
        try {
            SERVER = StubServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("zalmevik.baseUrl", SERVER.baseUrl());
        System.setProperty("zalmevik.updateUrl", SERVER.updateUrl());
    }

    private Backend() {
    }

    /** Calls the backend as the app would and returns the reply's envelope. */
    public static JSONObject call(String method, String path, String key, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(SERVER.baseUrl() + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("Content-Type", "application/json");
            if (key != null) {
                c.setRequestProperty("persistenceKey", key);
            }
            if (json != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = c.getResponseCode();
            byte[] body = (code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes();
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Registers a phone account with the SMS code the backend issued, and returns its login key. */
    public static String newUser(String mobile, String nickName) {
        String account = "{\"userName\":\"" + mobile + "\",\"area\":\"86\",\"password\":\"secret1\"";
        call("POST", "app/sendSMS/regist", null, account + "}");
        call("POST", "app/account/regist", null, account + ",\"nickName\":\"" + nickName
                + "\",\"captcha\":\"" + SERVER.lastCode(mobile) + "\"}");
        return call("POST", "app/account/login", null, account + "}").optJSONObject("data").optString("persistenceKey");
    }

    /**
     * Logs the app in with the key: stores the reply of app/account/login/key as the app's own login code does
     * (Utiles.setPersistenceKey, Utiles.analyzeUserinfo). If no activity of this test has started yet, a plain one
     * becomes MainApplication's lastStackActivity, whose preferences the app reads.
     */
    public static JSONObject loginApp(String key) {
        Activity last = MainApplication.getLastStackActivity();
        if (last == null || last.getApplication() != RuntimeEnvironment.getApplication()) {
            MainApplication.setLastStackActivity(Robolectric.buildActivity(Activity.class).get());
        }
        JSONObject reply = call("POST", "app/account/login/key", null, "{\"persistenceKey\":\"" + key + "\"}");
        Utiles.setPersistenceKey(new MysharedPre(MainApplication.getLastStackActivity()), reply);
        Utiles.analyzeUserinfo(reply);
        return reply.optJSONObject("data");
    }

    /** Runs the main looper until the condition holds, as the app's HTTP callbacks arrive on it. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Clicks the first clickable text view below v showing exactly this text; false when there is none. */
    public static boolean clickText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.hasOnClickListeners()) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
