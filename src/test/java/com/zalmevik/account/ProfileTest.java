/*
 * Exercises the profile editor and the screens it opens for binding or changing a phone number or
 * email, with the test backend behind them. Each test logs in a user by phone, by email or by a
 * WeChat third-party login. It then opens the editor, waits until its page has been handed the
 * user's data, calls the page handlers directly and follows the screens or dialogs that start.
 * Results are checked on the backend's stored user rows, on toasts and on whether screens finish.
 * The avatar tests also run the picker and crop round trips by feeding activity results back to
 * the editor.
 */
package com.zalmevik.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.zalmevik.MainApplication;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.support.Backend;
import com.zalmevik.ui.activity.person.Person_EditUserInfo;
import com.zalmevik.ui.activity.person.Person_Other_Bind_PhoneNum;
import com.zalmevik.ui.activity.person.Person_Other_RE_Email;
import com.zalmevik.ui.activity.person.Person_Other_RE_PhoneNum;
import com.zalmevik.ui.activity.person.Person_changeEmail;
import com.zalmevik.ui.activity.person.Person_changePhoneNum;
import com.zalmevik.ui.ext.widgets.crop.CropImg;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AccountBase {
    /** UpdateServices keeps the local storage folder (cropped pictures go under it) when the app starts. */
    @Before
    public void storage() {
        // The folder is created before its path is saved, so the crop step has a folder to write
        // into.
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/app";
        new File(path).mkdirs();
        new MysharedPre(RuntimeEnvironment.getApplication()).SaveShared(UpdateServices.KEY_localStoragePath, path);
    }

    /** Opens the profile editor and lets its page show the user's data. */
    private static Person_EditUserInfo profile() {
        // setup takes the activity through create, start and resume. Calling onWebViewReady then
        // acts as the page's ready signal, after which the editor sends its data.
        Person_EditUserInfo edit = Robolectric.buildActivity(Person_EditUserInfo.class).setup().get();
        edit.onWebViewReady("");
        Backend.await(() -> js(edit).contains("BindData"));
        return edit;
    }

    /** A third-party (WeChat) user logged into the app, without phone or email. */
    private static JSONObject weChatUser(String tag) {
        // Logging in again with the same tag reaches the same account, and the link test relies on
        // this to read back the bound number.
        JSONObject me = Backend.call("POST", "app/account/login/thirdParty", null, json("thirdPartyKey", "wx-" + tag,
                "type", "ACCOUNT_T_003", "nickName", "微信" + tag, "userPic", "")).optJSONObject("data");
        Backend.loginApp(me.optString("persistenceKey"));
        return me;
    }

    @Test
    public void editTheProfileWithACroppedAvatar() throws Exception {
        String mobile = phone();
        Backend.loginApp(Backend.newUser(mobile, "旧昵称"));
        Person_EditUserInfo edit = profile();
        assertTrue(js(edit).contains("旧昵称"));

        edit.editHeadPortrait("");
        // The editor first asks for a picture with the pick request code. The test answers with a
        // real 80x40 PNG file, so the crop that follows has image data to work on.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(CropImg.REQUEST_PICK, pick.requestCode);
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // Once the picked picture arrives, the editor starts a crop through the crop action
        // instead of setting the avatar at once.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The app's own CropImg screen runs with a copy of the crop intent. Whatever result it
        // sets is handed back to the editor as the crop result.
        CropImg cropper = Robolectric.buildActivity(CropImg.class, new Intent(crop.intent)).setup().get();
        shadowOf(edit).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Backend.await(() -> js(edit).contains("setHeadPortrait"));
        // The crop output location travels in the crop intent's EXTRA_OUTPUT extra. A non-empty
        // file there shows the cropped picture was written.
        Uri cropped = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(cropped.getPath()).length() > 0);

        edit.getChangeInfo(json("nickName", "新昵称", "name", "张三", "sex", "2", "signature", "在路上"));
        Backend.await(edit::isFinishing);

        JsonObject me = user(mobile);
        assertEquals("新昵称", me.get("nickName").getAsString());
        assertEquals("在路上", me.get("signature").getAsString());
        // The stored picture address points at the backend's files path, which shows the avatar
        // was uploaded.
        assertTrue(me.get("userPic").getAsString().startsWith(Backend.SERVER.baseUrl() + "files/"));
    }

    @Test
    public void aPictureWhoseCropWasCancelledLeavesTheSaveToFinish() throws InterruptedException {
        String mobile = phone();
        Backend.loginApp(Backend.newUser(mobile, "不换头像"));
        Person_EditUserInfo edit = profile();

        edit.editHeadPortrait("");
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        // The crop is cancelled with no data, so the save below runs without a new avatar and must
        // still finish.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        edit.getChangeInfo(json("nickName", "只改昵称"));
        Backend.await(edit::isFinishing);

        assertEquals("只改昵称", user(mobile).get("nickName").getAsString());
        // the save logs in again twice; both replies land here, not in the next test
        Backend.await(() -> "只改昵称".equals(MainApplication.getInstance().getUserInfo().optString("nickName")));
        // The pause gives the later of the two replies time to arrive. Idling the main looper then
        // runs what those replies posted.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aBindingMadeAfterUsingThePickerShowsOnReturn() {
        String mobile = phone(), email = mail();
        String key = Backend.newUser(mobile, "回来看");
        Backend.loginApp(key);
        // The controller is kept so the test can pause and resume the screen, as returning from
        // another screen would.
        ActivityController<Person_EditUserInfo> screen = Robolectric.buildActivity(Person_EditUserInfo.class).setup();
        Person_EditUserInfo edit = screen.get();
        edit.onWebViewReady("");
        Backend.await(() -> js(edit).contains("BindData"));

        edit.editHeadPortrait("");
        screen.pause().resume(); // back from the picker without a picture
        // The email binding is made directly on the backend with the user's key, and opening the
        // verify mail completes it. Only the resume can therefore bring the new address into the
        // page.
        Backend.call("POST", "app/sendEmail/bind", key, json("userName", email));
        openMail(email);
        screen.pause().resume(); // back from the email binding screen

        Backend.await(() -> js(edit).contains(email));
    }

    @Test
    public void bindingTappedBeforeTheProfileArrivedOpensNothing() throws ReflectiveOperationException {
        // With no login the editor never receives a profile, so both binding handlers have nothing
        // to act on.
        Person_EditUserInfo edit = open(Person_EditUserInfo.class); // no login: the profile never arrives

        edit.bindOrChangeEmail(json("isBind", "true"));
        // Lets the phone handler count as a separate tap rather than a quick repeat of the email
        // one. Without it, the checks below could pass only because the second tap was ignored.
        forgetLastTap();
        edit.bindOrChangePhone(json("isBind", "true"));

        assertNull(shadowOf(edit).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void bindAnEmailThroughTheVerifyMail() {
        String mobile = phone();
        Backend.loginApp(Backend.newUser(mobile, "绑邮箱"));
        String email = mail();
        Person_EditUserInfo edit = profile();

        edit.bindOrChangeEmail(json("isBind", "true"));
        Person_changeEmail bind = follow(edit, Person_changeEmail.class);
        bind.region(json("userName", email));
        code(email);
        // The confirmation dialog appears only after the backend replies, so the test waits for it
        // before tapping.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        tapDialog("确定");
        assertTrue(bind.isFinishing());
        openMail(email);

        assertEquals(email, user(mobile).get("email").getAsString());
    }

    @Test
    public void changeThePhoneNumberWithTheSmsCode() {
        String mobile = phone(), newMobile = phone();
        Backend.loginApp(Backend.newUser(mobile, "换手机"));
        Person_EditUserInfo edit = profile();

        // With isBind set to false, a dialog offering to change the number shows before any screen
        // starts.
        edit.bindOrChangePhone(json("isBind", "false"));
        tapDialog("更改");
        Person_changePhoneNum change = follow(edit, Person_changePhoneNum.class);
        change.getVerificationCode(phoneForm(newMobile));
        change.registerPhone(phoneForm(newMobile, "captcha", code(newMobile)));
        Backend.await(change::isFinishing);

        // The account keeps its data under the new number and can no longer be found under the old
        // one.
        assertNull(user(mobile));
        assertEquals("换手机", user(newMobile).get("nickName").getAsString());
    }

    @Test
    public void anEmailAccountBindsAPhoneDirectlyAndAWrongCodeIsRefused() {
        String email = mail(), mobile = phone();
        Backend.loginApp(mailUser(email, "pw13").optString("persistenceKey"));
        Person_EditUserInfo edit = profile();

        // For an email account no choice dialog comes up, and the bind screen opens straight away,
        // unlike the third-party cases below.
        edit.bindOrChangePhone(json("isBind", "true"));
        Person_changePhoneNum bind = follow(edit, Person_changePhoneNum.class);
        bind.getVerificationCode(phoneForm(mobile));
        bind.registerPhone(phoneForm(mobile, "captcha", "x" + code(mobile)));
        awaitToast("验证码错误");
        assertFalse(bind.isFinishing());
        // The same code is still accepted after the refused attempt, so a wrong entry does not use
        // it up.
        bind.registerPhone(phoneForm(mobile, "captcha", code(mobile)));
        Backend.await(bind::isFinishing);

        assertEquals(mobile, user(email).get("mobile").getAsString());
    }

    @Test
    public void linkAThirdPartyLoginToAnExistingPhoneAccount() {
        String mobile = phone();
        Backend.newUser(mobile, "已有帐号");
        weChatUser(mobile);
        Person_EditUserInfo edit = profile();

        edit.bindOrChangePhone(json("isBind", "true"));
        // A third-party user gets a dialog to choose between linking an existing account and
        // registering a new one.
        tapDialog("使用已有帐号绑定");
        Person_Other_Bind_PhoneNum link = follow(edit, Person_Other_Bind_PhoneNum.class);
        link.region(phoneForm(mobile, "password", "wrong"));
        awaitToast("用户名或密码错误");
        assertFalse(link.isFinishing());
        link.region(phoneForm(mobile, "password", "secret1"));
        Backend.await(link::isFinishing);

        // Logging in again with the same WeChat key now returns the phone account's number.
        assertEquals(mobile, weChatUser(mobile).optString("mobile"));
    }

    @Test
    public void createAPhoneAccountForAThirdPartyLogin() {
        String mobile = phone();
        JSONObject me = weChatUser(mobile);
        Person_EditUserInfo edit = profile();

        edit.bindOrChangePhone(json("isBind", "true"));
        tapDialog("注册手机用户");
        Person_Other_RE_PhoneNum create = follow(edit, Person_Other_RE_PhoneNum.class);
        create.getVerificationCode(phoneForm(mobile));
        create.registerPhone(phoneForm(mobile, "captcha", code(mobile), "password", "pw1515"));
        Backend.await(create::isFinishing);

        // The phone account keeps the third-party user's id, so the same account gains a phone
        // login rather than a second account being made.
        assertEquals(me.optInt("id"), user(mobile).get("id").getAsInt());
        assertEquals(200, Backend.call("POST", "app/account/login", null, phoneForm(mobile, "password", "pw1515")).optInt("result"));
    }

    @Test
    public void createAnEmailAccountForAThirdPartyLogin() {
        String email = mail();
        JSONObject me = weChatUser(email);
        Person_EditUserInfo edit = profile();

        edit.bindOrChangeEmail(json("isBind", "true"));
        tapDialog("注册邮箱用户");
        Person_Other_RE_Email create = follow(edit, Person_Other_RE_Email.class);
        create.registerEmail(json("userName", email, "password", "pw1516"));
        Backend.await(create::isFinishing);
        // The verify mail is opened before the account is looked up by its email.
        openMail(email);

        assertEquals(me.optInt("id"), user(email).get("id").getAsInt());
    }
}
