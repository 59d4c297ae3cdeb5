/*
 * Bottom navigation bar. onCreateView inflates the bar and registers a global layout listener that
 * pins its height at 52dp. initBottomBar then wires four RectImageView tabs and a more checkbox.
 * When a tab reports a click through isChecked, the checkbox is unchecked, every tab is reset, the
 * clicked one is made active, and the host activity is told if it implements NavigationEvent. The
 * host activity must also implement CompoundButton.OnCheckedChangeListener, because it is cast to
 * that type to receive checkbox changes.
 */
package com.zalmevik.ui.frameModule;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.zalmevik.R;
import com.zalmevik.core.domain.ImageWithCheck;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 底部导航栏
 */
public class NavigationFragment extends ZalmeVikFragment implements View.OnClickListener, android.view.ViewTreeObserver.OnGlobalLayoutListener, ImageWithCheck.OnClickCallback {

    /**
     * In dp, not pixels; ContextFragment subtracts it when computing the center page height.
     */
    public static final int   height  = 52;  //52dp
    private RelativeLayout    rl;
    private View bottomBar;
    private int               lastIndex;
    private RectImageView     getCurrent;
    private CheckBox checkBok;
    /**
     * Filled in the order of function, so index 0 is the community tab.
     */
    private List<RectImageView> listOfRectImageView = new ArrayList();
    private int[]             function;

    /**
     * 接口定义个 导航事件
     */
    public interface NavigationEvent{
        /**
         * Host activities implement this to hear tab changes, after the fragment has already
         * updated the tab states.
         */
        void isChecked(ImageWithCheck imageWithCheck , boolean isChecked);
    }

    /**
     * 布局变化 -> 高度变为52dp
     */
    @Override
    public void onGlobalLayout() {
        // The listener is never removed, so this runs on every layout pass of the bar's view tree.
        int realHeight = dipToPixels(height);
        rl.getLayoutParams().height = realHeight;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        bottomBar = inflater.inflate(R.layout.main_pager_bottombar, container, false);
        rl = (RelativeLayout) bottomBar.findViewById(R.id.bottom_bar);
        rl.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.initBottomBar();

        return bottomBar;
    }

    /**
     * 初始化底部Bar
     */
    private void initBottomBar() {
        checkBok = (CheckBox) bottomBar.findViewById(R.id.bottomBar_more);
        RectImageView riv;
        // The order of these ids fixes the list order, and the first one becomes the tab that
        // starts active.
        function = new int[]{R.id.bottomBar_community, R.id.bottomBar_GPs,R.id.bottomBar_team, R.id.bottomBar_person};
        for (int mrectImageViewId : function) {
            riv = (RectImageView)bottomBar.findViewById(mrectImageViewId);
            riv.setOnClickCallBack(this);
            listOfRectImageView.add(riv);
        }

        listOfRectImageView.get(0).setIfActive(true);
        // Throws ClassCastException if the host activity does not implement
        // CompoundButton.OnCheckedChangeListener.
        checkBok.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) this.getActivity());
    }


    public List<RectImageView> getListOfRectImageView(){
        return listOfRectImageView;
    }


    /**
     * 重置所有Icon的状态
     */
    public void resetAllImageStatus(){
        // Clears every listed tab, so that the caller can then activate exactly one.
        for (RectImageView each : listOfRectImageView) {
            each.setIfActive(false);
        }
    };

    /**
     * 当点击事件发生时的回调
     *
     * @param imageWithCheck
     * @param isChecked
     */
    @Override
    public void isChecked(ImageWithCheck imageWithCheck, boolean isChecked) {
        checkBok.setChecked(false);//只要点击别的，+就要变
        resetAllImageStatus();
        // Resetting first and then activating the clicked view leaves only that tab active when it
        // is one of the four listed tabs.
        imageWithCheck.setIfActiveWithPauseClick(true);
        // Hosts that do not implement NavigationEvent are skipped, so no cast failure occurs.
        if (this.getActivity() instanceof NavigationEvent) {
            ((NavigationEvent) this.getActivity()).isChecked(imageWithCheck, isChecked);
        }
    }

    /**
     * 便于主类直接 设置选中事件
     *
     * @return
     */
    public CheckBox getCheckBok() {
        return checkBok;
    }


    @Override
    public void onClick(View v) {
        checkBok.setChecked(false);//只要点击别的，+就要变
    }
}
