/*
 * Each intro page is this fragment, made through newInstance with a layout resource id. The id is
 * kept in the arguments bundle, so it survives when the fragment is recreated.
 */
package com.jalbetix.shoebox.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the intro tour: shows the layout it was made with.
 */
public class IntroFragment extends Fragment {
	private static final String LAYOUT_ID = "layout_id";

	public static IntroFragment newInstance(int layoutId) {
		IntroFragment fragment = new IntroFragment();
		Bundle args = new Bundle();
		args.putInt(LAYOUT_ID, layoutId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Passing false leaves attaching the view to the fragment's container.
		return inflater.inflate(getArguments().getInt(LAYOUT_ID), container, false);
	}
}
