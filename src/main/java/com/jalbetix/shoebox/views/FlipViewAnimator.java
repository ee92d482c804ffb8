package com.jalbetix.shoebox.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

import com.jalbetix.shoebox.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * A ViewAnimator that turns like a card: the shown face rotates away to its edge, then the next
 * face rotates in from the other edge. Each face shrinks a little and its fade_view (if it has
 * one) darkens while it is edge-on. With animation switched off the faces change at once.
 */
public class FlipViewAnimator extends ViewAnimator {
	private static final int HALF_FLIP_MS = 150;
	private static final float EDGE_SCALE = 0.9f;
	private static final float EDGE_FADE = 0.4f;
	// How far the eye is from a turning face, in dp (setCameraDistance takes pixels). The default is
	// so close that a wide card looms over the screen as it turns.
	private static final float CAMERA_DISTANCE_DP = 8000;

	private boolean animationEnabled = true;
	private Animator flip;

	public FlipViewAnimator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAnimationEnabled(boolean enabled) {
		animationEnabled = enabled;
	}

	public boolean isAnimating() {
		return flip != null;
	}

	/**
	 * Routed through setDisplayedChild here, as not every ViewAnimator (Robolectric's, for one)
	 * builds its showNext on it.
	 */
	@Override
	public void showNext() {
		setDisplayedChild(getDisplayedChild() + 1);
	}

	/**
	 * A flip still running is cut short first.
	 */
	@Override
	public void setDisplayedChild(int whichChild) {
		if (flip != null) {
			flip.cancel();
			flip = null;
		}
		int count = getChildCount();
		// The same wrap-around as ViewAnimator's.
		final int next = whichChild >= count ? 0 : whichChild < 0 ? count - 1 : whichChild;
		final View from = getCurrentView();
		if (!animationEnabled || from == null || next == getDisplayedChild()) {
			super.setDisplayedChild(next);
			return;
		}
		final View to = getChildAt(next);

		Animator out = turn(from, 0, 90, 1, EDGE_SCALE, 0, EDGE_FADE);
		final Animator in = turn(to, -90, 0, EDGE_SCALE, 1, EDGE_FADE, 0);
		out.addListener(new AnimatorListenerAdapter() {
			private boolean canceled;

			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (canceled) {
					return;
				}
				FlipViewAnimator.super.setDisplayedChild(next);
				// The face that went away is left flat for the next time it shows.
				from.setRotationY(0);
				from.setScaleX(1);
				from.setScaleY(1);
				flip = in;
				in.start();
			}
		});
		in.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				if (flip == in) {
					flip = null;
				}
			}
		});
		flip = out;
		out.start();
	}

	private Animator turn(View face, float fromAngle, float toAngle, float fromScale, float toScale,
			float fromFade, float toFade) {
		face.setCameraDistance(CAMERA_DISTANCE_DP * getResources().getDisplayMetrics().density);
		AnimatorSet set = new AnimatorSet();
		AnimatorSet.Builder builder = set.play(ObjectAnimator.ofFloat(face, "rotationY", fromAngle, toAngle))
				.with(ObjectAnimator.ofFloat(face, "scaleX", fromScale, toScale))
				.with(ObjectAnimator.ofFloat(face, "scaleY", fromScale, toScale));
		View fade = face.findViewById(R.id.fade_view);
		if (fade != null) {
			builder.with(ObjectAnimator.ofFloat(fade, "alpha", fromFade, toFade));
		}
		set.setDuration(HALF_FLIP_MS);
		return set;
	}
}
