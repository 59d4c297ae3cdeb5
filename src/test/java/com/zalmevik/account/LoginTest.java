/*
 * Each test calls an account screen's Java methods as its page would, waits on the backend, and
 * then checks stored preferences, the app's user info and the server's rows. startAgain stands for
 * a later launch. Backend.SERVER.failing sets a failure per method and path, and both tests that
 * set it clear it in finally.
 */
package com.zalmevik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.guide.Welcome;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.SettingPag;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AccountBase {

    /** A later start: no guide, the pages are in place, the key of the last session is stored. */
    private static Welcome startAgain() {
        Context app = RuntimeEnvironment.getApplication();
        new MysharedPre(app).setWelcomeNotShow(false);
        new DownloadStorage(app).save("firstLoad", "");
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // Polls instead of idling once, because Welcome may start Main only after asynchronous
        // work finishes.
        Backend.await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        // peek only looks at the started intent; getNextStartedActivity here also removes it.
        assertEquals(Main.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        return welcome;
    }

    @Test
    public void startLogsInAgainWithTheStoredKeyAndRefreshesTheUser() {
        String mobile = phone();
        String key = Backend.newUser(mobile, "老用户");
        Backend.call("PUT", "app/person", key, json("nickName", "新名字"));
        // The push channel stored here is the value the server is expected to record as deviceId.
        new MysharedPre(RuntimeEnvironment.getApplication()).SaveShared("channelId_push", "channel-" + mobile);

        Backend.loginApp(key);
        startAgain();

        assertEquals("新名字", MainApplication.getInstance().getUserInfo().optString("nickName"));
        assertEquals(MainApplication.TEAMS_STATU_NO_TEAM, MainApplication.getInstance().getTeamsStatu());
        // deviceId may be written after startAgain returns, so the test waits for it before
        // comparing.
        Backend.await(() -> user(mobile).has("deviceId"));
        assertEquals("channel-" + mobile, user(mobile).get("deviceId").getAsString());
    }

    @Test
    public void startWithAKeyTheServerNoLongerKnowsForgetsTheLogin() {
        Backend.loginApp(Backend.newUser(phone(), "过期"));
        // Logging out on the server with the app's own key leaves the app holding a key the server
        // now rejects.
        Backend.call("POST", "app/account/loginOut", MainApplication.getInstance().getPersistenceKey(), null);

        Welcome welcome = startAgain();

        assertNull(new MysharedPre(welcome).GetShared("persistenceKey"));
        assertNull(new MysharedPre(welcome).GetShared("userInfoData"));
    }

    @Test
    public void startWhenTheKeyLoginFailsOnTheServerSideKeepsTheLoginAndGoesOn() throws Exception {
        String key = Backend.newUser(phone(), "服务不可用");
        Backend.loginApp(key);
        try {
            Backend.SERVER.failing.put("POST app/account/login/key", -1); // no answer, as when the network fails
            startAgain();
            // Clears the tap throttle between the two starts so the second one is not dropped as a
            // repeated tap.
            forgetLastTap();
            Backend.SERVER.failing.put("POST app/account/login/key", 503); // a server error with its body
            Welcome welcome = startAgain();
            // Neither failure may drop the stored key, unlike the rejected key in the previous
            // test.
            assertEquals(key, new MysharedPre(welcome).GetShared("persistenceKey"));
        } finally {
            Backend.SERVER.failing.clear();
        }
    }

    @Test
    public void aConfigurationChangeKeepsTheUsersInfo() {
        Backend.loginApp(Backend.newUser(phone(), "换配置"));
        Backend.SERVER.failing.put("POST app/account/login/key", 503); // no re-login puts back what is lost
        try {
            // recreate tears the activity down and builds it again, as a configuration change
            // does.
            Robolectric.buildActivity(Main.class).setup().recreate();
            assertTrue(new MysharedPre(RuntimeEnvironment.getApplication()).GetShared("userInfoData").contains("换配置"));
        } finally {
            Backend.SERVER.failing.clear();
        }
    }

    @Test
    public void logInWithPhoneAndPasswordKeepsTheKeyAndOffersTheAccountNextTime() {
        String mobile = phone();
        Backend.newUser(mobile, "登录者");
        LoginPager login = open(LoginPager.class);

        // Sends a phone form through the screen's region method. On success the screen finishes,
        // which is what the await watches.
        login.region(phoneForm(mobile, "password", "secret1"));
        Backend.await(login::isFinishing);

        MysharedPre prefs = new MysharedPre(login);
        assertEquals("登录者", MainApplication.getInstance().getUserInfo().optString("nickName"));
        // A 200 from an endpoint that needs a key shows that the stored key is one the server
        // accepts.
        assertEquals(200, Backend.call("GET", "app/person/info", prefs.GetShared("persistenceKey"), null).optInt("result"));
        LoginPager again = open(LoginPager.class);
        // Calling onWebViewReady as the page does on load makes the screen send the remembered
        // account to the page in a setPhone call.
        again.onWebViewReady("");
        Backend.await(() -> js(again).contains("setPhone"));
        assertTrue(js(again).contains(mobile));
    }

    @Test
    public void aWrongPasswordShowsTheReasonAndStoresNothing() {
        String mobile = phone();
        Backend.newUser(mobile, "输错");
        LoginPager login = open(LoginPager.class);

        login.region(phoneForm(mobile, "password", "wrong"));

        // The expected text keeps its two leading spaces, matching the toast as shown.
        awaitToast("  用户名或密码错误");
        assertFalse(login.isFinishing());
        assertNull(new MysharedPre(login).GetShared("persistenceKey"));
        assertNull(new MysharedPre(login).GetShared("account_name"));
    }

    /** The account the server gives the stand-in's sign-in of this platform (its id is platform_hex of the package). */
    private static int accountOf(String platform, String type) {
        // For weixin and a package whose hashCode is 255 the key is weixin_ff; a negative hash
        // gives eight hex digits.
        String id = platform + "_" + Integer.toHexString(RuntimeEnvironment.getApplication().getPackageName().hashCode());
        // Asks the server directly with the same key and type, expecting back the account the
        // screen already signed into.
        return Backend.call("POST", "app/account/login/thirdParty", null, json("thirdPartyKey", id, "type", type))
                .optJSONObject("data").optInt("id");
    }

    @Test
    public void logInWithWeChatCreatesOrFindsTheThirdPartyAccount() {
        LoginPager login = open(LoginPager.class);

        login.weChatLogin("");
        Backend.await(login::isFinishing);

        MysharedPre prefs = new MysharedPre(login);
        assertEquals("weixin", prefs.GetShared("platform"));
        int me = Backend.call("GET", "app/person/info", prefs.GetShared("persistenceKey"), null).optJSONObject("data").optInt("id");
        // Compares with the id the server gives for the same platform key and type.
        assertEquals(accountOf("weixin", "ACCOUNT_T_003"), me);
        assertEquals(me, MainApplication.getInstance().getUserInfo().optInt("id"));
    }

    @Test
    public void qqAndWeiboLoginsGiveTheirOwnAccounts() throws ReflectiveOperationException {
        LoginPager qq = open(LoginPager.class);
        qq.qqLogin("");
        Backend.await(qq::isFinishing);
        int qqUser = MainApplication.getInstance().getUserInfo().optInt("id");
        // Without this reset, the weibo login right after the qq one would fall inside the 500 ms
        // throttle.
        forgetLastTap();
        LoginPager weibo = open(LoginPager.class);
        weibo.weiboLogin("");
        Backend.await(weibo::isFinishing);

        assertEquals("sina", new MysharedPre(weibo).GetShared("platform"));
        // The qq id was read before the weibo login replaced the app's user info.
        assertEquals(accountOf("qq", "ACCOUNT_T_004"), qqUser);
        assertEquals(accountOf("sina", "ACCOUNT_T_005"), MainApplication.getInstance().getUserInfo().optInt("id"));
    }

    @Test
    public void logOutFromTheSettingsEndsTheSessionAndReturnsToMain() {
        String key = Backend.newUser(phone(), "退出者");
        Backend.loginApp(key);
        SettingPag settings = open(SettingPag.class);

        settings.logout("");
        Backend.await(settings::isFinishing);

        assertNull(new MysharedPre(settings).GetShared("persistenceKey"));
        assertEquals(MainApplication.TEAMS_STATU_NO_TEAM, MainApplication.getInstance().getTeamsStatu());
        assertEquals(Main.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The old key now gets 401, so the session ended on the server as well as in the app.
        assertEquals(401, Backend.call("GET", "app/person/info", key, null).optInt("result"));
    }
}
