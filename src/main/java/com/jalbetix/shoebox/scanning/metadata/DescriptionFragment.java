/*
 * Shows the upload's title and description on the description tab, or an empty-state view while
 * both are missing. Touching the image opens an AddDescriptionFragment picker through the hosting
 * DetailsActivity. A fragment made by newInstance also opens that picker by itself on its first
 * resume if nothing is set yet. After a picker closes, onPickerRemoved redraws the text from the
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

public class DescriptionFragment extends TabFragment {

    private View descriptionEmptyView;
    private TextView descriptionText;
    private TextView titleText;
    /**
     * Set only by newInstance and cleared on the first onResume, so the picker opens by itself at
     * most once per instance.
     */
    protected boolean newFragment;
	private DetailsImageView.DetailsImageViewListener imageListener = new DetailsImageView.DetailsImageViewListener() {
		
		@Override
		public void touched(float[] point) {
			((DetailsActivity) getActivity()).showPickerFragment(AddDescriptionFragment.newInstance());
		}
	};
   
	public DescriptionFragment() {
    }

	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_description, container, false);
		descriptionEmptyView = v.findViewById(R.id.description_empty_view);
		descriptionText = (TextView) v.findViewById(R.id.description_text_view);
		titleText = (TextView) v.findViewById(R.id.title_text_view);
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        setupDescription();
		imageLayout.setListener(imageListener);
        if (newFragment) {
            // The picker opens by itself only when the upload has neither a title nor a
            // description; either one alone is enough to skip it.
            if (!getUpload().hasDescriptionOrTitle()) {
                ((DetailsActivity) getActivity()).showPickerFragment(AddDescriptionFragment.newInstance());
            }
            newFragment = false;
        }
	}

    private void setupDescription() {
        // The empty view and the two text views are always set to opposite states, so exactly one
        // of these is visible.
        if (!getUpload().hasDescriptionOrTitle()) {
            descriptionEmptyView.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
        } else {
            descriptionEmptyView.setVisibility(View.GONE);
            descriptionText.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);
            Upload upload = getUpload();
            descriptionText.setText(upload.getDescription());
            titleText.setText(upload.getTitle());
        }
    }
	@Override
	public void onPickerRemoved() {
		super.onPickerRemoved();
        // The picker may have edited the title or description, so the tab is rebuilt from the
        // upload.
        setupDescription();
	}
	
	public static DescriptionFragment newInstance() {
		DescriptionFragment fragment = new DescriptionFragment();
        fragment.newFragment = true;
		return fragment;
	}
}
