/*
 * Runs the team leader's team page as a local HTML page inside a NativeWebView, with this fragment
 * registered to the page's JavaScript under the name "android". The lifecycle hooks create the web
 * view through initView and call loadData, which fetches the team info over HTTP, stores it as
 * JSON text in teamInfo and hands it to bindData. bindData pushes that text into the page only
 * after the page has called onWebViewReady, and loadData then schedules itself again every 12
 * seconds. The page's JavaScript calls the @JavascriptInterface methods, which open other screens,
 * post deletions, or start the add-member flows, whose results return through onActivityResult.
 * The flags isCanLoadData, isAddMember, ifFistLoad and isReleaseTeam, set by the lifecycle hooks
 * and the HTTP callbacks, decide when data is reloaded and when the web view is rebuilt.
 */
package com.zalmevik.ui.activity.team.fragmentes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.ext.widgets.dialog.ActionSheetDialog;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;
import com.zalmevik.ui.QRScan.QRScan;
import com.zalmevik.ui.activity.community.SelectLocation;
import com.zalmevik.ui.activity.person.Person_OtherHomepage;
import com.zalmevik.ui.activity.team.AddMember_phone;
import com.zalmevik.ui.activity.team.Add_Team_point;
import com.zalmevik.ui.activity.team.All_member_loc_pager;
import com.zalmevik.ui.activity.team.TeamMessage_Leader;
import com.zalmevik.ui.activity.team.Team_SeeOneLocation;
import com.zalmevik.ui.activity.team.Team_detail_Leader;
import com.zalmevik.ui.activity.team.Team_point_detail;
import com.zalmevik.ui.activity.team.findFriends.FindFriends;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 队长界面
 */

public class TeamInfo_Leader_Fragment extends ZalmeVikFragment {
    /**
     * Set to null whenever the view is torn down; onViewCreated, onViewStateRestored,
     * onHiddenChanged and bindData all test for null to decide whether to build a fresh web view.
     */
    private NativeWebView webview;
    private ImageView Nweb_close;
    /**
     * Becomes true only in onWebViewReady. Until then bindData keeps the fetched data in teamInfo
     * without sending it, and the ready callback binds it later.
     */
    private boolean isReady = false;
    /**
     * Cleared at the start of each successful response and whenever the fragment is hidden, so
     * bindData sends nothing while it is null.
     */
    private String teamInfo = null;  //记录拿到的teamInfo数据
    private String Tag = "TeamInfo_Leader_Fragment   ";
    /**
     * Stays true until the fragment is hidden while a web view exists; onHiddenChanged rebuilds a
     * missing web view only after that has happened.
     */
    private boolean ifFistLoad = true;
    /**
     * A value of -1 makes loadData return without a request, because the URL is built from this
     * id.
     */
    private int teamId;
    private FrameLayout web_container;
    /**
     * Static, so the value is shared across instances. When it is true, the next show skips
     * rebuilding the web view and sets the flag back to false.
     */
    public static boolean isReleaseTeam = false;
    /**
     * Root of the inflated layout. initView finds the title bar, close button and container inside
     * it, so the layout must be inflated before initView runs.
     */
    public View teamInfopager = null;
    /**
     * Carries the 12-second refresh runnables; onDestroy clears every callback on it.
     */
    private Handler handle = new Handler();


    @SuppressLint({"NewApi", "JavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated first because initView looks up its child views from teamInfopager.
        teamInfopager = inflater.inflate(R.layout.base_native_webview, container, false);
        // Read before loadData, which puts the id into the request URL.
        teamId = MainApplication.getInstance().getTeamId();
        setHasOptionsMenu(true);
        Log.i(Tag, "teamID--" + teamId);
        initView();
        // The fetch runs in parallel with the page load. If the response arrives first, bindData
        // skips sending because isReady is false, and onWebViewReady binds it later.
        loadData();
        Utiles.SendPushId(getActivity(), false);
        return teamInfopager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing and nulling the web view here lets the later null checks build a new one when
        // the view is recreated.
        if (webview != null) {
            web_container.removeAllViews();
            webview = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // initView in onCreateView normally leaves webview set by this point, so this block acts
        // as a fallback. While isAddMember is true it skips loadData, so returning from the
        // add-member flow starts no extra fetch.
        super.onViewCreated(view, savedInstanceState);
        if (webview == null) {
            teamId = MainApplication.getInstance().getTeamId();
            Log.i(Tag, "teamID--" + teamId);
            initView();
            if (!isAddMember) {
                loadData();
            }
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
     * Forms a polling loop: each successful response rebinds the page and posts this method again
     * 12 seconds later. The guards are checked in order: a team status below 1, a teamId of -1,
     * and isCanLoadData being false.
     */
    private void loadData() {
        // Each call makes a new Runnable, so removeCallbacks below can only cancel this call's
        // own runnable, never one posted by an earlier round; a pending refresh from before still
        // fires and then returns here because isCanLoadData is false.
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        };

        // A status below 1 ends the loop silently without touching isCanLoadData.
        if (MainApplication.getInstance().getTeamsStatu() < 1) {
            return;
        }
        if (teamId == -1) {
            return;
        }

        if (!isCanLoadData) {
            handle.removeCallbacks(runnable);
            return;
        }


        HttpRestClient.get("app/team/info?id=" + teamId, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // Cleared before the success test. A reply that fails ResponseIsSuccessd therefore
                // leaves teamInfo null and schedules no further refresh, which also stops polling.
                setTeamInfo(null);
                Log.i(Tag + "+++", " " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    isCanLoadData = true;
                    Log.i(Tag + "URL_TEAM_INFO  获取的数据", " " + response.toString());
                    setTeamInfo(response.toString());
                    bindData();
                    if (web_container != null) {
                        // 12 * 1000 = 12000 ms. web_container is set to null only in onDestroy, so
                        // a response arriving after destruction schedules nothing.
                        handle.postDelayed(runnable, 12 * 1000);    //每次12秒刷新一次
                    }
                } else {
                    Log.e(Tag + "URL_TEAM_INFO  错误", " " + response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // After a failure, every call returns at the isCanLoadData guard until onResume or
                // onHiddenChanged sets the flag again from the team status.
                isCanLoadData = false;
                if (errorResponse != null) {
                    try {
                        Utiles.ShowToast(getActivity(), errorResponse.getString("errorReason"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ((Main) getActivity()).showTeamMainpage();
                }
                // errorResponse may be null here. The toString call then throws, and the catch
                // below absorbs it.
                try {
                    Log.e(Tag + "  错误", " " + errorResponse.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Each call adds another web view to the container, which is why three callers call it only
     * when webview is null. The page is loaded from the local copy under
     * UpdateServices.localStoragePath.
     */
    private void initView() {
        RelativeLayout title = (RelativeLayout) teamInfopager.findViewById(R.id.titlebar);
        title.setVisibility(View.GONE);
        Nweb_close = (ImageView) teamInfopager.findViewById(R.id.Nweb_close);
        Nweb_close.setVisibility(View.GONE);
        web_container = (FrameLayout) teamInfopager.findViewById(R.id.web_container);
        webview = new NativeWebView(getActivity());
        web_container.addView(webview);
        // The page's script reaches every @JavascriptInterface method below through the name
        // "android".
        webview.addJavascriptInterface(this, "android");
        webview.load("file://" + UpdateServices.localStoragePath + "/html/team_Info_leader.html");
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void onWebViewReady(String parm) {
        Log.i(Tag, "准备完毕");
        isReady = true;
        Log.i("---binddata  ", " onWebViewReady");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindData();
            }
        });
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void addPoint(String parm) {
        Log.i("方法调用", "addPoint" + parm);
        Intent intent = new Intent();
        intent.setClass(getActivity(), Add_Team_point.class);
        Bundle bundle = new Bundle();
        bundle.putInt("teamId", teamId);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void editPointInfo(String parm) {
        Log.i(Tag + "方法调用editPointInfo", "");
        String pointid = Js_Native.getJSONString(parm, "pointId");
        Intent intent = new Intent();
        intent.setClass(getActivity(), Add_Team_point.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("isEdit", true);
        bundle.putString("pointId", pointid);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void deletePointInfo(String parm) {
        String pointid = Js_Native.getJSONString(parm, "pointId");

        RequestParams rp = new RequestParams();
        HttpRestClient.post("app/gatherPoint/delete?id=" + pointid, rp, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i("删除集合点", "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    Utiles.ShowToast(getActivity(), "删除成功");
                    loadData();
                    Log.i("---binddata  ", " deletePointInfo");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.i("删除集合点 errorResponse", "  " + errorResponse);
            }

        });

    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void pointInfo(String parm) {
        Log.i("方法调用", "pointInfo");
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void toTeamMessage(String parm) {
        Log.i(Tag + "方法调用", "toTeamMessage");
        Intent intent = new Intent();
        intent.setClass(getActivity(), TeamMessage_Leader.class);
        Bundle bundle = new Bundle();
        bundle.putInt("teamId", teamId);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void teamInfo(String parm) {
        Log.i("方法调用", "teamInfo");
        Intent intent = new Intent();
        intent.setClass(getActivity(), Team_detail_Leader.class);
        Bundle bundle = new Bundle();
        bundle.putInt("teamId", teamId);
        bundle.putBoolean("isSetCover", false);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void add_Member(String parm) {
        Log.i(Tag + "方法调用", "add_Member");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ActionSheetDialog(getActivity()).builder().setCancelable(false).setCanceledOnTouchOutside(false).addSheetItem("手机号添加", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Main activity = (Main) getActivity();
                                Main.qrFragment = TeamInfo_Leader_Fragment.this;
                                Intent i = new Intent();
                                Bundle bundle2 = new Bundle();
                                i.setClass(getActivity(), AddMember_phone.class);
                                bundle2.putInt("teamId", teamId);
                                bundle2.putBoolean("isCreateTteam", true);
                                i.putExtras(bundle2);
                                // While this flag is true, onViewCreated and onHiddenChanged skip
                                // loadData.
                                isAddMember = true;
                                // Started through the activity, not the fragment, so the result
                                // goes to the activity with request code 101.
                                getActivity().startActivityForResult(i, 101); //添加回调
                            }
                        }).addSheetItem("扫TA二维码", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // The ZXing integrator is built on the activity, so the scan
                                // result is delivered to the activity under
                                // IntentIntegrator.REQUEST_CODE. QRScan replaces the default
                                // capture screen.
                                IntentIntegrator integrator = new IntentIntegrator(getActivity());
                                //使用自定义的二维码扫描界面
                                integrator.setCaptureActivity(QRScan.class);
                                integrator.setOrientationLocked(false);
                                integrator.initiateScan();
                                Main.qrFragment = TeamInfo_Leader_Fragment.this;
                            }
                        }).addSheetItem("扫附近的人", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                //扫附近的人
                                Intent i = new Intent();
                                Bundle bun = new Bundle();
                                i.setClass(getActivity(), FindFriends.class);
                                // The id goes as text; for example teamId 42 becomes "42".
                                bun.putString("id", teamId + "");
                                i.putExtras(bun);
                                startActivity(i);
                            }
                        }).show();
            }
        });

    }


    @SuppressLint("NewApi")
    @JavascriptInterface
    public void clickMember(String pram) {
        Log.i("修改团员  ", " " + pram.toString());
        memberdata = new MemberDatga();
        memberdata.id = Js_Native.getJSONString(pram, "id");
        memberdata.mobile = Js_Native.getJSONString(pram, "mobile");
        memberdata.urgentMobile = Js_Native.getJSONString(pram, "urgentMobile");
        memberdata.personId = Js_Native.getJSONString(pram, "personId");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new ActionSheetDialog(getActivity()).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("呼叫TA", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent1 = new Intent();
                                // ACTION_CALL places the call directly rather than opening the
                                // dialer; Android requires the CALL_PHONE permission for it.
                                intent1.setAction(Intent.ACTION_CALL);
                                intent1.setData(Uri.parse("tel:" + memberdata.mobile));
                                startActivity(intent1);
                            }
                        }).addSheetItem("呼叫紧急联系人", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent2 = new Intent();
                                intent2.setAction(Intent.ACTION_CALL);
                                String mNum = memberdata.urgentMobile;
                                // A null or empty emergency number shows a toast and makes no
                                // call.
                                if (mNum == null || mNum.equals("")) {
                                    Utiles.ShowToast(getActivity(), "对方未设置紧急联系人");
                                    return;
                                }
                                intent2.setData(Uri.parse("tel:" + mNum));
                                startActivity(intent2);
                            }
                        }).addSheetItem("去TA主页", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent3 = new Intent();
                                intent3.setClass(getActivity(), Person_OtherHomepage.class);
                                Bundle d3 = new Bundle();
                                d3.putString("id", memberdata.personId);
                                intent3.putExtras(d3);
                                intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent3);
                            }
                        }).addSheetItem("TA在哪儿", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                Intent intent3 = new Intent();
                                intent3.setClass(getActivity(), Team_SeeOneLocation.class);
                                Bundle d3 = new Bundle();
                                d3.putString("type", "one");
                                // The location screen receives personId, not the member record id.
                                d3.putString("oneMemberId", memberdata.personId);
                                intent3.putExtras(d3);
                                startActivity(intent3);
                            }
                        }).addSheetItem("删除团员", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // The delete goes through a confirmation dialog before any request
                                // is sent.
                                showTokenDialog();
                            }
                        }).show();
            }
        });
    }


    /**
     * Holds one clicked member. id is the member record used by delMemeber; personId is used for
     * the homepage and location screens.
     */
    class MemberDatga {
        String id;
        String mobile;
        String urgentMobile;
        String personId;
    }

    private MemberDatga memberdata;

    private void back() {
        if (Utiles.isFastClick()) {
        }
    }

    private boolean isAddMember = false;
    /**
     * Gates loadData. It is set from the team status on resume and on show, set true by a
     * successful fetch, and set false by a failed one.
     */
    private boolean isCanLoadData = true;

    @Override
    public void onPause() {
        super.onPause();
        Log.i("", "TeamInfo_Leader_fragment onPause ");
    }

    @Override
    public void onResume() {
        Log.i("", "TeamInfo_Leader_fragment onResume ");
        if (!isAddMember) {
            isAddMember = false;
        }
        // A status below 1 blocks loading; any other status allows it.
        if (MainApplication.getInstance().getTeamsStatu() < 1) {
            isCanLoadData = false;
        } else {
            isCanLoadData = true;

        }
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Recomputed before the show and hide branches, so a status change made while the fragment
        // was hidden takes effect here.
        if (MainApplication.getInstance().getTeamsStatu() < 1) {
            isCanLoadData = false;
        } else {
            isCanLoadData = true;
        }
        Log.i(Tag, "  onHiddenChanged  " + hidden);
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Logs in again with the stored persistence key each time the fragment is shown.
            Utiles.login(MainApplication.getInstance().getPersistenceKey(), getActivity());
            Log.i(Tag, "  显示 界面 ");
            int currentTeamId = MainApplication.getInstance().getTeamId();
            // A current id of 0 or less keeps the teamId this fragment already had.
            if (currentTeamId > 0) {
                teamId = MainApplication.getInstance().getTeamId();
            }
            Log.i(Tag + "   webview " + webview, "   " + ifFistLoad + "  isReleaseTeam  " + isReleaseTeam);
            // webview 已被释放且不是首次显示时重新创建
            if (webview == null && !ifFistLoad) {
                if (!isReleaseTeam) {
                    Log.i("----load数据", "onResume");
                    initView();
                } else {
                    isReleaseTeam = false;
                }
            }


            // Reloads only for a leader status, with an existing web view and no add-member flow
            // in progress.
            if (webview != null && MainApplication.getInstance().getTeamsStatu() == MainApplication.TEAMS_STATU_LEADER && !isAddMember) {
                loadData();
            }

        } else {
            Log.i(Tag, "  隐藏 界面 ");
            // Dropping the stored info keeps an old team from being bound when the fragment is
            // next shown.
            setTeamInfo(null);

            if (webview != null) {
                ifFistLoad = false;
            }

        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("AddTravel_chapters", "Destory");
        // Passing null removes every queued refresh, so no queued loadData runs after destruction.
        handle.removeCallbacksAndMessages(null);
        web_container.removeAllViews();
        if (webview != null) {
        }
        webview = null;
        web_container = null;
    }


    /**
     * Hides the soft keyboard only when the input method is active and the focused view still has
     * a window token.
     */
    private void hintKbTwo() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive() && getActivity().getCurrentFocus() != null) {
            if (getActivity().getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @JavascriptInterface
    public void onLoadWebViewImages(String parm) {
        // Expects an object whose "imagelist" array holds URLs, and passes each one to loadImage.
        // A payload that is not valid JSON, or has no such array, is logged and ignored.
        try {
            JSONObject imageList = new JSONObject(parm);
            if (imageList != null) {
                JSONArray urlList = imageList.getJSONArray("imagelist");
                for (int n = 0; n < urlList.length(); n++) {
                    loadImage(urlList.getString(n));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @SuppressLint("NewApi")
    @JavascriptInterface
    public void toPosition_Point(String parm) {
        Log.i(Tag, "toPosition_Point  " + parm);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("seeLocation", true);
        bundle.putString("Lname", Js_Native.getJSONString(parm, "Lname"));
        bundle.putString("gpsX", Js_Native.getJSONString(parm, "gpsX"));
        bundle.putString("gpsY", Js_Native.getJSONString(parm, "gpsY"));
        intent.setClass(getActivity(), SelectLocation.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @JavascriptInterface
    public void toPointInfo(String parm) {
        Log.i(Tag, " toPointInfo " + parm);
        String pointId = Js_Native.getJSONString(parm, "pointId");
        // Opens the point detail only when a pointId value is returned; it is passed under the key
        // isGatherId.
        if (pointId != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("isGatherId", pointId);
            intent.putExtras(bundle);
            intent.setClass(getActivity(), Team_point_detail.class);
            startActivity(intent);
        }
    }

    @SuppressLint("NewApi")
    @JavascriptInterface
    public void teamLocation(String parm) {
        Log.i(Tag, "teamLocation  " + parm);
        Intent intent = new Intent();
        intent.setClass(getActivity(), All_member_loc_pager.class);
        Bundle bundle = new Bundle();
        // "All" asks for every member's location, where clickMember passes "one" together with a
        // single member's id.
        bundle.putString("type", "All");
        bundle.putInt("teamId", teamId);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private synchronized void bindData() {
        if (webview == null) {
            if (Main.activity != null && web_container != null) {
                // Uses the static Main.activity instead of getActivity(), and does nothing when
                // the container is already gone.
                webview = new NativeWebView(Main.activity);
                web_container.addView(webview);
                webview.addJavascriptInterface(this, "android");
                webview.load("file://" + UpdateServices.localStoragePath + "/html/team_Info_leader.html");
            }
        }

        // A web view created just above is not yet ready, so this send waits for its page to call
        // onWebViewReady.
        if (isReady && webview != null) {
            if (getTeamInfo() != null) {
                webview.callJs("BindData", getTeamInfo());
            }
        }

        //返回当前集合点的数据
        if (PDdata != null) {
            Log.i("添加了集合点数据", "  " + PDdata);
            webview.callJs("addPointInfo", PDdata);
            PDdata = null;
        }
        Log.i("---1111-----", "绑定完成  " + System.currentTimeMillis());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Another null-guarded rebuild, for a view restored from saved state.
        Log.i(Tag + " ", "leader onViewStateRestored 调用了方法");
        super.onViewStateRestored(savedInstanceState);
        if (webview == null) {
            initView();
        }
    }

    private String PDdata = null;

    public void showTokenDialog() {
        // Only the positive button deletes; the negative button just closes the dialog.
        new AlertDialog(getActivity()).builder().setTitle("提示").setMsg("确定要删除吗？")
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        delMemeber();   //删除队员
                    }
                }).setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        }).show();
    }

    private void delMemeber() {
        // On success the page is told to remove the row with the given id locally through
        // deleteMember, with no reload; a failure without a body is ignored.
        HttpRestClient.post("app/member/delete?id=" + memberdata.id, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(Tag + "删除团员", "" + response.toString());
                if (Utiles.ResponseIsSuccessd(response)) {
                    webview.callJs("deleteMember", Js_Native.StringTOJsonObject("id", memberdata.id));
                    Utiles.ShowToast(getActivity(), "删除成功");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (errorResponse == null) {
                    return;
                }
                try {
                    Log.i(Tag + "删除团员", "" + errorResponse.getString("errorReason"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        //数据可能为null，出现闪退问题，特此判断
        if (data == null) {  //包括自动扫描的二维码为null
            return;
        }
        switch (requestCode) {
            case 101:
                Log.i(Tag + "获取手机添加的账户", "");
                if (data == null || data.getExtras() == null) {
                    return;
                }
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    // The phone screen returns its result as text under "data", which is sent to
                    // the page's AddMemberList.
                    final String userdata = (String) bundle.get("data");
                    Log.i("手机号添加传回数据", "  " + userdata.toString());
                    if (webview != null && !TextUtils.isEmpty(userdata)) {
                        // post queues the call on the web view's UI thread.
                        webview.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.i(Tag, " AddMemberList " + userdata.toString());
                                webview.callJs("AddMemberList", userdata.toString());
                            }
                        });

                    }
                }


                break;

            case IntentIntegrator.REQUEST_CODE:
                // SCAN_RESULT is ZXing's extra that holds the decoded text. processMsg's array is
                // read as a type in index 0 and an id in index 1.
                String scanResult = data.getStringExtra("SCAN_RESULT");
                String[] result = processMsg(scanResult);
                Log.i(Tag, "   " + (result != null ? result[0] : null));
                //类型判定
                if (result != null && result[0].equalsIgnoreCase("person")) {
                    //小组添加队员

                    int mId = 0;
                    // The scanned id is compared with the current user's id. With user id 7, a
                    // scanned person 12 is invited and a scanned 7 shows the self-add toast. If
                    // the user info has no id, mId stays 0 and the toast appears as well.
                    JSONObject object = MainApplication.getInstance().getUserInfo();
                    try {
                        mId = object.getInt("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (mId != 0 && Integer.valueOf(result[1]) != mId) {
                        QrAddMember(result[1]);
                    } else {
                        Utiles.ShowToast(getActivity(), "不可添加自己！");
                    }
                    setGetIdFromQRScan(null);

                } else {
                    //无法识别
                    Utiles.ShowToast(getActivity(), "您扫描的二维码不可识别！");
                }
                break;
            default:
                break;
        }


    }

    /**
     * Posts {"personIds": id} to the invite endpoint with type INVITE_QR; with teamId 5 and id
     * "12", the path is app/team/invite?id=5&type=INVITE_QR. loadData runs right after the request
     * is sent and again on success.
     */
    private void QrAddMember(String id) {

        JSONObject object = new JSONObject();
        try {
            object.put("personIds", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(Tag, object.toString());
        new HttpRestClient(getActivity()).postJSON("app/team/invite?id=" + teamId + "&type=INVITE_QR",
                object.toString(),
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        Log.i("添加团员", "===" + response.toString());
                        if (Utiles.ResponseIsSuccessd(response)) {
                            Log.i(Tag, "添加成功");
                            loadData();
                            Utiles.ShowToast(getActivity(), "添加成功");
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        if (errorResponse != null) {
                            Log.i("添加团员", "errorResponse===" + errorResponse.toString());
                            if (errorResponse != null) {
                                try {
                                    Utiles.ShowToast(getActivity(), errorResponse.getString("errorReason"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                });
        loadData();
    }

    /**
     * The local path is the path part of the URL, so an image whose URL path is /img/a.png is
     * stored under /img/a.png. A malformed URL is logged and nothing is loaded.
     */
    private void loadImage(String url) {

        try {
            Log.i("loadImage", "loadImage url = " + url + ",localpath=" + (new URL(url)).getPath());
            HttpRestClient.persistenceImage(getActivity(), url, (new URL(url)).getPath(), webview);//二张图片一张是本地路径，一张是原图。
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }


}
