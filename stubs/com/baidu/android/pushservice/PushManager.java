package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * Stand-in for Baidu push's PushManager. There is no push service: startWork binds at once and
 * sends the bind result as a broadcast (action PushMessageReceiver.ACTION_RECEIVE, limited to the
 * app's package) that PushMessageReceiver turns into onBind. The ids are deterministic: derived
 * from the api key and the app's package name, so the same app and key always get the same channel.
 */
public class PushManager {
	private static int requests;

	public static void startWork(Context context, int loginType, String apiKey) {
		String seed = apiKey + "/" + context.getPackageName();
		Intent intent = new Intent(PushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", "bind");
		intent.putExtra("error_code", 0);
		intent.putExtra("app_id", id("app/" + apiKey));
		intent.putExtra("user_id", id("user/" + seed));
		intent.putExtra("channel_id", id("channel/" + seed));
		intent.putExtra("request_id", String.valueOf(++requests));
		context.sendBroadcast(intent);
	}

	private static String id(String seed) {
		return Long.toString(UUID.nameUUIDFromBytes(seed.getBytes()).getMostSignificantBits() & Long.MAX_VALUE);
	}
}
