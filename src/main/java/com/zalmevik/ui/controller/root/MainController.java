/*
 * Main-screen controller: the activity passed in is stored by FragmentController. The static
 * fields fetch the shared main factory and the single Subject from FragmentNSC once, when the
 * class loads. render has an empty body.
 */
package com.zalmevik.ui.controller.root;

import com.zalmevik.core.framework.ZalmeVikActivity;
import com.zalmevik.ui.controller.FragmentController;
import com.zalmevik.ui.controller.observer.Subject;
import com.zalmevik.ui.controller.observer.factory.FragmentNSC;
import com.zalmevik.ui.main.AbstractMainFactory;
import com.zalmevik.ui.main.MainCategoryFactory;

/**
 * 主界面控制器
 */
public class MainController extends FragmentController {
	
	/**
	 * Activity主类的抽象工厂
	 */
	private static AbstractMainFactory abstractMainFactory = MainCategoryFactory.getInstance();
	
	/**
	 * Fragment注册中心
	 */
	private static Subject subject = FragmentNSC.getInstance();

	/**
	 * Hands the activity to the base, which keeps it for getZalmeVikActivity.
	 */
	public MainController(ZalmeVikActivity zalmeVikActivity) {
		super(zalmeVikActivity);
	}
	
	@Override
	public void render() {
	}

}
