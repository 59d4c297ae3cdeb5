/*
 * Shows nearby people's locations in a local radar web page and keeps them fresh by polling the
 * server. loadData fetches the nearby list, stores the raw response text and calls bindData, which
 * hands it to the page's BindData function only after the page has called onWebViewReady. The same
 * request repeats 3000 ms after each reply until isQuit is set. The page can also answer a team
 * join request through isConsent, which on success records membership, logs in again and leaves
 * the screen. onPause and close both set isQuit; close also posts closeRadar, and onResume clears
 * the flag and restarts the loop if none is pending.
 */
package com.zalmevik.ui.activity.team;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 附近的人们
 *
 */
public class Team_Nearby_Mission extends ZalmeVikActivity implements View.OnClickListener
{
    private FrameLayout web_container;// web_容器
    private ImageView Nweb_close;
    private NativeWebView webview;

    /**
     * Set by onWebViewReady; until then bindData sends nothing, so data fetched before the page
     * loads is pushed when the page reports ready.
     */
    private boolean isReady = false;
    /**
     * Last accepted nearby response as JSON text; stays null until the first success, and bindData
     * skips the push while it is null.
     */
    private String teamInfo;// 附近的人们情报
    private String Tag = "Team_Nearby_Mission  ";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_native_webview);
        loadData();
        initView();
    }

    /**
     * 获取View的数据
     */
    public String getTeamInfo()
    {
        return teamInfo;
    }

    public void setTeamInfo(String teamInfo)
    {
        this.teamInfo = teamInfo;
    }

    /**
     * Stops the polling loop: each response, and each delayed reload, checks it before scheduling
     * or sending the next request.
     */
    private boolean isQuit = false;

    /**
     * True while the loop has a request or a reload pending. The loop ends where it finds isQuit
     * set; onResume starts it again then.
     */
    private boolean isLoading = false;

    /**
     * 获取附近的人们地理位置数据集合
     */
    private void loadData()
    {
        // Recording !isQuit here means a reload that runs after a pause leaves isLoading false, so
        // onResume knows it must start a fresh loop.
        isLoading = !isQuit;
        if (!isQuit)
        {
            // Created on the calling thread, so each delayed reload is posted back to that
            // thread's queue.
            final Handler handler = new Handler();
            HttpRestClient.get("app/personLocation/near", null, new JsonHttpResponseHandler()
            {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    Log.i(Tag, "  " + response);
                    if (Utiles.ResponseIsSuccessd(response))
                    {
                        // Only a response that Utiles.ResponseIsSuccessd accepts replaces the
                        // stored data; a rejected one leaves the previous list on the page.
                        setTeamInfo(response.toString());
                        bindData();
                    } else
                    {
                        Log.e("错误", " " + response.toString());
                    }

                    // Whether the reply was accepted or rejected, the next request is planned 3000
                    // ms after this reply arrives, so requests never overlap; for example, a reply
                    // at t=1000 ms leads to the next request at t=4000 ms.
                    isLoading = !isQuit;
                    if (!isQuit)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadData();
                            }
                        }, 3000);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                {
                    Log.e("错误", " " + errorResponse);
                    // A failed request is retried on the same 3000 ms schedule, so network errors
                    // do not end the loop while the screen is active.
                    isLoading = !isQuit;
                    if (!isQuit)
                    {
                        handler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadData();
                            }
                        }, 3000);
                    }
                }
            });
        }
    }

    /**
     * 实例化View
     */
    private void initView()
    {
        RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titlebar);
        titleBar.setVisibility(View.GONE);
        Nweb_close = (ImageView) findViewById(R.id.Nweb_close);
        Nweb_close.setVisibility(View.VISIBLE);
        Nweb_close.setOnClickListener(this);
        web_container = (FrameLayout) findViewById(R.id.web_container);
        webview = new NativeWebView(this);
        web_container.addView(webview);
        //使js可以调用Native相应方法
        webview.addJavascriptInterface(this, "android");
        // Posting the load makes it run from the message queue after onCreate returns, with the
        // view already inside web_container.
        webview.post(new Runnable()
        {
            @Override
            public void run()
            {
                webview.load("file://" + UpdateServices.localStoragePath + "/html/team_myRadar.html");
            }
        });
    }

    /**
     * 监听，web端页面加载完毕
     *
     * @param parm 参数为空
     */
    @JavascriptInterface
    public void onWebViewReady(String parm)
    {
        Log.i("", "TeamInfo浏览器准备完毕， 绑定数据");
        // Called from the page's JavaScript; bindData then pushes any response that arrived while
        // the page was still loading.
        isReady = true;
        bindData();
    }

    /**
     * 接受星球同意加入请求
     *
     * @param parm{“push”:112,"aglee":true}
     */
    @JavascriptInterface
    public void isConsent(String parm)
    {
        // A call that Utiles.isFastClick flags is dropped without a request; otherwise a wait
        // notice is shown first.
        if (Utiles.isFastClick())
        {
            return;
        } else
        {
            Utiles.ShowToast(this, "请稍后……");
        }
        Log.i(Tag, "isConsent " + parm);
        String id = Js_Native.getJSONString(parm, "push");//通知id
        final String aglee = Js_Native.getJSONString(parm, "aglee");
        // Boolean.valueOf gives true only for the text "true" in any letter case; any other value,
        // null included, counts as a refusal when choosing the toast below.
        final boolean isok = Boolean.valueOf(aglee);
        // The push id and the agree text go into the query string exactly as received from the
        // page, with no request body.
        new HttpRestClient(this).putJSON("app/push?id=" + id + "&agree=" + aglee, null, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)
            {
                Log.i(Tag, "  " + response.toString());
                if (Utiles.ResponseIsSuccessd(response))
                {
                    Log.i(Tag, " 确认成功 ");
                    if (isok)
                    {
                        Utiles.ShowToast(Team_Nearby_Mission.this, "加入成功");
                    }
                    //拿到我的itemId并存储在MainApplication上面
                    JSONObject data = null;
                    try
                    {
                        data = response.getJSONObject("data");
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // Without a data object the team id is left to the login below.
                    if (data != null)
                    {
                        try
                        {
                            MainApplication.getInstance().setTeamId(data.getInt("itemId"));
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // Membership status is set on every accepted reply, whether the join was
                    // agreed or refused; the team id above is stored only when the reply carries
                    // data.itemId.
                    MainApplication.getInstance().setTeamsStatu(MainApplication.TEAMS_STATU_MEMBER);

                    //再次登录刷新界面
                    Utiles.login(MainApplication.getInstance().getPersistenceKey(), MainApplication.getLastStackActivity());

                    // After the login refreshes the last activity on the stack, back() closes the
                    // radar on the server and finishes this screen.
                    back();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
            {
                if (errorResponse != null)
                {
                    try
                    {
                        Utiles.ShowToast(Team_Nearby_Mission.this, errorResponse.getString("errorReason"));
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    Log.i(Tag, "" + errorResponse.toString());
                }
            }
        });
    }

    /**
     * 绑定数据
     */
    private void bindData()
    {
        // All three checks are needed: loadData runs before initView creates the view, the page
        // may not be ready yet, and the first response may not have arrived.
        if (webview != null && isReady && getTeamInfo() != null)
        {
            webview.callJs("BindData", getTeamInfo());
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.Nweb_close:// 返回按钮
                back();
                break;
            default:
                break;
        }
    }

    private void back()
    {
        // close runs first so polling stops and the server is told to close the radar before the
        // activity finishes.
        close();
        finish();
    }

    @Override
    protected void onPause()
    {
        // Only isQuit is set here, not close, so the radar stays open on the server while paused
        // and the loop stops after its current request or reload.
        isQuit = true;
        if (webview != null)
        {
            // WebView.pauseTimers pauses timers for every WebView in the process, which is why
            // onResume resumes them.
            webview.pauseTimers();
        }
        super.onPause();

    }

    @Override
    protected void onResume()
    {
        isQuit = false;
        // isLoading still true means a request or reload is pending and will carry on the loop now
        // that isQuit is false, so a second loop is not started.
        if (!isLoading)
        {
            loadData();
        }
        if (webview != null)
        {
            webview.resumeTimers();
        }
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // The view is destroyed and cleared here, so onDestroy has to cope with a null webview.
        super.onBackPressed();
        close();
        if (webview != null)
        {
            webview.destroy();
            webview = null;
        }
    }

    /**
     * 在Activity结束的时候销毁Web
     */
    @Override
    protected void onDestroy()
    {
        Log.i("AddTravel_chapters", "Destory");
        // removeAllViews detaches the view before it is destroyed; the null check below covers the
        // case where onBackPressed already destroyed it.
        web_container.removeAllViews();
        if (webview != null)
        {
            webview.destroy();
        }
        webview = null;
        web_container = null;
        setContentView(R.layout.null_layout);
        super.onDestroy();
        finish();
    }


    private void close()
    {
        // Set before the request so polling stops even if closeRadar fails; its callbacks only
        // log.
        isQuit = true;
        HttpRestClient.post("app/personLocation/closeRadar", new RequestParams(),
                new JsonHttpResponseHandler()
                {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                    {
                        if (response != null)
                        {
                            Log.i("清除", " ...   " + response.toString());
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse)
                    {
                        if (errorResponse != null)
                        {
                            Log.i("清楚位置errorResponse", " ...   " + errorResponse.toString());
                        }
                    }
                }
        );
    }
}
