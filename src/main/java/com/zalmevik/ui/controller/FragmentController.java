/*
 * Abstract base for controllers bound to one ZalmeVikActivity. Subclasses supply render, and the
 * base only stores the activity and an optional FragmentTransaction.
 */
package com.zalmevik.ui.controller;

import android.support.v4.app.FragmentTransaction;

import com.zalmevik.core.framework.ZalmeVikActivity;

public abstract class FragmentController {
	
	/**
	 * Stays null until setFragmentTransaction runs; nothing here creates or commits one, so
	 * callers must expect null.
	 */
	private FragmentTransaction fragmentTransaction = null;
	
	private ZalmeVikActivity zalmeVikActivity = null;
	
	/**
	 * Stores the activity through the overridable setter rather than assigning the field directly.
	 */
	public FragmentController(ZalmeVikActivity zalmeVikActivity) {
		this.setZalmeVikActivity(zalmeVikActivity);
	}
	
	/**
	 * 呈现视图的方法
	 */
	public abstract void render();

	public FragmentTransaction getFragmentTransaction() {
		return fragmentTransaction;
	}

	public void setFragmentTransaction(FragmentTransaction fragmentTransaction) {
		this.fragmentTransaction = fragmentTransaction;
	}

	public ZalmeVikActivity getZalmeVikActivity() {
		return zalmeVikActivity;
	}

	public void setZalmeVikActivity(ZalmeVikActivity zalmeVikActivity) {
		this.zalmeVikActivity = zalmeVikActivity;
	}

}
