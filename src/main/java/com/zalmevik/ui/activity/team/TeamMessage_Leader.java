/*
 * Shows a team's message list in a local HTML page inside a NativeWebView, filled from the
 * app/teamMessage endpoint for the teamId extra. Each reply is stored as a string, and bindData
 * pushes it into the page's BindData once the page has reported ready, so whichever of the reply
 * and the ready call comes second shows the list. The page calls back through the "android" bridge
 * to load the next page (loadMoreMessage, keyed by lasetId), to open a call or remind sheet for a
 * member (clickMember), or to open a map (toPosition_Point). onResume clears the stored message
 * and fetches again each time the screen returns.
 */
package com.zalmevik.ui.activity.team;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.dialog.ActionSheetDialog;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.SelectLocation;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 *@explain 团队消息，领队发布的消息
 **/
public class TeamMessage_Leader extends ZalmeVikActivity implements
        View.OnClickListener {

    private FrameLayout web_container;
    private TextView complete, title;
    private RectImageView cancel;
    private NativeWebView webview;
    /**
     * Set only by onWebViewReady and never reset.
     */
    private boolean isReady = false;

    /**
     * Latest reply string waiting to be bound; onPause and onResume set it back to null until a
     * new reply arrives.
     */
    private String teamMessage;

    /**
     * Becomes false after the first onPause that finds a WebView, so onResume calls resumeTimers
     * only after timers have been paused.
     */
    private boolean ifFistLoad = true;

    private String Tag = "TeamMessage_Leader" + "  ";

    /**
     * Id of the last item in the most recent successful reply, sent as lastId to fetch the next
     * page; starts at 0.
     */
    private int lasetId; //最后一条记录的id，用于分页加载

    private int teamId;// 团队id

    private String memberId = null;

    private String memberPhoneNum = null;

    /**
     * Replaced on every clickMember; the sheet actions and both remind calls read whichever member
     * was clicked last.
     */
    private MemberInfo member;
    private boolean isPaging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.base_native_webview);

        Bundle bundle = getIntent().getExtras();
        // A missing extra gives teamId 0.
        teamId = bundle.getInt("teamId", 0);
        Log.i("团队Id", "  " + teamId);
        // The WebView is built before the first request so a reply has a view to bind into.
        initView();
        loadData();

    }

    public String getMessage() {
        return teamMessage;
    }

    public void setMessage(String data) {
        teamMessage = data;
    }

    private void loadData() {
        RequestParams rp = new RequestParams();
        HttpRestClient.setPersistenceKey(MainApplication.getInstance()
                .getPersistenceKey());
        HttpRestClient.get("app/teamMessage?teamId=" + teamId, rp,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          JSONObject response) {
                        Log.i("TeamMessage_Leader  ", " " + response.toString());
                        // lasetId is updated and the reply stored before binding; if the page is
                        // not ready yet, onWebViewReady binds the stored reply later.
                        if (Utiles.ResponseIsSuccessd(response)) {
                            getLastId(response);
                            setMessage(response.toString());

                            bindData();
                        } else
                            Log.e("错误", " " + response.toString());
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {
                        // A failure without a JSON body is dropped without logging.
                        if (errorResponse == null)
                            return;
                        try {
                            Log.e("错误", " " + errorResponse.getString("errorReason"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });

    }

    /**
     * Takes the "id" of the last element in the "data" array: for data [{"id":12},{"id":9}],
     * lasetId becomes 9. A missing or empty array leaves lasetId at its previous value.
     */
    public void getLastId(JSONObject object) {
        JSONArray array = null;
        try {
            array = object.getJSONArray("data");

        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        if (array != null && array.length() != 0) {

            JSONObject obj = null;
            try {
                obj = array.getJSONObject(array.length() - 1);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                lasetId = obj.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initView() {
        RelativeLayout topbar = (RelativeLayout) this.findViewById(R.id.titlebar);
        cancel = (RectImageView) topbar.findViewById(R.id.cancel);
        cancel.setImageResource(R.drawable.back_top);
        title = (TextView) topbar.findViewById(R.id.title);
        complete = (TextView) topbar.findViewById(R.id.complete);
        title.setText("团队消息");

        // The "新建" button opens Team_editTeamMessage through onClick.
        complete.setText("新建");
        complete.setVisibility(View.VISIBLE);
        complete.setOnClickListener(this);


        web_container = (FrameLayout) findViewById(R.id.web_container);
        webview = new NativeWebView(this);
        web_container.addView(webview);

        cancel.setOnClickListener(this);
        // Page script reaches clickMember, onWebViewReady, toPosition_Point and loadMoreMessage
        // through the name "android".
        webview.addJavascriptInterface(this, "android");

        webview.post(new Runnable() {
            public void run() {
                webview.load("file://" + UpdateServices.localStoragePath
                        + "/html/team_message_leader.html");
            }
        });

    }

    @JavascriptInterface
    public void clickMember(String pram) {
        Log.i(Tag + "  ", "clickMember " + pram.toString());
        member = new MemberInfo();
        member.id = Js_Native.getJSONString(pram, "id");
        member.mobile = Js_Native.getJSONString(pram, "mobile");
        member.messageId = Js_Native.getJSONString(pram, "messageId");
        // A page call arrives on the bridge thread; the sheet is built and shown on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ActionSheetDialog(TeamMessage_Leader.this)
                        .builder().setCancelable(false).setCanceledOnTouchOutside(false)
                        .addSheetItem("呼叫TA", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {

                                Intent intent = new Intent();
                                // ACTION_CALL starts the call directly instead of opening the
                                // dialer; for mobile "123" the data is "tel:123".
                                intent.setAction(Intent.ACTION_CALL);
                                intent.setData(Uri.parse("tel:" + member.mobile));
                                startActivity(intent);

                            }
                        })
                        .addSheetItem("提醒TA", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                remindHim();
                            }
                        }).addSheetItem("提醒TA们", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        remindThey();
                    }
                }).show();
            }
        });

    }

    @JavascriptInterface
    public void onWebViewReady(String parm) {
        isReady = true;
        bindData();

    }

    /*---------------------------- Native调取js ------------------------------------------------------------------------*/
    private void bindData() {
        Log.i("", "TeamMessage_Leader， 绑定数据 " + getMessage());
        // Nothing to show once onDestroy has let go of the container.
        if (isReady && getMessage() != null && web_container != null) {
            // Rebuilds the WebView if onBackPressed destroyed it while the container still exists.
            if (webview == null)
                initView();
            // Bridge calls run off the UI thread, so the JavaScript call is posted to the UI
            // thread; getMessage is read when the post runs, not when it is queued.
            webview.post(new Runnable() {
                public void run() {

                    webview.callJs("BindData", getMessage());
                }
            });
        }

        // Cleared here as well; loadMoreMessage marks its own replies as paging.
        if (isPaging) {
            isPaging = false;
        }

    }

    @SuppressWarnings("static-access")
    @JavascriptInterface
    public void toPosition_Point(String parm) {
        Log.i(Tag, " toPosition_Points " + parm);

        // 跳转到位置信息
        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        String name = Js_Native.getJSONString(parm, "address");
        String gpsX = Js_Native.getJSONString(parm, "gpsX");
        String gpsY = Js_Native.getJSONString(parm, "gpsY");

        if (gpsX != null && !gpsX.equals("") && gpsY != null
                && !gpsY.equals("")) {
            bundle.putBoolean("isMore", false);
            bundle.putString("Lname", name);
            bundle.putString("gpsX", gpsX);
            bundle.putString("gpsY", gpsY);
            intent.putExtras(bundle);
            intent.setClass(this,
                    SelectLocation.class);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.cancel:
                back();
                break;
            // The editor receives the teamId and webStatu true; when this screen resumes
            // afterwards, onResume fetches the list again.
            case R.id.complete:
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("teamId", teamId);
                bundle.putBoolean("webStatu", true);

                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.setClass(this, Team_editTeamMessage.class);
                startActivity(intent);

                break;

            default:
                break;
        }
    }

    private void back() {
        if (!Utiles.isFastClick())
            TeamMessage_Leader.this.finish();
    }

    @JavascriptInterface
    public void loadMoreMessage(String parm) {
        // One page at a time: while a page is on its way, lasetId still names the same page.
        if (isPaging)
            return;
        isPaging = true;
        Log.i(Tag, " loadMoreMeaasge " + parm);

        HttpRestClient.get("app/teamMessage?teamId=" + teamId + "&" + "lastId="
                + lasetId, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  JSONObject response) {
                // Cleared on success or failure alike, including replies that ResponseIsSuccessd
                // rejects, so the next loadMoreMessage can send a request.
                isPaging = false;
                Log.i("TeamMessage_Leader  ", " " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    getLastId(response);

                    try {
                        response.put("isPaging", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    setMessage(response.toString());

                    bindData();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {
                isPaging = false;
                if (errorResponse == null)
                    return;
                try {
                    Log.e("错误", " " + errorResponse.getString("errorReason"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // Dropping the stored reply keeps a stale list from being bound when the page is shown
        // again; onResume fetches a new one.
        setMessage(null);
        if (webview != null) {
            webview.pauseTimers();
            ifFistLoad = false;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("" + Tag, " onResume ");
        setMessage(null);

        // On the first resume ifFistLoad is still true, so resumeTimers is skipped because no
        // pause has happened yet.
        if (!ifFistLoad && webview != null)
            webview.resumeTimers();

        loadData();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
        // After destroy the field is nulled, so onDestroy skips it and bindData would rebuild the
        // view if the container still existed.
        if (webview != null) {
            webview.destroy();
            webview = null;
        }

    }

    @Override
    protected void onDestroy() {
        Log.i("AddTravel_chapters", "Destory");
        // Once web_container is null, a late reply reaching bindData binds nothing.
        web_container.removeAllViews();
        if (webview != null)
            webview.destroy();
        webview = null;
        web_container = null;
        setContentView(R.layout.null_layout);
        super.onDestroy();
    }

    /*----------------------------remind them --------------------------------*/

    class MemberInfo {
        /**
         * All three values are copied as strings from the page's clickMember JSON.
         */
        String id;
        String mobile;
        String messageId;
    }

    private void remindHim() {

        // Sends the clicked message's id and the member's id as toPersonId; a successful reply
        // shows a toast, and a failure is logged only when it has a body.
        HttpRestClient.post("app/teamMessage/remind?id=" + member.messageId
                + "&toPersonId=" + member.id, null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int stateCode, Header[] headers,
                                  JSONObject response) {
                Log.i(Tag, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response))

                    Utiles.ShowToast(TeamMessage_Leader.this, "提醒成功！");

            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject errorResponse) {

                if (errorResponse != null)
                    Log.i(Tag, "  " + errorResponse.toString());
            }
        });

    }

    private void remindThey() {
        // Sends only the message id, so the reminder covers all recipients of that message and not
        // one member.
        HttpRestClient.post("app/teamMessage/remindAll?id=" + member.messageId,
                null, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int stateCode, Header[] headers,
                                          JSONObject response) {
                        Log.i(Tag, "  " + response.toString());
                        if (Utiles.ResponseIsSuccessd(response))
                            Utiles.ShowToast(TeamMessage_Leader.this, "提醒成功！");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          Throwable throwable, JSONObject errorResponse) {

                        if (errorResponse != null)
                            Log.i(Tag, "  " + errorResponse.toString());
                    }
                });
    }

}
