/*
 * People-tagging tab. While it is resumed, it shows tags and face circles on the shared image,
 * turns a tap on the image into an add-tag picker at that bitmap point, and removes a person whose
 * tag is tapped. onPause switches all three off again. Tags are rebuilt after a removal and after
 * a picker closes.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.Person;

public class TagFragment extends TabFragment {
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
    	return inflater.inflate(R.layout.fragment_tag, container, false);
    }

	@Override
	public void onResume() {
		// super.onResume must run first because it assigns the imageLayout used below.
		super.onResume();
		setupPeople();
		imageLayout.setShowTags(true);
		imageLayout.setListener(imageListener);
		imageLayout.setTagListener(tagListener);
	}

	private void setupPeople() {
		imageLayout.updateTaggedPeople();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		imageLayout.setShowTags(false);
		imageLayout.setListener(null);
		imageLayout.setTagListener(null);
	}

	@Override
	public void onPickerRemoved() {
		super.onPickerRemoved();
		setupPeople();
	}
	
	public static TagFragment newInstance() {
		return new TagFragment();
	}
	
	private DetailsImageView.DetailsImageViewListener imageListener = new DetailsImageView.DetailsImageViewListener() {

		@Override
		public void touched(float[] bitmapPoint) {
			((DetailsActivity)getActivity()).showPickerFragment(AddTagFragment.newInstance(bitmapPoint));
		}
	};
	
	private DetailsImageLayout.TagTappedListener tagListener = new DetailsImageLayout.TagTappedListener() {
		
		@Override
		public void tagTapped(Person p) {
			// The upload is changed first so that the rebuild and the activity's indicators both
			// read the list without this person.
			getUpload().removeTaggedPerson(p);
			setupPeople();
			((DetailsActivity)getActivity()).updatePresenceIndicators();
		}
	};
}
