/*
 * Location tab that shows the upload's place name on a map in the background. On each resume, and
 * each time a picker closes, a background task geocodes the stored location text. The result then
 * either centres the map on a marker titled with that text or shows an error line holding either a
 * fetch error or the raw text. A map click opens the add-location picker, as does the first resume
 * of an instance from newInstance whose upload has no location; clickDisabled blocks further map
 * clicks while a picker is shown. The map comes from a child SupportMapFragment and is dropped
 * when the view is destroyed.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.Metrics;

import java.io.IOException;
import java.util.List;

public class LocationFragment extends TabFragment {

	private static final String MAP_FRAGMENT_TAG = "mapFragment";
	private static final String TAG = LocationFragment.class.getSimpleName();
	/**
	 * Set only by newInstance and cleared after the first resume, so the automatic picker opens at
	 * most once per instance.
	 */
	private boolean newFragment;
	protected boolean clickDisabled;
	private GoogleMap map;
	/**
	 * Latest geocoding task. It is cancelled on stop, and before a new task is started after a
	 * picker closes.
	 */
	private AsyncTask<Void, Void, GeocodeResult> mapTask;
	private TextView errorView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A retained fragment does not get onCreate again on a configuration change, so the map
		// child is added only once. newFragment also survives.
		setRetainInstance(true);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// The tag lets setUpMapIfNeeded find this child again.
		ft.replace(R.id.location_background, SupportMapFragment.newInstance(), MAP_FRAGMENT_TAG);
		ft.commit();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location, container, false);
        errorView = (TextView)view.findViewById(R.id.error_view);
        
        return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setUpMapIfNeeded();
		
		if(newFragment) {
			if(!getUpload().hasLocation()) {
				((DetailsActivity)getActivity()).showPickerFragment(AddLocationFragment.newInstance());
			}
			
			newFragment = false;
		}
		
		// Geocodes afresh on every resume.
		mapTask = new UpdateMapTask().execute();
		
		// Keeps the hint drawn above the map.
		getView().findViewById(R.id.location_hint).bringToFront();
	}

	@Override
	public void onPickerRemoved() {
		// Re-enables map clicks and geocodes again, so the map shows the location as it now
		// stands.
		clickDisabled = false;
		
		if(mapTask != null) {
			// cancel(false) lets a running lookup finish but stops onPostExecute from being called
			// for it.
			mapTask.cancel(false);
		}
		
		mapTask = new UpdateMapTask().execute();
	}

	@Override
	public void onPickerShown() {
		clickDisabled = true;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		if(mapTask != null) {
			mapTask.cancel(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The map belongs to the map fragment's view, which goes with this one. The next resume
		// takes the new view's map.
		map = null;
	}
	
	/**
	 * Obtains the map from the child {@link SupportMapFragment} if it has not
	 * been obtained yet, and attaches the click listener to it.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the map.
		if (map == null) {
			// Try to obtain the map from the SupportMapFragment.
			map = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG)).getMap();
			
			// A null map is tracked here and retried on the next resume; until then the task skips
			// geocoding.
			if (map == null) {
				Metrics.track(LocationFragment.class, "Could not setup Map");
			}
		}
		
		if(map != null) {
			map.setOnMapClickListener(mapClickListener);
		}
	}
	
	private GoogleMap.OnMapClickListener mapClickListener = new GoogleMap.OnMapClickListener() {
		@Override
		public void onMapClick(LatLng point) {
			// The flag is also set here, not only in onPickerShown, so a quick second click cannot
			// open a second picker.
			if(!clickDisabled) {
				clickDisabled = true;
				((DetailsActivity)getActivity()).showPickerFragment(AddLocationFragment.newInstance());
			}
		}
	};
	
	/**
	 * A null location with error false means the geocoder found nothing; a null location with
	 * error true means the lookup failed.
	 */
	private class GeocodeResult {
		public LatLng location;
		public boolean error;
	}
	
    private class UpdateMapTask extends AsyncTask<Void, Void, GeocodeResult> {

    	@Override
    	protected GeocodeResult doInBackground(Void... params) {
    		GeocodeResult result = null;
    		Upload upload = getUpload();
    		
        	// Without a location or a map the task returns null, and onPostExecute treats null as
        	// a signal to clear the map.
        	if(upload.hasLocation() && map != null) {
                // Geocode results
        		if(Geocoder.isPresent() && getActivity() != null) {
        			Geocoder geo = new Geocoder(getActivity());
                	
        			try {
        				// Blocking lookup that asks only for the single best match.
        				List<Address> geoResult = geo.getFromLocationName(upload.getLocation(), 1);
        				         	                	
        				result = new GeocodeResult();
                	
        				if(geoResult.size() > 0) {
        					Address coords = geoResult.get(0);
         	                
        					result.location = new LatLng(coords.getLatitude(), coords.getLongitude());
        				} else {
        					Metrics.track("Geocoder response empty");
        					result.location = null;
        				}
                	
        				result.error = false;
                	
        			} catch (IOException e) {
        				e.printStackTrace();
        				ExceptionReporter.reportException(e);
						result = new GeocodeResult();
                    	result.location = null;    // Mark as error out
                    	result.error = true;
        			}
        		} else {
        			Metrics.track(UpdateMapTask.class, "Geocoder not present");
					result = new GeocodeResult();
                	result.location = null;    // Mark as error out
                	result.error = true;
        		}
        	}
        	
        	return result;
    	}
        
    	@Override
    	protected void onPostExecute(GeocodeResult result) {
    		// The map may have been dropped by onDestroyView while the task was running.
    		if(map != null) {
				if(result == null) {
					map.clear();
				} else if(result.location != null) {
					errorView.setVisibility(View.GONE);
					
                	// Clear existing markers
                	map.clear();
                	
                	// Move map view 
                	map.moveCamera(CameraUpdateFactory.newLatLng(result.location));

					// Show info window
                	MarkerOptions m = new MarkerOptions().position(result.location).draggable(false).title(getUpload().getLocation());
					Marker marker = map.addMarker(m);
					marker.showInfoWindow();
				} else {
					if(result.error) {
						map.clear();
						errorView.setVisibility(View.VISIBLE);
						errorView.bringToFront();
						errorView.setText(R.string.error_fetching_data);
						
					} else {
						// No results
						map.clear();
						errorView.setVisibility(View.VISIBLE);
						errorView.bringToFront();
						// When nothing matched, the location text itself is shown in place of a
						// pin.
						errorView.setText(getUpload().getLocation());
					}
				}
			}
    	}
    }
	

	
	public static LocationFragment newInstance() {
		LocationFragment f = new LocationFragment();
		// Only instances made here set the flag; instances built by the default constructor keep
		// it false.
		f.newFragment = true;
		return f;
	}
}
