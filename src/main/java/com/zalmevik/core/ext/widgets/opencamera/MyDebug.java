/*
 * Holds a constant flag, set to false, for debug logging.
 */
package com.zalmevik.core.ext.widgets.opencamera;

public class MyDebug {
	public final static boolean LOG = false;
}
