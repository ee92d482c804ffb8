package com.jalbetix.shoebox.scanning.metadata;

public class AddLocationFragment extends PickerFragment {
	public static AddLocationFragment newInstance() {
		return new AddLocationFragment();
	}
}
