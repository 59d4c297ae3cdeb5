/*
 * Covers signing up from the login screen by phone with an SMS code and by email with a verify
 * mail. It also covers the country-code picker that the login form uses. Each sign-up test checks
 * what the backend stored, what the app saved in its shared preferences and which screen opened
 * next. The picker test hands the started intent to a real picker screen and feeds the picker's
 * result back to the login screen.
 */
package com.zalmevik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.RegisterPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends AccountBase {

    private static RegisterPager registerFromLogin() {
        LoginPager login = open(LoginPager.class);
        login.goRegister("");
        return follow(login, RegisterPager.class);
    }

    @Test
    public void registerByPhoneWithTheSmsCodeCreatesTheAccountAndLogsIn() {
        RegisterPager register = registerFromLogin();
        String mobile = phone();

        register.getVerificationCode(phoneForm(mobile));
        register.registerPhone(phoneForm(mobile, "captcha", code(mobile), "password", "pw5555"));
        Backend.await(register::isFinishing);

        // The backend row holds the password exactly as it was typed.
        assertEquals("pw5555", user(mobile).get("password").getAsString());
        // After signing up, the app saves the account name and a persistence key in its
        // preferences, and that key works for an authenticated backend call.
        assertEquals(mobile, new MysharedPre(register).GetShared("account_name"));
        String key = new MysharedPre(register).GetShared("persistenceKey");
        assertEquals(mobile, Backend.call("GET", "app/person/info", key, null).optJSONObject("data").optString("mobile"));
        assertEquals(mobile, MainApplication.getInstance().getUserInfo().optString("mobile"));
        // A phone sign-up ends by opening the login screen.
        assertEquals(LoginPager.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCodeOrATakenNumberIsRefusedWithTheReason() {
        RegisterPager register = registerFromLogin();
        String mobile = phone(), taken = phone();
        register.getVerificationCode(phoneForm(mobile));

        register.registerPhone(phoneForm(mobile, "captcha", "x" + code(mobile), "password", "pw5555"));
        // A captcha with a stray prefix is refused, no account is made and the screen stays open
        // for another try.
        awaitToast("注册失败！验证码错误");
        assertNull(user(mobile));
        assertFalse(register.isFinishing());
        Backend.newUser(taken, "已注册");
        // A number that is already registered is refused as soon as the code is requested, before
        // any sign-up.
        register.getVerificationCode(phoneForm(taken));
        awaitToast("发送失败  该账号已注册");
    }

    @Test
    public void registerByEmailSendsTheVerifyMailAndGoesToMain() {
        RegisterPager register = registerFromLogin();
        String email = mail();

        register.registerEmail(json("userName", email, "password", "pw6666"));
        Backend.await(register::isFinishing);

        // The backend's mail table holds a mail for the new address.
        assertTrue(Backend.SERVER.table("mail").values().stream().anyMatch(m -> email.equals(m.get("email").getAsString())));
        assertEquals(email, new MysharedPre(register).GetShared("account_name"));
        // Unlike a phone sign-up, an email sign-up goes on to the main screen.
        assertEquals(Main.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
        openMail(email);
        // The account is looked up only after its verify mail has been opened.
        assertEquals("pw6666", user(email).get("password").getAsString());
    }

    @Test
    public void pickedCountryCodeFillsTheLoginForm() {
        LoginPager login = open(LoginPager.class);
        login.getCountry("");
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(CountySelect.class.getName(), pick.intent.getComponent().getClassName());
        // The picker is built from the intent the login screen started, as the system would start
        // it.
        CountySelect countries = Robolectric.buildActivity(CountySelect.class, pick.intent).setup().get();

        countries.onWebViewReady("");
        Backend.await(() -> js(countries).contains("BindData"));
        assertTrue(js(countries).contains("Japan"));
        // The country is passed in the form the page would send it, and the picker must finish at
        // once with RESULT_COUNTRY.
        countries.selectCountry(json("zoneCode", "81", "name_ch", "日本", "name_en", "Japan", "alarm", "110"));

        assertTrue(countries.isFinishing());
        assertEquals(CountySelect.RESULT_COUNTRY, shadowOf(countries).getResultCode());
        shadowOf(login).receiveResult(pick.intent, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        Backend.await(() -> js(login).contains("setCountry"));
        // The zone code reaches the login page as the string 81, not as a number.
        assertTrue(js(login).contains("\"zoneCode\":\"81\""));
    }
}
