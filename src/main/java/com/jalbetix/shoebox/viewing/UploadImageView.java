/*
 * Image view for one upload that loads the upload's thumbnail or processed image by URI and sizes
 * itself from the upload's aspect ratio. setUpload stores the upload that onMeasure reads later,
 * so the height follows the image's shape before the image itself has loaded.
 */
package com.jalbetix.shoebox.viewing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.utils.Util;

public class UploadImageView extends ImageView {
	private int maxHeight;
	protected Upload upload;
	private String currentImagePath;
	
	public UploadImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Height cap used when the width is fixed: 400dp converted to this device's pixels.
		maxHeight = Util.dpToPx(context, 400.0F);
	}
    
	public void setUpload(Upload upload, boolean thumbnail) {
		this.upload = upload;
		String imageLocation;
		if (thumbnail) {
			imageLocation = upload.getThumbnailFileUri();
		} else {
			imageLocation = upload.getProcessedFileUri();
		}
		// Binding the same URI again does not restart the load.
		if (!imageLocation.equals(currentImagePath)) {
			UrlImageViewHelper.setUrlDrawable(this, imageLocation);
			currentImagePath = imageLocation;
		}
	}
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	
    	double aspectRatio = 0.5;
    	if (upload != null && upload.getAspectRatio() != null)
    		aspectRatio = upload.getAspectRatio().floatValue();
    	
    	int modeW = View.MeasureSpec.getMode(widthMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        if (modeW == View.MeasureSpec.EXACTLY) {
        	// A fixed width drives the height through width/ratio. For a width of 600 and a ratio
        	// of 1.5 the height is 400. With the default ratio of 0.5 it would be 1200, which is
        	// then cut to maxHeight.
        	height = (int) (width / aspectRatio);
        	if (height > maxHeight)
        		height = maxHeight;
        } else {
	        float measuredAspect = ((float)width)/height;
	        // if the measured aspect is wider than the image aspect, narrow the width
	        if (measuredAspect > aspectRatio) {
	        	// Example: a measured size of 300x200 gives 1.5, and against a ratio of 1.0 the
	        	// width shrinks to 200.
	        	width = (int) (aspectRatio * height);
	        } else { // squish the height instead
	        	height = (int) (width / aspectRatio);
	        }
        }
        int resolvedWidth = resolveSize(width, widthMeasureSpec);
        int resolvedHeight = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(resolvedWidth, resolvedHeight);
    }

}
