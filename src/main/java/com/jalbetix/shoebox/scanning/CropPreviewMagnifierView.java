/*
 * A square ImageView that shows the magnified crop preview set by CropPreviewImageView, clipped to
 * a circle, with a white crosshair at its centre and a white ring with a drop shadow. Its pixel
 * size, converted from 150 dp, is both its layout size and the preview resolution the crop view
 * requests.
 */
package com.jalbetix.shoebox.scanning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.jalbetix.shoebox.utils.Util;

public class CropPreviewMagnifierView extends ImageView {

    private static final String TAG = CropPreviewMagnifierView.class.getSimpleName();
    public static final float MAGNIFIER_SIZE_DP = 150.0f;
    private final int magnifierSize;

    private static final float MAGNIFIER_RADIUS_DP = 68.0f;
    private static final float BORDER_WIDTH_DP = 7.0f;
    /**
     * A 68 dp radius with a 7 dp stroke centred on it makes the ring span 64.5 to 71.5 dp, inside
     * the view's 75 dp half-size.
     */
    private final int magnifierRadius;

    Paint crosshairPaint = new Paint();
    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    @SuppressLint("NewApi")
    public CropPreviewMagnifierView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        magnifierSize = Util.dpToPx(ctx, MAGNIFIER_SIZE_DP);
        magnifierRadius = Util.dpToPx(ctx, MAGNIFIER_RADIUS_DP);

        this.crosshairPaint.setColor(Color.WHITE);
        this.crosshairPaint.setStrokeWidth(1.5f);

        this.borderPaint.setColor(Color.WHITE);
        this.borderPaint.setStrokeWidth(Util.dpToPx(ctx, BORDER_WIDTH_DP));

        this.borderPaint.setShadowLayer(7.0f, 3.5f, 7f, 0xFF888888);
        this.borderPaint.setStyle(Paint.Style.STROKE);

        try {
            // Software rendering lets the shadow layer show on the ring, because
            // hardware-accelerated drawing ignores shadows on non-text shapes. The catch lets
            // platforms without setLayerType run without it.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } catch (NoSuchMethodError e) {
            // setLayerType is not available on this platform version
        }
    }

    public CropPreviewMagnifierView(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //draw the drawable (the image view)
        canvas.save();

        // Only the image is clipped to the circle; restoring before the crosshair and ring lets
        // them draw outside the clip, including the ring's outer half.
        Path path = new Path();
        path.addCircle(this.getWidth() / 2, this.getHeight() / 2, magnifierRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restore();
        // Each crosshair line covers the middle third of the view, for example 50 to 100 px in a
        // 150 px view.
        Log.i(TAG, "MagnifierView size [" + canvas.getWidth() + "," + canvas.getHeight() + "]");
        //draw the inner vertical line
        canvas.drawLine(this.getWidth() / 2, this.getHeight() / 3, this.getWidth() / 2, this.getHeight() - this.getHeight() / 3, crosshairPaint);

        //draw the inner horizontal line
        canvas.drawLine(this.getWidth() / 3, this.getHeight() / 2, this.getWidth() - this.getWidth() / 3, this.getHeight() / 2, crosshairPaint);

        //draw the border of the magnifier
        canvas.drawCircle(this.getWidth() / 2, this.getHeight() / 2, magnifierRadius, borderPaint);
    }

    public int getMagnifierSize() {
        return magnifierSize;
    }
}
