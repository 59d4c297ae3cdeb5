/*
 * Checks for an app update: an asynchronous GET of the update file yields a JSON object. Only when
 * versionCode and apkUrl are both present and isNewer ranks the server version above the local one
 * does the dialog appear. Choosing download hands apkUrl to whatever app handles the URL; nothing
 * is downloaded here.
 */
package com.zalmevik.core.upAPP;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.zalmevik.core.config.SystemConfig;
import com.zalmevik.core.ext.widgets.dialog.AlertDialog;
import com.zalmevik.core.io.network.HttpRestClient;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Reads versionCode and apkUrl from the update server's update.txt; when that version is newer than
 * Native_APPversionCode it offers to open apkUrl for download.
 */
public class UpdateManager {
    private static final String Tag = "UpdateManager";
    private Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    public void checkUpdate() {
        HttpRestClient.getClient().get(SystemConfig.getUpdateFileUrl(), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The null fallback means a missing key gives null, so a response lacking either
                // field shows no dialog.
                String versionCode = response.optString("versionCode", null);
                String apkUrl = response.optString("apkUrl", null);
                Log.i(Tag, "服务器版本：" + versionCode);
                if (versionCode != null && apkUrl != null
                        && isNewer(versionCode, HttpRestClient.Native_APPversionCode)) {
                    showNoticeDialog(versionCode, apkUrl);
                }
            }
        });
    }

    /** Compares dotted versions part by part as numbers, e.g. 1.10 is newer than 1.4. */
    static boolean isNewer(String server, String local) {
        // Versions are split on dots, the shorter one is padded with 0, and the first differing
        // part decides. "2.0" vs "2" compares 2 = 2 and 0 = 0, so it gives false. Each part must
        // be a decimal integer, or parseInt throws NumberFormatException.
        String[] s = server.trim().split("\\.");
        String[] l = local.trim().split("\\.");
        for (int i = 0; i < Math.max(s.length, l.length); i++) {
            int a = i < s.length ? Integer.parseInt(s[i]) : 0;
            int b = i < l.length ? Integer.parseInt(l[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    private void showNoticeDialog(String versionCode, final String apkUrl) {
        new AlertDialog(context).builder().setTitle("版本更新")
                .setMsg("发现新版本 " + versionCode + "，是否下载更新？")
                .setPositiveButton("下载", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The download is left to the app that handles apkUrl.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)));
                    }
                }).setNegativeButton("以后再说", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }
}
