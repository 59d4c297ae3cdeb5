/*
 * Lets the user pick phone numbers to invite into a team through a local HTML page, checks each
 * number with the server, and sends the invitations. The page calls the @JavascriptInterface
 * methods. Both addNewMember and the contact picker result feed sendIphoneIds, which files each
 * reply into UserData (registered accounts, keyed by id) or unRegisterMap (unknown numbers, keyed
 * by a random UUID) and sends the member back to the page through callJs. Tapping complete first
 * builds the result payload from UserData, then posts ids and numbers to the invite endpoint. Only
 * a successful reply sets ToDB, which lets Complete return the payload and close the activity.
 */
package com.zalmevik.ui.activity.team;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.person.CountryDir.CountySelect;
import com.reptilemobile.MultipleContactsPicker.ContactData;
import com.reptilemobile.MultipleContactsPicker.ContactPickerActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the web page and holds the pending selection in memory; the two maps are the only record
 * of it until the invite request succeeds.
 */
public class AddMember_phone extends ZalmeVikActivity implements View.OnClickListener {

    /**
     * Request code for the multiple-contacts picker; the country picker uses the literal 6, and
     * onActivityResult dispatches on both.
     */
    final int REQUEST_CODE = 100;
    private TextView tiltle;

    CheckBox cbCheckAll = null;

    private boolean isReady = false;
    /**
     * 会调方法
     */
    private String callbackFun;
    /**
     * 用户信息
     */
    private HashMap<String, JSONObject> UserData = new HashMap<String, JSONObject>();
    /**
     * Set to null by onBackPressed and onDestroy, so setCallJs, onPause and onResume check it
     * before use.
     */
    private NativeWebView webview;
    private RectImageView cancle;
    /**
     * H5
     */
    private FrameLayout web_container;
    private String UData = null;
    private List<Integer> userIDs = new ArrayList<Integer>();
    /**
     * Stays -1 unless the launching intent sets isCreateTteam to true; it is sent both as the
     * lookup's teamId and as the invite's id.
     */
    private int teamId = -1;
    private TextView complete;
    /**
     * 区分 创建团队进入 / 编辑团队进入
     */
    private boolean createTeam = false; /*
                                         * true 创建进入 false 编辑进入
										 */

    String UNId;
    private String Tag = " AddMember_phone  ";

    /**
     * Unregistered numbers, keyed by the UUID the page receives as their id, so delMember can
     * remove them by that id; each value is the server's data object, later read for areaMobile
     * and mobile.
     */
    private HashMap<String, JSONObject> unRegisterMap = new HashMap<String, JSONObject>();

    /**
     * Becomes true only after the invite request succeeds; Complete does nothing while it is
     * false.
     */
    private boolean ToDB = false;

    /**
     * Result payload for the caller, built by SaveDataTOJs as a JSON object whose data key holds
     * the registered members.
     */
    private String TOjsData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_native_webview);

        /**
         * teamID 是否为创建组进入
         */
        Bundle bundle = getIntent().getExtras();
        // Extras may be absent; then createTeam stays false and teamId stays -1.
        if (bundle != null) {
            createTeam = bundle.getBoolean("isCreateTteam");
            if (createTeam) {
                teamId = bundle.getInt("teamId");
            }
        }
        initView();
    }

    private void initView() {
        tiltle = (TextView) findViewById(R.id.title);
        tiltle.setText("手机号");

        cancle = (RectImageView) findViewById(R.id.cancel);
        complete = (TextView) findViewById(R.id.complete);
        complete.setVisibility(View.VISIBLE);
        complete.setOnClickListener(this);
        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        web_container = (FrameLayout) findViewById(R.id.web_container);
        webview = new NativeWebView(this);
        web_container.addView(webview);
        // Exposes every @JavascriptInterface method in this class to the page under the name
        // android; the page reaches the activity only through them.
        webview.addJavascriptInterface(this, "android");
        // The load is posted to the view's queue, so it runs after the web view has been added to
        // the container.
        webview.post(new Runnable() {
            @Override
            public void run() {
                webview.load("file://" + UpdateServices.localStoragePath + "/html/team_addMember.html");
            }
        });

    }

    /**
     * 准备好 方法 ====== 绑定加载web
     */

    @JavascriptInterface
    public void onWebViewReady(String parm) {
        Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
        isReady = true;
        return;
    }

    /**
     * 跳转到通讯录选择联系人
     */
    @JavascriptInterface
    public void addPersonFromMailist(String parm) {

        // Opens the multiple-contacts picker with CHECK_ALL false; its result returns under
        // REQUEST_CODE and is handled in onActivityResult.
        Intent contactPicker = new Intent(AddMember_phone.this, ContactPickerActivity.class);
        contactPicker.putExtra("CHECK_ALL", false);
        contactPicker.setPackage("com.reptilemobile.MultipleContactsPicker");

        startActivityForResult(contactPicker, REQUEST_CODE);
    }

    /**
     * 跳转到区号页面
     */
    @JavascriptInterface
    public void getCountry(String parm) {

        Intent intent = new Intent();
        intent.setClass(AddMember_phone.this, CountySelect.class);
        // The result comes back under request code 6, where the chosen code and names are
        // forwarded to the page's setAreaNum.
        startActivityForResult(intent, 6);
    }

    /**
     * 添加新成员
     */
    @JavascriptInterface
    public void addNewMember(String parm) {

        Log.i("", "parm " + parm.toString());

        // The page names the function that should receive the lookup reply; sendIphoneIds reads
        // this field later, when the reply arrives.
        callbackFun = Js_Native.getJSONString(parm, "callback");

        String phoneNumber = Js_Native.getJSONString(parm, "phone");
        String area = Js_Native.getJSONString(parm, "area");

        // The signed-in user's own area and number are read so that adding oneself can be refused;
        // if either key is missing, that value stays null and the comparison below does not match.
        JSONObject object = MainApplication.getInstance().getUserInfo();
        String mArea = null;

        try {
            mArea = object.getString("areaMobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String mMobile = null;
        try {
            mMobile = object.getString("mobile");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.i("addMember_phone ", "phoneNumber " + phoneNumber + "  mMobile" + mMobile + "  area" + area + "   mArea" + mArea);

        // Both parts must match. The same number under a different area is looked up as normal.
        // Example: phone 13800001111 with area 86, against the user's own 86 and 13800001111, is
        // refused.
        if (phoneNumber.equals(mMobile) && area.equals(mArea)) {
            Utiles.ShowToast(AddMember_phone.this, "不可添加自己的手机号");
        } else {
            Log.i("addMember_phone ", " 发送查询请求");
            sendIphoneIds(area, phoneNumber);
        }

    }

    /**
     * 删除成员
     */
    @JavascriptInterface
    public void delMember(String pram) {
        // The page sends back the id it was given: the numeric account id for a registered member,
        // the UUID for an unregistered one.
        String key = Js_Native.getJSONString(pram, "id");
        String tag = Js_Native.getJSONString(pram, "tag");
        Log.i("删除的用户", "key " + key + "  " + tag);
        // Only unregistered entries carry a tag (temporary), so a non-empty tag selects
        // unRegisterMap and anything else selects UserData; remove ignores a key that is not in
        // the chosen map.
        if (tag != null && !tag.equals("")) {
            unRegisterMap.remove(key);
            Log.i("这是移除之后的数据大小", " UserData " + unRegisterMap.size());
        } else {
            UserData.remove(key);
            Log.i("这是移除之后的数据大小", " UserData " + UserData.size());
        }

    }

    Date date = new Date();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.complete:

            Log.i("完成提交", "");
            SendAndSaveDate();
            break;
        }
    }

    /**
     * 确定 发送 ＆ 存储数据
     */
    private void SendAndSaveDate() {
        Log.i(Tag, "---开始打包数据");

        // Order matters. SaveDataTOJs fills TOjsData and calls Complete, which does nothing yet
        // because ToDB is still false; the invite reply later calls Complete again with the
        // payload already in place.
        SaveDataTOJs();

        SaveDateToDB();
    }

    /**
     * 提交数据 到后台 ，写入数据库
     */
    private void SaveDateToDB() {
        // Builds the invite body: registered members go by account id, unregistered ones by area
        // and number.
        JSONObject data = new JSONObject();
        List<Integer> userIds = new ArrayList<Integer>();
        List<String> areas = new ArrayList<String>();
        List<String> mobiles = new ArrayList<String>();

        // 注册的数据
        Log.i(Tag, "打包Ids" + UserData.size());
        // A member whose data lacks an integer id is skipped; the exception is only printed.
        Iterator<Map.Entry<String, JSONObject>> Regisiter = UserData.entrySet().iterator();
        while (Regisiter.hasNext()) {
            Map.Entry<String, JSONObject> entry = Regisiter.next();
            JSONObject value = entry.getValue();
            try {
                userIds.add(value.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 未注册的数据
        Log.i(Tag, "打包未注册  ---" + unRegisterMap.size());
        // Area and number are appended in the same pass, so position i in areas and mobiles
        // belongs to the same entry when both keys are present.
        Iterator<Map.Entry<String, JSONObject>> unRegisiter = unRegisterMap.entrySet().iterator();
        while (unRegisiter.hasNext()) {
            Map.Entry<String, JSONObject> entry = unRegisiter.next();
            JSONObject val = entry.getValue();

            try {
                areas.add(val.getString("areaMobile"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                mobiles.add(val.getString("mobile"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            // Each list is sent as one comma-joined string. For example, ids 12 and 40 give
            // "12,40", and an empty list gives an empty string. The order follows HashMap
            // iteration, not the order in which members were added.
            data.put("personIds", TextUtils.join(",", userIds));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("areas", TextUtils.join(",", areas));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            data.put("mobiles", TextUtils.join(",", mobiles));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // personIds ： 注册用户的id list
        // areas : 未注册用户区号
        // mobiles ： 未注册用户的手机号码

        Log.i(Tag, "  " + data.toString());
        sendIds(data.toString());

    }

    /**
     * 提交数据 ,到JS中
     */
    private void SaveDataTOJs() {

        // Only registered members reach the caller; unregistered numbers go to the server but are
        // not part of this payload.
        JSONObject data = new JSONObject();
        JSONArray registerData = new JSONArray();

        // 注册的数据
        Iterator<Map.Entry<String, JSONObject>> Regisiter = UserData.entrySet().iterator();
        while (Regisiter.hasNext()) {
            Map.Entry<String, JSONObject> entry = Regisiter.next();
            registerData.put(entry.getValue());
        }

        try {
            data.put("data", registerData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        TOjsData = data.toString();
        Complete();
        Log.i(Tag + "   这时给Js的数据--", "  " + data.toString());

    }

    /**
     * 发送ids - - 创建组
     */
    private void sendIds(String str) {
        Log.i(" 给后台发送的数据  ", "  " + str);
        HttpRestClient client = new HttpRestClient(getApplicationContext());
        // The team id and invite type travel in the query string, and the member lists travel in
        // the JSON body built by SaveDateToDB.
        client.postJSON("app/team/invite?id=" + teamId + "&type=INVITE_MOBILE", str, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("addMember Phone 邀请入团  ", "  " + response.toString());

                // Only a reply that Utiles judges successful finishes the activity; any other
                // reply leaves the screen open with the selection intact.
                if (Utiles.ResponseIsSuccessd(response)) {
                    ToDB = true;
                    Complete();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // A failure without a JSON body shows no message to the user.
                if (errorResponse != null) {
                    Log.i("addMember Phone  邀请入团 ", " 错误  " + errorResponse.toString());
                    try {
                        Utiles.ShowToast(AddMember_phone.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    /*
     * C_mobile ====== 手机号码 / C_area： ======== 区号
     */
    private void sendIphoneIds(String C_area, final String C_mobile) {

        // The number and area go as parameters, so a leading plus or other reserved character
        // reaches the server as written.
        RequestParams rp = new RequestParams();
        rp.put("mobile", C_mobile);
        rp.put("area", C_area);
        // teamId goes in the query string; a reply is processed only when Utiles reports success.
        HttpRestClient.get("app/person/find?teamId=" + teamId, rp,

        new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("addMember_phone ", " 发送查询请求成功");

                if (Utiles.ResponseIsSuccessd(response)) {
                    Log.i("", "respone" + response.toString());
                    JSONObject data = null;
                    try {
                        data = response.getJSONObject("data");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // nId stays 0 when data has no integer id, and that value marks the number as
                    // unregistered.
                    int nId = 0;
                    int oId = 0;
                    try {
                        nId = data.getInt("id");
                    } catch (JSONException e1) {
                    }

                    if (nId != 0) {
                        // 记录已注册成员 Id
                        Log.i("addMember_phone ", " 正在检查账户是否重复");
                        int size = UserData.size();

                        Log.i("UserData.size()  ", "" + size);
                        // Checks for duplicates by account id. Adding the same account twice, even
                        // through a differently written number, shows a toast and leaves the map
                        // and the page unchanged.
                        if (size != 0) {
                            Iterator iter = UserData.entrySet().iterator();

                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                JSONObject value = (JSONObject) entry.getValue();

                                try {
                                    oId = value.getInt("id");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                if (nId == oId) {
                                    Utiles.ShowToast(AddMember_phone.this, "请勿重复添加！");
                                    return;
                                }
                            }
                        }

                        Log.i("addMember_phone ", " 插入集合  nId " + nId);
                        if (data != null) {
                            Log.i("  key--" + String.valueOf(nId), " data " + data.toString());
                            // Keyed by the id as a string, so delMember can remove the entry with
                            // the id the page sends back.
                            UserData.put(String.valueOf(nId), data);
                            userIDs.add(nId); // 把已注册成员id保存
                        }

                        // The contact picker path also answers through callbackFun, which holds
                        // whatever the last addNewMember call set; before any, through AddMember,
                        // which takes the member under "data" as the reply carries it.
                        webview.callJs(callbackFun != null ? callbackFun : "AddMember", response.toString());

                    } // 未注册参数
                    else {
                        Log.i(Tag, "未注册团员");
                        // In this unregistered branch, the server's data is expected to echo
                        // areaMobile and mobile; that pair, not an id, identifies the entry.
                        unRegisterInfo info = new unRegisterInfo();

                        try {
                            info.area = data.getString("areaMobile");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        try {
                            info.mobile = data.getString("mobile");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        // 已经存在未注册的成员
                        int size = unRegisterMap.size();

                        Log.i(Tag, "检查是否重复添加");
                        if (size > 0) {
                            Log.i(Tag, "开始遍历");
                            Iterator iter = unRegisterMap.entrySet().iterator();
                            while (iter.hasNext()) {
                                Map.Entry entry = (Map.Entry) iter.next();
                                JSONObject value = (JSONObject) entry.getValue();
                                String nArea = null;
                                String nMobile = null;

                                try {
                                    nArea = value.getString("areaMobile");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    nMobile = value.getString("mobile");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // A match needs both area and number, so the same number under
                                // another area is accepted as a new entry.
                                if (info.area.equals(nArea)) {
                                    if (info.mobile.equals(nMobile)) {
                                        Utiles.ShowToast(AddMember_phone.this, "请勿重复添加");
                                        return;
                                    }
                                }
                            }
                        }

                        // The page receives a built member: the UUID as id, the tag temporary
                        // (which later routes delMember to unRegisterMap) and the placeholder
                        // nickname, wrapped under data like a server reply.
                        JSONObject object = new JSONObject();
                        // A random id, so numbers added within the same moment do not share one.
                        UNId = UUID.randomUUID().toString();
                        try {
                            object.put("id", UNId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            object.put("mobile", info.mobile);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            object.put("tag", "temporary");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            object.put("nickName", "未注册");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        JSONObject unData = new JSONObject();

                        try {
                            unData.put("data", object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The map keeps the server's data rather than the built object, because
                        // SaveDateToDB reads areaMobile and mobile from it.
                        unRegisterMap.put(UNId, data);
                        // Unregistered members always answer through AddMember, never through
                        // callbackFun.
                        webview.callJs("AddMember", unData.toString());
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                // The server's errorReason is shown as a toast; a failure with no JSON body is
                // ignored.
                if (errorResponse != null) {
                    try {
                        Utiles.ShowToast(AddMember_phone.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }

                    Log.i(Tag, "  " + errorResponse.toString());

                }
            }
        });

    }

    /**
     * Called from two places, SaveDataTOJs and the invite success handler; it acts only on a call
     * made after ToDB is set.
     */
    public void Complete() {
        Log.i(Tag, " 完成 准备跳转 " + TOjsData + "   ");

        if (ToDB == true) {
            Intent intent = new Intent();

            Bundle bundle = new Bundle();
            bundle.putString("data", TOjsData);// CreateTeam 接收处理数据
            intent.putExtras(bundle);
            intent.setClass(AddMember_phone.this, CreateTeam.class);
            // Result code 2, with TOjsData under the key data, signals success to the caller;
            // back() returns RESULT_CANCELED instead.
            setResult(2, intent);
            finish();
        }

    }

    private void back() {
        // The cancel is skipped when Utiles.isFastClick reports a fast click.
        if (!Utiles.isFastClick()) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Holds the area and number read from an unregistered reply, for the duplicate check and the
     * entry sent to the page.
     */
    class unRegisterInfo {
        String area;
        String mobile;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // pauseTimers here pairs with resumeTimers in onResume; the null check covers the view
        // already destroyed by onBackPressed.
        if (webview != null) {
            webview.pauseTimers();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
        case 6:

            // The country picker may return without data or extras; then nothing is sent to the
            // page.
            if (data == null) {
                Log.i(Tag, " 返回别的为空 ");
                return;
            } else {
                Bundle bundle = data.getExtras();
                if (bundle == null) {
                    Log.i(Tag, " 返回别的为空 ");
                    return;
                } else {
                    // Sent to the page's setAreaNum with the keys zoneCode, name_ch and name_en. A
                    // missing extra yields null, and JSONObject.put with a null value leaves that
                    // key out.
                    JSONObject object = new JSONObject();

                    try {
                        object.put("zoneCode", bundle.getString("code"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        object.put("name_ch", bundle.getString("chName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        object.put("name_en", bundle.getString("enName"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    setCallJs("setAreaNum", object.toString());
                }
            }
            break;

        case REQUEST_CODE:
            // Any result other than RESULT_CANCELED is treated as a selection, and the list is
            // read from CONTACTS_DATA.
            if (resultCode != RESULT_CANCELED) {
                @SuppressWarnings("unchecked")
                ArrayList<ContactData> phoneNumber = data.getParcelableArrayListExtra("CONTACTS_DATA");
                List<String> listOfPhoneNumber = new ArrayList<String>();
                for (ContactData cd : phoneNumber) {
                    Log.i("cd.phoneNmb", "cd.phoneNmb = " + cd.phoneNmb);
                    // Empty numbers are dropped and all whitespace is removed, so "138 0000 1111"
                    // becomes "13800001111".
                    if (cd.phoneNmb != null && !"".equals(cd.phoneNmb)) {
                        listOfPhoneNumber.add(cd.phoneNmb.replaceAll("\\s", ""));
                    }
                }

                int ConSize = listOfPhoneNumber.size();
                if (ConSize > 0) {
                    for (int i = 0; i < ConSize; i++) {
                        Log.i(Tag, "电话本--" + listOfPhoneNumber.get(i));
                        // Each number goes out as its own lookup with an empty area, so replies
                        // arrive independently, and each one is filed and checked for duplicates
                        // as it arrives.
                        sendIphoneIds("", listOfPhoneNumber.get(i));
                    }
                }

            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null-guarded wrapper used for the country result, since the view may already be gone.
     */
    public void setCallJs(String function, String data) {
        if (webview != null) {
            webview.callJs(function, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (webview != null) {
            webview.resumeTimers();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; the web view is then destroyed and
        // cleared, so onDestroy skips destroying it a second time.
        super.onBackPressed();
        finish();
        if (webview != null) {
            webview.destroy();
            webview = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("AddTravel_chapters", "Destory");

        if (webview != null) {
            webview.destroy();

        }
        // Runs even when webview was nulled earlier; web_container was set in initView, which
        // onCreate always calls.
        web_container.removeAllViews();
        webview = null;
        web_container = null;
    }
}
