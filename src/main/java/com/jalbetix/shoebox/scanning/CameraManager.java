package com.jalbetix.shoebox.scanning;

import android.hardware.Camera;

import com.jalbetix.shoebox.utils.ShoeboxException;

public class CameraManager {
	public interface CameraManagerListener {
		void pictureTaken(byte[] data);
		void pictureError(ShoeboxException e);
		void shutterCallback();
	}

	public static class NoCameraException extends Exception {
	}

	public CameraManager(CaptureActivity activity) throws NoCameraException {
	}

	public void autofocus(Camera.AutoFocusCallback callback) {
	}

	public void focusAndTakePicture() {
	}

	public void shutDown() {
	}
}
