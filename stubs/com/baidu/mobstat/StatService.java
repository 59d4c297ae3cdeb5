package com.baidu.mobstat;

import android.content.Context;

/** Stand-in for Baidu Mobile Statistics' StatService: no analytics server; page starts/ends are only counted. */
public class StatService {
	public static int pageStarts, pageEnds;

	public static void onPageStart(Context context, String pageName) {
		pageStarts++;
	}

	public static void onPageEnd(Context context, String pageName) {
		pageEnds++;
	}
}
