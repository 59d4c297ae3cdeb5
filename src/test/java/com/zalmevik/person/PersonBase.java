package com.zalmevik.person;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.support.Backend;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the person tests: fresh accounts, opening screens, playing their pages. */
abstract class PersonBase {
    static final Object SERVER = Backend.SERVER;
    private static int count;

    /** A storage folder kept as UpdateServices keeps it, so files the screens fetch stay out of the working directory. */
    @Before
    public void storage() throws Exception {
        UpdateServices.localStoragePath = Files.createTempDirectory("person").toString();
        new MysharedPre(RuntimeEnvironment.getApplication()).SaveShared(UpdateServices.KEY_localStoragePath, UpdateServices.localStoragePath);
    }

    static String phone() {
        return String.format("1375%07d", ++count);
    }

    /** Registers a new account with this phone number and logs the app in with it; returns its key. */
    static String me(String mobile, String nick) {
        String key = Backend.newUser(mobile, nick);
        Backend.loginApp(key);
        return key;
    }

    static JSONObject call(String method, String path, String key, String json) {
        return Backend.call(method, path, key, json);
    }

    static int id(JSONObject reply) {
        return reply.optJSONObject("data").optInt("id");
    }

    /** Uploads a small file as the app's file upload does (multipart "file"); returns the stored file's path. */
    static String upload(String path, String key) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Backend.SERVER.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("persistenceKey", key);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=xyz");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--xyz\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.jpg\"\r\n\r\nimage\r\n--xyz--\r\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data").getString("path");
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static Intent extras(String... kv) {
        Intent i = new Intent();
        for (int n = 0; n < kv.length; n += 2) {
            i.putExtra(kv[n], kv[n + 1]);
        }
        return i;
    }

    static NativeWebView web(View v) {
        if (v instanceof NativeWebView) {
            return (NativeWebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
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

    /** The object the screen's page reaches as "android". */
    @SuppressWarnings("unchecked")
    static <T> T page(WebView w) {
        return (T) shadowOf(w).getJavascriptInterface("android");
    }

    /** Waits for the page function fn to be called with data holding text, and returns that data. */
    static String js(WebView w, String fn, String text) {
        String head = "javascript:(function(){jsbridge.callJs('" + fn + "','";
        try {
            Backend.await(() -> {
                String u = shadowOf(w).getLastLoadedUrl();
                return u != null && u.startsWith(head) && u.contains(text);
            });
        } catch (AssertionError e) {
            throw new AssertionError(fn + " with " + text + " never came; last: " + shadowOf(w).getLastLoadedUrl());
        }
        String u = shadowOf(w).getLastLoadedUrl();
        return u.substring(head.length(), u.length() - "')})();".length()).replace("\\'", "'").replace("\\\\", "\\");
    }

    static Intent next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertNotNull("a screen was started", i);
        return i;
    }
}
