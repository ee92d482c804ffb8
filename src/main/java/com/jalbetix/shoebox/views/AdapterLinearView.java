package com.jalbetix.shoebox.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.widget.Adapter;
import android.widget.LinearLayout;

/**
 * A vertical layout that shows one view per item of its adapter and rebuilds them whenever the
 * adapter's data changes. Unlike a ListView it can sit inside another scrolling list.
 */
public class AdapterLinearView extends LinearLayout {
	private Adapter adapter;

	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			rebuild();
		}

		@Override
		public void onInvalidated() {
			rebuild();
		}
	};

	public AdapterLinearView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	/**
	 * A null adapter empties the view.
	 */
	public void setAdapter(Adapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		rebuild();
	}

	private void rebuild() {
		removeAllViews();
		if (adapter == null) {
			return;
		}
		for (int i = 0; i < adapter.getCount(); i++) {
			addView(adapter.getView(i, null, this));
		}
	}
}
