/*
 * Launch screen that starts background services, then either shows a swipeable guide or leads into
 * the main screen after a delay. onCreate starts the location and update services, schedules
 * location polling, and registers a receiver that onDestroy unregisters. When the
 * shared-preference flag asks for the guide, four image pages fill a ViewPager, and a tap on the
 * last page opens Main. Otherwise a stored first-load value makes enterAPPMain run after 3000 ms.
 * enterAPPMain clears a cached image folder, then either runs the first login with a saved key or
 * opens Main directly.
 */
package com.zalmevik.ui.activity.guide;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.zalmevik.Main;
import com.zalmevik.MainApplication;
import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.service.NaliLocationService;
import com.zalmevik.core.service.UpdateServices;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.PollingUtils;
import com.zalmevik.core.utils.Utiles;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Welcome extends ZalmeVikActivity {

    /**
     * Static, so every instance shares it; onPause sets it to false, so it stays true only until
     * some instance of this screen first pauses.
     */
    public static boolean isFirst = true;
    public static Activity activity;
    /**
     * Set in onCreate to the newest instance, and nothing here clears it afterwards.
     */
    public static Welcome welcome;
    /**
     * Action string for the only broadcast that the receiver's filter accepts.
     */
    public static String FINISH = "ok";
    /**
     * Used for two services: startUpdateService fills it first, and onCreate then overwrites it,
     * so afterwards it holds the location-service intent.
     */
    private Intent intentService = null;
    private UITimeReceiver receiver;
    private ViewPager viewPager;
    /**
     * Guide pages in swipe order, one ImageView for each entry of imgArray.
     */
    private List<View> imges = new ArrayList<View>();
    private int[] imgArray = {
            R.drawable.guide01,
            R.drawable.guide02,
            R.drawable.guide03,
            R.drawable.guide04
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        isFirst = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns false when context is null or there is no active network; otherwise the result is
     * whether the active network is available.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFullScreen();
        setContentView(R.layout.welcome);
        welcome = this;
        MysharedPre share = new MysharedPre(this);

        String iemi = (String) Utiles.getPhoneInfo(this).get("IMEI");// 获取机器识别码
        Log.i("手机识别码", " : " + iemi);
        // The location service is started here and again below with an equal intent; starting a
        // running service again only delivers another start command to it.
        startService(new Intent(getApplicationContext(), NaliLocationService.class));
        // Passes 60 and the service's action to PollingUtils so the location service keeps being
        // run instead of running just once.
        PollingUtils.startPollingService(this, 60,
                NaliLocationService.class, NaliLocationService.ACTION);
        // 注册广播
        registerBroadcastReceiver();
        // Runs before the location intent is assigned below, which is why intentService does not
        // end up holding the update-service intent.
        startUpdateService();
        intentService = new Intent(getApplicationContext(), NaliLocationService.class);
        startService(intentService);
        // When the guide is skipped, the app moves on only if a first-load value is stored; with
        // no value, nothing in this method leaves the screen.
        if (share.getWelcomeisShow()) {
            initWelComeImg();
        } else {
            String firstLoad = new DownloadStorage(this).get(DownloadStorage.KEY_FIRSTLOAD);
            if (firstLoad != null) {
                Handler handler = new Handler();
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        enterAPPMain();
                    }
                };
                // Waits 3000 ms, so the launch layout stays up for three seconds before
                // enterAPPMain runs.
                handler.postDelayed(r, 3000);
            }
        }
    }

    /**
     * Inflates one welcom_img layout per drawable and adds only its ImageView to the page list.
     * With four drawables, pages 0 to 3 are built, and only index 3 gets the listener that leaves
     * the guide.
     */
    private void initWelComeImg() {
        viewPager = (ViewPager) findViewById(R.id.welcome_viewPager);
        for (int i = 0; i < imgArray.length; i++) {
            LayoutInflater inflate = null;
            inflate = LayoutInflater.from(this);
            View view = inflate.inflate(R.layout.welcom_img, null);
            ImageView imgv = (ImageView) view.findViewById(R.id.welcome_ImgV);
            imgv.setBackgroundResource(imgArray[i]);
            imges.add(imgv);
            if (i == imgArray.length - 1) {
                imgv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the last page opens Main with CLEAR_TOP, finishes this screen,
                        // then writes the preference through setWelcomeNotShow(false).
                        Intent intent = new Intent(Welcome.this, Main.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        MysharedPre share = new MysharedPre(Welcome.this);
                        share.setWelcomeNotShow(false);
                    }
                });
            }
        }
        // The adapter receives the list that was just filled, so every page has to be added before
        // this point.
        WelcomeAdapter adapter = new WelcomeAdapter(imges);
        viewPager.setAdapter(adapter);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                viewPager.setVisibility(View.VISIBLE);
            }
        };
        // The pager is made visible 3000 ms after setup, the same delay the non-guide path uses.
        handler.postDelayed(r, 3000);
    }

    /**
     * 开启服务
     */
    private void startUpdateService() {
        intentService = new Intent(getApplicationContext(), UpdateServices.class);
        startService(intentService);
    }

    /**
     * 组册广播接收器
     */
    private void registerBroadcastReceiver() {
        // Paired with unregisterReceiver in onDestroy; without that pairing the registration would
        // outlive the activity.
        receiver = new UITimeReceiver();
        IntentFilter filter = new IntentFilter(FINISH);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Relies on onCreate having registered the receiver, because unregistering a receiver that
        // was never registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * 进入应用主页面
     */
    public void enterAPPMain() {
        // When isFastClick returns true, the whole method does nothing.
        if (!Utiles.isFastClick()) {
            try {
                // Deletes the cached dropImg folder under the update service's storage path before
                // leaving; any exception is printed and ignored, so navigation still goes ahead.
                String sdPath = UpdateServices.localStoragePath + "/dropImg";
                File file = new File(sdPath);
                if (file.exists()) {
                    HttpRestClient.deleteDir(file);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Being offline, or online without a saved key, both open Main with CLEAR_TOP and
            // finish this screen. Only the online case with a key goes through
            // Utiles.loginAtFirst, which receives this activity, and this method does not finish
            // it.
            if (isNetworkConnected(this)) {
                if (MainApplication.getInstance().getPersistenceKeyAtFirst(this) != null) {
                    Utiles.loginAtFirst(
                            MainApplication.getInstance().getPersistenceKeyAtFirst(this),
                            Welcome.this);
                } else {
                    Intent intent = new Intent(this, Main.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            } else {
                Intent intent = new Intent(this, Main.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }
    }

    //广播体
    public class UITimeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (FINISH.equals(action)) {
            }
        }
    }
}
