/*
 * Lets the user adjust a crop quadrangle and a rotation over the current upload's scaled image.
 * Next then warps and rotates the image, stores the result on the upload and opens
 * DetailsActivity. onResume loads the scan from ScanStorage, shows it, and runs edge detection to
 * seed the quadrangle if none exists. onPause persists and resets the current scan, so the
 * upload's state lives in ScanStorage between resumes. A load failure finishes the activity with
 * CROP_ERROR and an ERROR_MESSAGE extra for the caller. Next waits for the upload's background
 * save of the original image by posting a delayed retry of itself.
 */
package com.jalbetix.shoebox.scanning;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.scanning.metadata.DetailsActivity;
import com.jalbetix.shoebox.utils.Alerts;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.ProxyViewProperties;
import com.jalbetix.shoebox.utils.ShoeboxException;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.views.ToggleRelativeLayout;

public class CropActivity extends FragmentActivity {

	/**
	 * Extra key and result code that CaptureActivity reads in onActivityResult.
	 */
	public static final String ERROR_MESSAGE = "ERROR_MESSAGE";
	public static final int CROP_ERROR = 1;

	private static final String TAG = CropActivity.class.getSimpleName();
	private CropPreviewMagnifierView magnifierView;
	private View magnifierViewWrapper;
	private ToggleRelativeLayout toggleCroppingButton;
	private View nextButton;
	/**
	 * Grows by 90 on each rotate tap without wrapping, for example 450 after five taps; it is
	 * normalized with Util.getNormalizedRotation wherever it is used.
	 */
	private int rotateAngle = 0;
	private CropPreviewImageView imageView;
	private ViewGroup imageLayout;
	/**
	 * Taps Next again while the background save of the original image runs, so the UI thread never
	 * waits for it. onPause drops it.
	 */
	private final Runnable retryNext = new Runnable() {
		@Override
		public void run() {
			nextButton.performClick();
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "Initializing CropActivity.");
		Metrics.track(CropActivity.class, "Open");

		setContentView(R.layout.crop_activity);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText("Crop");

        View backButton = findViewById(R.id.capture_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CropActivity.this.finish();
			}
		});

		imageLayout = (ViewGroup)findViewById(R.id.crop_image_relative_layout);
		imageView = (CropPreviewImageView) findViewById(R.id.crop_image);
		// Restores points saved earlier by onSaveInstanceState or Next, so onResume skips edge
		// detection.
		if(ScanStorage.getCurrentUpload().getPointArray() != null)
			imageView.setCropQuadrangle(new Quadrangle((ScanStorage.getCurrentUpload().getPointArray())));
		magnifierView = (CropPreviewMagnifierView) findViewById(R.id.crop_image_magnifier_view);
		magnifierViewWrapper = findViewById(R.id.crop_image_magnifier_wrapper);


		toggleCroppingButton = (ToggleRelativeLayout)findViewById(R.id.crop_button);
		// Cropping starts enabled, and the toggle keeps the view and the button state in step.
		toggleCroppingButton.setChecked(true);
		toggleCroppingButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(imageView.isCroppingEnabled()){
					imageView.setCroppingEnabled(false);
					toggleCroppingButton.setChecked(false);
				}
				else{
					imageView.setCroppingEnabled(true);
					toggleCroppingButton.setChecked(true);
				}
			} 
		});

		findViewById(R.id.rotate_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				rotateAngle+=90;
				setRotation();
			}
		});

		nextButton = findViewById(R.id.capture_next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled against double taps and enabled again in onResume. The early returns
				// below leave it disabled, except the one after an out-of-memory error.
				nextButton.setEnabled(false);


				// Returns false while the background save of the original runs (Next is then
				// tapped again later) or when it failed.
				if(!checkSaveImageTaskSuccess()){
					return;
				}

				Upload currentUpload = ScanStorage.getCurrentUpload();

				if(currentUpload.getScaledImage() == null){
					Log.e(TAG, "No image to crop");
					Alerts.showAlertWithText("Error: there is no image to crop", CropActivity.this, null);
					return;
				}

				Metrics.track(CropActivity.class, "Click Next");

				// With cropping disabled, the points are cleared and warpAndReturnBitmap receives
				// a null point array.
				if(imageView.isCroppingEnabled())		
					currentUpload.setPointsArray(imageView.getCropQuadrangle().points());
				else
					currentUpload.setPoints(null);
				try{
					currentUpload.setTransformedImage(CropUtils.warpAndReturnBitmap(currentUpload.getScaledImage(), currentUpload.getPointArray()));
					// Taken from the warped image before rotation; for example, 800x600 gives
					// 1.333.
					currentUpload.setAspectRatio((float)currentUpload.getTransformedImage().getWidth() / currentUpload.getTransformedImage().getHeight());
					currentUpload.setPostRotateAngle(Util.getNormalizedRotation(rotateAngle));
					currentUpload.rotateTransformedAccordingToRotationAngle();
				}
				catch(OutOfMemoryError e)
				{
					Log.e(TAG, "OutOfMemory error",e);
					Metrics.track(CropActivity.class, "Out of memory error - Cropping");
					Alerts.showAlertWithText("Error, your device doesn't have enough memory. Please try again", CropActivity.this, null);
					System.gc();
					System.gc();
					// Only this early return enables Next again, so the user can retry after
					// freeing memory.
					nextButton.setEnabled(true);
					return;
				}
				Intent intent = new Intent().setClass(CropActivity.this, DetailsActivity.class);

				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});


	}
	@Override
	protected void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		CropPreviewImageView imageView = (CropPreviewImageView)findViewById(R.id.crop_image);
		if(imageView.isCroppingEnabled()){
			// Stores the points on the upload so that onCreate can restore them if the activity is
			// recreated.
			ScanStorage.getCurrentUpload().setPointsArray(imageView.getCropQuadrangle().points());
		}
		else
			ScanStorage.getCurrentUpload().setPoints(null);
	}

	@Override
	public void onResume(){
		super.onResume();
		// Next leaves itself disabled after opening DetailsActivity and on most early returns, so
		// each resume enables it again.
		nextButton.setEnabled(true);
		try {
			// onPause reset the current scan, so the image has to be loaded again on every resume.
			ScanStorage.getCurrentUpload().loadScan(null);
		} catch (ShoeboxException e) {
    		Log.e(TAG, "Error while loading scan",e);
    		Metrics.track(CropActivity.class, "Error while loading scan");
    		Intent intent = new Intent();
    		intent.putExtra(ERROR_MESSAGE, e.getMessage());
    		// CaptureActivity's onActivityResult shows this message in an alert.
    		setResult(CROP_ERROR,intent);
			this.finish();
			return;
		}
		CropPreviewImageView imageView = (CropPreviewImageView) findViewById(R.id.crop_image);
		imageView.setImageBitmap(ScanStorage.getCurrentUpload().getScaledImage());
		Log.d(TAG, "Setting image in CropPreviewImageView with dimensions ["+ScanStorage.getCurrentUpload().getScaledImage().getWidth()+","+ScanStorage.getCurrentUpload().getScaledImage().getHeight()+"]");
		imageView.setMagnifierView(magnifierView);
		imageView.setMagnifierViewWrapper(magnifierViewWrapper);		
		// Edge detection runs only when no quadrangle came from saved points or an earlier resume.
		if(imageView.getCropQuadrangle() == null)
		{
			float[] result = CropUtils.detectEdges(ScanStorage.getCurrentUpload().getDisplayFilepath());
			imageView.setCropQuadrangle(new Quadrangle(result));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops any pending retry so it cannot click Next while the activity is paused.
		nextButton.removeCallbacks(retryNext);

		CropPreviewImageView imageView = (CropPreviewImageView)findViewById(R.id.crop_image);
		// Detaches the bitmap from the view before the scan is persisted and reset; onResume
		// reloads it.
		imageView.setImageBitmap(null);

		ScanStorage.persistCurrentUpload(); 
		ScanStorage.resetCurrentScan();
	}

	/**
	 * Returns true when the upload has no save task, or when its task finished without an
	 * exception. An unfinished task schedules a retry, and a failed one shows a disk-full dialog
	 * that finishes the activity.
	 */
	private boolean checkSaveImageTaskSuccess(){
		Upload currentUpload = ScanStorage.getCurrentUpload();
		Upload.SaveImageTask task = currentUpload.saveImageTask;
		if(task == null)
			return true;
		// While the background save of the original image runs, Next is tapped again in 500 ms
		// rather than blocking the UI thread.
		if(!task.getFinished()){
			nextButton.postDelayed(retryNext, 500);
			return false;
		}
		if(task.getException() != null){
			Log.e(TAG, "Error: was unable to save original image on disk");
			Alerts.showAlertWithText(R.string.disk_full, this, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							CropActivity.this.finish();
						}
					});
			return false;
		}
		return true;
	}
	@Override
	public void finish(){
		// Every close, including the back button and the error dialogs, goes through here and gets
		// the backward slide.
		super.finish();
		//Use the backward slide transition.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@TargetApi(11)
	private void setRotation()
	{
		// At 90 or 270 degrees the image's width and height swap, so a scale is chosen to fit the
		// turned image in the view. Example: a 1000x800 view (ratio 1.25) with a 1200x900 drawable
		// compares against 900/1200 = 0.75; since 1.25 is not less, scale = 800/1200 ≈ 0.667.
		float scale;
		if(Util.getNormalizedRotation(rotateAngle) % 180 == 90){
			Log.d(TAG, "A1: "+(float)imageView.getWidth()/imageView.getHeight()+" A2: "+(float)imageView.getDrawable().getIntrinsicWidth()/imageView.getDrawable().getIntrinsicHeight());
			if((float)imageView.getWidth()/imageView.getHeight() < (float)imageView.getDrawable().getIntrinsicHeight()/imageView.getDrawable().getIntrinsicWidth())
				scale = (float)imageView.getWidth()/imageView.getDrawable().getIntrinsicHeight();
			else
				scale = (float)imageView.getHeight()/imageView.getDrawable().getIntrinsicWidth();
		}
		else
		{
			scale = 1f;
		}

		Log.d(TAG, "Scale : "+scale);

		// The negative angle is applied to the magnifier too, so its contents turn with the image.
		ViewPropertyAnimator.animate(imageView).rotation(-rotateAngle).scaleX(scale).scaleY(scale);
		new ProxyViewProperties(magnifierView).setRotation(-rotateAngle);
	}
}
