package com.jalbetix.shoebox.viewing;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class UploadingListAdapter extends CursorAdapter {

	public UploadingListAdapter(Context context, Cursor c) {
		// As with UploadedListAdapter, a fresh cursor must be supplied; it does not requery.
		super(context, c, false);
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		return new UploadingListItemView(context, c);
	}

	@Override
	public void bindView(View view, Context context, Cursor c) {
		// This cast holds because newView only ever creates UploadingListItemView.
		((UploadingListItemView) view).updateView(context, c);
	}
}
