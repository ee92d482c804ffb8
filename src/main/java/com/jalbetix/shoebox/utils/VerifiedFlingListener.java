package com.jalbetix.shoebox.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

public abstract class VerifiedFlingListener extends GestureDetector.SimpleOnGestureListener {
	public enum Axis { HORIZONTAL, VERTICAL }

	public VerifiedFlingListener(Context context) {
	}

	public void setAxes(Axis axis) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	public abstract boolean onVerifiedFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
