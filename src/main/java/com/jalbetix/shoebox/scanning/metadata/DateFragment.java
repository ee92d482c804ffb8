/*
 * Shows the upload's date on the date tab and hides both text views while no date is set. Touching
 * the image opens an AddDateFragment picker through the hosting DetailsActivity. A fragment made
 * by newInstance also opens that picker by itself on its first resume if the upload still has no
 * date. After a picker closes, the activity calls onPickerRemoved, which redraws the date from the
 * upload.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;

public class DateFragment extends TabFragment {

    private TextView dateAccuracyText;
    private TextView dateText;

    /**
     * Set only by newInstance and cleared on the first onResume, so the picker opens by itself at
     * most once per instance; an instance made through the bare constructor starts false.
     */
    protected boolean newFragment;

	
	private DetailsImageView.DetailsImageViewListener imageListener = new DetailsImageView.DetailsImageViewListener() {
		
		@Override
		public void touched(float[] point) {
			((DetailsActivity) getActivity()).showPickerFragment(AddDateFragment.newInstance());
		}
	};
    public DateFragment() {
    }
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_date, container, false);
		
		dateAccuracyText = (TextView) v.findViewById(R.id.date_accuracy_text_view);
		dateText = (TextView) v.findViewById(R.id.date_text_view);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupDate();
		imageLayout.setListener(imageListener);
		// The check runs after setupDate, so the tab is already drawn beneath the picker.
		if (newFragment) {
			if (!getUpload().hasDate()) {
				((DetailsActivity) getActivity()).showPickerFragment(AddDateFragment.newInstance());
			}
			newFragment = false;
		}
	}


    private void setupDate() {
        if (!getUpload().hasDate()) {
            dateAccuracyText.setVisibility(View.GONE);
            dateText.setVisibility(View.GONE);
        } else {
            dateAccuracyText.setVisibility(View.VISIBLE);
            dateText.setVisibility(View.VISIBLE);
            Upload upload = getUpload();
            // A date with no day gets the approximate wording: getDay() null gives taken_about,
            // and any set day gives taken_on.
            if (upload.getDay() == null) {
                dateAccuracyText.setText(R.string.taken_about);
            } else {
                dateAccuracyText.setText(R.string.taken_on);
            }
            dateText.setText(upload.getDateString());
        }
    }
	@Override
	public void onPickerRemoved() {
		super.onPickerRemoved();
		// The picker may have changed the upload's date, so the labels are rebuilt here.
		setupDate();
	}
	

	public static DateFragment newInstance() {
		DateFragment fragment = new DateFragment();
		fragment.newFragment = true;
		return fragment;
	}
}
