package com.jalbetix.shoebox.scanning;

import android.content.Context;
import android.view.SurfaceView;

public class CameraPreviewView extends SurfaceView {
	public CameraPreviewView(Context context, CameraManager cameraManager) {
		super(context);
	}
}
