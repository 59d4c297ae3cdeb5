/*
 * Mutable holder for a single Toast reference, null until assigned.
 */
package com.zalmevik.core.ext.widgets.opencamera;

import android.widget.Toast;

public class ToastBoxer {
	public Toast toast = null;
}
