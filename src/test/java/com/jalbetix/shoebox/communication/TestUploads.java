package com.jalbetix.shoebox.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.scanning.CropUtils;
import com.jalbetix.shoebox.scanning.ScanStorage;
import com.jalbetix.shoebox.scanning.metadata.DetailsActivity;
import com.jalbetix.shoebox.utils.Util;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Scans made as the app makes them, saved by the details screen, and the upload service run on
 * the intent that Save starts. Shared by the upload and uploads-list tests.
 */
public class TestUploads {

    /** A light photo on a dark table, as the camera would give it. */
    public static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(240, 230, 210));
        canvas.drawRect(80, 60, 400, 300, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * A new scan of the default tree, cropped, dated 4 July 1956, placed, with the persons tagged,
     * saved with the details screen's Save. Returns the service intent that Save started.
     */
    public static Intent savedScan(Person... tags) throws Exception {
        final Upload upload = ScanStorage.createCurrentUploadFromData(photo());
        // The original and the processed photo are named by the second they are made in, in one
        // folder. A user takes longer than a second to crop and describe a scan; so does this.
        long scanned = System.currentTimeMillis();
        waitFor(() -> upload.saveImageTask.getFinished());
        upload.setPointsArray(new float[] { 0.15f, 0.15f, 0.85f, 0.15f, 0.15f, 0.85f, 0.85f, 0.85f });
        upload.setTransformedImage(CropUtils.warpAndReturnBitmap(upload.getScaledImage(), upload.getPointArray()));
        upload.setAspectRatio((float) upload.getTransformedImage().getWidth() / upload.getTransformedImage().getHeight());
        upload.setYear(1956);
        upload.setMonth(7);
        upload.setDay(4);
        upload.setLocation("Springfield, Illinois");
        upload.getTags();
        for (Person tag : tags) {
            tag.point = new float[] { 100, 100 };
            upload.addTaggedPerson(tag);
        }
        // The tag's default-photo lookup answers on the main thread.
        for (final Person tag : tags) {
            waitFor(() -> !tag.hasDefaultPhoto);
        }
        ScanStorage.persistCurrentUpload();

        ActivityController<DetailsActivity> details = Robolectric.buildActivity(DetailsActivity.class).setup();
        details.get().findViewById(R.id.capture_next_button).performClick();
        // Save also opens the uploads list through the launcher, which pauses the details screen.
        Intent list = shadowOf(details.get()).getNextStartedActivity();
        details.pause();
        assertEquals(MainActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("uploads", list.getStringExtra(Util.DESTINATION));
        Thread.sleep(Math.max(0, scanned + 1000 - System.currentTimeMillis()));
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the service on the intent, as its worker thread would, and returns the row after. */
    public static Upload runService(Intent intent) {
        Robolectric.buildIntentService(UploadService.class, intent).create().get().onHandleIntent(intent);
        return row(intent.getLongExtra("upload_id", -1));
    }

    public static Upload row(long id) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(UploadingContentProvider.UPLOAD_URI(id), null, null, null, null);
        try {
            return c.moveToFirst() ? new Upload(RuntimeEnvironment.getApplication(), c) : null;
        } finally {
            c.close();
        }
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 500);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
