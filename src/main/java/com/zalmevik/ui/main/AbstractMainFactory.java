/*
 * Abstract factory whose subclasses supply a ZalmeVikFragment for each of the title, display and
 * navigation modules.
 */
package com.zalmevik.ui.main;

import com.zalmevik.core.framework.ZalmeVikFragment;

public abstract class AbstractMainFactory {
        /*创建标题模块*/
        public abstract ZalmeVikFragment createTitleFragement();
        /*创建显示模块*/
        public abstract ZalmeVikFragment createContextFragement();
        /*创建导航模块*/
        public abstract ZalmeVikFragment createNavigationFragement();
}
