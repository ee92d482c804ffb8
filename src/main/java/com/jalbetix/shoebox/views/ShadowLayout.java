package com.jalbetix.shoebox.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ShadowLayout extends FrameLayout {
	public ShadowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShadowDepth(float depth) {
	}
}
