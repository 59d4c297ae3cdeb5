/*
 * Provides an ImageView with an active and a deactive drawable and shows one of them according to
 * the checked flag. The attribute constructor reads both drawables from the RectImageView
 * styleable and fails if either is absent. Code can change the state through setIfActive,
 * setIfActiveWithPauseClick or toggle. A user click refreshes the image and, when a callback is
 * registered, marks the view active and reports it.
 */
package com.zalmevik.core.domain;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zalmevik.R;

/**
 * 图片按钮基类
 * <p/>
 * 除了图片按钮基本属性，新增两个状态图片 activeDrawable、deactiveDrawable，
 * 支持 active、deactive 两种状态。
 * <p/>
 * 抽象类，每个扩展继承时，在xml中设置两个drawable属性。
 */
public abstract class ImageWithCheck extends ImageView {
    // 在 setIfActiveWithPauseClick() 设置状态期间为 true

    public boolean pauseClick = false;

    /**
     * When null, clicks only redraw the current image and leave checked unchanged.
     */
    private OnClickCallback onClickCallback = null;


    /**
     * 是否被点击
     */
    protected boolean checked = false;

    protected Drawable activeDrawable = null;

    protected Drawable deactiveDrawable = null;


    /**
     * No drawables are set on this path, so the initial image is null until both drawables are set
     * and setIfActive is called.
     */
    protected ImageWithCheck(Context context) {
        super(context);
        setImageDrawable(getCurrentDrawable());
    }

    protected ImageWithCheck(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs,
                R.styleable.RectImageView);
        // Styleable index 0 supplies the active drawable and index 1 the deactive one, and each is
        // required.
        Drawable checkedDrawable = ta.getDrawable(0);
        if (checkedDrawable == null) {
            throw new RuntimeException("active drawable resouces is null");
        } else {
            activeDrawable = checkedDrawable;
        }
        Drawable nonCheckedDrawable = ta.getDrawable(1);
        if (nonCheckedDrawable == null) {
            throw new RuntimeException("deactive drawable resouces is null");
        } else {
            setDeactiveDrawable(nonCheckedDrawable);
        }
        // Recycled only after both drawables are read, because the TypedArray must not be used
        // afterwards.
        ta.recycle();
        setImageDrawable(getCurrentDrawable());
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The image is first redrawn for the old state, and setIfActive(true) then
                // switches it to active. For example, an unchecked view shows deactive, then
                // active, and the callback receives (this, true).
                setImageDrawable(getCurrentDrawable());
                if (onClickCallback != null) {
                    setIfActive(true);
                    onClickCallback.isChecked(getImageWithCheck(),
                            isChecked());

                }
            }
        });

    }

    /**
     * @return the checked
     */
    public boolean isChecked() {
        return checked;
    }

    /**
     * @param checked 设置控件样式（初始设置）
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public ImageWithCheck getImageWithCheck() {
        return this;
    }

    public void setOnClickCallBack(OnClickCallback onClickCallback) {
        this.onClickCallback = onClickCallback;
    }


    protected Drawable getCurrentDrawable() {
        // Either result may be null if the matching drawable was never set.
        return isChecked() ? getActiveDrawable() : getDeactiveDrawable();
    }

    /**
     * 通过代码设置 控件样式，设置期间 pauseClick 为 true。
     *
     * @param isActive
     */
    public void setIfActiveWithPauseClick(boolean isActive) {
        // The lock serializes concurrent calls. pauseClick is true only between the state change's
        // start and end, so a reader during that window can tell the change came from code.
        synchronized (this) {
            pauseClick = true;
            setChecked(isActive);
            setImageDrawable(getCurrentDrawable());
            pauseClick = false;
        }
    }

    /**
     * 通过代码设置 控件样式。
     *
     * @param isActive
     */
    public void setIfActive(boolean isActive) {
        setChecked(isActive);
        setImageDrawable(getCurrentDrawable());
    }

    /**
     * 切换选中状态（不更新图片）
     */

    public void toggle() {
        // Call setIfActive or setImageDrawable(getCurrentDrawable()) afterwards to make the image
        // match the new state.
        setChecked(!isChecked());
    }

    /**
     * @return the deactiveDrawable
     */
    public Drawable getDeactiveDrawable() {
        return deactiveDrawable;
    }

    /**
     * @param deactiveDrawable the deactiveDrawable to set
     */
    public void setDeactiveDrawable(Drawable deactiveDrawable) {
        this.deactiveDrawable = deactiveDrawable;
    }

    /**
     * @return the activeDrawable
     */
    public Drawable getActiveDrawable() {
        return activeDrawable;
    }

    /**
     * @param activeDrawable the activeDrawable to set
     */
    public void setActiveDrawable(Drawable activeDrawable) {
        this.activeDrawable = activeDrawable;
    }

    /**
     * As called from the click listener, isActive is always true.
     */
    public interface OnClickCallback {
        public void isChecked(ImageWithCheck ivChecked, boolean isActive);
    }

}
