/*
 * Static helpers for an Android client: toasts, content-provider lookups for image paths and
 * contacts, server response checks, login with a stored persistence key, push-channel
 * registration, and bitmap, time and date helpers. A login starts in loginAtFirst or login, which
 * post the key to "app/account/login/key". On success, setPersistenceKey stores the returned key
 * in MysharedPre and on the MainApplication singleton, SendPushId posts the saved push channel ID,
 * and analyzeUserinfo writes the user data, team ID and team status onto that same singleton.
 * SendPushId returns early while MainApplication holds no key, so the key has to be stored before
 * it runs. Beyond MainApplication and MysharedPre, the only shared state is the static click
 * timestamp.
 */
package com.zalmevik.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.core.BaiduPush.Baidu_push;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.htmlNativeMethod.Js_Native;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class Utiles {
    /**
     * Shared by every caller of isFastClick, so an accepted click anywhere blocks all others for
     * 500 ms; its initial value of 0 lets the first call through.
     */
    private static long lastClickTime;
    /**
     * Used only by the instance getter and setter below; it is separate from the user info held by
     * MainApplication.
     */
    private String Userinfo = null;

    /**
     * Synchronized on the class, so concurrent callers queue up, and each toast uses the long
     * display duration.
     */
    public synchronized static void ShowToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Resolves an image URI in two queries: the first reads the first column of the URI's row and
     * keeps the text after its last colon as a media ID (for "image:42" that is "42"; with no
     * colon, lastIndexOf gives -1 and the whole string is kept), and the second looks up that _ID
     * in the external images table and returns its DATA path.
     */
    public static String getImagePath(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri,
                null, null, null, null);
        cursor.moveToFirst();
        String document_id = cursor.getString(0);
        document_id = document_id.substring(document_id.lastIndexOf(":") + 1);
        cursor.close();

        // Uses the ID taken from the first cursor as the selection argument, so the first query
        // must finish before this one runs.
        cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media._ID + " = ? ",
                new String[]{document_id}, null);
        cursor.moveToFirst();
        String seletePath = cursor.getString(cursor
                .getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();

        return seletePath;
    }


    /**
     * Gets the corresponding path to a file from the given content:// URI.
     *
     * @param context    The context used to query the content resolver
     * @param contentUri The content:// URI to find the file path from
     * @return The absoulute file path
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        // The finally block closes the cursor on both the return path and the exception path;
        // getColumnIndexOrThrow throws IllegalArgumentException when the result has no DATA
        // column.
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            // Reads the same column twice, once to log it and once to return it, with the cursor
            // on its first row.
            Log.i("getRealPathFromURI", "getRealPathFromURI = " + cursor.getString(column_index));
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * 获取所有联系人号码
     */
    public Map<String, String> getAllPhoneNumber(Context context)
            throws Exception {
        Map<String, String> phoneMap = new HashMap<String, String>();
        // 得到ContentResolver对象
        ContentResolver cr = context.getContentResolver();
        // The result is the map that fetchContacts builds; the map and resolver created above are
        // not used for it.
        phoneMap = fetchContacts(context);
        return phoneMap;
    }

    /**
     * Builds a map from phone number to contact display name. A contact with several numbers adds
     * one entry per number, and a number shared by two contacts keeps the name of whichever
     * contact comes later in the cursor.
     */
    public Map<String, String> fetchContacts(Context context) {
        Map<String, String> phoneMap = new HashMap<String, String>();
        String phoneNumber = "";
        // 联系人URI
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        // 联系人属性
        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;

        // 电话号码URI
        Uri PhoneCONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        // 电话号码属性
        String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;

        // 邮箱URI
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

        StringBuffer sb = new StringBuffer();
        ContentResolver resolver = context.getContentResolver();
        // 得到联系人游标
        Cursor cursor = resolver.query(CONTENT_URI, null, null, null, null);
        // With no contacts the loop is skipped and an empty map is returned.
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(_ID));
                String name = cursor.getString(cursor
                        .getColumnIndex(DISPLAY_NAME));
                // HAS_PHONE_NUMBER is read as text and parsed, and only contacts with a value
                // above zero get a second query for their numbers.
                int phoneCount = Integer
                        .parseInt(cursor.getString(cursor
                                .getColumnIndex(HAS_PHONE_NUMBER)));
                if (phoneCount > 0) {
                    // 得到手机号码
                    Cursor phoneCursor = resolver.query(PhoneCONTENT_URI, null,
                            Phone_CONTACT_ID + " = ?", new String[]{id}, null);
                    while (phoneCursor.moveToNext()) {
                        phoneNumber = phoneCursor.getString(phoneCursor
                                .getColumnIndex(NUMBER));
                        // put replaces any earlier name stored for the same number string.
                        phoneMap.put(phoneNumber, name);
                    }
                    phoneCursor.close();
                }
            }
            cursor.close();
        }

        return phoneMap;
    }

    /**
     * Appends the separator after every element and then drops exactly one trailing character; for
     * ["a","b"] with "," the builder holds "a,b," and "a,b" is returned. An empty list gives "".
     */
    public static String stringJoin(List<String> list, String splitChar) {
        StringBuilder sb = new StringBuilder();

        for (String str : list) {
            sb.append(str);
            sb.append(splitChar);
        }
        String sbString = sb.toString();
        if (sbString.isEmpty()) {
            return sbString;
        }
        // Cuts one character, which removes the whole trailing separator only when the separator
        // is one character long.
        return sbString.substring(0, sbString.length() - 1);
    }

    /**
     * 防止按钮重复点击
     */
    public static boolean isFastClick() {
        // With lastClickTime at 1000 ms, a call at 1300 returns true and leaves the timestamp
        // unchanged, so rejected clicks do not extend the window; a call at 1600 is accepted and
        // becomes the new reference.
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 确定整个response 是否成功 ture 为成功
     */
    public static boolean ResponseIsSuccessd(JSONObject response) {
        // -1 serves as the "no result" marker: a missing or non-integer "result" field leaves it
        // at -1 and yields false, and any other value counts as success only when it equals 200.
        int getbackNum = -1;
        try {
            getbackNum = response.getInt("result");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (getbackNum == -1) {
            return false;
        } else return getbackNum == 200;
    }

    /**
     * 判断是否已经登录 true 为 已经登录
     */
    public static boolean checkLogin() {

        // Login state is judged only by whether MainApplication holds a non-null persistence key;
        // the log line shows only presence, not the key.
        String persistenceKey = MainApplication.getInstance().getPersistenceKey();
        Log.i("Utils", "   " + (persistenceKey != null));
        if (persistenceKey == null) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reads an entry from the application's manifest meta-data. It returns null when the context
     * or key is null, when the package lookup fails, when there is no meta-data bundle, or when
     * the key is absent.
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String value = null;
        if (context == null || metaKey == null) {
            return value;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                value = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return value;
    }

    /**
     * Registers the push channel ID saved under Constant.BAIDU_PUSH_CHANNELID_NAME by posting
     * {"deviceId": id, "type": "android"} to "app/pushDevice". It stops when no ID is saved or no
     * persistence key is held. The result is only logged.
     */
    public static void SendPushId(Context context, boolean istoServer) {
        JSONObject reserver_date = new JSONObject();

        MysharedPre shardPush = new MysharedPre(context);
        String pushId = shardPush.GetShared(Constant.BAIDU_PUSH_CHANNELID_NAME);
        if (pushId == null) {
            Log.i("pushId设置", "pushId为空");
            return;
        } else {
            // When istoServer is true, the comparison below is skipped and the ID is sent even if
            // it matches Baidu_push.MYkey; when false, a match with MYkey ends the call without a
            // request.
            if (istoServer) {

            } else {
                if (Baidu_push.MYkey != null) {
                    if (Baidu_push.MYkey.equals(pushId)) {
                        return;
                    }
                }
            }


            try {
                reserver_date.put("deviceId", pushId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                reserver_date.put("type", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The server call needs the session key, so the key is copied into HttpRestClient's
            // static setting before the client is created.
            if (MainApplication.getInstance().getPersistenceKey() == null) {
                return;
            } else {
                HttpRestClient.setPersistenceKey(MainApplication.getInstance().getPersistenceKey());
            }
            Log.i("push要发送的数据  ", "  " + reserver_date.toString());
            HttpRestClient client = new HttpRestClient(context);
            // Both callbacks only log; a failed registration is not retried here, so the next call
            // to SendPushId is the next attempt.
            client.postJSON("app/pushDevice", reserver_date.toString(), new JsonHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject response) {
                    Log.i("push保存推送Id", "  " + response.toString());
                    if (ResponseIsSuccessd(response)) {
                        Log.i("push保存推送Id", "推送Id 发送成功 ");
                    }

                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    if (errorResponse != null) {
                        Log.i("push保存推送Id", "  " + errorResponse.toString());
                    }

                }

            });
        }


    }

    /**
     * 设置   persistenceKey
     */
    public static void setPersistenceKey(MysharedPre shard_name, JSONObject response) {

        // Takes data.persistenceKey from a login response and stores it in MysharedPre under
        // "persistenceKey" and on MainApplication, then sets isLogin to true. The login callbacks
        // call this before SendPushId, which depends on the key being present.
        Log.i(" 设置 ", "PersistenceKey  ");
        JSONObject dataObj = null;
        try {
            dataObj = response.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key is read from the serialized "data" object through Js_Native's JSON helper, so
        // the response must contain a "data" object.
        String PersistenceKey = Js_Native.getJSONString(dataObj.toString(), "persistenceKey");
        Log.i("PersistenceKey", "PersistenceKey set=" + (PersistenceKey != null));
        shard_name.SaveShared("persistenceKey", PersistenceKey);
        MainApplication.getInstance().setPersistenceKey(PersistenceKey);
        MainApplication.getInstance().isLogin = true;


    }

    /**
     * Startup login. A null or empty key returns at once without opening Main. Every server reply,
     * success or not, ends by starting Main and finishing the calling activity.
     */
    public synchronized static void loginAtFirst(String persistenceKey, final ZalmeVikActivity activity) {
        Log.i("loginAtFirst ", "拿到用户开始登陆");
        if (persistenceKey == null || "".equals(persistenceKey)) {
            return;
        }
        final JSONObject userkey = new JSONObject();
        try {
            userkey.put("persistenceKey", persistenceKey);
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        HttpRestClient client = new HttpRestClient(activity);
        client.postJSON("app/account/login/key", userkey.toString(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.i("loginAtFirst", " 请求完毕  " + statusCode);
                // A result of 200 stores the key, forces push registration and loads the user's
                // team state. Any other result resets the team status to no team and the team ID
                // to -1.
                if (ResponseIsSuccessd(response)) {
                    Log.i("loginAtFirst", "登陆成功");
                    MysharedPre share = new MysharedPre(activity);
                    // Must come before SendPushId, which returns early while MainApplication has
                    // no persistence key.
                    setPersistenceKey(share, response);
                    SendPushId(activity, true);
                    analyzeUserinfo(response);
                } else {
                    Log.i("loginAtFirst  ", "登陆不成功");
                    MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
                    MainApplication.getInstance().setTeamId(-1);
                    activity.finish();

                }
                Intent intent = new Intent(activity, Main.class);
                // FLAG_ACTIVITY_BROUGHT_TO_FRONT is set so that an existing Main instance can be
                // reused instead of stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                activity.startActivity(intent);
                activity.finish();

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // The stored login is dropped only when the server refused the key; after a server
                // error or a network failure the app goes on to Main with it.
                if (errorResponse != null && statusCode < 500) {
                    Log.i("Login is insucessful. ", "errorResponse  " + errorResponse);
                    MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
                    MainApplication.getInstance().setTeamId(-1);
                    MysharedPre share = new MysharedPre(activity);
                    share.clear();
                }
                Intent intent = new Intent(activity, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                activity.startActivity(intent);
                activity.finish();

            }
        });
    }

    /**
     * Background re-login from any Context. It never navigates, and unlike loginAtFirst it leaves
     * team state and stored preferences untouched when the login fails.
     */
    public synchronized static void login(String persistenceKey, final Context activity) {
        Log.i("调用了后台登录 ", "  ");
        if (persistenceKey == null || "".equals(persistenceKey)) {
            return;
        }
        final JSONObject userkey = new JSONObject();
        try {
            userkey.put("persistenceKey", persistenceKey
            );
        } catch (JSONException e3) {
            e3.printStackTrace();
        }
        HttpRestClient client = new HttpRestClient(activity);
        client.postJSON("app/account/login/key", userkey.toString(), new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.i("  userInfo  ", " 请求完毕  " + statusCode);
                if (ResponseIsSuccessd(response)) {
                    Log.i("  userInfo  ", "登陆成功");
                    // Here the user info is parsed before the key is saved; the key still precedes
                    // SendPushId, which is the order that call requires.
                    analyzeUserinfo(response);
                    // Uses the application context for preferences, so the caller's Context is not
                    // held by the store.
                    MysharedPre share = new MysharedPre(activity.getApplicationContext());
                    setPersistenceKey(share, response);
                    SendPushId(activity, true);
                } else {
                    Log.i("userInfo  ", "登陆不成功");

                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                if (errorResponse != null) {
                    Log.i("userInfo  ", "登陆不成功");
                    Log.i("Login is insucessful. ", "errorResponse  " + errorResponse);


                }

            }
        });
    }

    /**
     * Saves the response's "data" object as the user info and derives the team state from it. A
     * missing "teamId" throws inside the outer try, so the user info is saved but the team fields
     * keep their previous values.
     */
    public static synchronized void analyzeUserinfo(JSONObject respones) {
        JSONObject data = null;
        try {
            data = respones.getJSONObject("data");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Log.i("userInfo", "保存用户数据");
        MainApplication.getInstance().setUserInfo(data);
        String team = "";
        try {
            Log.i("userInfo", "team");
            // Concatenation turns JSONObject.NULL into "null", and the next check sets the same
            // text explicitly, so a JSON null teamId always takes the no-team branch with team ID
            // -1.
            team = "" + data.get("teamId");
            if (data.get("teamId") == JSONObject.NULL)
                team = "null";
            Log.i("userInfo", "   " + team);
            if (team.equals("null")) {

                Log.e("userInfo ", "没有团");
                MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
                MainApplication.getInstance().setTeamId(-1);

            } else {
                Log.e("userInfo  ", "有");
                MainApplication.getInstance().setTeamId(data.getInt("teamId"));
                String statu_team = null;
                try {
                    statu_team = data.getString("memberState");
                    Log.i("userInfo", "  " + statu_team);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Maps the five known memberState codes to indices 0 to 4. An unmatched code
                // leaves -1, so neither case below applies and the previous team status stays in
                // place.
                int memberStateIndex = -1;
                switch (statu_team) {
                    case "MEMBER_S_001":
                        memberStateIndex = 0;
                        break;
                    case "MEMBER_S_002":
                        memberStateIndex = 1;
                        break;
                    case "MEMBER_S_003":
                        memberStateIndex = 2;
                        break;
                    case "MEMBER_S_004":
                        memberStateIndex = 3;
                        break;
                    case "MEMBER_S_005":
                        memberStateIndex = 4;
                        break;

                }

                // Index 0 sets leader status and indices 1 to 4 set member status.
                switch (memberStateIndex) {
                    case 0:

                        MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_LEADER);
                        break;
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_MEMBER);
                        break;

                }
                MainApplication.getInstance().setTeamId(data.getInt("teamId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    public String getUserinfo() {

        return Userinfo;
    }

    public void setUserinfo(String userinfo) {
        Userinfo = userinfo;
    }

    /**
     * Returns the integer "id" of the stored user info as decimal text, or null when no user info
     * is stored or "id" is missing or not an int.
     */
    public static String GetPersonId() {
        JSONObject persionInfo = null;
        String id = null;
        persionInfo = MainApplication.getInstance().getUserInfo();


        if (persionInfo != null) {
            try {
                id = persionInfo.getInt("id") + "";
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Pads single digits to two characters: 0 gives "00", 7 gives "07", and 12 gives "12".
     * Negative values are returned unpadded, so -3 gives "-3".
     */
    public static String convertIntTimeToString(int time) {
        if (time == 0) {
            return "00";
        } else if (time > 0 && time < 10) {
            return "0" + time;
        } else return "" + time;
    }


    /**
     * Uses the short non-daylight name of the default time zone and cuts it at the first colon, so
     * "GMT+08:00" becomes "GMT+08"; a name without a colon is returned whole.
     */
    public static String GetGMTzone() {
        TimeZone tz = TimeZone.getDefault();
        String str = tz.getDisplayName(false, TimeZone.SHORT);
        return str.indexOf(":") < 0 ? str : str.substring(0, str.indexOf(":"));
    }


    /**
     * Returns the subscriber ID under "IMSI" and the device ID under "IMEI" from TelephonyManager;
     * both calls need the phone-state permission.
     */
    public static HashMap getPhoneInfo(Context context) {
        HashMap<String, String> phoneInfo = new HashMap<String, String>();
        TelephonyManager telephonemanager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phoneInfo.put("IMSI", telephonemanager.getSubscriberId());
        phoneInfo.put("IMEI", telephonemanager.getDeviceId());
        return phoneInfo;
    }


    /**
     * Decodes a resource in two passes. The first pass reads only the bounds. The sample size is
     * the shorter side divided by 100, but at least 1: an 1200x800 image gives 800/100 = 8 and
     * decodes at about 150x100, while images under 200 px on the shorter side are decoded at full
     * size.
     */
    public Bitmap decodebitmap(Context context, int resId) {

        //Android中工程图片资源的压缩
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true; //只读取图片尺寸,不解码像素

        BitmapFactory.decodeResource(
                context.getResources(), resId, opts);
// 获得到图片的高宽
        int imgHeight = opts.outHeight;
        int imgWidth = opts.outWidth;
        System.out.println("图片真实高度" + imgHeight + "宽度" + imgWidth);
        int minSide = imgHeight <= imgWidth ? imgHeight : imgWidth;
        int scale = minSide / 100;
        if (scale <= 0)
            scale = 1;

        opts.inSampleSize = scale;
        // The bounds-only flag must be cleared here, or the second decode would also return no
        // pixels.
        opts.inJustDecodeBounds = false;  //按采样率解码实际图片
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId, opts);
        imgWidth = bitmap.getWidth();
        imgHeight = bitmap.getHeight();

        return bitmap;
    }


    // 加载背景图
    public static Drawable loaddingToDrawable(Context context, int id, WindowManager wm) {        //得到屏幕的宽度
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        //Android中工程图片资源的压缩取得bitmap对象
        Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);

        int w = bm.getWidth();
        int h = bm.getHeight();
        int newW = width;
        // The cast truncates, so a width of 1000 gives 1000/1.8 = 555.6 and a height of 555.
        int newH = (int) (newW / 1.8);
        // 计算缩放比例
        float scaleW = ((float) newW) / w;
        float scaleH = ((float) newH) / h;
        Matrix matrix = new Matrix();

        // 取得想要缩放的matrix参数
        matrix.postScale(scaleW, scaleH);
        // 得到新的图片

        Bitmap newBm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix,
                true);
        //把bitmap转换成drawable并返回
        return new BitmapDrawable(newBm);
    }


    /**
     * Returns true when the start time is earlier than or equal to the end time, with both parsed
     * as "yyyy-MM-dd HH:mm:ss" in the default time zone; identical strings give compareTo 0 and
     * therefore true.
     */
    public static boolean CompareDate(String starttime, String endtime) {
        boolean istrue = false;
        // 指定日期格式为 yyyy-MM-dd HH:mm:ss，区分大小写；
        DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        // Calendar.getInstance starts at the current time, and a failed parse leaves that value in
        // place, so an unparsable string is compared as "now".
        Calendar d1 = Calendar.getInstance();
        Calendar d2 = Calendar.getInstance();
        try {
            d1.setTime(dateFormat.parse(starttime));
        } catch (ParseException e) {
            Log.i("", "开始时间格式不对");
            e.printStackTrace();
        }
        try {
            d2.setTime(dateFormat.parse(endtime));
        } catch (ParseException e) {
            Log.i("", "结束时间格式不对");
            e.printStackTrace();
        }
        int result = d1.compareTo(d2);
        if (result < 0) {
            istrue = true;
        } else if (result == 0) {
            istrue = true;
        } else {
            istrue = false;
        }


        return istrue;
    }

}
