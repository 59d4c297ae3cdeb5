package com.zalmevik.core.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.zalmevik.core.config.SystemConfig;
import com.zalmevik.core.io.network.HttpRestClient;
import com.zalmevik.core.utils.AssetCopyer;
import com.zalmevik.core.utils.DownloadStorage;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.ui.activity.guide.Welcome;

import java.io.File;
import java.io.IOException;

/**
 * app启动时后台处理服务
 */
public class UpdateServices extends StorageService {
    private static final String TAG = "UpdateServices";

    private HttpRestClient httpRestClient = null;
    private IBinder binder = new LocalBinder();
    private Intent finishBroadcast = null;
    public static String localStoragePath;
    public  static String KEY_localStoragePath="localStoragePath";
    public  HttpRestClient getHttpRestClient() {
        return httpRestClient;
    }

    public  void setHttpRestClient(HttpRestClient httpRestClient) {
        this.httpRestClient = httpRestClient;
    }


    public class LocalBinder extends Binder {
        UpdateServices getService() {
            return UpdateServices.this;
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public  static  String getLocalStoragePath() {
        return localStoragePath;
    }



    private void init() {
        // Must run before setLocalStoragePath, which uses this intent to broadcast.
        finishBroadcast = new Intent();
    }


    private void sendFinishBroadcast(){
        finishBroadcast.setAction(Welcome.FINISH);
        sendBroadcast(finishBroadcast);
    }

    public void setLocalStoragePath(String localStoragePath) {
        // The Welcome.FINISH broadcast is sent before the static path is assigned. Receivers that
        // read getLocalStoragePath right away may still see the previous value.
        sendFinishBroadcast();

        // Writes the static field, so the path is shared through getLocalStoragePath across the
        // process.
        this.localStoragePath = localStoragePath;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "updataServices--onCreate");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "onStart");
        super.onStart(intent, startId);
    }

    public boolean IsWiFiConnected() {
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = conManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Reports only the Wi-Fi network's state. Being connected over mobile data returns false.
        return networkInfo.isConnected();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.i(TAG, "onStartCommand");

        DownloadStorage downloadStorage = new DownloadStorage(UpdateServices.this);
        // A null value means no earlier run has stored the marker. After the first run an empty
        // string is saved, which is non-null.
        String validateStr = downloadStorage.get(DownloadStorage.KEY_FIRSTLOAD);
        httpRestClient = new HttpRestClient(this);
        Log.i("", "SystemConfig.getUpdateFileUrl()=" + SystemConfig.getUpdateFileUrl());
        init();

        setLocalStoragePath(getStoragePath());

        //第一次启动
        if (validateStr == null) {

            Log.i("", "SystemConfig.getUpdateFileUrl()UpdateServices.localStoragePath=" + UpdateServices.localStoragePath);
            File dirOfDocuments = new File(UpdateServices.localStoragePath);
            // Bundled assets are copied only when the directory is missing. An existing directory
            // is left untouched, even if it is incomplete.
            if (dirOfDocuments.exists()) {


            } else {
                HttpRestClient.makeDir(dirOfDocuments);
                try {
                    AssetCopyer assetCopyer = new AssetCopyer(UpdateServices.this, UpdateServices.localStoragePath + "/");
                    assetCopyer.copy();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Saved even if the asset copy failed, so the copy is not retried on later starts.
            downloadStorage.save(DownloadStorage.KEY_FIRSTLOAD, "");


        } else {

            // The update file is downloaded only on later starts, and only over Wi-Fi.
            if (IsWiFiConnected()) {
                httpRestClient.downloadFile(SystemConfig.getUpdateFileUrl(), getLocalUpdateFile());
            }

        }

        final MysharedPre mysharedPre = new MysharedPre(getApplicationContext());
       mysharedPre.SaveShared(KEY_localStoragePath, UpdateServices.getLocalStoragePath());


        // The .nomedia file keeps the media scanner from indexing this directory. If the file
        // already exists, createNewFile just returns false.
        File file = new File(UpdateServices.localStoragePath + "/.nomedia");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // START_STICKY lets the system recreate the service after it is killed. The intent may
        // then be null, which this method does not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();

    }

}
