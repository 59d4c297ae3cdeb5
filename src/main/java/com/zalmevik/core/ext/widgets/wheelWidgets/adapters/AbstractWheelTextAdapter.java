/*
 * Builds wheel rows for WheelView from one layout resource, putting the text that subclasses
 * supply per index into a TextView. Items and empty placeholders share bind, so both reuse a
 * supplied convert view and use the same layout. Data-set observers are kept in a list through
 * register and unregister.
 */
package com.zalmevik.core.ext.widgets.wheelWidgets.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 文本滚轮适配器：每项从 itemResource 布局生成，把 getItemText 的文字放进 id 为 itemTextResource 的
 * TextView（为 0 时整个布局就是 TextView）。
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected int itemResourceId;
	protected int itemTextResourceId;
	private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		this.context = context;
		this.itemResourceId = itemResource;
		this.itemTextResourceId = itemTextResource;
		this.inflater = LayoutInflater.from(context);
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/** 第 index 项的文字 */
	protected abstract CharSequence getItemText(int index);

	/**
	 * The convert view is inflated only when none is given; otherwise the earlier row is rebound.
	 */
	private View bind(View convertView, ViewGroup parent, CharSequence text) {
		if (convertView == null) {
			convertView = inflater.inflate(itemResourceId, parent, false);
		}
		// An id of 0 means the inflated root itself must be the TextView; otherwise the cast
		// fails.
		TextView textView = (TextView) (itemTextResourceId == 0 ? convertView
				: convertView.findViewById(itemTextResourceId));
		textView.setText(text);
		return convertView;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		// Out-of-range indexes give null rather than a view.
		if (index < 0 || index >= getItemsCount()) {
			return null;
		}
		return bind(convertView, parent, getItemText(index));
	}

	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		// An empty item uses the same layout with "" as text, so padding rows above the first and
		// below the last item keep the row height.
		return bind(convertView, parent, "");
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}
}
