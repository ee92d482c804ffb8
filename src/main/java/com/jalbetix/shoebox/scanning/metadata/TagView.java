/*
 * Builds a horizontal, vertically centred strip from the tag_view layout and forwards taps on its
 * close button to the OnCloseListener set most recently. setPerson fills the name text and can be
 * called any time after construction.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.Person;

/**
 * A tagged person's name drawn over the photo, with a close control that reports to the
 * OnCloseListener.
 */
public class TagView extends LinearLayout {
	private TextView nameText;
	private OnCloseListener closeListener;

	public interface OnCloseListener {
		void onClick();
	}

	public TagView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.color.dark_shade);
		inflate(context, R.layout.tag_view, this);

		nameText = (TextView) findViewById(R.id.tag_name_text);
		findViewById(R.id.tag_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until setOnCloseListener is called, or after it is given null, taps on the close
				// button do nothing.
				if (closeListener != null) {
					closeListener.onClick();
				}
			}
		});
	}

	public void setPerson(Person person) {
		// A null person throws here, because its name is read directly.
		nameText.setText(person.name);
	}

	public void setOnCloseListener(OnCloseListener listener) {
		closeListener = listener;
	}
}
