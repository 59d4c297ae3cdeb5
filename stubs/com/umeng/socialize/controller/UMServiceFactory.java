package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Umeng socialize's UMServiceFactory: one UMSocialService per descriptor. */
public class UMServiceFactory {
	private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

	public static synchronized UMSocialService getUMSocialService(String descriptor) {
		UMSocialService s = services.get(descriptor);
		if (s == null) services.put(descriptor, s = new UMSocialService());
		return s;
	}
}
