/*
 * Holds one process-wide Subject, built when the class loads. getInstance returns that same object
 * to every caller, and the private constructor stops instances.
 */
package com.zalmevik.ui.controller.observer.factory;

import com.zalmevik.ui.controller.observer.Subject;
import com.zalmevik.ui.controller.observer.impl.ConcreteSubject;

/**
 * 观察者的消息处理中心雏形
 */
public class FragmentNSC {
	
	/**
	 * 采样观察器
	 */
	private static Subject subject = new ConcreteSubject();
	
	/**
	 * 封闭构造器
	 */
	private FragmentNSC() {}
	
	public static Subject getInstance() {
		return subject;
	}

}
