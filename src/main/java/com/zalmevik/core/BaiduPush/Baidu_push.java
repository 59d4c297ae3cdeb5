package com.zalmevik.core.BaiduPush;

import android.content.Context;
import android.util.Log;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.zalmevik.MainApplication;
import com.zalmevik.core.utils.Constant;
import com.zalmevik.core.utils.MysharedPre;
import com.zalmevik.core.utils.Utiles;

/**
 * The app's push receiver. On bind it stores the channel id in prefs "myShared" under
 * channelId_push and sends it to the server. MYkey holds the id stored before this bind, which the
 * server already has, so Utiles.SendPushId(context, false) skips sending an unchanged id.
 */
public class Baidu_push extends PushMessageReceiver {
	public static String MYkey = null;

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
		Log.i("Baidu_push", "onBind errorCode=" + errorCode + " channelId=" + channelId);
		if (errorCode == 0 && channelId != null) {
			MysharedPre share = new MysharedPre(context);
			MYkey = share.GetShared(Constant.BAIDU_PUSH_CHANNELID_NAME);
			share.SaveShared(Constant.BAIDU_PUSH_CHANNELID_NAME, channelId);
			MainApplication.getInstance().setPush_channelId(channelId);
			Utiles.SendPushId(context, false);
		}
	}
}
