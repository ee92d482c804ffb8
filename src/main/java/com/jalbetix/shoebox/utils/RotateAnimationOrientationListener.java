/*
 * Reads the device orientation sensor, snaps each reading to a negated multiple of 90 degrees and,
 * when that angle changes, gives the listener a 200 ms linear RotateAnimation centred on the view.
 * The animation runs from the previous snapped angle to the new one. currentOrientation holds the
 * last snapped angle between callbacks and starts at 0.
 */
package com.jalbetix.shoebox.utils;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

/**
 * An OrientationEventListener that notifies a RotateListener when the device has been
 * moved to a new orientation, via an Animation.
 *
 */
public class RotateAnimationOrientationListener extends OrientationEventListener {
	private RotateListener listener;
    private int currentOrientation = 0;

    /**
     * Receives each built animation; applying it to a view is left to the implementer.
     */
    public interface RotateListener {
    	void applyRotation(RotateAnimation anim);
    }

    public RotateAnimationOrientationListener(Context context, RotateListener listener) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        this.listener = listener;
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN) {
            return;  // we can't really do anything here
        }
		// Rounds to the nearest quarter turn, offset by 90 and negated. For example, a reading of
		// 0 gives round(-1) = -1, so -(90 - 90) = 0. A reading of 100 gives round(0.11) = 0, so
		// -90. A reading of 350 gives round(2.89) = 3, so -360.
		int newOrientation = -(90 + Math.round((orientation - 90)/90f) * 90);
        if ((newOrientation - currentOrientation)%360 != 0) {
            RotateAnimation rotateAnimation = new RotateAnimation(currentOrientation, newOrientation,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF,
                0.5f);
            // Keeps the view at the end angle after the animation finishes instead of snapping
            // back.
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setInterpolator(new LinearInterpolator());

            int duration = 200;
            rotateAnimation.setDuration(duration);
            rotateAnimation.setStartTime(0);

            listener.applyRotation(rotateAnimation);
        }
        currentOrientation = newOrientation;
    }
 }
