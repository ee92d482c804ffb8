/*
 * Shows a full-width panel at the bottom with Facebook, Twitter and email share buttons for one
 * upload whose id is stored in the fragment arguments. Each button starts a ShareTask. The task
 * fades in a progress view on the UI thread, then loads the upload from the content provider and
 * passes it to Sharer on a background thread. Afterwards it hides the progress view and removes
 * this fragment.
 */
package com.jalbetix.shoebox.viewing;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.nineoldandroids.animation.ObjectAnimator;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.sharing.ShareType;
import com.jalbetix.shoebox.sharing.Sharer;
import com.jalbetix.shoebox.utils.ExceptionReporter;

public class SharePromptFragment extends Fragment {
	/**
	 * Argument key for the upload id; only newInstance writes it and only doInBackground reads it.
	 */
	private static final String UPLOAD_ID = "uploadId";
	private ImageButton facebookButton;
	private ImageButton twitterButton;
	private ImageButton emailButton;
	private View progressView;

	/**
	 * Instances need to come from this factory so the arguments hold UPLOAD_ID. setRetainInstance
	 * keeps this same object when the activity is recreated.
	 */
	public static SharePromptFragment newInstance(long uploadId) {
		SharePromptFragment fragment = new SharePromptFragment();

		Bundle args = new Bundle();
		args.putLong(UPLOAD_ID, uploadId);
		fragment.setArguments(args);
		
		fragment.setRetainInstance(true);

		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_share_prompt, container, false);
		
		// FrameLayout parameters with bottom gravity are set in code, so the panel spans the width
		// and sits at the bottom of a FrameLayout container.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		view.setLayoutParams(params);
		
		facebookButton = (ImageButton)view.findViewById(R.id.facebook_button);
		twitterButton = (ImageButton)view.findViewById(R.id.twitter_button);
		emailButton = (ImageButton)view.findViewById(R.id.mail_button);
		progressView = view.findViewById(R.id.progress_view);
		
		// Each tap starts a new ShareTask; the buttons stay enabled while a share is running.
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareTask().execute(ShareType.FACEBOOK);
			}});

		twitterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareTask().execute(ShareType.TWITTER);
			}});

		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ShareTask().execute(ShareType.EMAIL);
			}});

		return view;
	}

	/**
	 * Only the first ShareType passed to execute is used.
	 */
	private class ShareTask extends AsyncTask<ShareType, Void, Void> {

		@Override
		protected void onPreExecute() {
			progressView.setVisibility(View.VISIBLE);
			// bringToFront keeps the progress view above the buttons while it fades in from alpha
			// 0.
			progressView.bringToFront();
			ObjectAnimator anim = ObjectAnimator.ofFloat(progressView, "alpha", 0.0f, 1.0f);
			anim.start();
			
		}

		@Override
		protected Void doInBackground(ShareType... shareTypes) {
			long uploadId = getArguments().getLong(UPLOAD_ID);
			Cursor c = getActivity().getContentResolver().query(UploadingContentProvider.UPLOAD_URI(uploadId), null, null, null, null);
			// If no row exists for the id, nothing is shared, but the task still completes and the
			// fragment is removed.
			if (c.moveToFirst()) {
				Upload upload = new Upload(getActivity(), c);
				Sharer.share(getActivity(), shareTypes[0], "Share Prompt", upload);
			}
			c.close();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Any exception while hiding or removing is passed to ExceptionReporter instead of
			// propagating from the UI callback.
			try {
				progressView.setVisibility(View.GONE);

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.remove(SharePromptFragment.this);
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
				ft.commit();
			} catch (Exception e) {
				ExceptionReporter.reportException(e);
			}
		}
	}

}
