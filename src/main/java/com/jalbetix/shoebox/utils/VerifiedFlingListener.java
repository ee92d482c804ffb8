package com.jalbetix.shoebox.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Passes a fling on to onVerifiedFling only when it runs mostly along the axis set, further than
 * the touch slop and faster than the minimum fling velocity, in the direction it moved.
 */
public abstract class VerifiedFlingListener extends GestureDetector.SimpleOnGestureListener {
	public enum Axis { HORIZONTAL, VERTICAL }

	private final int minDistance;
	private final int minVelocity;
	private Axis axis = Axis.HORIZONTAL;

	public VerifiedFlingListener(Context context) {
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minDistance = configuration.getScaledTouchSlop();
		minVelocity = configuration.getScaledMinimumFlingVelocity();
	}

	public void setAxes(Axis axis) {
		this.axis = axis;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The detector may give no down event when it missed the start of the gesture.
		if (e1 == null || e2 == null) {
			return false;
		}
		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();
		boolean verified;
		if (axis == Axis.HORIZONTAL) {
			verified = isFling(dx, velocityX, dy);
		} else {
			verified = isFling(dy, velocityY, dx);
		}
		return verified && onVerifiedFling(e1, e2, velocityX, velocityY);
	}

	private boolean isFling(float distance, float velocity, float crossDistance) {
		return Math.abs(distance) > minDistance
				&& Math.abs(velocity) > minVelocity
				&& Math.abs(distance) > Math.abs(crossDistance)
				&& distance * velocity > 0;
	}

	public abstract boolean onVerifiedFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
