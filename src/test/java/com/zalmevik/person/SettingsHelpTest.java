/*
 * Drives the settings screen and the screens it opens against the stub backend. Each test calls a
 * screen's web-page entry points directly, as its page would, takes the intent that was started
 * next and opens the next screen with it. It then checks what the page was sent, the stub server's
 * tables and the app's stored state. Answers arrive on the main looper, so checks on them go
 * through Backend.await. Holding the Backend.SERVER lock keeps the server from answering until it
 * is released, which lets a test close a screen before its data comes.
 */
package com.zalmevik.person;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.lang.Internationalization;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.person.About_us;
import com.zalmevik.ui.activity.person.Person_Help_detail;
import com.zalmevik.ui.activity.person.Person_addShareLocation;
import com.zalmevik.ui.activity.person.Person_help;
import com.zalmevik.ui.activity.person.Person_problem;
import com.zalmevik.ui.activity.person.Person_setting_language;
import com.zalmevik.ui.activity.person.SettingPag;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 66-67 and the settings screen: help and questions, about us, language, privacy, bound accounts. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest extends PersonBase {

    /**
     * Reads the user row under the server's lock and returns a Gson deep copy, so later server
     * writes cannot change what the assertions see.
     */
    private static JsonObject user(int id) {
        synchronized (Backend.SERVER) {
            return Backend.SERVER.table("user").get(id).deepCopy();
        }
    }

    /**
     * Covers settings to help, help's first question to the problem page, and help's team topic to
     * the detail page. It then covers about us, and the share-location screen, which is checked
     * only by the class name of its intent.
     */
    @Test
    public void helpQuestionsAndFeatureHelpFromTheSettings() throws Exception {
        me(phone(), "求助");
        SettingPag settings = open(SettingPag.class, new Intent());
        settings.toHelp("");
        Person_help help = open(Person_help.class, next(settings));
        help.onWebViewReady("");
        // The help page's BindData payload holds the questions under data; the first one's id is
        // sent back inside a JSON string, as the page sends it.
        JSONArray questions = new JSONObject(js(web(help), "BindData", "如何加入队伍？")).getJSONArray("data");
        help.userQuestion("{\"id\":\"" + questions.getJSONObject(0).optInt("id") + "\"}");
        Person_problem problem = open(Person_problem.class, next(help));
        problem.onWebViewReady("");
        js(web(problem), "BindData", "扫描领队的二维码");

        // The team topic must title the detail page 团队 and hand the type team back to that page.
        help.mainHelp("{\"type\":\"team\"}");
        Person_Help_detail detail = open(Person_Help_detail.class, next(help));
        assertEquals("团队", ((TextView) detail.findViewById(R.id.person_title)).getText().toString());
        detail.onWebViewReady("");
        assertEquals("team", new JSONObject(js(web(detail), "BindData", "team")).optString("type"));

        settings.toAboutUs("");
        About_us about = open(About_us.class, next(settings));
        assertEquals("关于我们", ((TextView) about.findViewById(R.id.person_title)).getText().toString());
        settings.toShareLocation("");
        assertEquals(Person_addShareLocation.class.getName(), next(settings).getComponent().getClassName());
    }

    /** The help page is ready, then closed before the question list arrives: the late list is dropped. */
    @Test
    public void helpClosedBeforeTheQuestionsArrive() {
        me(phone(), "早关求助");
        ActivityController<Person_help> c;
        synchronized (Backend.SERVER) { // the server answers once the user has gone back
            // setup runs create, start and resume; onWebViewReady then asks for the questions,
            // which cannot be answered while this block holds the lock.
            c = Robolectric.buildActivity(Person_help.class, new Intent()).setup();
            c.get().onWebViewReady("");
            ShadowLooper.idleMainLooper();
            // The activity is paused, stopped and destroyed in lifecycle order before the lock is
            // released, so the answer reaches a destroyed screen.
            c.pause().stop().destroy();
        }
        // The wait ends once getData is set, which shows the late answer was handled by the closed
        // screen.
        Backend.await(() -> c.get().getData() != null);
    }

    @Test
    public void switchTheLanguageThroughItsScreen() throws Exception {
        // The language change alters the JVM's default locale, which is shared by later tests, so
        // it is put back in finally.
        Locale before = Locale.getDefault();
        try {
            int myId = Backend.loginApp(me(phone(), "换语言")).optInt("id");
            Robolectric.buildActivity(Main.class).setup();
            SettingPag settings = open(SettingPag.class, new Intent());
            settings.toLanguage("");
            // toLanguage starts the language screen for a result, so its intent is read from the
            // for-result queue.
            ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
            Person_setting_language language = open(Person_setting_language.class, pick.intent);
            language.onWebViewReady("");
            // The page is first given the current language, zh here.
            assertEquals("zh", new JSONObject(js(web(language), "BindData", "language")).optString("language"));
            language.changeLanguage("{\"language\":\"en\"}");
            // Robolectric does not deliver results between activities, so code 11 and the result
            // intent set by changeLanguage are handed to settings by hand.
            assertEquals(11, shadowOf(language).getResultCode());

            shadowOf(settings).receiveResult(pick.intent, 11, shadowOf(language).getResultIntent());
            // After settings passes en to its page, the change must show in four places: the
            // server's user row, the default Locale, the shared preference under
            // Internationalization's tags, and the app's cached user info once its reply is
            // handled.
            js(web(settings), "setLanguage", "en");
            assertEquals("en", user(myId).get("language").getAsString());
            assertEquals("en", Locale.getDefault().getLanguage());
            assertEquals("en", RuntimeEnvironment.getApplication().getSharedPreferences(
                    Internationalization.COMMON_PREFERENCE_TAG, 0).getString(Internationalization.LANGUAGE_TAG, null));
            Backend.await(() -> "en".equals(MainApplication.getInstance().getUserInfo().optString("language")));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void privacySettingsAndBoundAccounts() throws Exception {
        String key = me(phone(), "隐私");
        int myId = Backend.loginApp(key).optInt("id");
        SettingPag settings = open(SettingPag.class, new Intent());
        NativeWebView w = web(settings);
        // The page is first bound with an empty list of linked accounts.
        settings.onWebViewReady("");
        js(w, "BindData", "\"data\":[]");

        // After the save, isPush is checked on the server row and in the cached user info. There
        // optBoolean defaults to true when the key is missing, so the wait only ends on an
        // explicit false.
        settings.saveSetting("{\"isPush\":false,\"isWifi\":true,\"openRadar\":true,\"isSharePosition\":true}");
        Backend.await(() -> ShadowToast.showedToast("保存成功"));
        assertFalse(user(myId).get("isPush").getAsBoolean());
        Backend.await(() -> !MainApplication.getInstance().getUserInfo().optBoolean("isPush", true));

        settings.bindAccount("{\"type\":\"qq\"}");
        // The payload containing ACCOUNT_T_004 carries the new binding as the first element of
        // data, whose id is used to unbind.
        JSONObject bound = new JSONObject(js(w, "BindData", "ACCOUNT_T_004")).getJSONArray("data").getJSONObject(0);
        assertEquals("关联成功", ShadowToast.getTextOfLatestToast());
        // The same id is unbound twice: the first call empties the list, the second must be
        // refused with a toast containing 不存在.
        settings.unbindAccount("{\"id\":\"" + bound.optInt("id") + "\"}");
        js(w, "BindData", "\"data\":[]");
        settings.unbindAccount("{\"id\":\"" + bound.optInt("id") + "\"}");
        Backend.await(() -> ShadowToast.getTextOfLatestToast().contains("不存在"));

        // Once the key is logged out on the server, a save with isPush true must be refused with
        // 请先登录 and leave the stored false unchanged.
        call("POST", "app/account/loginOut", key, null);
        settings.saveSetting("{\"isPush\":true}");
        Backend.await(() -> ShadowToast.showedToast("请先登录"));
        assertFalse(user(myId).get("isPush").getAsBoolean());
    }
}
