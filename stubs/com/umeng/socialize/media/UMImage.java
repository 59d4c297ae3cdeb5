package com.umeng.socialize.media;

import android.content.Context;

/** Stand-in for Umeng socialize's UMImage: the picture (by URL) attached to a share. */
public class UMImage {
	public final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}
}
