package com.zalmevik.core.utils;

import android.content.Context;
import android.content.res.AssetManager;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the app's bundled assets (the web pages) into a storage folder, keeping their relative
 * paths, so they can be loaded and later updated from there.
 */
public class AssetCopyer {

    private AssetManager assets;
    private String destDir;

    public AssetCopyer(Context context, String destDir) {
        this.assets = context.getAssets();
        this.destDir = destDir;
    }

    public void copy() throws IOException {
        copy("");
    }

    private void copy(String path) throws IOException {
        String[] names = assets.list(path);
        if (names != null && names.length > 0) {
            for (String name : names) {
                copy(path.length() == 0 ? name : path + "/" + name);
            }
        } else if (path.length() > 0) {
            InputStream in = assets.open(path);
            try {
                FileUtils.copyInputStreamToFile(in, new File(destDir + path));
            } finally {
                in.close();
            }
        }
    }
}
