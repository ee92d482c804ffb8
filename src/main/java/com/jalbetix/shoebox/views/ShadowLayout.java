package com.jalbetix.shoebox.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a soft shadow behind each visible child, following the child's scale
 * and translation. The depth (0 = none, 1 = full) sets how far the shadow spreads and drops and how
 * dark it is; PhotoViewActivity animates it as "shadowDepth". The layout pads itself so the full
 * shadow fits inside it.
 */
public class ShadowLayout extends FrameLayout {
	private static final float MAX_SPREAD_DP = 10;
	private static final float MAX_DROP_DP = 6;
	private static final int MAX_ALPHA = 160;
	// The shadow is drawn as this many rings, each larger and fainter than the one inside it.
	private static final int RINGS = 8;

	private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF childRect = new RectF();
	private final RectF rect = new RectF();
	private final float maxSpread;
	private final float maxDrop;
	private float shadowDepth = 1;

	public ShadowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		maxSpread = MAX_SPREAD_DP * density;
		maxDrop = MAX_DROP_DP * density;
		shadowPaint.setColor(Color.BLACK);
		int room = (int) Math.ceil(maxSpread + maxDrop);
		setPadding(room, room, room, room);
	}

	public void setShadowDepth(float depth) {
		shadowDepth = Math.max(0, Math.min(1, depth));
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (shadowDepth > 0) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == VISIBLE && child.getWidth() > 0 && child.getHeight() > 0) {
					drawShadow(canvas, child);
				}
			}
		}
		super.dispatchDraw(canvas);
	}

	private void drawShadow(Canvas canvas, View child) {
		float spread = maxSpread * shadowDepth;
		float drop = maxDrop * shadowDepth;
		int ringAlpha = (int) (MAX_ALPHA * shadowDepth / RINGS);
		shadowPaint.setAlpha(Math.max(1, ringAlpha));
		// The child's own matrix holds the scale and translation an animation gives it.
		childRect.set(0, 0, child.getWidth(), child.getHeight());
		child.getMatrix().mapRect(childRect);
		childRect.offset(child.getLeft(), child.getTop() + drop);
		for (int ring = RINGS; ring >= 1; ring--) {
			float grow = spread * ring / RINGS;
			rect.set(childRect);
			rect.inset(-grow, -grow);
			// The rings overlap, so the shadow is darkest next to the child and fades outwards.
			canvas.drawRoundRect(rect, grow, grow, shadowPaint);
		}
	}
}
