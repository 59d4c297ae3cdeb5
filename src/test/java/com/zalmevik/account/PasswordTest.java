/*
 * Drives the password screens against the test backend, calling their page handlers directly. Each
 * test checks the outcome through toasts, through whether a screen finishes, and through logins
 * made straight to the backend. Recovery starts from the login screen and follows the screen it
 * opens. Recovery by code leads on to the change screen, which the settings screen also opens.
 */
package com.zalmevik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.Person_ChangePwd;
import com.zalmevik.ui.activity.person.Person_Retrieve_pwd;
import com.zalmevik.ui.activity.person.SettingPag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest extends AccountBase {

    private static int login(String mobile, String password) {
        // Logs in over the backend API only, with no screen involved, and returns the reply's
        // result code. optInt gives 0 when the reply has no result, so a missing field fails both
        // the 200 and the 400 checks below.
        return Backend.call("POST", "app/account/login", null, phoneForm(mobile, "password", password)).optInt("result");
    }

    private static Person_Retrieve_pwd recoverFromLogin() {
        LoginPager login = open(LoginPager.class);
        login.toRecoverPWD("");
        // Recovery tests begin on the screen that the login screen started, which is where a user
        // tapping the link would land.
        return follow(login, Person_Retrieve_pwd.class);
    }

    @Test
    public void recoverByEmailSendsTheResetMail() {
        String email = mail();
        mailUser(email, "pw8");
        Person_Retrieve_pwd recover = recoverFromLogin();

        recover.immediatelyRetrieveEmail(json("userName", email));
        Backend.await(recover::isFinishing);

        code(email);
        awaitToast("邮件已发送!请注意查收");
    }

    @Test
    public void recoveryForAnUnknownAccountShowsTheReason() {
        Person_Retrieve_pwd recover = recoverFromLogin();

        recover.immediatelyRetrieveEmail(json("userName", mail()));
        awaitToast("该账号未注册");
        recover.getVerificationCode(phoneForm(phone()));
        awaitToast("发送失败  该账号未注册");
        assertFalse(recover.isFinishing());
    }

    @Test
    public void recoverBySmsCodeThenSetANewPassword() {
        String mobile = phone();
        Backend.newUser(mobile, "忘记密码");
        Person_Retrieve_pwd recover = recoverFromLogin();

        recover.getVerificationCode(phoneForm(mobile));
        // The captcha is the code issued to this number by the request on the line before, so the
        // two calls must run in this order.
        recover.immediatelyRetrievePhone(json("userName", mobile, "captcha", code(mobile), "tag", "user_recover"));
        Backend.await(recover::isFinishing);
        Person_ChangePwd reset = follow(recover, Person_ChangePwd.class);
        reset.changePassWordSuccess(json("password", "reset99"));
        Backend.await(reset::isFinishing);

        // The new password works and secret1, the password Backend.newUser set, no longer does.
        assertEquals(200, login(mobile, "reset99"));
        assertEquals(400, login(mobile, "secret1"));
    }

    @Test
    public void changeThePasswordFromTheSettingsAndAWrongOldOneIsRefused() {
        String mobile = phone();
        Backend.loginApp(Backend.newUser(mobile, "改密码"));
        SettingPag settings = open(SettingPag.class);
        settings.toChangePassword("");
        Person_ChangePwd change = follow(settings, Person_ChangePwd.class);

        change.changePassWordSuccess(json("oldPassword", "wrong", "password", "changed10"));
        awaitToast("原密码错误");
        // A refused old password leaves the screen open, so the same screen takes the second
        // attempt.
        assertFalse(change.isFinishing());
        change.changePassWordSuccess(json("oldPassword", "secret1", "password", "changed10"));
        Backend.await(change::isFinishing);

        assertEquals(200, login(mobile, "changed10"));
    }
}
