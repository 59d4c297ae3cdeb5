package com.umeng.socialize.exception;

/** Stand-in for Umeng socialize's SocializeException: an error reported to an auth listener. */
public class SocializeException extends RuntimeException {
	public SocializeException(String message) {
		super(message);
	}
}
