/*
 * Hosts the app's main screen: up to four tab fragments in one container, a bottom navigation
 * fragment, and a More menu laid over a shadow frame. Bottom bar clicks arrive in isChecked, which
 * picks a tab index and calls showFragment. Without a login, the team and person tabs fall back to
 * tab 0 and open LoginPager. With a login, the team tab goes through checkTeam, which re-sends the
 * saved persistence key to the server and shows the tab only from the reply's callback. Static
 * fields let other code reach the running instance, and moreView keeps moreViewState in step with
 * the menu's visibility.
 */
package com.zalmevik;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.baidu.android.pushservice.PushManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.core.domain.ImageWithCheck;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.ext.widgets.opencamera.MainActivity;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.upAPP.UpdateManager;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;
import com.zalmevik.ui.activity.Map.Map_main;
import com.zalmevik.ui.activity.community.Mainpager_community;
import com.zalmevik.ui.activity.person.LoginPager;
import com.zalmevik.ui.activity.person.Mainpager_person;
import com.zalmevik.ui.activity.team.Mainpager_Team;
import com.zalmevik.ui.frameModule.MoreMenuView;
import com.zalmevik.ui.frameModule.NavigationFragment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主页面
 * 存放4个fragment
 * 一个悬浮的More选项
 * 一个底部导航条
 */
public class Main extends ZalmeVikActivity implements CompoundButton.OnCheckedChangeListener, NavigationFragment.NavigationEvent, ImageWithCheck.OnClickCallback, View.OnClickListener {
    /**
     * Set in the constructor to the newest Main; checkTeam and checkUserinfo build their HTTP
     * clients from it.
     */
    public static Activity activity = null;
    /**
     * Looked up in onCreate; isChecked, onClick, onBackPressed and onResume read its check box and
     * its list of tab images, whose positions 0 to 3 match the tab indexes.
     */
    public static NavigationFragment bottombar = null;//四个大按钮
    /**
     * Found by the first moreView call, which also makes this activity its click listener; being
     * static and set only while null, it keeps the view found by that call.
     */
    private static FrameLayout shawdowCover = null;
    public static int currentFragmentIndex = 0;

    /**
     * One-shot receiver for onActivityResult: when set, the next result goes to it instead of
     * super and the field is cleared.
     */
    public static ZalmeVikFragment qrFragment = null;//QR Fragment
    /**
     * Starts at -1 and changes only through setTeamsStatu; it is separate from the team status
     * MainApplication keeps in preferences.
     */
    private static int TEAMS_STATU = -1;
    /**
     * Keyed by tab index 0 to 3 (community, map, team, person). Static, so initFragment empties it
     * for each new Main: the fragments of an earlier Main belong to its fragment manager.
     */
    private static Map<Integer, ZalmeVikFragment> fragments = new HashMap<Integer, ZalmeVikFragment>();//fragment的map集合

    /**
     * Index of the tab last shown; showFragment writes it, and the tab handlers set it before
     * calling showFragment or checkTeam.
     */
    public static int currentIndex = -1;

    /**
     * Returned by getFragment, where dispatchKeyEvent sends the Enter key; only setFragment
     * assigns it.
     */
    private ZalmeVikFragment fragment;//当前使用的fragment

    private FragmentManager fragmentManager;//fragment管理器
    /**
     * Source of the persistence key for checkTeam and checkUserinfo; checkTeam may clear it, and
     * onDestroy clears user info from it.
     */
    private MysharedPre mysharedPre;

    /**
     * More菜单选项界面是否显示
     */
    private boolean moreViewState = false;
    private int teamID = -1;
    private String Tag = "Main----   ";
    /**
     * Turned false by the first onPause, so onResume skips its re-sync on the resume that follows
     * onCreate.
     */
    private boolean isFirstVisitor = true;
    private String lastKey = null;

    /**
     * Minimal fragment that inflates fragment_main; passing false keeps the inflater from
     * attaching the view, since the fragment manager attaches it.
     */
    public static class PlaceholderFragment extends ZalmeVikFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main, container, false);
        }
    }

    /**
     * Runs before onCreate, so Main.activity points at this instance as soon as it is constructed.
     */
    public Main() {
        activity = this;// 设置全局activity
    }

    public static int getCurrentIndex() {
        return currentIndex;
    }

    public static void setCurrentIndex(int currentIndex) {
        Main.currentIndex = currentIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Shares this screen's size with the camera activity through its static field.
        MainActivity.dm = getScreenSize();

        fragmentManager = getSupportFragmentManager();
        bottombar = (NavigationFragment) getSupportFragmentManager().findFragmentById
                (R.id.nali_bottomBar);

        PushManager.startWork(getApplicationContext(), 0, Utiles.getMetaValue(this, "api_key"));

        mysharedPre = new MysharedPre(this);

        // Must follow the fragmentManager assignment above, since initFragment adds tab 0 through
        // it.
        initFragment();

        final Bundle b = this.getIntent().getExtras();
        Handler handler = new Handler();

        Utiles.login(MainApplication.getInstance().getPersistenceKey(),this);

        // Set after initFragment has shown tab 0, so currentIndex reads 3 until a tab handler or
        // showFragment changes it.
        currentIndex = 3;
        Log.i(Tag,"本地版本：1.4");
        // Runs the update check each time this activity is created.
        UpdateManager updateManager = new UpdateManager(this);
        updateManager.checkUpdate();
        Log.i("Main---", "执行自动登陆");
    }

    //初始化fragments
    private void initFragment() {
        fragments.clear();
        // The flag is true only across this first add and show of tab 0, then reset below.
        Mainpager_community.isFirstVisit = true;//标记第一次启动
        Mainpager_community communityFragment = new Mainpager_community();
        fragments.put(0, communityFragment);
        // commitAllowingStateLoss lets the add go through even after state was saved; showFragment
        // then finds tab 0 in the map and shows it.
        fragmentManager.beginTransaction().add(R.id.Context_pager, fragments.get(0))
                .commitAllowingStateLoss();
        showFragment(0);
        Mainpager_community.isFirstVisit = false;//标记为非第一次启动
    }

    /**
     * Each case sets currentIndex first, and every path that ends in break closes the More menu
     * once more at the bottom; for example, tapping the map tab sets currentIndex to 1, shows tab
     * 1 and closes the menu twice.
     */
    @Override
    public void isChecked(ImageWithCheck view, boolean isChecked) {
        //切换checked的Fragment
        switch (view.getId()) {
            case R.id.bottomBar_community:
                currentIndex = 0;
                showFragment(0);
                moreView(false);
                break;
            case R.id.bottomBar_GPs:
                currentIndex = 1;
                showFragment(1);
                moreView(false);
                break;
            // Logged in, the tab appears only when checkTeam's request returns; logged out, tab 0
            // is shown, the bar images are reset with the team image off and the community image
            // on, and LoginPager opens over the last stacked activity.
            case R.id.bottomBar_team:
                currentIndex = 2;
                if (Utiles.checkLogin()){
                    checkTeam();
                }else {
                    currentIndex = 0;
                    showFragment(0);
                    moreView(false);
                    bottombar.resetAllImageStatus();
                    view.setIfActiveWithPauseClick(false);
                    ((RectImageView) bottombar.getListOfRectImageView().get(0)).setIfActiveWithPauseClick(true);
                    startActivity(new Intent(MainApplication.getLastStackActivity(), LoginPager.class));
                }
                break;
            case R.id.bottomBar_person:
                    // Set to 3 even for a fast repeat click, which reaches the return below
                    // without changing the shown tab or the menu.
                    currentIndex = 3;
                if(!Utiles.isFastClick()){
                    Log.i(Tag, "  个人");
                    if(Utiles.checkLogin()){
                        showFragment(3);
                        moreView(false);
                    }else{
                        currentIndex = 0;
                        showFragment(0);
                        moreView(false);
                        bottombar.resetAllImageStatus();
                        view.setIfActiveWithPauseClick(false);
                        ((RectImageView) bottombar.getListOfRectImageView().get(0)).setIfActiveWithPauseClick(true);
                        startActivity(new Intent(MainApplication.getLastStackActivity(), LoginPager.class));
                    }
                    moreView(false);
                    break;
                }
                return;
        }
        moreView(false);
    }
    //显示团队主页
    public void showTeamMainpage(){
        currentIndex = 2;
        if(Utiles.checkLogin()){
            checkTeam();
        }
    }
    /**
     * Does nothing unless a non-empty persistence key is saved; otherwise posts it as the
     * persistenceKey field of a JSON body, and on success stores the reply through
     * Utiles.analyzeUserinfo before showing tab 2 and then sending the push id.
     */
    public synchronized void checkTeam() {
        String key = mysharedPre.GetShared("persistenceKey");
        if (key != null && !"".equals(key)) {
            Log.i("userInfo ", "拿到用户开始登陆");
            JSONObject userkey = new JSONObject();
            try {
                userkey.put("persistenceKey", key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new HttpRestClient(activity).postJSON("app/account/login/key", userkey.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    Log.i("userInfo", " 请求完毕  " + response.toString());
                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.analyzeUserinfo(response);
                        showFragment(2);
                        moreView(false);
                        Utiles.SendPushId(Main.this, false);//向服务器发送pushId
                    }
                }

                // A failure that carries a JSON body still shows tab 2; when the server refused the
                // key (not a server error) it also wipes all saved preferences. A failure with no
                // body does nothing at all.
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    //登陆不成功
                    if (errorResponse != null) {
                        showFragment(2);
                        moreView(false);
                        if (statusCode < 500)
                            mysharedPre.clear();
                        Log.i("userInfo  ", "登陆不成功");
                        Log.i("Login is insucessful. ", "errorResponse  " + errorResponse);
                    }
                }
            });
        }
    }
    /**
     * Same key login as checkTeam, but it shows tab 3 and, on a failure with a JSON body, keeps
     * the saved preferences.
     */
    public void checkUserinfo() {
        String key = mysharedPre.GetShared("persistenceKey");
        if (key != null && !"".equals(key)) {
            Log.i("userInfo ", "拿到用户开始登陆");
            JSONObject userkey = new JSONObject();
            try {
                userkey.put("persistenceKey", key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new HttpRestClient(activity).postJSON("app/account/login/key", userkey.toString(), new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {

                    if (Utiles.ResponseIsSuccessd(response)) {
                        Utiles.analyzeUserinfo(response);
                        showFragment(3);
                        moreView(false);
                        Utiles.SendPushId(Main.this, false);//向服务器发送pushId
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    //登陆不成功
                    if (errorResponse != null) {
                        showFragment(3);
                        moreView(false);
                        Log.i("userInfo  ", "登陆不成功");
                        Log.i("Login is insucessful. ", "errorResponse  " + errorResponse);
                    }
                }
            });
        }
    }
    /**
     * Hides every visible fragment, each in its own transaction, then shows the one at index; tabs
     * 1 to 3 are created and added on first use, and later calls show the kept instance. For
     * example, the first showFragment(2) adds a new Mainpager_Team to Context_pager; a second call
     * finds it in the map and shows it.
     */
    public void showFragment(int index) {
        Log.i("showFragment", "showFragment = " + index);
        setCurrentIndex(index);
        //隐藏所有可见的Fragment
        Map.Entry<Integer, ZalmeVikFragment> entry;
        for (Iterator<Map.Entry<Integer, ZalmeVikFragment>> iterator = fragments.entrySet().iterator(); iterator.hasNext(); ) {
            entry = iterator.next();
            if (entry.getValue().isVisible())
                try {
                    // Exceptions from the commit are ignored, so one failing hide stops neither
                    // the other hides nor the show below.
                    fragmentManager.beginTransaction().hide(entry.getValue()).commit();
                } catch (Exception e) {

                }
        }

        // Each key holds a fixed tab type, so a fragment of another type under that key would
        // throw ClassCastException here.
        Mainpager_community communityFragment = (Mainpager_community) fragments.get(0);
        Map_main mapFragment = (Map_main) fragments.get(1);
        Mainpager_Team teamFragment = (Mainpager_Team) fragments.get(2);
        Mainpager_person personFragment = (Mainpager_person) fragments.get(3);


        if (fragments.get(index) == null) {
            switch (index) {
                case 0:break;
                case 1:
                    mapFragment = new Map_main();
                    fragments.put(1, mapFragment);
                    break;
                case 2:
                    teamFragment = new Mainpager_Team();
                    fragments.put(2, teamFragment);
                    break;
                case 3:
                    personFragment = new Mainpager_person();
                    fragments.put(3, personFragment);
                    break;
            }
            fragmentManager.beginTransaction().add(R.id.Context_pager, fragments.get(index)).commit();
        } else {
            try {
                fragmentManager.beginTransaction().show(fragments.get(index)).commit();
            } catch (Exception e) {

            }
            // Called directly, so the fragment is told it is visible again even when the show
            // commit above threw.
            fragments.get(index).onHiddenChanged(false);
        }
        currentIndex = index;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // A tap on the shadow closes the menu by toggling the bottom bar's check box rather
            // than by calling moreView, so the box's checked state flips with it.
            case R.id.occupying_moreVIew://背后阴影，点了关闭Menu
                if (isMoreViewState()) {
                    bottombar.getCheckBok().toggle();
                }
                break;
        }

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //显示MoreView
        moreView(isChecked);
    }

    /**
     * 1、覆盖阴影上添加 morefragment
     * 2、show
     */
    public void moreView(Boolean isChecked) {
        //关闭左上方的Top列表
        ((Mainpager_community) fragments.get(0)).CloseTopLeft();
        // The line above casts tab 0 and calls into it, so it must already exist from
        // initFragment; the shadow frame is looked up only on the first call.
        if (shawdowCover == null) {
            shawdowCover = (FrameLayout) findViewById(R.id.occupying_moreVIew);
            shawdowCover.setOnClickListener(this);
        }
        //添加morefragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A new MoreMenuView replaces the frame's content on every call, for opening or closing;
        // the frame's visibility and the show or hide in the same transaction follow isChecked.
        MoreMenuView moreview = new MoreMenuView();
        transaction.replace(R.id.occupying_moreVIew, moreview);
        transaction.setCustomAnimations(R.anim.anim_push_bottom_in, R.anim.anim_push_bottom_out);
        if (isChecked) {
            findViewById(R.id.occupying_moreVIew).setVisibility(View.VISIBLE);
            transaction.show(moreview);
        } else {
            findViewById(R.id.occupying_moreVIew).setVisibility(View.GONE);
            transaction.hide(moreview);
        }
        // Allowing state loss lets the menu close even after state was saved; moreViewState is
        // then set to match, and onBackPressed and onClick read it.
        transaction.commitAllowingStateLoss();
        moreViewState = isChecked;
    }

    @Override
    public void onBackPressed() {

        // Back closes an open More menu by unchecking the bar's check box; with the menu closed it
        // ends the whole process through System.exit(0) instead of finishing the activity.
        if (isMoreViewState()) {
            bottombar.getCheckBok().setChecked(false);
        } else {
            System.exit(0);
        }
    }

    /**
     * hide NavigationFragment
     */
    public void hideBottomBar() {
        // The bar is looked up by id on each call rather than read from the static bottombar
        // field; showBottomBar does the same.
        NavigationFragment nf = (NavigationFragment) getSupportFragmentManager().findFragmentById
                (R.id.nali_bottomBar);
        fragmentManager.beginTransaction().hide(nf).commitAllowingStateLoss();
    }

    /**
     * show NavigationFragment
     */
    public void showBottomBar() {
        NavigationFragment nf = (NavigationFragment) getSupportFragmentManager().findFragmentById
                (R.id.nali_bottomBar);
        fragmentManager.beginTransaction().show(nf).commitAllowingStateLoss();
    }



    public boolean isMoreViewState() {
        return moreViewState;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag = false;
        Log.i("Main Key ", "KeyEvent " + event);
        // The Enter key goes only to the current fragment, and only if that fragment implements
        // CenterClickEvent. It never reaches super, and false is returned.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            flag = false;
            if (getFragment() instanceof CenterClickEvent)
                ((CenterClickEvent) getFragment()).centerClickEvent();
        } else
            flag = super.dispatchKeyEvent(event);
        return flag;
    }

    @Override
    protected void onDestroy() {
        Log.i("Main", "main onDestroy");
        // Saved user info is cleared when this activity is destroyed, but not when a
        // configuration change re-creates it.
        if (!isChangingConfigurations())
            mysharedPre.clearUserinfo();
        super.onDestroy();
    }

    public static int getTeamsStatu() {
        return TEAMS_STATU;
    }

    public static void setTeamsStatu(int teamsStatu) {
        TEAMS_STATU = teamsStatu;
    }

    /**
     * 隔离点击事件接口
     */
    public interface CenterClickEvent {
        /**
         * Implemented by fragments that handle the Enter key; dispatchKeyEvent calls it on the
         * fragment held by getFragment.
         */
        public void centerClickEvent();
    }

    public ZalmeVikFragment getFragment() {
        return fragment;
    }

    public void setFragment(ZalmeVikFragment fragment) {
        this.fragment = fragment;
    }

    public void showConmunity(){
        currentIndex = 0;
        showFragment(0);
    }
    public void showCommunity(){
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A pending qrFragment takes the result instead of the activity and is then cleared, so it
        // receives only one result.
        if(qrFragment!=null){
            qrFragment.onActivityResult(requestCode, resultCode, data);
            qrFragment =null;
        }else{
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later resumes re-sync the shown tab with the bar's checked image.
        if(!isFirstVisitor){
            // Logged out while the person image is checked: fall back to community and make image
            // 0 the only active image.
            if(MainApplication.getInstance().getPersistenceKey()==null&&((RectImageView)bottombar.getListOfRectImageView().get(3)).isChecked()){
                Log.i("enter main","yes");
                lastKey = MainApplication.getInstance().getPersistenceKey();
                showConmunity();
                bottombar.resetAllImageStatus();
                ((RectImageView) bottombar.getListOfRectImageView().get(0)).setIfActive(true);
            }else{
                Log.i("enter main","no");
                // Shows the tab of the first checked image in order 0 to 3; if none is checked,
                // nothing changes.
                if (((RectImageView)bottombar.getListOfRectImageView().get(0)).isChecked()){
                    showConmunity();
                }else if (((RectImageView)bottombar.getListOfRectImageView().get(1)).isChecked()){
                    showFragment(1);
                }else if (((RectImageView)bottombar.getListOfRectImageView().get(2)).isChecked()){
                    showFragment(2);
                }else if (((RectImageView)bottombar.getListOfRectImageView().get(3)).isChecked()){
                    showFragment(3);
                }
                lastKey = MainApplication.getInstance().getPersistenceKey();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks that the activity has been paused once, which enables the re-sync in onResume.
        isFirstVisitor = false;
    }
}
