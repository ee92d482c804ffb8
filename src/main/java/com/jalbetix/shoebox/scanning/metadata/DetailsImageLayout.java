/*
 * Wraps the details image view and overlays a TagView for each tagged person of the activity's
 * upload, placing each one by mapping the person's bitmap point through the image view's current
 * matrix. setShowTags and updateTaggedPeople both rebuild the overlays from scratch, and if the
 * image has not been scaled yet the placement is put off to a pre-draw pass. Tapping a tag's close
 * control reports that person to the TagTappedListener. The other setters pass straight through to
 * the image view, which is found once by id and then cached.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.FaceDetector;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.utils.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DetailsImageLayout extends RelativeLayout {

	/**
	 * Matrix used for the latest tag placement; each pass of the loop below overwrites it.
	 */
	private Matrix lastMatrix;
	private DetailsImageView imageView;
	/**
	 * Tags are added only while this is true; when it is false, a rebuild just removes the
	 * existing tags.
	 */
	private boolean showTags;
	private TagTappedListener tagListener;
	
	public DetailsImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DetailsImageView getImageView() {
		if(imageView == null) {
			imageView = (DetailsImageView)findViewById(R.id.details_image_view);
		}
		
		return imageView;
	}

	public void updateTaggedPeople() {
		updateTagViews(false);
	}
	
	/**
	 * recursed is true only on the pre-draw pass. That pass places tags even under an identity
	 * matrix and never schedules another retry.
	 */
	private void updateTagViews(boolean recursed) {
		// Remove every child except the image view
		List<View> tagViews = new ArrayList<View>();
		
		// Children are collected first because removing them inside this index loop would shift
		// the indices and skip views.
		for(int i = 0; i < getChildCount(); i++) {
			View view = getChildAt(i);
			tagViews.add(view);
		}

		for(View v : tagViews) {
			if(!(v instanceof DetailsImageView)) {
				removeView(v);
			}
		}
		
		// Add any tags
		List<Person> people = ((DetailsActivity) getContext()).getUpload().getTags();
		
		if(people != null && showTags) {
			for(final Person p : people) {
				// The mapping below writes into this array, so working on a copy keeps the
				// person's stored bitmap point unchanged.
				float[] point = p.point.clone();
				Log.d("DetailsLayout UntransformedPoint", Arrays.toString(point));

				lastMatrix = getImageView().getImageMatrix();
				// An identity matrix is taken to mean the image has not been scaled to the view
				// yet. On the retry pass, which runs before a draw and so after layout, it means
				// the bitmap fits the view as it is.
				if(!lastMatrix.isIdentity() || recursed) {
					Log.d("DetailsLayout ImageMatrix", lastMatrix.toString());
					Util.matrixMapPoints(lastMatrix, point);
					Log.d("DetailsLayout TransformedPoint", Arrays.toString(point));
					
					TagView newView = new TagView(getContext());
					newView.setPerson(p);
					
					newView.setOnCloseListener(new TagView.OnCloseListener() {
						@Override
						public void onClick() {
							if(tagListener != null) {
								tagListener.tagTapped(p);
							}
						}
					});
					
					LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					// The 15dp and 35dp offsets move the tag so its anchor sits on the point
					// rather than its top-left corner. For example, if dpToPx gives 30 and 70
					// pixels, a mapped point of (300, 200) gives margins (270, 130).
					params.leftMargin = (int) point[0] - Util.dpToPx(getContext(), 15);
					params.topMargin = (int) point[1] - Util.dpToPx(getContext(), 35);
					
					// A tag starting past the middle is anchored to the right edge instead, so its
					// right edge lands where its left edge would have been. For example, width
					// 1000 and leftMargin 700 give rightMargin 300.
					if(params.leftMargin > getWidth() / 2) {
						params.rightMargin = getWidth() - params.leftMargin;
						params.leftMargin = 0;
						params.addRule(ALIGN_PARENT_RIGHT, TRUE);
					}
					
					addView(newView, params);
				} else {
					// Image not laid out yet; retry once before the next draw
					if(!recursed) {
						// The listener removes itself first so it fires only once. It then returns
						// false, which cancels the current drawing pass after the rebuild.
						getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
							
							@Override
							public boolean onPreDraw() {
								getViewTreeObserver().removeOnPreDrawListener(this);
								updateTagViews(true);
								return false;
							}
						});
					}
				}
			}
		}
	}
	
	/**
	 * Also switches the face circles in the image view, so tags and faces show or hide together.
	 */
	public void setShowTags(boolean showTags) {
		this.showTags = showTags;
		getImageView().setShowFaces(showTags);
		updateTagViews(false);
	}

	public void setTapEnabled(boolean tapEnabled) {
		getImageView().setTapEnabled(tapEnabled);
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		getImageView().setImageBitmap(bitmap);
	}
	
	public void setFaces(FaceDetector.Face[] faces) {
		getImageView().setFaces(faces);
	}
	
	public void setListener(DetailsImageView.DetailsImageViewListener listener) {
		getImageView().setListener(listener);
	}
	
	public interface TagTappedListener {
		public void tagTapped(Person p);
	}
	
	public void setTagListener(TagTappedListener tagListener) {
		this.tagListener = tagListener;
	}
	
}
