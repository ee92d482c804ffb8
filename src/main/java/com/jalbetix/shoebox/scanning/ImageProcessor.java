/*
 * Turns an Upload's original photo into its final cropped file. It picks a timestamped name, uses
 * public external storage when it is mounted or app-private files otherwise, and hands the
 * upload's corner points and rotation settings to the native warp. The warp writes the full image
 * and a thumbnail, the thumbnail always in app-private files, and returns an aspect ratio. The
 * image is then passed to the media scanner, and its paths and aspect ratio are stored on the
 * Upload for callers to read.
 */
package com.jalbetix.shoebox.scanning;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.utils.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageProcessor {

    private static final String TAG = "com.ancestry.shoebox.upload.UploadService";
    private static final int IMAGE_BORDER_DP = 40;

    public static void processImage(Context context, Upload upload) {
        // Define destination file name
        String filename = getFilename(new Date());
        String saveLocation = getSaveLocation(context, filename, externalStorageUsable());
        float[] points = upload.getPointArray();

        Log.d(TAG, saveLocation);

        String originalFilename = upload.getOriginalFilepath();
        Log.d(TAG, "Original filename: " + originalFilename);

        // The thumbnail reuses the timestamped name with a thumb_ prefix.
        String thumbnailFilename = context.getFileStreamPath("thumb_" + filename).getAbsolutePath();
        int postRotateAngle = upload.getPostRotateAngle();
        Log.d(TAG, "Rotation angle: " + postRotateAngle);
        boolean preRotate = upload.isPreRotate();

        Log.d(TAG, "Warping image " + originalFilename + ", creating thumbnail " + thumbnailFilename);

        // Make sure original image exists
        File image = new File(originalFilename);
        // A missing original stops processing with an unchecked exception before any native call.
        if (!image.exists()) {
            throw new RuntimeException("Cannot find the original image. Something went wrong during the scan workflow");
        }

        // Warp and save the image together with a thumbnail
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int screenWidth = display.getWidth();
        // The full-size limit is the screen width less a 40 dp border. For example, a 1080 px
        // screen where 40 dp is 120 px gives 960.
        int imageWidth = screenWidth - Util.dpToPx(context, IMAGE_BORDER_DP);

        // imageWidth bounds the full image and 400 dp bounds the thumbnail, and the returned float
        // is stored as the upload's aspect ratio.
        float aspectRatio = CropUtils.warpAndSaveImageOnDisk(
                originalFilename,
                points,
                saveLocation,
                thumbnailFilename,
                preRotate,
                postRotateAngle,
                imageWidth,
                Util.dpToPx(context, 400));

        upload.setAspectRatio(aspectRatio);

        image = new File(saveLocation);
        Log.d(TAG, "Warped file saved to " + saveLocation + " and is " + image.length() + "B");
        image = new File(thumbnailFilename);
        Log.d(TAG, "Thumbnail file saved to " + thumbnailFilename + " and is " + image.length() + "B");
        Log.d(TAG, "Done warping and saving");

        // Update Android Gallery
        MediaScannerConnection.scanFile(context, new String[] {saveLocation}, null, null);

        upload.setProcessedFilename(saveLocation);
        upload.setThumbnailFilename(thumbnailFilename);
    }

    protected static String getFilename(Date date) {

        // Locale.US keeps the digits ASCII whatever the device locale. The name is IMG_ followed
        // by the date and time to the second, so two calls within the same second give the same
        // name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
        return "IMG_" + timeStamp + ".jpg";
    }

    //either common external storage or internal
    protected static String getSaveLocation(Context ctx, String filename,
                                            boolean useExternal) {
        String saveLocation;
        // External files go to a ShoeBox folder at the storage root, created if needed, where the
        // gallery can see them.
        if (useExternal) {
            String dirName = Environment.getExternalStorageDirectory() + "/ShoeBox/";
            saveLocation = dirName + filename;
            // Make sure the ShoeBox directory exists
            File directory = new File(dirName);
            directory.mkdirs();
        } else {
            // Save in the application-specific directory, invisible to other apps and hidden in Android Gallery
            saveLocation = ctx.getFileStreamPath(filename).getAbsolutePath();
        }

        return saveLocation;
    }

    /* Checks if external storage is available for read and write */
    protected static boolean externalStorageUsable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false and files go to internal
        // storage.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
}
