package com.jalbetix.shoebox.scanning;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device's camera in tests (@Config(shadows = ...)): Robolectric's camera, whose pictures are
 * the JPEG the test gives in picture (no bytes when null, as Robolectric's own), and whose focus
 * ends when the test calls focus.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
	public static volatile byte[] picture;
	/** The camera opened last. */
	public static volatile ShadowDeviceCamera last;

	@RealObject private Camera camera;

	public ShadowDeviceCamera() {
		last = this;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		if (picture == null) {
			super.takePicture(shutter, raw, jpeg);
			return;
		}
		if (shutter != null) shutter.onShutter();
		if (jpeg != null) jpeg.onPictureTaken(picture.clone(), camera);
	}

	public void focus(boolean success) {
		invokeAutoFocusCallback(success, camera);
	}
}
