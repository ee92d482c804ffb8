/*
 * Autocomplete adapter that fetches place suggestions from AuthorityClient once the typed text is
 * longer than two characters. Filtering runs off the UI thread, and the list it returns replaces
 * resultList when published; count and items then come from that list. A failed lookup is reported
 * and flagged through onError and leaves an empty list, while a successful or too-short query
 * clears the flag.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.jalbetix.shoebox.communication.AuthorityClient;
import com.jalbetix.shoebox.communication.ErrorableArrayAdapter;
import com.jalbetix.shoebox.utils.ExceptionReporter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class LocationSuggestionsAdapter extends ErrorableArrayAdapter<AuthorityClient.PlaceSuggestion> implements Filterable {
	private List<AuthorityClient.PlaceSuggestion> resultList;

	public LocationSuggestionsAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		// Overrides the ArrayAdapter count so that only the filtered list shows; it is zero before
		// the first filter completes.
		return resultList != null ? resultList.size() : 0;
	}

	@Override
	public AuthorityClient.PlaceSuggestion getItem(int index) {
		return resultList != null ? resultList.get(index) : null;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				List<AuthorityClient.PlaceSuggestion> results = new ArrayList<AuthorityClient.PlaceSuggestion>();

				// Null text, or text of up to two characters, gives an empty list without making a
				// request.
				if (constraint != null && constraint.length() > 2) {
					try {
						results = AuthorityClient.getPlaces(constraint.toString());
						clearError();
					} catch (RetrofitError e) {
						e.printStackTrace();
						ExceptionReporter.reportException(e);
						onError();
					} catch (IOException e) {
						e.printStackTrace();
						ExceptionReporter.reportException(e);
						onError();
					}
				} else {
					clearError();
				}

				// Assign the data to the FilterResults
				filterResults.values = results;
				filterResults.count = results.size();
				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null) {
					// The list is replaced whole, so the empty list from a failed lookup also
					// clears earlier suggestions.
					resultList = (List<AuthorityClient.PlaceSuggestion>) results.values;
					notifyDataSetChanged();
				}
			}
		};

		return filter;
	}
}
