/*
 * Shows the uploads for the current default tree in two parts: a header strip of uploads not yet
 * completed, and the list of completed ones. Each part is backed by its own CursorLoader over the
 * upload status URI, and both loaders are registered on the host activity's loader manager.
 * onCreateLoader tells the two apart by id. After each load, a "no uploads" view replaces the list
 * when both adapters are empty. reloadUploads restarts both loaders, so they requery with whatever
 * tree is stored in GlobalSettings at that moment.
 */
package com.jalbetix.shoebox.viewing;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.views.AdapterLinearView;

import java.util.HashMap;

public class UploadsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final int MOVE_DURATION = 150;
	private UploadingListAdapter uploadingAdapter;
	private AdapterLinearView uploadingPhotosView;
	/**
	 * Both ids stay -1 until onViewCreated assigns them; the callbacks route results by comparing
	 * loader ids with these fields.
	 */
	private int uploadingLoaderId = -1;
	private int uploadedLoaderId = -1;
	private UploadedListAdapter uploadedAdapter;
	private static final String TAG = UploadsFragment.class.getSimpleName();
	private UploadedListItemView.FlipListener flipListener = new UploadedListItemView.FlipListener() {

		public void flipped(View view) {

		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_uploads, container,
				false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		getListView().setDivider(null);
		getListView().setSelector(android.R.color.transparent);

		uploadingAdapter = new UploadingListAdapter(getActivity(), null);
		uploadingPhotosView = new AdapterLinearView(getActivity());
		uploadingPhotosView.setAdapter(uploadingAdapter);
		// The header is added before setListAdapter because older platform versions reject
		// addHeaderView once an adapter is set.
		getListView().addHeaderView(uploadingPhotosView);

		uploadedAdapter = new UploadedListAdapter(getActivity(), null,
				flipListener);

		setListAdapter(uploadedAdapter);

		getListView().setCacheColorHint(
				getResources().getColor(R.color.background_gray));
		// The id is stored before initLoader because initLoader calls onCreateLoader right away
		// when the loader is new, and onCreateLoader matches on this field.
		uploadingLoaderId = ++Util.loaderIdCounter;
		getActivity().getSupportLoaderManager().initLoader(uploadingLoaderId, null, this);



		uploadedLoaderId = ++Util.loaderIdCounter;
		getActivity().getSupportLoaderManager().initLoader(uploadedLoaderId, null, this);

	}

	final HashMap<View, Integer> mTopMap = new HashMap<View, Integer>();

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		Tree tree = GlobalSettings.getDefaultTree(getActivity());
		String currentTree = "";
		if (tree != null) {
			currentTree = tree.getTreeId();
		}
		// The two selections split rows by status. The header takes every status except COMPLETED
		// and PREPARING, and the list takes only COMPLETED, so a PREPARING row appears in neither.
		if (id == uploadingLoaderId) {
			loader = createLoader(
					"status <> ? AND status <> ? AND treeid = ?",
					new String[] { Integer.toString(UploadingContentProvider.UploadStatus.COMPLETED),
							Integer.toString(UploadingContentProvider.UploadStatus.PREPARING),
							currentTree });
		} else if (id == uploadedLoaderId) {
			loader = createLoader("status = ? AND treeid = ?",
					new String[] { Integer.toString(UploadingContentProvider.UploadStatus.COMPLETED), currentTree });
		}
		// Null for an id that matches neither field.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();
		if (id == uploadingLoaderId) {
			uploadingAdapter.swapCursor(data);
		} else if (id == uploadedLoaderId) {
			uploadedAdapter.swapCursor(data);
		}

		// Runs after either loader finishes and checks both counts, so the list is hidden only
		// when both parts are empty.
		if (uploadingAdapter.getCount() == 0 && uploadedAdapter.getCount() == 0) {
			getView().findViewById(R.id.no_uploads).setVisibility(View.VISIBLE);
			getListView().setVisibility(View.GONE);
		} else {
			getView().findViewById(R.id.no_uploads).setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);

		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both adapters are detached when the view goes away; onViewCreated builds new ones for
		// the next view.
		setListAdapter(null);
		uploadingPhotosView.setAdapter(null);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		if (id == uploadingLoaderId) {
			// Releases the cursor the loader is about to close, so the adapter no longer reads
			// from it.
			uploadingAdapter.swapCursor(null);
		} else if (id == uploadedLoaderId) {
			uploadedAdapter.swapCursor(null);
		}
	}

	private CursorLoader createLoader(String selection, String[] selectionArgs) {
		return new CursorLoader(getActivity(),
				UploadingContentProvider.UPLOADS_STATUS_URI, null, selection,
				selectionArgs, "_id DESC");

	}

	public void reloadUploads() {
		// restartLoader throws away the current data and calls onCreateLoader again, so each query
		// picks up the tree stored at that moment.
		getActivity().getSupportLoaderManager().restartLoader(uploadedLoaderId,
				null, this);
		getActivity().getSupportLoaderManager().restartLoader(
				uploadingLoaderId, null, this);

	}

}
