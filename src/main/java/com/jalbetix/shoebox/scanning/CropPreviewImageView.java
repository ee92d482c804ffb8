/*
 * Draws the user's crop quadrangle over the scaled scan as a dashed outline with a ringed handle
 * at each corner, and lets a finger drag any corner. Corners are kept normalized to [0,1] of the
 * scaled bitmap from ScanStorage. onDraw maps them to bitmap pixels and then through the image
 * matrix to view pixels, while onTouchEvent runs the inverse mapping. A drag moves the chosen
 * PointF inside the quadrangle in place, fetches a magnified preview from CropUtils and places the
 * magnifier beside the finger. The quadrangle and both magnifier views must be set before a loaded
 * image is drawn or touched.
 */
package com.jalbetix.shoebox.scanning;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.animation.AnimatorProxy;
import com.jalbetix.shoebox.utils.Util;

/**
 * Displays a circle at the four corners of the cropping area the user selects,
 * and allows the user to touch any of the four corners and adjust it.
 */
public class CropPreviewImageView extends ImageView {
    // Maximum distance (in normalized image space) from a corner for a touch to select it
    private static final float THRESHOLD = 0.2f;
    private static final float CIRCLE_RADIUS_DP = 6f;
    /**
     * Gap in dp between the finger and the near edge of the magnifier. It is converted to pixels
     * in the constructor because the conversion needs a Context.
     */
    private static final float MARGIN_TO_FINGER_DP = 105f;
    private final int MARGIN_TO_FINGER;

    private static final String TAG = CropPreviewImageView.class.getSimpleName();

    private Quadrangle quadrangle;
    private Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint blackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint linesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DashPathEffect dashPath = new DashPathEffect(new float[]{20, 10}, 1);
    private Path path = new Path();

    /**
     * The corner being dragged. It is the very PointF held by quadrangle, so setting it moves the
     * crop corner directly. It is reset to null when a gesture ends, and while it is null, move
     * events do nothing.
     */
    private PointF selectedPoint;
    /**
     * Corner and touch positions captured at ACTION_DOWN, both normalized. Moves add the finger's
     * offset from originalTouch to originalQuadrangleCorner, so the corner keeps its distance from
     * the finger instead of jumping under it.
     */
    private PointF originalQuadrangleCorner;
    private PointF originalTouch;

    private boolean croppingEnabled = true;

    private final float CIRCLE_RADIUS = Util.dpToPx(getContext(), CIRCLE_RADIUS_DP);
    /**
     * One pixel wider than CIRCLE_RADIUS. The black circle drawn at this radius shows as a thin
     * dark ring around the white handle.
     */
    private final float CIRCLE_BORDER_RADIUS= CIRCLE_RADIUS + 1f ;

    private CropPreviewMagnifierView magnifierView;
    private View magnifierViewWrapper;

    public CropPreviewImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        MARGIN_TO_FINGER = Util.dpToPx(ctx, MARGIN_TO_FINGER_DP);
    }

    public Quadrangle getCropQuadrangle() {
        return quadrangle;
    }

    /**
     * Keeps the reference, not a copy, so drags change the caller's Quadrangle too.
     */
    public void setCropQuadrangle(Quadrangle quadrangle) {
        this.quadrangle = quadrangle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        // Draw circles at 4 corner points

        Bitmap image = ScanStorage.getCurrentUpload().getScaledImage();
        // With no bitmap, or with cropping disabled, only the image is shown, with no outline or
        // handles.
        if (image == null || !croppingEnabled) {
            return;
        }

        whitePaint.setARGB(255, 255, 255, 255);
        blackPaint.setARGB(255, 0, 0, 0);
        linesPaint.setARGB(255, 255, 255, 255);
        linesPaint.setStrokeWidth(1.5f);
        linesPaint.setPathEffect(dashPath);
        linesPaint.setStyle(Paint.Style.STROKE);

        // Map the normalized corner points to view coordinates
        Quadrangle tempQ = quadrangle.scale(image.getWidth(), image.getHeight());
        Log.d("tempQ", tempQ.toString() + "width: " + ScanStorage.getCurrentUpload().getScaledImage().getWidth() + "height:" + ScanStorage.getCurrentUpload().getScaledImage().getHeight());

        // tempQ is in bitmap pixels, and the image matrix then maps it to view pixels. For
        // example, corner (0.5, 0.25) on a 1000x800 bitmap becomes (500, 200) before the matrix
        // applies the view's scale and offset.
        Matrix m = getImageMatrix();
        Quadrangle scaledQ = tempQ.transformMatrix(m);

        Log.d("scaledQ", scaledQ.toString() + "width: " + this.getWidth() + "height:" + this.getHeight());

        // draw the dashed outline on the preview
        path.reset();
        path.moveTo(scaledQ.topLeft.x, scaledQ.topLeft.y);

        // Edges run top-left, top-right, bottom-right, bottom-left and back, so the outline
        // follows the perimeter; following the flat array order instead would make the edges
        // cross.
        drawLine(canvas, scaledQ.topLeft.x, scaledQ.topLeft.y, scaledQ.topRight.x, scaledQ.topRight.y, linesPaint);
        drawLine(canvas, scaledQ.topRight.x, scaledQ.topRight.y, scaledQ.bottomRight.x, scaledQ.bottomRight.y, linesPaint);
        drawLine(canvas, scaledQ.bottomRight.x, scaledQ.bottomRight.y, scaledQ.bottomLeft.x, scaledQ.bottomLeft.y, linesPaint);
        drawLine(canvas, scaledQ.bottomLeft.x, scaledQ.bottomLeft.y, scaledQ.topLeft.x, scaledQ.topLeft.y, linesPaint);

        // All black circles go first so that the smaller white circles cover their centres,
        // leaving 1 px rings.
        canvas.drawCircle(scaledQ.topLeft.x, scaledQ.topLeft.y, CIRCLE_BORDER_RADIUS, blackPaint);
        canvas.drawCircle(scaledQ.topRight.x, scaledQ.topRight.y, CIRCLE_BORDER_RADIUS, blackPaint);
        canvas.drawCircle(scaledQ.bottomRight.x, scaledQ.bottomRight.y, CIRCLE_BORDER_RADIUS, blackPaint);
        canvas.drawCircle(scaledQ.bottomLeft.x, scaledQ.bottomLeft.y, CIRCLE_BORDER_RADIUS, blackPaint);
        canvas.drawCircle(scaledQ.topLeft.x, scaledQ.topLeft.y, CIRCLE_RADIUS, whitePaint);
        canvas.drawCircle(scaledQ.topRight.x, scaledQ.topRight.y, CIRCLE_RADIUS, whitePaint);
        canvas.drawCircle(scaledQ.bottomRight.x, scaledQ.bottomRight.y, CIRCLE_RADIUS, whitePaint);
        canvas.drawCircle(scaledQ.bottomLeft.x, scaledQ.bottomLeft.y, CIRCLE_RADIUS, whitePaint);
    }

    /**
     * Each edge is drawn as its own reset path, so the dash pattern restarts at every corner, and
     * the path field is reused instead of allocating in onDraw.
     */
    private void drawLine(Canvas canvas, float startX, float startY, float stopX, float stopY, Paint paint) {

        path.reset();
        path.moveTo(startX, startY);
        path.lineTo(stopX, stopY);
        canvas.drawPath(path, paint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Without a scaled bitmap the touch is not consumed, so the rest of the gesture goes
        // elsewhere.
        Bitmap image = ScanStorage.getCurrentUpload().getScaledImage();
        if (image == null) {
            return false;
        }

        // transform X, Y points to cropping space
        float[] points = new float[]{event.getX(), event.getY()};
        // Inverting the image matrix turns view pixels into bitmap pixels, undoing the mapping
        // onDraw applies. Dividing by the bitmap size then gives normalized coordinates.
        Matrix m = new Matrix();
        this.getImageMatrix().invert(m);
        Util.matrixMapPoints(m, points);
        float x = points[0] / image.getWidth();
        float y = points[1] / image.getHeight();
        // A touch outside the image, for example at x = -0.1 on a margin, is pinned to the nearest
        // edge, 0.
        x = Math.max(0, Math.min(1, x));
        y = Math.max(0, Math.min(1, y));

        // Check where the touch started out.
        // If one of the corner points are close, use that for dragging ...
        float currentDist;
        float closestDist = Float.POSITIVE_INFINITY;
        // Returning true at the end consumes the gesture, so the later move and up events reach
        // this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Start dragging
                if ( !croppingEnabled ) {
                    // Returning false on the down event declines the whole gesture while cropping
                    // is disabled.
                    return false;
                }
                originalTouch = new PointF(x, y);
                // Picks the corner with the smallest Manhattan distance within THRESHOLD. For a
                // touch at (0.2, 0.15), top-left at (0.1, 0.1) gives 0.1 + 0.05 = 0.15 and
                // qualifies, while a corner at (0.9, 0.9) gives 1.45 and is skipped. On a tie the
                // earlier corner in iteration order is kept.
                for (PointF point : quadrangle) {
                    currentDist = Math.abs(point.x - x) + Math.abs(point.y - y);
                    if (currentDist > THRESHOLD) {
                        continue;
                    }
                    if (currentDist < closestDist) {
                        closestDist = currentDist;
                        selectedPoint = point;
                        originalQuadrangleCorner = new PointF(selectedPoint.x, selectedPoint.y);
                    }
                    // The magnifier is shown only if at least one corner qualified.
                    magnifierViewWrapper.setVisibility(View.VISIBLE);

                }

            // ACTION_DOWN has no break and falls into this case, so a selected corner gets its
            // preview and magnifier position on the down event itself, with zero offset.
            case MotionEvent.ACTION_MOVE:

                // Continuing drag
                if (selectedPoint != null) {

                    // For example, a corner at x 0.10 grabbed at 0.15, with the finger now at
                    // 0.30, moves to 0.10 + 0.15 = 0.25 before the [0,1] clamp.
                    float newX = originalQuadrangleCorner.x + (x - originalTouch.x);
                    float newY = originalQuadrangleCorner.y + (y - originalTouch.y);

                    newX = Math.max(0, Math.min(1, newX));
                    newY = Math.max(0, Math.min(1, newY));

                    selectedPoint.set(newX, newY);

                    Log.i(TAG, "MagnifierView size = " + magnifierView.getMagnifierSize());

                    // A new preview is requested on every move, at the corner's normalized
                    // position and at the magnifier's pixel size.
                    Bitmap magnifiedPreview = CropUtils.getMagnifiedPreview(selectedPoint.x, selectedPoint.y, magnifierView.getMagnifierSize());

                    magnifierView.setImageBitmap(magnifiedPreview);

                    // Raw coordinates are screen-based, and repositionMagnifier converts them to
                    // be relative to the parent.
                    repositionMagnifier(event.getRawX(), event.getRawY());

                    invalidate();
                }
                break;

            // Ends the drag, so later move events leave the quadrangle alone. A parent that takes
            // over the gesture ends it too.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                selectedPoint = null;

                // hide the magnifier
                magnifierViewWrapper.setVisibility(View.INVISIBLE);
                break;
        }
        return true;
    }

    /**
     * Sets RelativeLayout params on the magnifier, so its parent must be a RelativeLayout. Finger
     * coordinates are made relative to this view's parent on screen and clamped to this view's
     * width and height before a side is chosen.
     */
    private void repositionMagnifier(float fingerX, float fingerY) {

        Log.d(TAG, "fingerX: " + fingerX + " fingerY: " + fingerY);

        int[] coordinates = new int[2];

        ((View) getParent()).getLocationOnScreen(coordinates);

        Log.d(TAG, "coordinates: " + coordinates[0] + ", " + coordinates[1]);

        fingerX = fingerX - coordinates[0];
        fingerX = fingerX < 0 ? 0 : fingerX;
        fingerX = fingerX > this.getWidth() ? this.getWidth() : fingerX;

        fingerY = fingerY - coordinates[1];
        fingerY = fingerY < 0 ? 0 : fingerY;
        fingerY = fingerY > this.getHeight() ? this.getHeight() : fingerY;

        Log.d(TAG, "AFTER: fingerX: " + fingerX + " fingerY: " + fingerY);

        // These are the distances from the finger to the left, right and top edges. The bottom is
        // not considered, so the magnifier is never placed below the finger.
        float fingerLeft = (int) fingerX;
        float fingerRight = this.getWidth() - (int) fingerX;
        float fingerTop = (int) fingerY;

        //if there is more space above the finger position than at its sides
        RelativeLayout.LayoutParams rl;
        // With width 1000 and the finger at (500, 800), left is 500, right is 500 and top is 800,
        // so the magnifier goes above, centred on the finger, with its top at 800 - size -
        // MARGIN_TO_FINGER.
        if (fingerTop > fingerLeft && fingerTop > fingerRight) {

            //position the magnifier above the finger position
            rl = new RelativeLayout.LayoutParams(magnifierView.getMagnifierSize(), magnifierView.getMagnifierSize());
            rl.topMargin = (int) (fingerTop - magnifierView.getMagnifierSize() - MARGIN_TO_FINGER);
            rl.leftMargin = (int) (fingerLeft - magnifierView.getMagnifierSize() / 2);

        }
        // if there is enough space at the right of the finger position
        else if (fingerTop <= fingerRight && fingerRight > fingerLeft || fingerLeft <= fingerRight) {

            //position the magnifier to the right of the finger position
            rl = new RelativeLayout.LayoutParams(magnifierView.getMagnifierSize(), magnifierView.getMagnifierSize());
            rl.topMargin = (int) (fingerTop - magnifierView.getMagnifierSize() / 2);
            rl.leftMargin = (int) (MARGIN_TO_FINGER + fingerLeft);
        }
        //otherwise there is more space at the left of the finger position
        else {

            //position the magnifier to the left of the finger position
            rl = new RelativeLayout.LayoutParams(magnifierView.getMagnifierSize(), magnifierView.getMagnifierSize());
            rl.topMargin = (int) (fingerTop - magnifierView.getMagnifierSize() / 2);
            // For a finger in the right half, the magnifier's right edge ends MARGIN_TO_FINGER to
            // the left of the finger.
            rl.leftMargin = (int) (fingerLeft - magnifierView.getMagnifierSize() - MARGIN_TO_FINGER);
        }

        //keep the magnifier within the bounds of the view
        rl.topMargin = rl.topMargin < 0 ? 0 : rl.topMargin;

        rl.leftMargin = rl.leftMargin < 0 ? 0 : rl.leftMargin;
        // The left edge stays between 0 and getWidth() - size. For example, with size 450 in a
        // 1000-wide view, a computed left of 700 becomes 550.
        rl.leftMargin = rl.leftMargin > this.getWidth() - magnifierView.getMagnifierSize() ? this.getWidth() - magnifierView.getMagnifierSize() : rl.leftMargin;

        // Margins are measured from the parent's top-left corner, which these rules anchor to.
        rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        rl.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        magnifierView.setLayoutParams(rl);
        magnifierView.invalidate();
    }

    /**
     * Must be set, together with the wrapper, before the first touch on a loaded image. The
     * wrapper is what gets shown and hidden, while this inner view receives the preview bitmap and
     * the layout params.
     */
    void setMagnifierView(CropPreviewMagnifierView mv) {
        this.magnifierView = mv;
    }

    public void setMagnifierViewWrapper(View magnifierViewWrapper) {
        this.magnifierViewWrapper = magnifierViewWrapper;
    }

    public boolean isCroppingEnabled() {
        return croppingEnabled;
    }

    /**
     * Disabling hides the outline and handles on the next redraw and declines new down touches. A
     * drag already under way keeps going.
     */
    public void setCroppingEnabled(boolean croppingEnabled) {
        this.croppingEnabled = croppingEnabled;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // When nineoldandroids emulates view transforms (NEEDS_PROXY), the proxy's rotation and
        // scale are undone on the touch point and a corrected copy of the event is dispatched
        // instead.
        if (AnimatorProxy.NEEDS_PROXY) {
            // Correct for rotated coordinate system.
            float[] coords = new float[2];
            coords[0] = event.getX();
            coords[1] = event.getY();
            AnimatorProxy proxy = AnimatorProxy.wrap(this);
            adjustCoords(coords, proxy.getRotation(), proxy.getScaleX());
            // The copy keeps the original's times, action and metadata; only x and y change.
            MotionEvent copy = MotionEvent.obtain(event.getDownTime(),
                    event.getEventTime(), event.getAction(), coords[0], coords[1],
                    event.getPressure(), event.getSize(), event.getMetaState(),
                    event.getXPrecision(), event.getYPrecision(),
                    event.getDeviceId(), event.getEdgeFlags());
            return super.dispatchTouchEvent(copy);
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    /**
     * Transform x,y coordinates by the arg rotation degrees.
     *
     *@param coords
     *            - float[2] containing the untransformed coordinates. These are
     *            transformed to match user's perception.
     * @param rotation
     *            - rotation in degrees
     * @param scale
     *            - scale factor to undo
     */
    protected void adjustCoords(float[] coords, float rotation,
                                      float scale) {

        // Subtracting from 360 rotates by the opposite angle, undoing the view's rotation.
        float degrees = 360 - Util.getNormalizedRotation((int) rotation);

        float origX = coords[0];
        float origY = coords[1];

        int centerX = this.getWidth()/2;
        int centerY = this.getHeight()/2;

        float rad = (float) (degrees * Math.PI / 180.0);
        float sinR = (float) Math.sin(rad);
        float cosR = (float) Math.cos(rad);

        origX -= centerX;
        origY -= centerY;

        // A standard 2D rotation about the view centre, after which dividing by scale undoes the
        // zoom. For example, with degrees at 360 (cos 1, sin 0) and scale 2, a touch 50 px right
        // of the centre ends up 25 px right of it.
        float rotateX = (origX * cosR) - (origY * sinR);
        float rotateY = (origX * sinR) + (origY * cosR);

        rotateX /= scale;
        rotateY /= scale;

        rotateX += centerX;
        rotateY += centerY;

        coords[0] = rotateX;
        coords[1] = rotateY;
    }
}
