/*
 * Robolectric tests for the capture screen, reached the way a user reaches it: scan() signs in,
 * taps the scan menu item on the uploads list and builds CaptureActivity from the intent that tap
 * starts. The camera is ShadowDeviceCamera, so each test sets the camera list (addBackCamera or
 * clearCameraInfo) and ShadowDeviceCamera.picture before calling scan(). Gallery answers the
 * gallery pick. Saving runs in the background and camera callbacks are posted, so waitFor keeps
 * draining the main looper while it polls. The tests check which screen opens next, the upload's
 * row and saved file, and the alerts shown on failure.
 */
package com.jalbetix.shoebox.scanning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.viewing.UploadsActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceCamera.class)
public class CaptureActivityTest {

	/** The device's gallery: knows one photo, at PHOTO. */
	public static class Gallery extends ContentProvider {
		/**
		 * The only URI that query answers with a row; any other gets an empty cursor, which is how
		 * the second pick in the gallery test ends in "Unable to find the photo".
		 */
		static final Uri PHOTO = Uri.parse("content://media/external/images/media/7");
		/**
		 * Static because Robolectric instantiates the provider itself; the test sets it before the
		 * provider is built, and it becomes the DATA value returned for PHOTO.
		 */
		static String path;

		@Override public boolean onCreate() { return true; }
		/**
		 * Projection, selection and order are ignored: the cursor always has the single DATA
		 * column, with one row for PHOTO and none otherwise.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			if (uri.equals(PHOTO)) c.addRow(new Object[] { path });
			return c;
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * Polls up to 500 rounds of 20 ms, about ten seconds, idling the main looper each round so
	 * results posted by background work get delivered; a condition already true returns at once,
	 * and one still false fails with "timed out".
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A dark table with a light photo on it, as the camera would see it. */
	public static byte[] photo() {
		// An 800×600 frame with a 500×400 light rectangle from (150,100) to (650,500) on a dark
		// background; the capture test compares the saved original with these exact bytes.
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.rgb(30, 30, 30));
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setColor(Color.rgb(230, 220, 200));
		canvas.drawRect(150, 100, 650, 500, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	private static void addBackCamera() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registers camera id 0 as back-facing with a 90° sensor orientation, which is all the
		// capture screen needs to find and open a camera.
		ShadowCamera.addCameraInfo(0, info);
	}

	/** Scan on the uploads list, then the screen it opens, with its camera set up. */
	private static CaptureActivity scan() throws InterruptedException {
		TestApi.signInWithTree(RuntimeEnvironment.getApplication(), "Scans");
		UploadsActivity uploads = Robolectric.buildActivity(UploadsActivity.class).setup().get();
		shadowOf(uploads).clickMenuItem(R.id.action_scan);
		Intent next = shadowOf(uploads).getNextStartedActivity();
		// The intent is reused to build CaptureActivity so whatever extras the uploads list put on
		// it reach the capture screen.
		assertEquals(CaptureActivity.class.getName(), next.getComponent().getClassName());
		final CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, next).setup().get();
		final FrameLayout preview = (FrameLayout) capture.findViewById(R.id.camera_preview);
		// Either outcome ends the wait: a preview view added to the frame when a camera opened, or
		// an alert when none did.
		waitFor(() -> preview.getChildCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
		return capture;
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void captureTakesPictureIntoNewUploadAndOpensCrop() throws Exception {
		addBackCamera();
		byte[] jpeg = photo();
		ShadowDeviceCamera.picture = jpeg;
		CaptureActivity capture = scan();

		// The device gives the preview its surface; the preview runs.
		CameraPreviewView view = (CameraPreviewView) ((FrameLayout) capture.findViewById(R.id.camera_preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		// Robolectric never creates the surface itself, so each registered callback is told it
		// exists; only then does the preview start on ShadowDeviceCamera.last, the camera opened
		// most recently.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
		ShadowDeviceCamera camera = ShadowDeviceCamera.last;
		assertTrue(camera.isPreviewing());
		view.performClick();
		assertTrue(camera.hasRequestedAutoFocus());

		// Capture focuses first; the picture is taken when the focus ends.
		capture.findViewById(R.id.button_capture).performClick();
		// While the picture is pending the button stays disabled and no screen starts, so taps
		// during focusing cannot start a second capture.
		assertFalse(capture.findViewById(R.id.button_capture).isEnabled());
		assertEquals(null, shadowOf(capture).getNextStartedActivity());
		// Ending focus successfully makes the shadow deliver the JPEG straight away, so the crop
		// screen's intent is already recorded on the next line.
		camera.focus(true);

		Intent crop = shadowOf(capture).getNextStartedActivity();
		assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
		final Upload upload = ScanStorage.getCurrentUpload();
		Cursor c = capture.getContentResolver().query(UploadingContentProvider.UPLOAD_URI(upload.getId()), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(4, c.getInt(c.getColumnIndex("status")));
		c.close();
		// The original is written in the background, so the byte comparison waits until
		// saveImageTask reports it finished.
		waitFor(() -> upload.saveImageTask.getFinished());
		assertArrayEquals(jpeg, Files.readAllBytes(new File(upload.getOriginalFilepath()).toPath()));
	}

	@Test
	public void noCameraShowsAlertAndDisablesCapture() throws Exception {
		ShadowCamera.clearCameraInfo();
		CaptureActivity capture = scan();
		assertTrue(alertMessage().startsWith("No camera is available"));
		assertFalse(capture.findViewById(R.id.button_capture).isEnabled());
		// Without a camera no preview view is added at all.
		assertEquals(0, ((FrameLayout) capture.findViewById(R.id.camera_preview)).getChildCount());
	}

	@Test
	public void pickedGalleryPhotoOpensCropAndUnknownOneAlerts() throws Exception {
		addBackCamera();
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(photo());
		}
		Gallery.path = file.getAbsolutePath();
		Robolectric.buildContentProvider(Gallery.class).create("media");
		CaptureActivity capture = scan();

		capture.findViewById(R.id.button_pick).performClick();
		Intent pick = shadowOf(capture).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.PHOTO));
		assertEquals(CropActivity.class.getName(), shadowOf(capture).getNextStartedActivity().getComponent().getClassName());
		// A picked photo is used where it lies: the upload's original path is the gallery file
		// itself, not a copy.
		assertEquals(file.getAbsolutePath(), ScanStorage.getCurrentUpload().getOriginalFilepath());
		assertEquals(4, ScanStorage.getCurrentUpload().getStatus());

		capture.findViewById(R.id.button_pick).performClick();
		pick = shadowOf(capture).getNextStartedActivity();
		shadowOf(capture).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/8")));
		assertEquals(null, shadowOf(capture).getNextStartedActivity());
		assertEquals("Unable to find the photo", alertMessage());
	}

	@Test
	public void cameraThatNeverFocusesOrGivesNoPictureEndsInAlert() throws Exception {
		addBackCamera();
		// With no picture set the shadow falls back to Robolectric's takePicture, which delivers
		// no bytes.
		ShadowDeviceCamera.picture = null;
		CaptureActivity capture = scan();
		capture.findViewById(R.id.button_capture).performClick();
		// No focus result: the picture is taken after the delay, and it has no bytes.
		ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The camera gave no picture. Please try again.", alertMessage());
		assertEquals(null, shadowOf(capture).getNextStartedActivity());
		// Confirming the alert finishes the capture screen once the looper has run the click's
		// work.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(capture.isFinishing());
	}
}
