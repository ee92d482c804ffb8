/*
 * Autocomplete adapter that looks up people in the tree given at construction once more than two
 * characters are typed. The request runs in the filter's background step; its list replaces
 * resultList on publish and backs both the count and the item lookups. A RetrofitError is reported
 * and flagged through onError and leaves the list empty, while a successful or short query clears
 * the flag.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.content.Context;
import android.widget.Filter;
import android.widget.Filterable;

import com.jalbetix.shoebox.communication.AuthorityClient;
import com.jalbetix.shoebox.communication.ErrorableArrayAdapter;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.utils.ExceptionReporter;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class PersonSuggestionsAdapter extends ErrorableArrayAdapter<Person> implements Filterable {
	private List<Person> resultList;
	/**
	 * Tree whose people are searched; it stays fixed for the adapter's lifetime.
	 */
	private String treeId;
	
	public PersonSuggestionsAdapter(Context context, String treeId, int textViewResourceId) {
		super(context, textViewResourceId);
		this.treeId = treeId;
	}
	
	@Override
	public int getCount() {
		return resultList != null ?  resultList.size() : 0; 
	}

	@Override
	public Person getItem(int index) {
		// An index past the end of the current list yields null instead of an exception, for
		// example when a new filter result has shortened the list.
		Person p = null;
		if(resultList != null) {
			try {
				p = resultList.get(index);
			} catch(IndexOutOfBoundsException e) {
			}
		}
		return p;
	}

	@Override
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				List<Person> results = new ArrayList<Person>();

				// Fewer than three characters skip the request and publish an empty list.
				if (constraint != null && constraint.length() > 2) {
					try {
						results = AuthorityClient.getPeople(treeId, constraint.toString());
						clearError();
					} catch(RetrofitError e) {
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
				resultList = (List<Person>) results.values;
				notifyDataSetChanged();
			}
		};
		
		return filter;
	}

}
