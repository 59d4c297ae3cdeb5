/*
 * Callback interface with a single method, isFilled, that takes no arguments.
 */
package com.zalmevik.core.ext.widgets;

public interface UserDataFilledIntl {
    /**外部访问信息填充完整时的回调接口**/
    public void  isFilled();
}
