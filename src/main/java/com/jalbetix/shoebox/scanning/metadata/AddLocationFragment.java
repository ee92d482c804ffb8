package com.jalbetix.shoebox.scanning.metadata;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.Errorable;
import com.jalbetix.shoebox.utils.Metrics;

/**
 * Searches places as the user types and sets the upload's location to the chosen suggestion, or to
 * the typed text on save.
 */
public class AddLocationFragment extends PickerFragment {
	private LocationSuggestionsAdapter suggestionsAdapter;
	private EditText locationEdit;
	private ListView suggestionsList;
	private View errorView;

	/**
	 * One filter for every keystroke, so a newer query drops the pending older ones.
	 */
	private Filter suggestionsFilter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_location, container, false);

		Metrics.track(AddLocationFragment.class, "Open");

		view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeFragment();
			}
		});

		view.findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLocation(locationEdit.getText().toString());
			}
		});

		errorView = view.findViewById(R.id.error_view);
		locationEdit = (EditText) view.findViewById(R.id.edit_location_input);
		suggestionsList = (ListView) view.findViewById(R.id.location_suggestions_list_view);

		suggestionsAdapter = new LocationSuggestionsAdapter(getActivity(), R.layout.details_picker_list_item);
		suggestionsFilter = suggestionsAdapter.getFilter();
		suggestionsList.setAdapter(suggestionsAdapter);
		suggestionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Metrics.track(AddLocationFragment.class, "Select Place");
				saveLocation(suggestionsAdapter.getItem(position).place);
			}
		});

		// Swaps the list for the error view when a request fails, and back when the error clears.
		suggestionsAdapter.setErrorListener(new Errorable.ErrorListener() {
			@Override
			public void clearError() {
				suggestionsList.setVisibility(View.VISIBLE);
				errorView.setVisibility(View.GONE);
			}

			@Override
			public void onRequestFailed() {
				suggestionsList.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}
		});

		// Prefilled before the watcher is added, so a stored place is not searched again.
		if (getUpload().hasLocation()) {
			locationEdit.setText(getUpload().getLocation());
		}

		// The adapter sends only queries of three or more characters to the API.
		locationEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				suggestionsFilter.filter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// Done on the keyboard saves the typed text, like the save button.
		locationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == EditorInfo.IME_ACTION_DONE) {
					saveLocation(locationEdit.getText().toString());
					return true;
				}
				return false;
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		locationEdit.clearFocus();
		locationEdit.requestFocus();
		InputMethodManager mgr = (InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		mgr.showSoftInput(locationEdit, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Blank text clears the location.
	 */
	private void saveLocation(String location) {
		getUpload().setLocation(location.trim());
		removeFragment();
	}

	public static AddLocationFragment newInstance() {
		return new AddLocationFragment();
	}
}
