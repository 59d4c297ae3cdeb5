package com.umeng.socialize.bean;

/** Stand-in for Umeng socialize's SHARE_MEDIA: the platforms, whose toString is the platform's short name ("weixin", "qq", "sina"). */
public enum SHARE_MEDIA {
	WEIXIN("weixin"), WEIXIN_CIRCLE("weixin_circle"), QQ("qq"), SINA("sina");

	private final String name;

	SHARE_MEDIA(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
