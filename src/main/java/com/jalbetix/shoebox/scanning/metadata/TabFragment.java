/*
 * Base for the details tabs. It supplies empty picker hooks for subclasses to override and access
 * to the activity's upload, and on each resume it fetches a fresh reference to the shared image
 * layout and enables tapping on it.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.support.v4.app.Fragment;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;

public class TabFragment extends Fragment {

	protected DetailsImageLayout imageLayout;
	
	public TabFragment() {
	}

	public void onPickerShown() {
	}

	public void onPickerRemoved() {
	}

	public Upload getUpload() {
		return ((DetailsActivity)getActivity()).getUpload();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		imageLayout = (DetailsImageLayout)getActivity().findViewById(R.id.details_image_layout);
		imageLayout.setTapEnabled(true);
	}
}
