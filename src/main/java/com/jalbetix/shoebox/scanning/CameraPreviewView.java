package com.jalbetix.shoebox.scanning;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera's live preview. The preview runs while the view's surface exists.
 */
public class CameraPreviewView extends SurfaceView implements SurfaceHolder.Callback {
	private final CameraManager cameraManager;

	public CameraPreviewView(Context context, CameraManager cameraManager) {
		super(context);
		this.cameraManager = cameraManager;
		getHolder().addCallback(this);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		cameraManager.startPreview(holder);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The preview is started again for the new size and turn.
		cameraManager.startPreview(holder);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		cameraManager.stopPreview();
	}
}
