/*
 * Cursor adapter that builds one UploadedListItemView per row and gives each new row the shared
 * flip listener. On reuse it rebinds the existing row to the cursor's current position. Automatic
 * requery is off through the false flag.
 */
package com.jalbetix.shoebox.viewing;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

public class UploadedListAdapter extends CursorAdapter {
	private UploadedListItemView.FlipListener listener;
	
	public UploadedListAdapter(Context context, Cursor c, UploadedListItemView.FlipListener listener) {
		super(context, c, false);
		this.listener = listener;
	}
	
	@Override
	public View newView(Context context, Cursor c, ViewGroup parent) {
		UploadedListItemView view = new UploadedListItemView(context, c);
		view.setFlipListener(listener);
		return view;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor c) {
		UploadedListItemView uploadedItemView = ((UploadedListItemView)view);
		uploadedItemView.updateView(context, c);
	}
}
