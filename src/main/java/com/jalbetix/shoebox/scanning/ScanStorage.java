/*
 * Keeps one in-memory current upload for the scan in progress and mirrors it to rows of the
 * uploads content provider. Each create method first calls destroyScan, which frees the crop view
 * image and deletes every PREPARING row along with its scan data. It then builds an Upload,
 * inserts it to obtain its row id and stores it in the shared static field. getCurrentUpload
 * refills that field from the newest PREPARING row when it is null, and persistCurrentUpload
 * writes the field back to its row by id.
 */
package com.jalbetix.shoebox.scanning;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.jalbetix.shoebox.ShoeboxApplication;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.utils.ShoeboxException;

public class ScanStorage {
    private static final String TAG = ScanStorage.class.getSimpleName();

    /**
     * Null until a create method runs or getCurrentUpload finds a PREPARING row; destroyScan
     * deletes rows but never clears this field.
     */
    private static Upload currentUpload;

    /**
     * Frees the crop view image and unloads the current upload's scan from memory, but keeps the
     * upload and its row; with no current upload only the crop view is cleaned.
     */
    public static void resetCurrentScan() {
        CropUtils.cropViewCleanupImageFromMemory();
        if (currentUpload != null) {
            currentUpload.unloadScan();
        }
    }

    public static void destroyScan() {
        Log.d(TAG, "Destroying temporary scan");
        try {
            CropUtils.cropViewCleanupImageFromMemory();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Unable to load native library: ", e);
            e.printStackTrace();
            return;
        }

        Log.d(TAG, "Deleting all preparing uploads...");

        // PREPARING marks uploads that are still being prepared
        Cursor c = ShoeboxApplication.getAppContext().getContentResolver()
                .query(UploadingContentProvider.UPLOADS_URI,
                        null,
                        "status = ?",
                        new String[]{Integer.toString(UploadingContentProvider.UploadStatus.PREPARING)},
                        null);

        // A null cursor means nothing is deleted.
        if (c != null) {
            while (c.moveToNext()) {
                Upload upload = new Upload(ShoeboxApplication.getAppContext(), c);
                // The scaled image reference is dropped and the scan data destroyed before the row
                // itself is deleted by id.
                upload.setScaledImage(null);
                upload.destroyScan();

                ShoeboxApplication.getAppContext().getContentResolver()
                        .delete(UploadingContentProvider.UPLOAD_URI(upload.getId()), null, null);
            }
            c.close();
        }
    }

    private static void insert(Upload upload) {
        Uri uri = ShoeboxApplication.getAppContext().getContentResolver()
                .insert(UploadingContentProvider.UPLOADS_URI, upload.getContentValues());

        // The provider returns the new row's URI; its trailing id is stored so that later update
        // calls reach this row.
        long uploadId = ContentUris.parseId(uri);

        upload.setId(uploadId);
    }

    private static void update(Upload upload) {
        ShoeboxApplication.getAppContext().getContentResolver()
                .update(UploadingContentProvider.UPLOAD_URI(upload.getId()),
                        upload.getContentValues(),
                        null,
                        null);
    }

    /**
     * Requires a current upload with a row id, set either by insert or by the cursor in
     * getCurrentUpload.
     */
    public static void persistCurrentUpload() {
        ScanStorage.update(currentUpload);
    }

    /**
     * Any earlier PREPARING uploads are removed before the new upload is inserted and becomes
     * current.
     */
    public static Upload createCurrentUploadFromLibrary(String filepath) throws ShoeboxException {
        ScanStorage.destroyScan();

        Upload upload = Upload.createScanFromLibrary(filepath, false);

        ScanStorage.insert(upload);

        currentUpload = upload;

        return upload;
    }

    /**
     * Same sequence as createCurrentUploadFromLibrary, built from raw data instead of a file path,
     * with the elapsed time logged.
     */
    public static Upload createCurrentUploadFromData(byte[] data) throws ShoeboxException {
        long startTime = System.currentTimeMillis();
        ScanStorage.destroyScan();

        Upload upload = Upload.createUploadFromData(data, true);

        ScanStorage.insert(upload);

        currentUpload = upload;

        Log.i(TAG, "Time taken for createCurrentUploadFromData: "
                + (System.currentTimeMillis() - startTime) + "ms");
        return upload;
    }

    public static Upload getCurrentUpload() {
        // Restores the current upload lazily, for example after the process was restarted and the
        // static field was lost.
        if (currentUpload == null) {
            Cursor c = ShoeboxApplication.getAppContext().getContentResolver()
                    .query(UploadingContentProvider.UPLOADS_URI,
                            null,
                            "status = ?",
                            new String[]{Integer.toString(UploadingContentProvider.UploadStatus.PREPARING)},
                            "_id DESC");

            // With "_id DESC" the first row is the PREPARING upload with the highest id; when none
            // exists the method returns null.
            if (c != null && c.moveToFirst()) {
                currentUpload = new Upload(ShoeboxApplication.getAppContext(), c);
            }

            if (c != null) {
                c.close();
            }
        }
        return currentUpload;
    }
}
