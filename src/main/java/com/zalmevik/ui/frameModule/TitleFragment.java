/*
 * Top title bar. onCreateView inflates the bar and registers a layout listener that sets its
 * height to 67dp minus the status bar. initView then finds the menu and search icons and the title
 * text. Clicks on either icon go to the host activity when it implements TitleBarOnClickListener.
 * setTitle and setIcoVis let other code change the title text and show or hide both icons.
 */
package com.zalmevik.ui.frameModule;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalmevik.R;
import com.zalmevik.core.ext.widgets.RectImageView;
import com.zalmevik.core.framework.ZalmeVikFragment;

/**
 * 上面的标题栏
 */
public class TitleFragment extends ZalmeVikFragment implements ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {
    private View               titleBar;
    private RectImageView      menu, search;
    /**
     * Static, so it points at the TextView of the most recently created TitleFragment view, and
     * setTitle on any instance writes to that one.
     */
    public static TextView title;
    private RelativeLayout     rl = null;
    /**
     * In dp, public and not final, so changing it alters both this bar's size and
     * ContextFragment's computed height.
     */
    public static int     height = 67;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        titleBar = inflater.inflate(R.layout.main_title_bar, container, false);
        rl = (RelativeLayout) titleBar.findViewById(R.id.title_bar);
        rl.getViewTreeObserver().addOnGlobalLayoutListener(this);
        this.initView();
        return titleBar;
    }

    /**
     * 布局变化 -> 高度变为67dp减去状态栏高度
     */
    @Override
    public void onGlobalLayout() {
        // Example: if dipToPixels(67) gives 201 and the status bar is 75 pixels, the bar becomes
        // 126 pixels high.
        int realHeight = dipToPixels(height) - getStatusBarHeight();
        rl.getLayoutParams().height = realHeight;
    }

    /**
     * 标题栏视图初始化(菜单 搜索 图标)
     */
    public void initView() {
        menu = (RectImageView) titleBar.findViewById(R.id.TopBar_recommend);
        search = (RectImageView) titleBar.findViewById(R.id.TopBar_search);
        title = (TextView)titleBar.findViewById(R.id.TopBar_title);
        // The title starts with this fixed text until setTitle replaces it.
        title.setText("那里精选");

        menu.setOnClickListener(this);
        search.setOnClickListener(this);
    }

    /**
     * 标题栏的监听回调
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        // A host that does not implement the interface simply gets no click, and no
        // ClassCastException is thrown.
        if (this.getActivity() instanceof TitleBarOnClickListener) {
            ((TitleBarOnClickListener) this.getActivity()).onTitleClick(v);
        }
    }
    public void setTitle(String text){
        Log.i("titleFragment","设置了title  "+text);
        // Throws NullPointerException if no view has been created yet, since title is set only in
        // initView.
        title.setText(text);
    }
    /**
     * INVISIBLE, unlike GONE, keeps the icons' space in the layout.
     */
    public void setIcoVis(boolean hide){
        if(hide){
            menu.setVisibility(View.INVISIBLE);
            search.setVisibility(View.INVISIBLE);
        }else{
            menu.setVisibility(View.VISIBLE);
            search.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 标题栏点击事件接口
     */
    public interface TitleBarOnClickListener {
        /**
         * Receives the clicked View, whose id tells TopBar_recommend apart from TopBar_search.
         */
        public void onTitleClick(View v);
    }
}
