/*
 * Shows a live camera preview where the user can take a photo, or lets them pick one from the
 * gallery instead. Either way the image becomes the current upload in ScanStorage, and
 * CropActivity is started for a result. Each onResume runs a new SetupCameraTask, which opens the
 * camera off the UI thread. Its onPostExecute adds the preview view and wires up the capture
 * button. onPause cancels the task, releases the camera and removes the preview. The cameraManager
 * field is shared by the background thread and the UI thread, and this activity receives the
 * camera manager's listener callbacks (pictureTaken, pictureError, shutterCallback).
 */
package com.jalbetix.shoebox.scanning;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.utils.Alerts;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.ShoeboxException;
import com.jalbetix.shoebox.viewing.UploadsActivity;

public class CaptureActivity extends Activity implements CameraManager.CameraManagerListener {
	private static final String TAG = "Shoebox CaptureActivity";
	/**
	 * Request codes that tell the gallery-pick result apart from the crop result in
	 * onActivityResult.
	 */
	private static final int SELECT_PHOTO = 100;
	private static final int CROP_PHOTO = 101;

	/**
	 * Written on the setup task's background thread and cleared on the UI thread; null means no
	 * camera is held.
	 */
	private CameraManager cameraManager;
	private CameraPreviewView cameraPreviewView;
	private SetupCameraTask setupCameraTask;
	private ImageView captureButton;

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		Metrics.track("Capture displayed");
		captureButton = (ImageView) findViewById(R.id.button_capture);

	    ImageButton pickButton = (ImageButton) findViewById(R.id.button_pick);
		pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Metrics.track(CaptureActivity.class, "Click Pick Button");
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			}
		});

	    ImageButton closeButton = (ImageButton) findViewById(R.id.button_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CaptureActivity.this.startActivity(new Intent(CaptureActivity.this, UploadsActivity.class));
			}
		});



	}

	@Override
	public void onResume() {
		super.onResume();
		// A new task is made each time because an AsyncTask instance can execute only once, and
		// the camera must be reopened since onPause released it.
		setupCameraTask = new SetupCameraTask();
		setupCameraTask.execute(); // Kick off the camera setup task
	}

	@Override
	public void onPause() {
		super.onPause();
		if (setupCameraTask != null) {
			// cancel(false) does not interrupt a camera open in progress; doInBackground checks
			// isCancelled afterwards and releases the camera itself.
			setupCameraTask.cancel(false);
			setupCameraTask = null;
		} 
		if (cameraManager != null) {
			Log.d(TAG,"Camera released by onPause()");
			killCameraManager();
		}
		// The preview view is removed so the next onPostExecute can add a fresh one bound to the
		// new camera manager.
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		if (cameraPreviewView != null) {
			preview.removeView(cameraPreviewView);
			cameraPreviewView=null;
			Log.d(TAG,"Nulled preview view");
		}
	}

	/**
	 * Synchronized, with its own null check, because onPause and the setup task's background
	 * thread may both release the camera at once: only the first one shuts it down.
	 */
	private synchronized void killCameraManager() {
		if (cameraManager != null) {
			cameraManager.shutDown();
			cameraManager = null;
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		switch(requestCode) {
			case CaptureActivity.SELECT_PHOTO: {
				if(resultCode == RESULT_OK && resultIntent != null){
					Metrics.track(CaptureActivity.class, "Photo Selected");
					Uri selectedImage = resultIntent.getData();
					// Turns the picked content Uri into a file path through the MediaStore DATA
					// column; a null cursor or an empty result falls through to the "Unable to
					// find" alert.
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					Cursor cursor = this.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if(cursor != null && cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String filePath = cursor.getString(columnIndex);
						try {
							ScanStorage.createCurrentUploadFromLibrary(filePath);
						} catch (ShoeboxException e) {
							Log.d(TAG,"Exception on loading library photo"+e.getMessage());
							ExceptionReporter.reportException(e);
							e.printStackTrace();
							// The cursor is closed here because break skips the close further
							// down.
							cursor.close();
							break;
						}
						Log.d(TAG, "Selected " + filePath + " from library");
						Intent intent = new Intent();
						intent.setClass(this, CropActivity.class);
						this.startActivityForResult(intent, CaptureActivity.CROP_PHOTO);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					else{
						Alerts.showAlertWithText("Unable to find the photo", CaptureActivity.this, null);
						Metrics.track("CaptureActivity Unable to find picked photo");
					}
					if(cursor != null)
						cursor.close();
				}
				break;
			}
			case CaptureActivity.CROP_PHOTO: {
				// CropActivity returns CROP_ERROR with an ERROR_MESSAGE extra when it cannot load
				// the scan; any other crop result is ignored here.
				if(resultCode == CropActivity.CROP_ERROR)
				{
					Alerts.showAlertWithText(resultIntent.getStringExtra(CropActivity.ERROR_MESSAGE), CaptureActivity.this, null);
					Metrics.track(CaptureActivity.class, "Crop Error");
				}
				break;
			}
		}
	}

	/**
	 * Listener callback with the captured image bytes: stores them as the current upload, then
	 * opens CropActivity. On a storage failure, the error dialog finishes this activity instead.
	 */
	public void pictureTaken(byte[] bitmapData) {
		try
		{
			Log.d(TAG, "Before takpicture");
			ScanStorage.createCurrentUploadFromData(bitmapData);
			Log.d(TAG, "End createCurrentUploadFromData");

		}
		catch (ShoeboxException e) {
			pictureError(e);
			ExceptionReporter.reportException(e);
			return;
		}
		finally {
			// Runs on both the success path and the early return, after the large byte array has
			// been handled.
			System.gc();
		}

		Intent intent = new Intent();
		intent.setClass(this, CropActivity.class);
		startActivityForResult(intent, CaptureActivity.CROP_PHOTO);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

	}

	//camera manager callback
	public void pictureError(ShoeboxException e) {
		Alerts.showAlertWithText(e.getMessage(), CaptureActivity.this, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				CaptureActivity.this.finish();				
			}
		});
	}

	public void shutterCallback() {
		// Darkens the preview background when the shutter fires.
		cameraPreviewView.setBackgroundColor(getResources().getColor(R.color.dark_shade));
	}

	/**
	 * Opens the camera in the background so the UI thread is not blocked. onPostExecute runs only
	 * if the task was not cancelled; otherwise onCancelled runs.
	 */
	private class SetupCameraTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {		
			Log.d(TAG,"Getting camera");
			try
			{
				// Assigned on the background thread while onPause may be running on the UI thread,
				// which is why releases go through killCameraManager.
				cameraManager = new CameraManager(CaptureActivity.this);
			}
			catch (CameraManager.NoCameraException e)
			{
				ExceptionReporter.reportException(e);
				return null;
			}

			Log.d(TAG,"Got camera - cancelled:"+isCancelled());
			// If onPause cancelled the task while the camera was opening, onPostExecute will not
			// run to use it, so the camera is released here.
			if (isCancelled()) {
				//the task was cancelled during camera open, so we have to release the camera and the task will die at this point
				Log.d(TAG,"Camera released by task doInBackground()");
				killCameraManager();	
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Null here means the camera could not be opened (NoCameraException).
			if (cameraManager == null) {
				// No camera available, disable the capture button
				Alerts.showAlertWithText("No camera is available. Make sure the camera is not being used by another application.", CaptureActivity.this, null);
				captureButton.setEnabled(false);
				Metrics.track(CaptureActivity.class, "No camera available");
			} else {
				// we got the camera, setup the view so we can show the user a preview
				Log.d(TAG,"New camera  preview view");
				cameraPreviewView = new CameraPreviewView(CaptureActivity.this, cameraManager);
				cameraPreviewView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (cameraManager != null) {
							cameraManager.autofocus(null);
						}
					}
				});
				FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
				preview.addView(cameraPreviewView);

				Metrics.track(CaptureActivity.class, "Camera Ready");

				captureButton.setEnabled(true);
				captureButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.d(TAG, "Capture Button pressed");
						Metrics.track(CaptureActivity.class, "Capture Button Pressed");
						// Disabled to block repeated captures; only the next setup in
						// onPostExecute enables it again.
						captureButton.setEnabled(false);
						if (cameraManager != null) {
							cameraManager.focusAndTakePicture();
						}
					}
				});
			}
		}

		@Override
		protected void onCancelled() {
			// camera open was cancelled, need to release the camera
			if (cameraManager != null) {
				cameraManager.shutDown();
				cameraManager = null;    			
			}		
			else
			{
				Log.d(TAG,"CameraManager not released by task in onCancelled(), already gone");
			}
		}					
	}
	
}
