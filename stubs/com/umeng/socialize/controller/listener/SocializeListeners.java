package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.exception.SocializeException;

import java.util.Map;

/** Stand-in for Umeng socialize's listener interfaces (sign-in, user info, share). */
public class SocializeListeners {
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onError(SocializeException exception, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	public interface UMDataListener {
		void onStart();

		void onComplete(int status, Map<String, Object> info);
	}

	public interface SnsPostListener {
		void onStart();

		/**
		 * Umeng's SnsPostListener.onComplete also receives a SocializeEntity. This stub's version
		 * takes only the platform and eCode.
		 */
		void onComplete(SHARE_MEDIA platform, int eCode);
	}
}
