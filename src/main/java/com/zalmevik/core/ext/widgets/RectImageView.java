package com.zalmevik.core.ext.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.zalmevik.core.domain.ImageWithCheck;

/**
 * 图片按钮：active / deactive 两张图取自 R.styleable.RectImageView（0 = active，1 = deactive），
 * 状态切换全部由 ImageWithCheck 完成。
 */
public class RectImageView extends ImageWithCheck {

	public RectImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
