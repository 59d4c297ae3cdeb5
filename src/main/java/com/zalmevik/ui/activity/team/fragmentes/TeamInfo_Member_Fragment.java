/*
 * Shows the current team's info to a member by loading a local HTML page into a NativeWebView, and
 * feeds that page the JSON fetched from "app/team/info". The page reports it is ready through
 * onWebViewReady, and the response is stored in teamInfo. bindData pushes the data with the page's
 * BindData function only once both have arrived, so whichever comes second sends it. While the
 * fragment is shown and team status allows, loadData repeats the request every 12 seconds; hiding
 * clears teamInfo and pauses the web view's timers, and showing resumes them and requests again.
 * The page calls back into the methods exposed under the name "android" to open point details,
 * team details, messages, the leader's location, a member's homepage or a map position, or to
 * offer a dialog for calling the leader.
 */
package com.zalmevik.ui.activity.team.fragmentes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.ActionSheetDialog;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.activity.community.SelectLocation;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.activity.team.All_member_loc_pager;
import com.zalmevik.ui.activity.team.TeamMessage_Member;
import com.zalmevik.ui.activity.team.Team_detali_Member;
import com.zalmevik.ui.activity.team.Team_point_detail;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamInfo_Member_Fragment extends ZalmeVikFragment {

    /**
     * Created by initView or rebuilt by bindData; the reference is set to null only in onDestroy.
     */
    private NativeWebView webview = null;
    private FrameLayout web_container;
    /**
     * Set to true only by onWebViewReady; until then bindData keeps the data and does not call
     * into the page.
     */
    private boolean isReady = false;
    private String Tag = "TeamInfo_Member_Fragment";
    private int teamId;
    private String teamInfo;
    /**
     * Becomes false after the first hide with a live web view; after that, a show that finds no
     * web view rebuilds it in onHiddenChanged.
     */
    private boolean ifFistLoad = true;
    private View teamInfoMemberPager = null;
    private LerderPhone lerderPhone;
    private int whoMenu = 0;
    private MemberDatga memberdata;
    /**
     * Gate for loadData. It is turned off when team status is below 1 on a visibility change or
     * when a request fails, and turned on again by a successful response or a visibility change
     * with status of at least 1.
     */
    private boolean isCanLoadData = true;
    /**
     * Carries the delayed polling runnables; onDestroy removes everything posted on it, which ends
     * every polling chain.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept because initView looks up the title bar and web container
        // inside it.
        teamInfoMemberPager = inflater.inflate(R.layout.base_native_webview, container, false);
        //限制状态,暂时没有用
        teamId = MainApplication.getInstance().getTeamId();
        Log.i(Tag + "团队Id", "  " + teamId);
        if (teamId < 0) {
        }
        setHasOptionsMenu(true);
        initView();
        loadData();
        Utiles.SendPushId(getActivity(), false);
        return teamInfoMemberPager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(webview !=null){
            web_container.removeAllViews();
        }
    }

    /**
     * Decides whether polling may run before the show or hide work is done, so the loadData call
     * made while showing already sees the new gate value.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if(MainApplication.getInstance().getTeamsStatu()<1){
            isCanLoadData=false;
        }else{
            isCanLoadData=true;
        }
        Log.i(Tag, "  onHiddenChanged  " + hidden);
        super.onHiddenChanged(hidden);
        // Re-read on every visibility change, so a team switch is used by the next request.
        teamId = MainApplication.getInstance().getTeamId();
        if (!hidden) {
            Log.i(Tag, "  显示 界面 ");
            // Rebuild only after an earlier hide; on the first show onCreateView has already built
            // the web view.
            if (webview == null && !ifFistLoad) {
                Log.i("----load数据","onResume");
                initView();
            }
            if (webview!= null) {
                webview.resumeTimers();
                webview.setVisibility(View.VISIBLE);
                loadData();////isCanLoadData在这样改变
            }
        } else {
            Log.i(Tag, "  隐藏 界面 ");
            // Clearing the cached data means that after the next show nothing is sent to the page
            // until a fresh response arrives.
            setTeamInfo(null);
            if (webview != null) {
                webview.pauseTimers();
                webview.setVisibility(View.GONE);
                ifFistLoad = false;
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // In the normal call order onCreateView has already created the web view, so this setup
        // runs only when none exists.
        if (webview == null) {
            //限制团队状态
            teamId = MainApplication.getInstance().getTeamId();
            Log.i(Tag + "团队Id", "  " + teamId);
            if (teamId < 0) {
            }
            setHasOptionsMenu(true);
            initView();
            loadData();
            Utiles.SendPushId(getActivity(), false);
        }
    }

    public String getTeamInfo() {
        return teamInfo;
    }


    public void setTeamInfo(String teamInfo) {
        this.teamInfo = teamInfo;
    }


    /**
     * Polls the team info endpoint every 12 seconds while polling is allowed. It does nothing when
     * the team status is below 1 or when isCanLoadData is false. Each successful response
     * schedules the next run, so every extra call to loadData starts another polling chain.
     */
    private void loadData() {
        if(MainApplication.getInstance().getTeamsStatu()<1){
            return;
        }

        // Each call makes a new Handler and Runnable; the Runnable is posted on the field handler,
        // so it can be cancelled by onDestroy.
        final Handler handle=new Handler();
        final Runnable runnable=new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        };
        if(!isCanLoadData){
            handle.removeCallbacks(runnable);
            return;
        }
        // A logged-out user gets no request and no rescheduling, which ends the chain.
        if (MainApplication.getInstance().isLogin == true) {
            RequestParams rp = new RequestParams();
            rp.put("id", "" + teamId);
            // checkTeamStatu sets -1 when user info has no team id, and then no request is sent.
            if (teamId != -1) {
                HttpRestClient.get("app/team/info", rp, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // Cleared first, so a response that is not a success leaves teamInfo null
                        // and the page keeps its previous data.
                        setTeamInfo(null);
                        Log.i(Tag, " " + response);
                        if (Utiles.ResponseIsSuccessd(response)) {
                            isCanLoadData=true;
                            setTeamInfo(response.toString());
                            bindData();
                            //处理请求成功的情况
                            if (web_container != null) {
                                // The next poll is scheduled only while the container exists;
                                // onDestroy sets it to null, so a response arriving after
                                // destruction does not reschedule.
                                handler.postDelayed(runnable, 12000L);
                            }
                        } else {
                            //处理请求没成功的情况
                            String error = "";
                            try {
                                error = response.getString("errorReason");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Utiles.ShowToast(getActivity(), error);
                            Log.e(Tag + "错误", " " + response.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {//获取失败
                        // A network failure stops polling and resets the stored team id to 0 and
                        // the team status to the no-team value. Later visibility changes re-check
                        // that status before polling resumes.
                        isCanLoadData=false;//当网络异常时 ,页面就不能再加载
                        if (errorResponse != null) Log.e(Tag + "错误", " " + errorResponse.toString());
                        MainApplication.getInstance().setTeamId(0);
                        MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_NO_TEAM);
                    }
                });
            }
        }
    }

    /**
     * The interface is registered before the page loads, so page scripts can call the "android"
     * methods from the start. The web view is created with Main.activity rather than the
     * fragment's context.
     */
    private void initView() {
        //去掉用不上的titlebar
        RelativeLayout titlebar = (RelativeLayout) teamInfoMemberPager.findViewById(R.id.titlebar);
        titlebar.setVisibility(View.GONE);
        web_container = (FrameLayout) teamInfoMemberPager.findViewById(R.id.web_container);
        webview = new NativeWebView(Main.activity);
        web_container.addView(webview);
        webview.addJavascriptInterface(this, "android");
        webview.load("file://" + UpdateServices.localStoragePath + "/html/team_Info_member.html");
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        Log.i(Tag+" ", "member onViewStateRestored 调用了方法");
        super.onViewStateRestored(savedInstanceState);
        // Restores a web view if it was dropped while the state was saved.
        if (webview == null) {
            initView();
        }
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, not the UI thread. For that
     * reason bindData is synchronized and posts its page call to the web view.
     */
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        Log.i("", "Tag + ， 浏览器准备完毕");
        isReady = true;
        // Covers the case where the response arrived before the page finished loading.
        bindData();
    }

    //计划点详情
    @JavascriptInterface
    public void PointInfo(String parm) {
        Log.i(Tag, " toPointInfo " + parm);
        final String pointId = Js_Native.getJSONString(parm, "pointId");
        if (pointId != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("isGatherId", pointId);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), Team_point_detail.class);
            startActivity(intent);
        }
    }

    //团队信息
    @JavascriptInterface
    public void teamInfo(String parm) {
        Log.i(Tag, " 绑定数据");
        Intent intent = new Intent();
        intent.setClass(getActivity(), Team_detali_Member.class);
        Bundle b = new Bundle();
        // The detail screen gets the team id held at the time of the click, which onHiddenChanged
        // may have refreshed.
        b.putInt("teamId", teamId);
        intent.putExtras(b);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    //留言
    @JavascriptInterface
    public void toTeamMessage(String parm) {
        Log.i(Tag, "toTeamMessage");
        Intent intent = new Intent();
        intent.setClass(getActivity(), TeamMessage_Member.class);
        Bundle b = new Bundle();
        b.putInt("teamId", teamId);
        intent.putExtras(b);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    //领队位置
    @JavascriptInterface
    public void leaderPosition(String parm) {
        Log.i(Tag, "领队位置");
        Intent intent = new Intent();
        intent.setClass(getActivity(), All_member_loc_pager.class);
        Bundle b = new Bundle();
        b.putInt("teamId", teamId);
        // "One" is passed as the type extra to the member location pager.
        b.putString("type", "One");
        intent.putExtras(b);
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
    }

    //领队电话
    @JavascriptInterface
    public void callLeader(String parm) {
        Log.i(Tag + "  ", " " + parm);
        // The parsed numbers are kept in a field so the dialog's click handlers read them when an
        // item is tapped; a later call replaces them.
        whoMenu = 1;
        lerderPhone = new LerderPhone();
        lerderPhone.mobile = Js_Native.getJSONString(parm, "mobile");
        // Each number is built as "+", area code and number joined together, and left null when
        // the number is not set, so the empty checks below show the not-set message.
        lerderPhone.mobile_cn = "+" + Js_Native.getJSONString(parm, "inAreaMobile") + Js_Native.getJSONString(parm, "inMobile");
        lerderPhone.mobile_en = "+" + Js_Native.getJSONString(parm, "outAreaMobile") + Js_Native.getJSONString(parm, "outMobile");
        if (TextUtils.isEmpty(Js_Native.getJSONString(parm, "inMobile"))) {
            lerderPhone.mobile_cn = null;
        }
        if (TextUtils.isEmpty(Js_Native.getJSONString(parm, "outMobile"))) {
            lerderPhone.mobile_en = null;
        }
        // The dialog must be built on the UI thread, and bridge calls arrive on another thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ActionSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem("呼叫Ta", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent intent = new Intent();
                        // ACTION_CALL places the call directly instead of opening the dialer, so
                        // the app needs call permission. This first item uses mobile without an
                        // empty check.
                        intent.setAction(Intent.ACTION_CALL);
                        intent.setData(Uri.parse("tel:" + lerderPhone.mobile));
                        startActivity(intent);
                    }
                }).addSheetItem("呼叫境内电话", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (!TextUtils.isEmpty(lerderPhone.mobile_cn)) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + lerderPhone.mobile_cn));
                            startActivity(intent);
                        } else {
                            Utiles.ShowToast(getActivity(), "抱歉！他没有设置此电话");
                        }
                    }
                }).addSheetItem("呼叫境外电话", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        if (!TextUtils.isEmpty(lerderPhone.mobile_en)) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:" + lerderPhone.mobile_en));
                            startActivity(intent);
                        } else {
                            Utiles.ShowToast(getActivity(), "抱歉！他没有设置此电话");
                        }
                    }
                }).show();
            }
        });
    }

    //点击团队成员
    @JavascriptInterface
    public void clickMember(String pram) {
        Log.i("修改团员  ", " " + pram.toString());
        // Assigned here and in callLeader but not read in the code shown.
        whoMenu = 0;
        memberdata = new MemberDatga();
        memberdata.id = Js_Native.getJSONString(pram, "id");
        memberdata.personId = Js_Native.getJSONString(pram, "personId");

        // Stays -1 if the user info has no id, so the comparison below then treats every member as
        // someone else.
        int id = -1;
        try {
            id = MainApplication.getInstance().getUserInfo().getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // personId is parsed as an integer and compared with the logged-in user's id. For example,
        // user 42 tapping personId "42" gets the toast, and tapping "57" gets the homepage option.
        if (id != Integer.valueOf(memberdata.personId)) {
            //去他主页
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new ActionSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem("去他主页", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), Person_OtherHomepage.class);
                            Bundle b = new Bundle();
                            b.putString("id", memberdata.personId);
                            intent.putExtras(b);
                            startActivity(intent);
                        }
                    }).show();
                }
            });
        } else {
            Utiles.ShowToast(getActivity(), "亲，不能用力点击自己哦！！");
        }
    }

    //绑定数据
    synchronized private void bindData() {
        // This rebuilds the WebView when it has been dropped, with the member page as initView.
        if (webview==null&& Main.activity!=null && web_container!=null){
            webview = new NativeWebView(Main.activity);
            web_container.addView(webview);
            webview.resumeTimers();
            webview.addJavascriptInterface(this, "android");
            webview.load("file://" + UpdateServices.localStoragePath + "/html/team_Info_member.html");
        }
        // All three must hold. Data is never sent before the page is ready or after the cache has
        // been cleared on hide.
        if (isReady && getTeamInfo() != null && webview != null) {
            webview.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because onDestroy can set webview to null between posting and
                    // running.
                    if(webview !=null){
                        webview.callJs("BindData", getTeamInfo());
                    }
                }
            });
        }
    }


    private void back() {
        if (Utiles.isFastClick()) {
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        onHiddenChanged(false);
    }

    @Override
    public void onDestroy() {
        Log.i("AddTravel_chapters", "Destory");
        // Removing all callbacks stops any pending poll. Setting web_container to null below then
        // stops responses that are still in flight from scheduling a new one.
        handler.removeCallbacksAndMessages(null);
        web_container.removeAllViews();
        if (webview != null) {
        }
        webview = null;
        web_container = null;
        super.onDestroy();
    }

    /**
     * Expects JSON with an "imagelist" array of URL strings. Invalid JSON or a missing array is
     * logged and the whole call is skipped.
     */
    @JavascriptInterface
    public void onLoadWebViewImages(String parm) {
        JSONObject json;
        try {
            json = new JSONObject(parm);
            if (json != null) {
                JSONArray urls = json.getJSONArray("imagelist");
                for (int i = 0; i < urls.length(); i++) {
                    loadImage(urls.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * The URL's path is used as the local storage path; for example, a URL whose path is
     * /img/a.jpg is stored under /img/a.jpg. The web view is passed along with it. A malformed URL
     * skips only that one image.
     */
    private void loadImage(String url) {
        try {
            Log.i("loadImage", "loadImage url = " + url + ",localpath=" + new URL(url).getPath());
            HttpRestClient.persistenceImage(this.getActivity(), url, new URL(url).getPath(), webview);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the team id from the user info JSON; when the field is missing, teamId becomes -1 and
     * loadData sends no request.
     */
    public void checkTeamStatu() {
        JSONObject userInfo = MainApplication.getInstance().getUserInfo();
        try {
            teamId = userInfo.getInt("teamId");
        } catch (JSONException e) {
            teamId = -1;
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void toHisHome(String parm) {
        String pid = Utiles.GetPersonId();
        String id = Js_Native.getJSONString(parm, "personId");
        // Tapping your own entry does nothing; any other person's homepage is opened with
        // CLEAR_TOP, which removes activities above an existing instance.
        if (pid != null && id.equals(pid)) {
            return;
        } else {
            Intent intent = new Intent();
            intent.setClass(getActivity(), Person_OtherHomepage.class);
            Bundle b = new Bundle();
            b.putString("id", id);
            intent.putExtras(b);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    //点标记跳转到地图
    @JavascriptInterface
    public void toPosition_Point(String parm) {
        Log.i(Tag, "toPosition_Point  " + parm);
        Intent intent = new Intent();
        Bundle b = new Bundle();
        // The map screen is opened in viewing mode, with the place name and both coordinates
        // passed as the strings the page sent.
        b.putBoolean("seeLocation", true);
        b.putString("Lname", Js_Native.getJSONString(parm, "Lname"));
        b.putString("gpsX", Js_Native.getJSONString(parm, "gpsX"));
        b.putString("gpsY", Js_Native.getJSONString(parm, "gpsY"));
        intent.setClass(getActivity(), SelectLocation.class);
        intent.putExtras(b);
        startActivity(intent);
    }

    @JavascriptInterface
    public void pointInfo(String parm) {
        Log.i(Tag, "toPosition_Point  " + parm);
        String pointId = Js_Native.getJSONString(parm, "pointId");
        if (pointId != null) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putString("isGatherId", pointId);
            intent.putExtras(b);
            intent.setClass(getActivity(), Team_point_detail.class);
            startActivity(intent);
        }
    }

    /**
     * Holds the leader's main number plus the two numbers built from area code and number, or null
     * when that number is not set.
     */
    class LerderPhone {
        String mobile;
        String mobile_cn;
        String mobile_en;
    }

    /**
     * In the code shown, only id and personId are filled, from the clicked member's JSON.
     */
    class MemberDatga {
        String id;//准备修改的团员Id
        String mobile;
        String personId;
        String urgentMobile;
    }
}
