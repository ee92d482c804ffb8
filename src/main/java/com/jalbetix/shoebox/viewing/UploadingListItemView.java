/*
 * List row for an upload that is still being saved. It shows the thumbnail and either a progress
 * bar with a saving message or, when the status is FAILED, retry and cancel buttons. The row keeps
 * only the upload's id, which both buttons use: retry starts UploadService for that id, and cancel
 * deletes the upload through the content provider. The constructor calls updateView, and the row's
 * owner calls it again on each rebind.
 */
package com.jalbetix.shoebox.viewing;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.UploadService;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.utils.Metrics;

public class UploadingListItemView extends LinearLayout {
  
    private static final String TAG = "com.jalbetix.shoebox.UploadingListItemView";
	private String currentThumbnailPath;
	private long uploadId;
	private ProgressBar progressBar;
	private ImageButton restartButton;
	private ImageButton cancelButton;
	private TextView statusText;
	private ImageView thumbnailView;

	public UploadingListItemView(Context context, Cursor cursor) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.uploading_list_item, this);
		
		progressBar = (ProgressBar)findViewById(R.id.uploading_list_item_progressbar);
		restartButton = (ImageButton)findViewById(R.id.uploading_list_item_restartbutton);
		cancelButton = (ImageButton)findViewById(R.id.uploading_list_item_cancelbutton);
		thumbnailView = (ImageView)findViewById(R.id.uploading_list_item_thumbnail);
		statusText = (TextView)findViewById(R.id.uploading_list_item_statustext);
		
		restartButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to the in-progress look at once, before the service reports anything.
				updateViewState(false);
				Metrics.track("Upload Retry");
				Intent uploadIntent = new Intent(getContext(), UploadService.class);
				uploadIntent.putExtra("upload_id", UploadingListItemView.this.uploadId);
				getContext().startService(uploadIntent);
			}
			
		});
		// Kept unfocusable so that the row, made focusable below, takes focus instead of its
		// buttons.
		restartButton.setFocusable(false);
		
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Metrics.track("Upload Delete");
				// Uses the id stored at the last bind, so the click acts on whichever upload the
				// row shows now.
				getContext().getContentResolver().delete(UploadingContentProvider.UPLOAD_URI(uploadId), null, null);
			}
		});
		cancelButton.setFocusable(false);
		
		setFocusable(true);
		updateView(context, cursor);
    }
	
	public void updateView(Context context, Cursor cursor) {
		Upload upload = new Upload(getContext(), cursor);
		uploadId = upload.getId();
		int status = upload.getStatus();
		
		String thumbnailPath = upload.getThumbnailFileUri();
		// Loads only when the path changes. A null path clears the thumbnail, which may be another
		// upload's when this row is reused.
		if (thumbnailPath != null && !thumbnailPath.equals(currentThumbnailPath)) {
			UrlImageViewHelper.setUrlDrawable(thumbnailView, thumbnailPath);
			currentThumbnailPath = thumbnailPath;
		} else if (thumbnailPath == null) {
			thumbnailView.setImageDrawable(null);
			currentThumbnailPath = null;
		}

		// Any status other than FAILED is shown as in progress.
		updateViewState(status == UploadingContentProvider.UploadStatus.FAILED);
	}
	
	private void updateViewState(boolean isFailed) {
		if (isFailed) {
			progressBar.setVisibility(GONE);
			restartButton.setVisibility(VISIBLE);
			cancelButton.setVisibility(VISIBLE);
			statusText.setText(R.string.upload_failed);
		} else {
			progressBar.setVisibility(VISIBLE);
			restartButton.setVisibility(GONE);
			cancelButton.setVisibility(GONE);
			statusText.setText(R.string.saving);
		}
	}

}
