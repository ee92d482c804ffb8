/*
 * Image view that remembers where the last touch landed. On a click, while taps are enabled, it
 * maps that view point back into bitmap coordinates through the inverse of the image matrix and
 * hands the result to the listener. The coordinates come from DOWN and MOVE events, which arrive
 * before the UP that triggers the click. When face display is on, it draws a dashed white circle
 * around each detected face with enough confidence, mapping the face geometry from bitmap space
 * into view space with the image matrix.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.jalbetix.shoebox.utils.Util;

public class DetailsImageView extends ImageView {

	@SuppressWarnings("unused")
	private static final String TAG = DetailsImageView.class.getSimpleName();
	/**
	 * Scratch point that getMidPoint refills for each face drawn.
	 */
	private PointF midpoint = new PointF();
	private FaceDetector.Face[] faces;
	private Paint circlePaint;
	private Paint textPaint;
	private DetailsImageViewListener listener;
	private float touchLastX, touchLastY;
	private boolean tapEnabled;
	private DashPathEffect dashPath;
	private boolean showFaces;

	public DetailsImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);	

		// Dashes of 20 px on and 10 px off, starting 1 px into the pattern.
		dashPath = new DashPathEffect(new float[] {20, 10}, 1);

		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setPathEffect(dashPath);
		circlePaint.setColor(Color.WHITE);
		
		this.textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(Util.dpToPx(getContext(), 13));
		
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tapEnabled) {
					float[] point = new float[2];
					point[0] = touchLastX;
					point[1] = touchLastY;
					
					// Inverting the image matrix turns view coordinates back into bitmap pixels.
					// For example, with a scale of 0.5, a touch at (100, 40) maps to (200, 80). If
					// the matrix cannot be inverted, the new matrix stays identity and the point
					// passes through unchanged.
					Matrix inverse = new Matrix();
					getImageMatrix().invert(inverse);

					Util.matrixMapPoints(inverse, point);
					
					if (listener != null) {
						listener.touched(point);
					}
				}
			}
		});
	}
	
	public boolean isTapEnabled() {
		return tapEnabled;
	}
	
	public void setTapEnabled(boolean enabled) {
		tapEnabled = enabled;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Not supported in the layout editor
		if (!isInEditMode() && showFaces) {
			// Map transform to the bitmap image to account for scaled images
			Matrix m = this.getImageMatrix();
			
			// Draw circles around detected faces
			if (this.faces != null) {			
				for (FaceDetector.Face f : this.faces) {
					// Null slots in the array are skipped, as are faces with confidence of 0.4 or
					// less.
					if (f != null && f.confidence() > 0.4f) {
						f.getMidPoint(midpoint);
			
						float eyesDistance = f.eyesDistance();
						
						// A second point, one eye distance away on the diagonal, is mapped along
						// with the midpoint so that the x gap between them gives the eye distance
						// at view scale.
						float[] pointsArray = new float[4];
						pointsArray[0] = midpoint.x;
						pointsArray[1] = midpoint.y;
						pointsArray[2] = midpoint.x + eyesDistance;
						pointsArray[3] = midpoint.y + eyesDistance;

						Util.matrixMapPoints(m, pointsArray);

						// The radius is twice the scaled eye distance. For example, eyes 40 px
						// apart in the bitmap at scale 0.5 give a 20 px distance and a 40 px
						// radius.
						canvas.drawCircle(pointsArray[0], pointsArray[1], (pointsArray[2] - pointsArray[0]) * 2, circlePaint);
					}
				}
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			touchLastX = event.getX();
			touchLastY = event.getY();
		}
		
		// Handing the event on to ImageView keeps the click listener firing.
		return super.onTouchEvent(event);
	}

	public void setFaces(FaceDetector.Face[] faces) {
		this.faces = faces;
		invalidate();
	}
	
	public void setListener(DetailsImageViewListener listener) {
		this.listener = listener;
	}
	
	public void setShowFaces(boolean showFaces) {
		this.showFaces = showFaces;
		invalidate();
	}
	
	public interface DetailsImageViewListener {
		void touched(float[] bitmapPoint);
	}
}
