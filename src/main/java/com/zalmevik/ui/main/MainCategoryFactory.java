/*
 * Eagerly created singleton implementation of AbstractMainFactory that returns a new
 * TitleFragment, ContextFragment or NavigationFragment on every call. Callers reach it only
 * through getInstance because the constructor is private.
 */
package com.zalmevik.ui.main;

import com.zalmevik.core.framework.ZalmeVikFragment;
import com.zalmevik.ui.frameModule.ContextFragment;
import com.zalmevik.ui.frameModule.NavigationFragment;
import com.zalmevik.ui.frameModule.TitleFragment;

public class MainCategoryFactory extends AbstractMainFactory {
    /**
     * Built during class initialisation, so getInstance never returns null and needs no locking.
     */
    private static AbstractMainFactory abstractMainFactory = new MainCategoryFactory();
    private MainCategoryFactory(){}
    public static AbstractMainFactory getInstance(){
        return abstractMainFactory;
    }
    //定制树子菜的标题模块
    @Override
    public ZalmeVikFragment createTitleFragement() {
        return new TitleFragment();
    }
    //定制树子菜的显示模块
    @Override
    public ZalmeVikFragment createContextFragement() {
        return new ContextFragment();
    }
    //定制树子菜的导航模块
    @Override
    public ZalmeVikFragment createNavigationFragement() {
        return new NavigationFragment();
    }
}
