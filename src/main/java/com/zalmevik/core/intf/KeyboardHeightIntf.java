/*
 * Callback contract that hands an implementer a keyboard height as an int.
 */
package com.zalmevik.core.intf;

/**
 * 键盘高度回调接口
 */
public interface KeyboardHeightIntf {
    void getKeyboardHeightIntf(int keyboardHeight);
}
