/*
 * Base for overlay pickers shown by DetailsActivity. Every pause tells the activity that the
 * picker has gone, subclasses close themselves through removeFragment, and the upload is read from
 * the activity.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalbetix.shoebox.data.Upload;

public class PickerFragment extends Fragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Keeps clicks from reaching the views below
		view.setClickable(true);	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		((DetailsActivity)getActivity()).pickerFragmentRemoved(this);
	}

	protected void removeFragment() {
		((DetailsActivity)getActivity()).removePickerFragment(this);
	}
	
	public Upload getUpload() {
		return ((DetailsActivity)getActivity()).getUpload();
	}
}
