/*
 * Gives every RecyclerView item a bottom gap of space pixels and no other offset, so the gaps act
 * as dividers.
 */
package com.zalmevik.ui.activity.community.mAdapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 列表项间距：每项下方留 space 像素，作为分割线。
 */
public class CommentItemDecoration extends RecyclerView.ItemDecoration {

	private final int space;

	public CommentItemDecoration(int space) {
		this.space = space;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		outRect.bottom = space;
	}
}
