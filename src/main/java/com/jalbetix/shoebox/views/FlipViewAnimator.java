package com.jalbetix.shoebox.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewAnimator;

public class FlipViewAnimator extends ViewAnimator {
	public FlipViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnimationEnabled(boolean enabled) {
	}

	public boolean isAnimating() {
		return false;
	}
}
