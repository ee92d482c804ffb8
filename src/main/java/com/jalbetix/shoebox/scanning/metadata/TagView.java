package com.jalbetix.shoebox.scanning.metadata;

import android.content.Context;
import android.widget.LinearLayout;

import com.jalbetix.shoebox.communication.Person;

public class TagView extends LinearLayout {
	public interface OnCloseListener {
		void onClick();
	}

	public TagView(Context context) {
		super(context);
	}

	public void setPerson(Person person) {
	}

	public void setOnCloseListener(OnCloseListener listener) {
	}
}
