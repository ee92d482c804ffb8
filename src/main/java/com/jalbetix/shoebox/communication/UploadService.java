/*
 * Runs one photo upload per queued intent on the IntentService worker thread. It reads the row id
 * from the "upload_id" extra and loads that row through UploadingContentProvider. It processes the
 * image if needed, sends the processed file to the URL from APIURL, and writes the outcome back to
 * the row. From onCreate the service stays in the foreground behind one ongoing notification, and
 * the upload's progress listener redraws that notification's bar. On success it stores the
 * returned attachment id, marks the row COMPLETED and broadcasts the row id; an exception inside
 * the upload block goes to handleFailure, which marks the row FAILED with an error code.
 */
package com.jalbetix.shoebox.communication;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.scanning.ImageProcessor;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.FileUploader;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.ParseHelper;
import com.jalbetix.shoebox.viewing.UploadsActivity;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class UploadService extends IntentService {

    private static final String TAG = "com.ancestry.shoebox.upload.UploadService";

    /**
     * Shared by startForeground and the progress updates, so each update replaces the same
     * notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 10239495;

    /**
     * handleFailure stores one of these three values in the error_code column.
     */
    public static final String ERROR_CODE_API = "error_api";
    public static final String ERROR_CODE_NETWORK = "error_network";
    public static final String ERROR_CODE_OTHER = "error_other";

    /**
     * Broadcast action sent after a successful upload; receivers read the row id from the
     * UPLOAD_ID extra.
     */
    public static final String UPLOAD_COMPLETED_BROADCAST = "com.ancestry.shoebox.new_upload";
    public static final String UPLOAD_ID = "uploadId";

    /**
     * Both are built in setupNotifications during onCreate and reused by the progress listener in
     * onHandleIntent.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    public UploadService() {
        // IntentService uses this name for its worker thread.
        super("UploadService");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "service started");
        setupNotifications();
        super.onCreate();

    }

    private void setupNotifications() {
        Intent notificationIntent = new Intent(this, UploadsActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // CLEAR_TOP with SINGLE_TOP makes a tap on the notification reuse an existing
        // UploadsActivity instead of stacking a new one.
        final PendingIntent pendIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder
                .setContentTitle("Uploading Photos...")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendIntent)
                .setOngoing(true);

        // Keeps the service in the foreground for its lifetime; setOngoing stops the user from
        // dismissing the notification.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Metrics.track("Start upload");
        // -1 marks a missing extra; the intent is then dropped without touching the database.
        final long id = intent.getLongExtra("upload_id", -1);
        if (id == -1) {
            return;
        }

        final Uri uploadUri = UploadingContentProvider.UPLOAD_URI(id);

        Cursor c = getContentResolver().query(uploadUri, null, null, null, null);
        Upload upload;
        // An empty cursor means the row no longer exists, so there is nothing to upload.
        if (!c.moveToFirst()) {
            c.close();
            return;
        }
        // The Upload copies the row's values before the cursor is closed.
        upload = new Upload(this, c);
        if (c != null) {
            c.close();
        }

        // IN_PROCESS and the indeterminate progress are only set in memory here. The update after
        // processing writes them.
        upload.setStatus(UploadingContentProvider.UploadStatus.IN_PROCESS);
        upload.setProgress(UploadingContentProvider.PROGRESS_INDETERMINATE);

        // process the image if necessary
        if(!upload.hasProcessedOriginal()){
            // Skipped when a processed original already exists.
            ImageProcessor.processImage(UploadService.this, upload);
        }

        // update the database with the upload data.
        getContentResolver().update(UploadingContentProvider.UPLOAD_URI(upload.getId()),
                upload.getContentValues(), null, null);

        // start the file upload.
        File image = new File(upload.getProcessedFilename());
        // The target URL depends on the upload's tree id.
        String url = APIURL.getUploadURL(UploadService.this, upload.getTreeId());

        try {
            FileUploader fileUploader = new FileUploader(url, image, new FileUploader.ProgressListener() {
                @Override
                public void progressChanged(int percent) {
                    Log.d(TAG, "Transfer Progress: " + percent + "%");
                    // The bar maximum is 100, so percent fills it.
                    notificationBuilder.setProgress(100, percent, false);
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                }
            });
            // Returns the server's response text, which holds the new attachment id.
            String partialId = fileUploader.waitForResult();

            // strip any html tags from the response
            partialId = partialId.replaceAll("<[^>]*>", "");
            Log.d(TAG, partialId);
            // After stripping, a response such as "<p>abc</p>" is stored as the attachment id
            // "abc".
            upload.setAttachmentId(partialId);

            // Both calls run before COMPLETED is set, so an exception in either sends the row to
            // handleFailure although the file was already sent.
            AttachmentClient.updateAttachment(upload);
            PersonClient.setDefaultPhotosForTags(upload);

            // if the original file was saved to disk by the camera, delete it here.
            if (upload.getOwnsOriginalFile()) {
                Log.d(TAG, "Deleting original file saved from camera");
                File f = new File(upload.getOriginalFilepath());
                // A failed delete is only logged and does not fail the upload.
                if (!f.delete()) {
                    Log.d(TAG, "Error while deleting " + upload.getOriginalFilepath());
                }
            }

            // COMPLETED is written only on this path. Any exception above skips it, and
            // handleFailure writes FAILED instead.
            upload.setStatus(UploadingContentProvider.UploadStatus.COMPLETED);

            // update the database
            getContentResolver().update(UploadingContentProvider.UPLOAD_URI(upload.getId()),
                    upload.getContentValues(), null, null);

            // Sent after the database update, so receivers that read the row see COMPLETED.
            Intent uploadDoneIntent = new Intent(UPLOAD_COMPLETED_BROADCAST);
            uploadDoneIntent.putExtra(UPLOAD_ID, upload.getId());
            sendBroadcast(uploadDoneIntent);

            Metrics.trackUpload(upload);
            ParseHelper.recordUpload(upload, this);
        } catch (RetrofitError e) {
            // Separates connection problems from errors the server returned.
            String code = e.isNetworkError() ? ERROR_CODE_NETWORK : ERROR_CODE_API;
            handleFailure(upload.getId(), code, e);
        } catch (FileUploader.FileUploadException e) {
            String code = e.isNetworkError() ? ERROR_CODE_NETWORK : ERROR_CODE_API;
            handleFailure(upload.getId(), code, e);
        } catch (Exception e) {
            // Any other exception in the upload block is stored as ERROR_CODE_OTHER.
            handleFailure(upload.getId(), ERROR_CODE_OTHER, e);
        }
    }


    /**
     * Writes only status and error_code, so the row's other columns keep the values from the
     * update before the transfer.
     */
    private void handleFailure(long id, String errorCode, Exception e) {
        Log.d(TAG, "Something went wrong during the upload: " + e.getMessage());
        ExceptionReporter.reportException(e);
        try {
            JSONObject metricsData = new JSONObject();
            metricsData.put("Failure Cause", e.getMessage());
            Metrics.track("Upload Failure", metricsData);
        } catch (JSONException jsonException) {
            throw new RuntimeException(jsonException);
        }

        e.printStackTrace();
        ContentValues values = new ContentValues();
        values.put("status", UploadingContentProvider.UploadStatus.FAILED);
        values.put("error_code", errorCode);
        getContentResolver().update(UploadingContentProvider.UPLOAD_URI(id), values, null, null);
    }
}
