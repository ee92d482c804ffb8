/*
 * Shows one upload full screen and animates it out of, and back into, a thumbnail whose screen
 * position, size and launch orientation arrive as intent extras. onCreate loads the upload by id
 * from the content provider. On a fresh start it waits for the first layout pass to work out the
 * offset and scale between the thumbnail and the full view, storing them in mLeftDelta, mTopDelta,
 * mWidthScale and mHeightScale. runEnterAnimation starts the image at the thumbnail's geometry and
 * eases it to its laid-out place while fading in a black background and raising the shadow. A back
 * press or a tap runs runExitAnimation, which reverses this and finishes the activity when the
 * image animation ends.
 */
package com.jalbetix.shoebox.viewing;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.utils.ProxyViewProperties;
import com.jalbetix.shoebox.views.ShadowLayout;

public class PhotoViewActivity extends Activity {

	/**
	 * Prefix of every intent extra key read in onCreate; the sender must build its keys from the
	 * same value plus ".uploadId", ".top", ".left", ".width", ".height" and ".orientation".
	 */
	public static final String PACKAGE_NAME = "com.ancestry.shoebox.viewing";

	private UploadImageView mImageView;
	private ShadowLayout mShadowLayout;
	private FrameLayout mTopLevelLayout;
	/**
	 * The configuration orientation passed by the sender; runExitAnimation compares it with the
	 * current one.
	 */
	private int mOriginalOrientation;

	/**
	 * Offset from the full view's screen position to the thumbnail's, in pixels. For example, a
	 * thumbnail at x 100 with the view at x 0 gives 100.
	 */
	int mLeftDelta;
	int mTopDelta;
	/**
	 * Thumbnail size divided by the laid-out view size. For example, a 200 px thumbnail over an
	 * 800 px view gives 0.25.
	 */
	float mWidthScale;
	float mHeightScale;

	/**
	 * Black background whose int alpha is animated between 0 and 255.
	 */
	ColorDrawable mBackground;

	private static final int ANIM_DURATION = 300;

	/**
	 * Divisor of every duration; at 1, each animation runs for 300 ms.
	 */
	private static final int ANIMATION_SCALE = 1;
	private static final Interpolator sDecelerator = new DecelerateInterpolator();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        mImageView = (UploadImageView) findViewById(R.id.imageView);
        mTopLevelLayout = (FrameLayout) findViewById(R.id.topLevelLayout);
        mShadowLayout = (ShadowLayout) findViewById(R.id.shadowLayout);

        Bundle extras = getIntent().getExtras();
        long uploadId = extras.getLong(PACKAGE_NAME + ".uploadId");

        // The code calls moveToFirst and reads the row without checking the result, so it relies
        // on this query returning a row for the id.
        Cursor cursor = getContentResolver().query(UploadingContentProvider.UPLOAD_URI(uploadId), null, null, null, null);
        cursor.moveToFirst();

        Upload upload = new Upload(this, cursor);
        cursor.close();

        final int thumbnailTop = extras.getInt(PACKAGE_NAME + ".top");
        final int thumbnailLeft = extras.getInt(PACKAGE_NAME + ".left");
        final int thumbnailWidth = extras.getInt(PACKAGE_NAME + ".width");
        final int thumbnailHeight = extras.getInt(PACKAGE_NAME + ".height");
        mOriginalOrientation = extras.getInt(PACKAGE_NAME + ".orientation");

        mImageView.setUpload(upload, false);
        mBackground = new ColorDrawable(Color.BLACK);
        mTopLevelLayout.setBackgroundDrawable(mBackground);

        // The geometry is measured, and the enter animation runs, only when there is no saved
        // state.
        if (savedInstanceState == null) {
        	ViewTreeObserver observer = mImageView.getViewTreeObserver();
        	assert(observer != null);
            observer.addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself first so it runs only for the first draw
                        // after layout, when the screen location and size are real.
                        mImageView.getViewTreeObserver().removeOnPreDrawListener(this);

                        // Figure out where the thumbnail and full size versions are, relative
                        // to the screen and each other
                        int[] screenLocation = new int[2];
                        mImageView.getLocationOnScreen(screenLocation);
                        mLeftDelta = thumbnailLeft - screenLocation[0];
                        mTopDelta = thumbnailTop - screenLocation[1];

                        // Scale factors to make the large version the same size as the thumbnail
                        mWidthScale = (float) thumbnailWidth / mImageView.getWidth();
                        mHeightScale = (float) thumbnailHeight / mImageView.getHeight();

                        runEnterAnimation();

                        // Returning true lets this frame draw, with the starting transform that
                        // runEnterAnimation has just set.
                        return true;
                    }
                });}


        // A tap anywhere on the layout acts like back, so it also runs the exit animation.
        mTopLevelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

    }

    public void runEnterAnimation() {
    	ProxyViewProperties p = new ProxyViewProperties(mImageView);
    	// A top-left pivot makes scale and translation together put the image's top-left corner
    	// exactly on the thumbnail's.
    	p.setPivotX(0f);
    	p.setPivotY(0f);
        p.setScaleX(mWidthScale);
        p.setScaleY(mHeightScale);
        p.setTranslationX(mLeftDelta);
        p.setTranslationY(mTopDelta);
        // The shadow and the background start at zero to match the thumbnail before they animate
        // up.
        mShadowLayout.setShadowDepth(0f);
        mBackground.setAlpha(0);

        // The image animates to scale 1 and translation 0, which is its laid-out place; the
        // property animator starts by itself without a start call.
        ViewPropertyAnimator.animate(mImageView).setDuration(ANIM_DURATION / ANIMATION_SCALE)
                .scaleX(1).scaleY(1)
                .translationX(0).translationY(0)
                .setInterpolator(sDecelerator);

        // The background and shadow animators run alongside the image animation with the same
        // duration. They animate the drawable's alpha setter and ShadowLayout's setShadowDepth.
        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 0, 255);
        bgAnim.setDuration(ANIM_DURATION / ANIMATION_SCALE);
        bgAnim.start();

        ObjectAnimator shadowAnim = ObjectAnimator.ofFloat(mShadowLayout, "shadowDepth", 0.0f, 1.0f);
        shadowAnim.setDuration(ANIM_DURATION / ANIMATION_SCALE);
        shadowAnim.start();
    }

    public void runExitAnimation(final Runnable endAction) {
    	boolean fadeOut = false;

    	// If the orientation differs from the one at launch, the thumbnail geometry no longer
    	// matches. The pivot moves to the centre, the translation targets are set to 0 and the
    	// image fades out, so it shrinks in place.
    	if (getResources().getConfiguration().orientation != mOriginalOrientation) {
    		ProxyViewProperties p = new ProxyViewProperties(mImageView);
    		p.setPivotX(mImageView.getWidth()/2);
    		p.setPivotY(mImageView.getHeight()/2);
    		mLeftDelta = 0;
    		mTopDelta = 0;
    		fadeOut = true;
    	}
    	

        // Animate image back to thumbnail size/location
        ViewPropertyAnimator animator = ViewPropertyAnimator.animate(mImageView).setDuration(ANIM_DURATION / ANIMATION_SCALE)
                .scaleX(mWidthScale).scaleY(mHeightScale)
                .translationX(mLeftDelta).translationY(mTopDelta);
                
                // The fade is added only in the changed-orientation case.
                if (fadeOut) {
                	animator.alpha(0.0f);
                }
                
                // Only onAnimationEnd acts, so endAction is tied to the image animation, not to
                // the background or shadow animators.
                animator.setListener(new Animator.AnimatorListener() {
					
					@Override
					public void onAnimationStart(Animator animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					
					@Override
					public void onAnimationEnd(Animator animation) {
						endAction.run();
						
					}
					
					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});

        ObjectAnimator bgAnim = ObjectAnimator.ofInt(mBackground, "alpha", 255, 0);
        bgAnim.setDuration(ANIM_DURATION / ANIMATION_SCALE);
        bgAnim.start();

        ObjectAnimator shadowAnim = ObjectAnimator.ofFloat(mShadowLayout, "shadowDepth", 1.0f, 0.0f);
        shadowAnim.setDuration(ANIM_DURATION / ANIMATION_SCALE);
        shadowAnim.start();

    }

    @Override
    public void onBackPressed() {
        // finish is deferred until the exit animation has ended.
        runExitAnimation(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // Disabling the window transition leaves the custom exit animation as the only visible
        // one.
        overridePendingTransition(0, 0); // turn off normal activity transition animation
    }
}
