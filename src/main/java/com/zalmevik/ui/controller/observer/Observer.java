/*
 * Callback for observers: update receives the message string passed when a subject notifies.
 */
package com.zalmevik.ui.controller.observer;

public interface Observer {
	
	/**
	 * 观察对象变更时触发事件
	 */
	public void update(String message);

}
