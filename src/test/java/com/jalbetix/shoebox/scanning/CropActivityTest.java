/*
 * Robolectric tests of the crop screen and the image processing after it. Each test writes a
 * synthetic JPEG from photo(), makes it the current upload through ScanStorage (from a library
 * file or from camera bytes), then opens CropActivity with a bare intent, since the screen takes
 * its upload from ScanStorage. next() taps Next, checks that DetailsActivity starts and pauses the
 * crop screen; process() rebuilds the upload from its content-provider row and runs ImageProcessor
 * on it. Expected corners, sizes and turns are derived from W, H, RW, RH and ANGLE, with
 * tolerances that absorb JPEG and detection error.
 */
package com.jalbetix.shoebox.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.scanning.metadata.DetailsActivity;
import com.jalbetix.shoebox.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    /**
     * W×H is the photo in pixels; RW×RH is the light rectangle before it is turned, also in photo
     * pixels.
     */
    private static final int W = 800, H = 600, RW = 480, RH = 320;
    /**
     * Degrees; Canvas.rotate turns clockwise on screen for positive angles, which the corner
     * formula in the first test mirrors.
     */
    private static final float ANGLE = 8;

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A dark JPEG; with a light RW x RH rectangle turned by ANGLE in its middle when rect is set,
     * and a small white mark in its top-left corner.
     */
    private byte[] photo(boolean rect) {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 40, 40));
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // The 40×40 white mark is drawn before the canvas is rotated, so it stays in the unturned
        // top-left corner and shows which way the image was later turned.
        canvas.drawRect(0, 0, 40, 40, paint);
        if (rect) {
            paint.setColor(Color.rgb(225, 215, 190));
            canvas.rotate(ANGLE, W / 2f, H / 2f);
            // Rotating about the centre keeps the rectangle centred, so its corners are the centre
            // plus the turned half-size offsets.
            canvas.drawRect((W - RW) / 2f, (H - RH) / 2f, (W + RW) / 2f, (H + RH) / 2f, paint);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** The crop screen as CaptureActivity starts it, laid out and showing. */
    private ActivityController<CropActivity> openCropScreen() {
        ActivityController<CropActivity> controller =
                Robolectric.buildActivity(CropActivity.class, new Intent(app, CropActivity.class)).setup();
        // Loading the scan and detecting the outline finish in posted work, so the looper is
        // drained before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Taps Next, then leaves the screen as the details screen would cover it. */
    private Upload next(ActivityController<CropActivity> controller) {
        controller.get().findViewById(R.id.capture_next_button).performClick();
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), started.getComponent().getClassName());
        // Pausing leaves the crop screen as the covering details screen would; the upload is then
        // read from ScanStorage rather than from the intent.
        controller.pause();
        return ScanStorage.getCurrentUpload();
    }

    private void rotate(CropActivity activity) {
        activity.findViewById(R.id.rotate_button).performClick();
        // Two seconds of looper time lets the rotate animation finish, so getRotation reads the
        // final angle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Reads the upload back from its row, as UploadService does, and processes it. */
    private Upload process(Upload current) {
        Cursor c = app.getContentResolver().query(UploadingContentProvider.UPLOAD_URI(current.getId()), null, null, null, null);
        c.moveToFirst();
        // Building the Upload from its row means only what the crop screen persisted reaches
        // processImage, as in the real upload path.
        Upload upload = new Upload(app, c);
        c.close();
        ImageProcessor.processImage(app, upload);
        return upload;
    }

    private static void touch(View view, int action, float x, float y) {
        // Events are dispatched directly with zero times and no meta state; coordinates are in the
        // view's own pixels.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void cropScreenFindsDragsRotatesAndWarpsTheRectangle() throws Exception {
        ScanStorage.createCurrentUploadFromLibrary(write("library.jpg", photo(true)).getPath());
        ActivityController<CropActivity> controller = openCropScreen();
        CropActivity activity = controller.get();
        CropPreviewImageView image = activity.findViewById(R.id.crop_image);
        // Corners are normalised to 0..1 against this scaled image, not against the full-size
        // photo.
        Bitmap display = ScanStorage.getCurrentUpload().getScaledImage();

        // The detected corners are the rectangle's, TL, TR, BL, BR.
        float[] found = image.getCropQuadrangle().points();
        double a = Math.toRadians(ANGLE);
        // Signs of the half-size offsets for TL, TR, BL, BR, the order points() returns its x,y
        // pairs in.
        int[][] signs = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
        for (int i = 0; i < 4; i++) {
            float dx = signs[i][0] * RW / 2f, dy = signs[i][1] * RH / 2f;
            // Worked for TL: dx=-240, dy=-160, cos 8°≈0.990, sin 8°≈0.139 gives
            // x≈0.5+(-237.7+22.3)/800≈0.231 and y≈0.5+(-33.4-158.4)/600≈0.180, each within 0.015.
            assertEquals(0.5 + (dx * Math.cos(a) - dy * Math.sin(a)) / W, found[2 * i], 0.015);
            assertEquals(0.5 + (dx * Math.sin(a) + dy * Math.cos(a)) / H, found[2 * i + 1], 0.015);
        }

        // Dragging the top-left corner shows the magnifier and moves the corner with the finger.
        float[] corner = {found[0] * display.getWidth(), found[1] * display.getHeight()};
        // Normalised corner to display pixels, then through the image matrix into view pixels, so
        // the touch lands on the drawn corner.
        image.getImageMatrix().mapPoints(corner);
        View magnifierWrapper = activity.findViewById(R.id.crop_image_magnifier_wrapper);
        CropPreviewMagnifierView magnifier = activity.findViewById(R.id.crop_image_magnifier_view);
        touch(image, MotionEvent.ACTION_DOWN, corner[0], corner[1]);
        touch(image, MotionEvent.ACTION_MOVE, corner[0] + 20, corner[1]);
        assertEquals(View.VISIBLE, magnifierWrapper.getVisibility());
        Bitmap magnified = ((BitmapDrawable) magnifier.getDrawable()).getBitmap();
        // The magnifier's drawable is a square crop of exactly getMagnifierSize pixels a side.
        assertEquals(magnifier.getMagnifierSize(), magnified.getWidth());
        assertEquals(magnifier.getMagnifierSize(), magnified.getHeight());
        float viewScale = image.getImageMatrix().mapRadius(1);
        // mapRadius(1) is view pixels per display pixel, so a 20-pixel finger move is 20/viewScale
        // display pixels, then divided by the display width to compare normalised x.
        assertEquals(found[0] + 20 / viewScale / display.getWidth(), image.getCropQuadrangle().topLeft.x, 0.002);
        touch(image, MotionEvent.ACTION_MOVE, corner[0], corner[1]);
        touch(image, MotionEvent.ACTION_UP, corner[0], corner[1]);
        assertEquals(View.INVISIBLE, magnifierWrapper.getVisibility());
        // Moving back and lifting restores the original corner and hides the magnifier with
        // INVISIBLE, not GONE.
        assertEquals(found[0], image.getCropQuadrangle().topLeft.x, 0.002);

        // Cropping can be switched off and on again.
        View cropButton = activity.findViewById(R.id.crop_button);
        cropButton.performClick();
        // Switching off clears both the view's cropping flag and the button's checked state.
        assertTrue(!image.isCroppingEnabled() && !((Checkable) cropButton).isChecked());
        cropButton.performClick();
        assertTrue(image.isCroppingEnabled());

        // A rotate turns the view counter-clockwise; Next warps the rectangle and turns it alike.
        rotate(activity);
        // One tap turns the view a quarter counter-clockwise, shown as -90.
        assertEquals(-90f, image.getRotation(), 0.01);
        Upload upload = next(controller);
        // Converts photo pixels to display pixels so expected warp sizes can be compared with the
        // scaled transformed image.
        double scale = display.getWidth() / (double) W;
        assertEquals(90, upload.getPostRotateAngle());
        // Before processing the aspect ratio is still the unturned RW/RH, 1.5, while the
        // post-rotate angle is 90 and the transformed preview is already swapped: about RH wide
        // and RW high, within 4%.
        assertEquals((double) RW / RH, upload.getAspectRatio(), 0.05);
        assertEquals(RH * scale, upload.getTransformedImage().getWidth(), RH * scale * 0.04);
        assertEquals(RW * scale, upload.getTransformedImage().getHeight(), RW * scale * 0.04);
    }

    @Test
    public void processImageSavesTheTurnedRectangleAndItsThumbnail() throws Exception {
        ScanStorage.createCurrentUploadFromLibrary(write("library.jpg", photo(true)).getPath());
        ActivityController<CropActivity> controller = openCropScreen();
        rotate(controller.get());
        Upload upload = process(next(controller));

        // Full resolution, turned: RH wide, RW high; the thumbnail fits the list's card.
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Reads only the image bounds, so sizes are checked without decoding full bitmaps.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(upload.getProcessedFilename(), size);
        assertEquals(RH, size.outWidth, RH * 0.04);
        assertEquals(RW, size.outHeight, RW * 0.04);
        // After processing the upload's ratio is that of the turned, saved file, about 320/480.
        assertEquals((float) size.outWidth / size.outHeight, upload.getAspectRatio(), 0.001);
        BitmapFactory.decodeFile(upload.getThumbnailFilename(), size);
        // The thumbnail is 400 dp high in pixels and as wide as the aspect ratio makes it, within
        // 1.5 px of rounding.
        int cardHeight = Util.dpToPx(app, 400);
        assertEquals(cardHeight, size.outHeight);
        assertEquals(cardHeight * upload.getAspectRatio(), size.outWidth, 1.5);
    }

    /** Whether the pixel at the normalised point is the white mark. */
    private static boolean marked(Bitmap bitmap, float x, float y) {
        // Red above 200 picks out the white mark against the dark background; the light
        // rectangle's red of 225 would pass as well, so this is only used on photos drawn without
        // it.
        return Color.red(bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight()))) > 200;
    }

    @Test
    public void cameraPictureWithoutOutlineIsTurnedAndKeptWhole() throws Exception {
        // As the camera hands it over: bytes, turned a quarter clockwise (preRotate).
        Upload upload = ScanStorage.createCurrentUploadFromData(photo(false));
        while (!upload.saveImageTask.getFinished()) Thread.sleep(10);
        // The crop screen opens only after the original is saved, so the scaled image exists to
        // compare.
        ActivityController<CropActivity> controller = openCropScreen();
        Bitmap display = upload.getScaledImage();
        // Camera bytes are turned a quarter clockwise, so the display image is portrait and the
        // mark sits top right.
        assertTrue(display.getHeight() > display.getWidth() && marked(display, 0.97f, 0.03f));

        // No outline: the whole image's corners.
        CropPreviewImageView image = controller.get().findViewById(R.id.crop_image);
        // With no outline detected the quadrangle is the whole image's four corners in TL, TR, BL,
        // BR order.
        float[] whole = {0, 0, 1, 0, 0, 1, 1, 1};
        for (int i = 0; i < 8; i++) assertEquals(whole[i], image.getCropQuadrangle().points()[i], 0.001);

        // Uncropped and turned back: the screen's image and the saved one show the mark top left.
        controller.get().findViewById(R.id.crop_button).performClick();
        // Cropping off, then one counter-clockwise rotate, which undoes the camera's quarter turn.
        rotate(controller.get());
        upload = next(controller);
        // With cropping off no corner points are stored.
        assertEquals(null, upload.getPoints());
        Bitmap shown = upload.getTransformedImage();
        assertTrue(marked(shown, 0.03f, 0.03f) && !marked(shown, 0.97f, 0.03f) && !marked(shown, 0.03f, 0.97f));
        // Turned back to landscape, the preview's width equals the portrait display image's
        // height.
        assertEquals(display.getHeight(), shown.getWidth());
        Bitmap saved = BitmapFactory.decodeFile(process(upload).getProcessedFilename());
        // Uncropped, the processed file keeps the full W×H resolution.
        assertEquals(W, saved.getWidth());
        assertEquals(H, saved.getHeight());
        assertTrue(marked(saved, 0.03f, 0.03f) && !marked(saved, 0.97f, 0.03f) && !marked(saved, 0.03f, 0.97f));
    }

    @Test
    public void nextWaitsForTheCameraOriginalWithoutBlocking() throws Exception {
        // The camera original's background save ends only once the test lets it (or after 5 s).
        CountDownLatch saving = new CountDownLatch(1);
        // Each AsyncTask runs on its own thread that blocks on the latch, so saveImageTask stays
        // unfinished until countDown or five seconds.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                saving.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            task.run();
        }).start());
        byte[] picture = photo(false);
        Upload upload = ScanStorage.createCurrentUploadFromData(picture);
        write(new File(upload.getOriginalFilepath()).getName(), picture);  // on disk, not yet reported saved
        ActivityController<CropActivity> controller = openCropScreen();
        controller.get().findViewById(R.id.capture_next_button).performClick();
        // Next returns at once and starts nothing while the original is still being saved: the
        // main thread is not blocked waiting.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        saving.countDown();
        while (!upload.saveImageTask.getFinished()) Thread.sleep(10);
        // Once the save reports finished, the deferred Next is carried out by posted work, which
        // this looper time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(DetailsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreadablePictureGivesTheReadError() throws Exception {
        File text = write("notes.jpg", "not a picture".getBytes());
        // Output paths for the display and magnifier images that the CropUtils calls would write.
        String display = text.getPath() + ".display.jpg", magnified = text.getPath() + ".magnified.jpg";
        // Reading by path with no bytes, and from three bytes with no path, both fail with
        // IO_ERROR.
        assertEquals(CropUtils.Error.IO_ERROR,
                CropUtils.loadScanInMemory(null, 0, text.getPath(), 1.2f, false, 150, 470, display, magnified));
        assertEquals(CropUtils.Error.IO_ERROR,
                CropUtils.loadScanInMemory(new byte[]{1, 2, 3}, 3, null, 1.2f, true, 150, 470, display, magnified));
        // warpAndSaveImageOnDisk reports failure as the negated error code, compared exactly.
        assertEquals(-CropUtils.Error.IO_ERROR.getErrorCode(), CropUtils.warpAndSaveImageOnDisk(
                text.getPath(), null, display, magnified, false, 0, 280, 400), 0);

        // A library photo that can no longer be read when the crop screen loads it.
        File picked = write("picked.jpg", photo(true));
        ScanStorage.createCurrentUploadFromLibrary(picked.getPath());
        // Overwritten after the upload is created, so only the crop screen's own load finds it
        // unreadable.
        write("picked.jpg", "gone bad".getBytes());
        CropActivity activity = openCropScreen().get();
        assertTrue(activity.isFinishing());
        // The failure ends the screen with CROP_ERROR and puts IO_ERROR's message in the
        // ERROR_MESSAGE extra.
        assertEquals(CropActivity.CROP_ERROR, shadowOf(activity).getResultCode());
        assertEquals(CropUtils.Error.IO_ERROR.getErrorMessage(),
                shadowOf(activity).getResultIntent().getStringExtra(CropActivity.ERROR_MESSAGE));
    }
}
