/*
 * Shows the signed-in user's profile page in a WebView built from local HTML and feeds it the
 * profile JSON fetched from "app/person/info". Data reaches the page only after two independent
 * events: the page calling onWebViewReady, which sets isReady, and a successful fetch, which
 * stores personHomeData; both paths call binddata, which pushes only when both hold, so they may
 * finish in either order. The page calls back into the JavascriptInterface methods to open other
 * screens, several of which pass the personId parsed by setPersonData. The fetch is repeated when
 * view state is restored and whenever the fragment is shown or hidden, and a failed fetch with an
 * error body opens the login screen.
 */
package com.zalmevik.ui.activity.person;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.NativeWebView;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.htmlNativeMethod.Js_Native;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mainpager_person extends ZalmeVikFragment implements View.OnClickListener {

    /**
     * Prefix for most log lines in this class.
     */
    private String Tag = "Mainpager_person  ";

    private View PersonPager;

    private FrameLayout webll;

    private NativeWebView webview;

    /**
     * Raw JSON text of the last successful profile response; null means "not loaded yet" and is
     * the gate binddata checks before pushing to the page.
     */
    private String personHomeData = null;

    /**
     * Set to true only by the page through onWebViewReady; nothing in this class sets it back to
     * false.
     */
    private boolean isReady = false;

    public  FragmentTransaction ft = null;
    /**
     * Stays 0 until setPersonData reads "id", so a bridge call that arrives before the first
     * response sends the id "0".
     */
    public int personId ;

    private TextView title;

    /**
     * Static, so its value is shared by every instance; onPause clears it and nothing here sets it
     * back to true.
     */
    public   static  boolean isFirstVisit = true;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        PersonPager = inflater.inflate(R.layout.person_pager, container, false);
        ft = getActivity().getSupportFragmentManager().beginTransaction();

        // InitView assigns title and webview, which setPersonData and binddata use once the
        // response is handled.
        initData();
        InitView();



        return PersonPager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("Mainpager_person", "Mainpager_person event onSaveInstanceState");
    }

    @Override
    public void onDestroyView() {
        Log.i("MainPager_person","onDestroyView");
        super.onDestroyView();
        // Removing the WebView from its container and nulling the field lets onViewStateRestored
        // see webview == null and build a fresh one for the new view hierarchy.
        if (webview != null) {
            webll.removeAllViews();
            webview = null;
        }
    }


    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // On a first creation onCreateView has already built the WebView, so only initData runs
        // here, which issues a second profile request after the one from onCreateView.
        if (webview == null) {
            InitView();
        }
        initData();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Parses personHomeData into the title text and personId. If the string is not JSON or lacks
     * "data", object or personData stays null and the next get call throws a NullPointerException, which
     * no catch here handles.
     */
    public synchronized void setPersonData () {
        String data = getPersonHomeData();
        if (data != null) {
            JSONObject object =null ;
            JSONObject  personData =null;
            try {
                object = new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                personData = object.getJSONObject("data");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String name = null;
            try {
                name = personData.getString("nickName");
                Log.i(Tag," 个人名字  "+name);
                // title is assigned in InitView, so this relies on InitView having run before the
                // response is parsed.
                title.setText(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                // If "id" is absent the exception is only printed and personId keeps its previous
                // value.
                personId = personData.getInt("id");
            } catch (JSONException e) {
                e.printStackTrace();
            }


        }
    }



    /**
     * Runs only when a persistence key exists. It clears personHomeData first, so binddata cannot
     * push the previous profile while this request is in flight.
     */
    private void initData() {
        String mkey  = MainApplication.getInstance().getPersistenceKey();
        if (mkey != null) {
            Log.i(Tag," 个人页面ID  "+mkey);
            setPersonHomeData(null);
            HttpRestClient.get("app/person/info", null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    Log.i(Tag, "拉取得数据  " + response.toString());
                    // The order matters: the text is stored first, setPersonData then reads it
                    // back through the getter, and binddata pushes it to the page if the page is
                    // already ready.
                    if (Utiles.ResponseIsSuccessd(response)) {
                        setPersonHomeData(response.toString());
                        setPersonData();
                        binddata();

                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // Only a failure that carries a JSON error body leads to the login screen; a
                    // failure without a body is ignored.
                    if (errorResponse != null) {
                        Log.i(Tag, "拉取得数据errorResponse  " + errorResponse.toString());
                        MainApplication.getInstance().setIsShowCommunity(true);
                        startActivity(new Intent(getActivity(),LoginPager.class));
                    }
                }
            });
        }

    }


    /**
     * Looks up the top bar views inside PersonPager, so it must run after onCreateView has
     * inflated the layout. INVISIBLE hides the back arrow but keeps its space in the bar.
     */
    private void InitView() {
        Log.i("个人开始初始化控件","----");
        RelativeLayout layout = (RelativeLayout)PersonPager.findViewById(R.id.person_top_bar);
        ImageView setting = (ImageView)PersonPager.findViewById(R.id.Main_person_setting);
        ImageView back = (ImageView)PersonPager.findViewById(R.id.back_top);
        back.setVisibility(View.INVISIBLE);
         title = (TextView)PersonPager.findViewById(R.id.Main_person_title);
        title.setVisibility(View.VISIBLE);

        title.setOnClickListener(this);
        setting.setOnClickListener(this);

        initWebView();
    }

    /**
     * Each call adds a new NativeWebView to webview_ll. The fragment is registered under the name
     * "android" before loading because a JavaScript interface is only exposed to pages loaded
     * after it is added.
     */
    private void initWebView() {
        Log.i("初始化了webview","");
        webll = (FrameLayout)PersonPager.findViewById(R.id.webview_ll);
        webview = new NativeWebView(getActivity());
        webll.addView(webview);
        webview.addJavascriptInterface(this, "android");
        webview.load("file://" + UpdateServices.localStoragePath + "/html/user_home.html");
    }

    @Override
    public void onPause() {
        Log.i(Tag,"person onPause");
        super.onPause();
        isFirstVisit = false;

    }

    @Override
    public void onDestroy() {
        Log.i("MainPager_person","onDestroy");
        // Only drops the reference; removing the view from its container is done in onDestroyView.
        if (webview != null) {
            webview = null;
        }
        super.onDestroy();
    }


    @Override
    public void onStart() {
        Log.i(Tag,"onStart");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(Tag,"onResume");
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i(Tag,"hidden  " + hidden);
        // When shown again, WebView timers are resumed and the profile is fetched again; when
        // hidden, the stored data is cleared and fetched again, but only while a WebView exists.
        if (!hidden) { //重新显示
            Log.i(Tag,"hidden 显示界面 ");
            if (webview != null) {
                webview.resumeTimers();
                }
            initData();

        } else {
            Log.i(Tag, "hidden隐藏界面 ");
            if (webview != null) {
                setPersonHomeData(null);
                initData();
            }
        }

    }

    @Override
    public void onClick(final View v) {
        // Only the settings icon has a case; any other id, including the title, falls through and
        // does nothing.
        switch (v.getId()) {
            case R.id.Main_person_setting:
                Intent intent = new Intent();
                intent.setClass(getActivity(),SettingPag.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(intent);
                break;
            default:
                break;

        }
    }

    /**
     * Called by the page's script once it is ready to receive data.
     */
    @JavascriptInterface
    public void onWebViewReady(final String parm) {
        Log.i(Tag,"浏览器完毕");
        isReady = true;
        binddata();
    }

    /**
     * Example: if the page reports ready first, isReady is true but the data is still null, so
     * nothing is sent; when the response arrives initData calls this again and the JSON is passed
     * to the page's BindData function. Any exception is printed and swallowed.
     */
    private void binddata() {
        try {
            Log.i(Tag," 浏览器状态 "+isReady+"  "+(this.getPersonHomeData()==null?"  homedata为空":" 不为空"));
            if (isReady && this.getPersonHomeData() != null) {
                Log.i(Tag, "我给阿明的数据  " + this.getPersonHomeData());
                if (webview != null) {
                    webview.callJs("BindData", this.getPersonHomeData());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void toCare(final String parm) {
        Log.i(Tag,"  "+parm);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine",true);
        bundle.putString("type","travel");
        bundle.putString("id",""+personId);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), Person_MyCare.class);
        startActivity(intent);
    }
    @JavascriptInterface
    public void toMyCare(final String parm) {
        Log.i(Tag," toMyCare");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine",true);
        bundle.putString("type","attention");
        bundle.putString("id",""+personId);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), Person_MyCare.class);
        startActivity(intent);
    }
    @JavascriptInterface
    public void editUserInfo(final String parm) {
        Log.i(Tag,  " editUserInfo "+parm);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine",true);

        intent.putExtras(bundle);
        intent.setClass(getActivity(), Person_EditUserInfo.class);
        startActivity(intent);

    }
    @JavascriptInterface
    public void toMyVermicelli(final String parm) {
        Log.i(Tag," toMyVermicelli "+parm);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine",true);
        bundle.putString("type","fans");
        bundle.putString("id",""+personId);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), Person_MyCare.class);
        startActivity(intent);
    }
    @JavascriptInterface
    public void toMyMessage(final String parm) {
        Log.i(Tag," toMyMessage "+parm);
        // The id comes from the page's JSON argument, not from personId.
        String id = Js_Native.getJSONString(parm,"id");
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("id",id);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), Person_MessageList.class);
        startActivity(intent);

    }
    @JavascriptInterface
    public void toMyTravelList(final String parm) {
        Log.i(Tag,  " toMyTravelList "+parm);
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isMine",true);
        intent.putExtras(bundle);
        intent.setClass(getActivity(), Person_TravelList.class);
        startActivity(intent);

    }
    @JavascriptInterface
    public void toMyTravel(final String parm) {
        Log.i(Tag," toMyTravel "+parm);
        String id = Js_Native.getJSONString(parm,"travelId");
        // A travelId of "" or "0" means there is no travel note, so a toast is shown and nothing
        // is opened.
        if (id.equals("") || id.equals("0") ) {
            Utiles.ShowToast(getActivity(),"您还没有游记");
            return ;
        }

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("id",id);
        bundle.putBoolean("isMine",true);
        intent.setClass(getActivity(), Person_UpData_articel.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    @JavascriptInterface
    public void toMyWorld(final String parm) {
        Log.i(Tag," toMyWorld "+parm);
        Utiles.ShowToast(getActivity(), "此功能还未开放，敬请期待！");
    }
    @JavascriptInterface
    public void toGonePosition(final String parm) {
        Log.i(Tag," toGonePosition");

        // Started through the host activity instead of the fragment, with no extras.
        getActivity().startActivity(new Intent(getActivity(),Person_myAllLocation.class));
    }
    @JavascriptInterface
    public void globalWorldTel(final String parm) {
        Log.i(Tag," globalWorldTel");
        Intent intent = new Intent();
        intent.setClass(getActivity(), Person_help_Call.class);
        startActivity(intent);
    }
    @JavascriptInterface
    public void toMyDownLoad(final String parm) {
        Log.i(Tag," toMyDownLoad");

        Intent intent = new Intent();
        intent.setClass(getActivity(), Person_myDownLoad.class);
        startActivity(intent);
    }

    public String getPersonHomeData() {
        return personHomeData;
    }

    /**
     * Passing null marks the profile as not loaded, which blocks binddata until the next
     * successful fetch.
     */
    public void setPersonHomeData(String personHomeData) {
        this.personHomeData = personHomeData;
    }


    @JavascriptInterface
    public void onLoadWebViewImages(final String parm) {
        Log.i(Tag," 个人中心首页  "+parm);
        try {
            JSONObject imageList = new JSONObject(parm);
            if (imageList != null) {
                JSONArray urlList = imageList.getJSONArray("imagelist");
                for (int n = 0; n < urlList.length() ; n++) {
                    String url = urlList.getString(n);
                    loadImage(url);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local path is only the path part of the URL, with host and query dropped, so a URL whose
     * path is /img/a.png is stored under "/img/a.png". A malformed URL is printed and skipped.
     */
    private void loadImage(String url){
        Log.i(Tag," 个人中心首页loadImage  "+url);
        try {
            Log.i("loadImage","loadImage url = " + url +",localpath="+new URL(url).getPath()  );
            HttpRestClient.persistenceImage(getActivity(),url,new URL(url).getPath(),webview);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

}
