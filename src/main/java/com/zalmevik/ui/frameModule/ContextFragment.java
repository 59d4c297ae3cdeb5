/*
 * Inflates the main center page and sizes its height to the space the bars leave: screen height
 * minus the title bar, the status bar and the bottom bar.
 */
package com.zalmevik.ui.frameModule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalmevik.R;
import com.zalmevik.core.framework.ZalmeVikFragment;

/**
 * 主内容  +   ListView的Head
 */
public class ContextFragment extends ZalmeVikFragment {

    private View mCenterPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflating with a null parent drops the layout root's own params, so the params set below
        // decide the size.
        mCenterPager = inflater.inflate(R.layout.main_pager_center, null);
        // The height of 100 is overwritten below before the params are set on the view.
        ViewGroup.LayoutParams paramz  = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100);
        paramz.height = this.getHeight();
        mCenterPager.setLayoutParams(paramz);
        return mCenterPager;
    }
    /**
     * 计算高度
     * @return
     */
    private int getHeight() {
        // Example: if dipToPixels gives 201 for the title and 156 for the bar, on a 1920-pixel
        // screen with a 75-pixel status bar the result is 1920 - 201 - 75 - 156 = 1488.
        Float result = new Float(getScreenSize().y - dipToPixels(TitleFragment.height) - this.getStatusBarHeight() - dipToPixels(NavigationFragment.height));
        return result.intValue();
    }

    /**
     * Every message is ignored.
     */
    @Override
    public void update(String string) {
    }

}
