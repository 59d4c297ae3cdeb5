package com.zalmevik.core.service;

import android.app.Service;
import android.os.Environment;
import android.util.Log;

import java.io.File;

/**
 * Base class for services that need a storage directory. It chooses external storage when possible
 * and falls back to app-internal files.
 */
abstract class StorageService extends Service {
    /**应用目录**/
    public static final String APP_TAG ="app";

    /**SD卡**/
    public static final  String SD_CARD="sdCard";
    /**外置SD卡**/
    public static final  String EXTERNAL_SD_CARD = "externalSdCard";

    private static boolean isAvailable(){
        String state = Environment.getExternalStorageState();
        // Read-only media still counts as available, so callers must check isWritable as well.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    private static String getSdCardPath(){
        return Environment.getExternalStorageDirectory().getPath() + "/";
    }

    private static boolean isWritable(){
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getInternalCardPath(){
        return getFilesDir() + "/";
    }

    public String getStoragePath(){
        String path = getInternalCardPath();

            // External storage is used only when it is mounted read-write. Otherwise the internal
            // files dir is kept. Example: "<sdcard>/" + "app" gives "<sdcard>/app".
            if(isAvailable() && isWritable()){
                path = getSdCardPath();
            }

        // The result has no trailing slash, so callers append "/name".
        return path + APP_TAG;
    }


    public File getLocalUpdateFile(){
        Log.i("","localUpdateFile path = " + getStoragePath() + "/update.txt");

        return new File(getStoragePath() + "/update.txt");
    }




}
