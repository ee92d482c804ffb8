package com.jalbetix.shoebox.scanning;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.ShoeboxException;

import java.io.IOException;
import java.util.List;

/**
 * Owns the back camera for CaptureActivity: opens it, shows its preview on a CameraPreviewView's
 * surface, focuses and takes a JPEG picture. Listener calls reach the activity on the main thread.
 */
public class CameraManager {
	private static final String TAG = "Shoebox CameraManager";
	/**
	 * Largest picture taken, in pixels. Enough to scan a paper photo, small enough to decode.
	 */
	private static final int MAX_PICTURE_PIXELS = 5000000;
	/**
	 * Some cameras never report the end of a focus; the picture is then taken after this delay.
	 */
	private static final long FOCUS_TIMEOUT_MS = 2000;

	public interface CameraManagerListener {
		void pictureTaken(byte[] data);
		void pictureError(ShoeboxException e);
		void shutterCallback();
	}

	public static class NoCameraException extends Exception {
		private static final long serialVersionUID = 1L;

		public NoCameraException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private final CaptureActivity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final int cameraId;
	private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
	private Camera camera;
	// True from focusAndTakePicture until the picture is asked for, so it is taken only once.
	private boolean pictureWanted;

	private final Runnable focusTimeout = new Runnable() {
		public void run() {
			Log.d(TAG, "No focus result in time, taking the picture");
			takePicture();
		}
	};

	/**
	 * Opens the first back-facing camera. This can block, so callers run it off the main thread.
	 */
	public CameraManager(CaptureActivity activity) throws NoCameraException {
		this.activity = activity;
		cameraId = findBackCamera(cameraInfo);
		if (cameraId < 0) {
			throw new NoCameraException("No back camera", null);
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException e) {
			// Thrown when another application holds the camera.
			throw new NoCameraException("Unable to open the camera", e);
		}
		if (camera == null) {
			throw new NoCameraException("Unable to open the camera", null);
		}
		setUpParameters();
	}

	private static int findBackCamera(Camera.CameraInfo info) {
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				return i;
			}
		}
		return -1;
	}

	private void setUpParameters() {
		try {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setPictureFormat(ImageFormat.JPEG);
			Camera.Size pictureSize = pictureSize(parameters.getSupportedPictureSizes());
			if (pictureSize != null) {
				parameters.setPictureSize(pictureSize.width, pictureSize.height);
			}
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}
			camera.setParameters(parameters);
		} catch (RuntimeException e) {
			// The camera keeps its own defaults.
			Log.w(TAG, "Unable to set the camera parameters", e);
			ExceptionReporter.reportException(e);
		}
	}

	/**
	 * The largest size up to MAX_PICTURE_PIXELS, or the smallest when all are larger.
	 */
	private static Camera.Size pictureSize(List<Camera.Size> sizes) {
		Camera.Size best = null;
		Camera.Size smallest = null;
		if (sizes == null) return null;
		for (Camera.Size size : sizes) {
			int pixels = size.width * size.height;
			if (pixels <= MAX_PICTURE_PIXELS && (best == null || pixels > best.width * best.height)) {
				best = size;
			}
			if (smallest == null || pixels < smallest.width * smallest.height) {
				smallest = size;
			}
		}
		return best != null ? best : smallest;
	}

	/**
	 * The preview size closest in shape to the picture, the largest of those.
	 */
	private static Camera.Size previewSize(List<Camera.Size> sizes, Camera.Size picture) {
		Camera.Size best = null;
		if (sizes == null) return null;
		double ratio = picture != null ? (double) picture.width / picture.height : 4.0 / 3.0;
		for (Camera.Size size : sizes) {
			if (best == null) {
				best = size;
				continue;
			}
			double diff = Math.abs((double) size.width / size.height - ratio);
			double bestDiff = Math.abs((double) best.width / best.height - ratio);
			if (diff < bestDiff - 0.01 || (diff < bestDiff + 0.01 && size.width * size.height > best.width * best.height)) {
				best = size;
			}
		}
		return best;
	}

	/**
	 * Turns the preview as the screen is turned, so it shows upright.
	 */
	private int displayOrientation() {
		int degrees = 0;
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90: degrees = 90; break;
			case Surface.ROTATION_180: degrees = 180; break;
			case Surface.ROTATION_270: degrees = 270; break;
		}
		return (cameraInfo.orientation - degrees + 360) % 360;
	}

	/**
	 * Called by CameraPreviewView when its surface is there or has changed.
	 */
	void startPreview(SurfaceHolder holder) {
		if (camera == null) return;
		try {
			camera.stopPreview();
			Camera.Parameters parameters = camera.getParameters();
			Camera.Size size = previewSize(parameters.getSupportedPreviewSizes(), parameters.getPictureSize());
			if (size != null) {
				parameters.setPreviewSize(size.width, size.height);
				camera.setParameters(parameters);
			}
			camera.setDisplayOrientation(displayOrientation());
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.e(TAG, "Unable to show the preview", e);
			ExceptionReporter.reportException(e);
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to start the preview", e);
			ExceptionReporter.reportException(e);
		}
	}

	void stopPreview() {
		if (camera == null) return;
		try {
			camera.stopPreview();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to stop the preview", e);
		}
	}

	/**
	 * Starts a focus; the callback (may be null) hears when it ends.
	 */
	public void autofocus(Camera.AutoFocusCallback callback) {
		if (camera == null) return;
		try {
			camera.cancelAutoFocus();
			camera.autoFocus(callback);
		} catch (RuntimeException e) {
			// Fails when the preview is not running; the tap is then ignored.
			Log.w(TAG, "Unable to focus", e);
		}
	}

	/**
	 * Focuses, then takes the picture. The picture is taken when the focus ends, or after
	 * FOCUS_TIMEOUT_MS when the camera does not say, or at once when it cannot focus.
	 */
	public void focusAndTakePicture() {
		if (camera == null) return;
		pictureWanted = true;
		handler.postDelayed(focusTimeout, FOCUS_TIMEOUT_MS);
		try {
			camera.cancelAutoFocus();
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera c) {
					Log.d(TAG, "Focused: " + success);
					// Taken even when the focus failed: the user asked for a picture.
					takePicture();
				}
			});
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to focus, taking the picture unfocused", e);
			takePicture();
		}
	}

	private void takePicture() {
		handler.removeCallbacks(focusTimeout);
		if (!pictureWanted || camera == null) return;
		pictureWanted = false;
		try {
			camera.takePicture(new Camera.ShutterCallback() {
				public void onShutter() {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							activity.shutterCallback();
						}
					});
				}
			}, null, new Camera.PictureCallback() {
				public void onPictureTaken(final byte[] data, Camera c) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							if (data == null || data.length == 0) {
								activity.pictureError(new ShoeboxException("The camera gave no picture. Please try again."));
							} else {
								activity.pictureTaken(data);
							}
						}
					});
				}
			});
		} catch (RuntimeException e) {
			Log.e(TAG, "Unable to take the picture", e);
			final ShoeboxException error = new ShoeboxException("Unable to take the picture. Please try again.", e);
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.pictureError(error);
				}
			});
		}
	}

	/**
	 * Releases the camera; this manager is of no use afterwards.
	 */
	public void shutDown() {
		handler.removeCallbacks(focusTimeout);
		pictureWanted = false;
		if (camera == null) return;
		try {
			camera.stopPreview();
		} catch (RuntimeException e) {
			Log.w(TAG, "Unable to stop the preview", e);
		}
		camera.release();
		camera = null;
	}
}
