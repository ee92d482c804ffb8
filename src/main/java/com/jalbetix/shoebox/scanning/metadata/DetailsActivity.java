/*
 * Hosts the screen for adding metadata to a new scan or editing a stored upload. onCreate picks
 * the upload source from the intent id, then wires four tab buttons that switchFragment uses to
 * swap a fresh TabFragment into the container. Tabs open pickers with showPickerFragment, which
 * stacks the picker under one back-stack name, fades the title bar and disables image taps;
 * pickerFragmentRemoved undoes this and refreshes the indicators and the current tab. Saving
 * either sends the edits to the server before writing them locally, or marks a new upload in
 * process, starts UploadService and returns to MainActivity.
 */
package com.jalbetix.shoebox.scanning.metadata;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.nineoldandroids.animation.ObjectAnimator;
import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.AttachmentClient;
import com.jalbetix.shoebox.communication.UploadService;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.scanning.ScanStorage;
import com.jalbetix.shoebox.utils.Alerts;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.ProxyViewProperties;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.views.ToggleRelativeLayout;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

public class DetailsActivity extends FragmentActivity {

	private static final String CURRENT_FRAGMENT_KEY = "currentFragment";
	private static final String TITLE_BAR_ALPHA = "titleBarAlpha";
	public static final String UPLOAD_ID = "upload_id";
	/**
	 * The same back-stack name is used when a picker is added and when it is popped, so
	 * removePickerFragment clears every picker entry in one call.
	 */
	public static final String PICKER_BACK_STACK_STATE = "picker";

    /**
     * True when the intent carried an upload id. It chooses the title text, the image source, the
     * save path, face detection, persisting on pause and the exit animation.
     */
    private boolean isEditing;
    private Upload upload;

    private View datePresentIndicator;

    private View tagPresentIndicator;

    private View progressView;

    private View locationPresentIndicator;

    private View descriptionPresentIndicator;

	/**
	 * updateIcons walks values(), so each constant needs a matching case in getButton and
	 * getLabel.
	 */
	private enum DetailsFragmentIdentifier {
		TAG, DATE, LOCATION, DESCRIPTION
	}

	private static final String TAG = DetailsActivity.class.getSimpleName();

	/**
	 * Null until switchFragment runs or the fragment is restored from saved state;
	 * showPickerFragment and pickerFragmentRemoved call into it without a null check.
	 */
	private TabFragment currentFragment;


	/**
	 * Not saved with the instance state, so after recreation it is null and the first tab click
	 * always replaces the fragment.
	 */
	private DetailsFragmentIdentifier selectedFragmentIdentifier;

	private ToggleRelativeLayout dateButton;
	private ToggleRelativeLayout tagButton;
    private ToggleRelativeLayout locationButton;
    private ToggleRelativeLayout descriptionButton;

    private TextView dateLabel;
	private TextView tagLabel;
    private TextView locationLabel;
    private TextView descriptionLabel;

    private ViewGroup titleBar;
    private DetailsImageLayout detailsLayout;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        Metrics.track(DetailsActivity.class, "Open");
        // An id of 0, which is also the default when the extra is missing, means a new scan taken
        // from ScanStorage.
        long uploadId = getIntent().getLongExtra(UPLOAD_ID,0);
        if (uploadId != 0) {
            ContentResolver resolver = getContentResolver();
            // The Upload is built from the first row of this query, and the cursor is closed right
            // after that.
            Cursor c = resolver.query(UploadingContentProvider.UPLOAD_URI(uploadId), null, null, null, null);
            c.moveToFirst();
            upload = new Upload(this, c);
            c.close();
            isEditing = true;
        } else {
            upload = ScanStorage.getCurrentUpload();
            isEditing = false;
        }

		setContentView(R.layout.activity_details);
        progressView = findViewById(R.id.progress_view);
        titleBar = (ViewGroup) findViewById(R.id.title_bar);

		// A saved title-bar alpha keeps the bar faded if a picker was open; the default of 1 means
		// fully visible.
		if (savedInstanceState != null) {
			setCurrentFragment((TabFragment) getSupportFragmentManager().getFragment(savedInstanceState, CURRENT_FRAGMENT_KEY));
            float alpha = savedInstanceState.getFloat(TITLE_BAR_ALPHA, 1);
            new ProxyViewProperties(titleBar).setAlpha(alpha);
		}
        TextView titleText = ((TextView) findViewById(R.id.title));
        if (isEditing) {
            titleText.setText(R.string.edit_details);
            ((ImageButton)findViewById(R.id.capture_back_button)).setImageResource(R.drawable.closebutton);
        } else {
            titleText.setText(R.string.add_details);
        }
        detailsLayout = (DetailsImageLayout) findViewById(R.id.details_image_layout);
        if (isEditing) {
            // When editing, the processed image loads from its URI asynchronously, and tagged
            // people are drawn only once the bitmap has loaded.
            UrlImageViewHelper.setUrlDrawable(detailsLayout.getImageView(), upload.getProcessedFileUri(), new UrlImageViewCallback() {
                @Override
                public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String url, boolean loadedFromCache) {
                    detailsLayout.updateTaggedPeople();
                }
            });

        } else {
            detailsLayout.setImageBitmap(upload.getTransformedImage());
        }
		TextView saveButton = (TextView) findViewById(R.id.capture_next_button);
        saveButton.setText(R.string.save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The progress view shows at once; the dialog's dismiss listener or a failed
                // update hides it again.
                progressView.setVisibility(View.VISIBLE);
                if (isEditing) {
                    UpdateAttachmentsTask t = new UpdateAttachmentsTask();
                    t.execute();
                    Metrics.track("Upload Edited");

                } else {
                    // The prompt appears only when the user has not opted out and all four kinds
                    // of metadata are empty; for example, a single tag makes getTags().size()
                    // equal 1, so finishUpload runs straight away.
                    if (!GlobalSettings.getNeverPromptIfNoData(DetailsActivity.this)  &&
                            !upload.hasDate() &&
                            !upload.hasLocation() &&
                            upload.getTags().size() <= 0 &&
                            !upload.hasDescriptionOrTitle()) {
                        Dialog d = new AlertDialog.Builder(DetailsActivity.this)
                                .setMessage(R.string.add_more_details_prompt)
                                .setCancelable(true)
                                .setPositiveButton(R.string.ignore, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // finishUpload runs in a later main-thread message rather
                                        // than inside the dialog callback; it shows the progress
                                        // view itself because the dismiss listener hides it.
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishUpload();
                                            }
                                        });
                                    }
                                })
                                .setNeutralButton(R.string.never_ask_again, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                        // The opt-out is stored, so later saves with no data skip
                                        // this prompt.
                                        GlobalSettings.setNeverPromptIfNoData(DetailsActivity.this, true);
                                        new Handler(getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                finishUpload();
                                            }
                                        });
                                    }
                                })
                                .setNegativeButton(R.string.edit, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create();
                        // Every way of closing the dialog, including Back since it is cancelable,
                        // hides the progress view, so choosing Edit returns the user to a usable
                        // screen.
                        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                progressView.setVisibility(View.GONE);
                            }
                        });
                        d.show();
                    } else {
                        finishUpload();
                    }
                }
			}
		});

        View cancelButton = findViewById(R.id.capture_back_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
		// Faces are detected only on the in-memory transformed image of a new scan, matching the
		// image source chosen above.
		if (!isEditing) {
			DetectFacesTask task = new DetectFacesTask();
			task.execute((Void)null);
		}

        dateButton = (ToggleRelativeLayout) findViewById(R.id.date_button);
		tagButton = (ToggleRelativeLayout) findViewById(R.id.tag_button);
		locationButton = (ToggleRelativeLayout) findViewById(R.id.location_button);
		descriptionButton = (ToggleRelativeLayout) findViewById(R.id.description_button);

        dateLabel = (TextView) findViewById(R.id.date_label);
		tagLabel = (TextView) findViewById(R.id.tag_label);
        locationLabel = (TextView) findViewById(R.id.location_label);
        descriptionLabel = (TextView) findViewById(R.id.description_label);

        datePresentIndicator = findViewById(R.id.date_present_indicator);
		tagPresentIndicator = findViewById(R.id.tag_present_indicator);
		locationPresentIndicator = findViewById(R.id.location_present_indicator);
		descriptionPresentIndicator = findViewById(R.id.description_present_indicator);
		dateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchFragment(DetailsFragmentIdentifier.DATE);
			}
		});
		tagButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchFragment(DetailsFragmentIdentifier.TAG);
			}
		});
		locationButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchFragment(DetailsFragmentIdentifier.LOCATION);
			}
		});
		descriptionButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				switchFragment(DetailsFragmentIdentifier.DESCRIPTION);
			}
		});
		// With no restored fragment, the screen opens on the tags tab.
		if (getCurrentFragment() == null) {
			switchFragment(DetailsFragmentIdentifier.TAG);
		}
		updatePresenceIndicators();
		
	}
	
	
	protected void switchFragment(DetailsFragmentIdentifier newFragment) {
		// Clicking the tab that is already selected does nothing; any other choice builds a new
		// fragment instance, so a tab keeps no state between switches.
		if (!newFragment.equals(selectedFragmentIdentifier)) {
			FragmentTransaction t = getSupportFragmentManager().beginTransaction();
			setCurrentFragment(getFragment(newFragment));
			// The fragment is tagged with the enum name, for example "DATE".
			t.replace(R.id.fragment_container, getCurrentFragment(), newFragment.toString());
	        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			t.commit();
			updateIcons(newFragment);
	        selectedFragmentIdentifier = newFragment;
		}
	}

    public void fadeTitleBarOut() {
        // Both fades run for 300 ms through the nineoldandroids animator; fadeTitleBarIn is the
        // reverse of this one.
        ObjectAnimator.ofFloat(titleBar, "alpha", 1, 0).setDuration(300).start();
    }

    public void fadeTitleBarIn() {
        ObjectAnimator.ofFloat(titleBar, "alpha", 0, 1).setDuration(300).start();
    }

	private void updateIcons(DetailsFragmentIdentifier newFragment) {
        // The selected tab is checked with a white label, and every other tab is unchecked with a
        // light gray label.
        getButton(newFragment).setChecked(true);
        getLabel(newFragment).setTextColor(getResources().getColor(R.color.white));
        for (DetailsFragmentIdentifier eachFragment : DetailsFragmentIdentifier.values()) {
            if (eachFragment != newFragment) {
                getButton(eachFragment).setChecked(false);
                getLabel(eachFragment).setTextColor(getResources().getColor(R.color.light_gray));
            }
        }
    }
	
	/**
	 * Always returns a new instance, so newInstance's first-resume behavior applies on each
	 * switch; the default branch returns null and is not reached by the four constants.
	 */
	private TabFragment getFragment(DetailsFragmentIdentifier fragmentIdentifier) {
		TabFragment fragment = null;
		switch (fragmentIdentifier) {
		case TAG:
			fragment = TagFragment.newInstance();
			break;
		case DATE:
			fragment = DateFragment.newInstance();
			break;
		case LOCATION:
			fragment = LocationFragment.newInstance();
			break;
		case DESCRIPTION:
			fragment = DescriptionFragment.newInstance();
			break;
		default:
			break;
		}
		return fragment;
	}
	private ToggleRelativeLayout getButton(DetailsFragmentIdentifier fragmentIdentifier) {
		ToggleRelativeLayout button = null;
		switch (fragmentIdentifier) {
		case TAG:
			button = tagButton;
			break;
		case DATE:
			button = dateButton;
			break;
		case LOCATION:
			button = locationButton;
			break;
		case DESCRIPTION:
			button = descriptionButton;
			break;
		default:
			break;
		}
		return button;
	}
	private TextView getLabel(DetailsFragmentIdentifier fragmentIdentifier) {
		TextView label = null;
		switch (fragmentIdentifier) {
		case TAG:
			label = tagLabel;
			break;
		case DATE:
			label = dateLabel;
			break;
		case LOCATION:
			label = locationLabel;
			break;
		case DESCRIPTION:
			label = descriptionLabel;
			break;
		default:
			break;
		}
		return label;
	}

	
	/**
	 * Missing data makes an indicator INVISIBLE rather than GONE, so it keeps its space in the
	 * layout; for example, an empty tag list gives size 0 and hides only the dot.
	 */
	protected void updatePresenceIndicators() {
		if (upload.getTags().size() > 0 ) {
			tagPresentIndicator.setVisibility(View.VISIBLE);
		} else {
            tagPresentIndicator.setVisibility(View.INVISIBLE);
		}
		
		if (upload.hasDate()) {
            datePresentIndicator.setVisibility(View.VISIBLE);
        } else {
            datePresentIndicator.setVisibility(View.INVISIBLE);

        }

		if (upload.hasLocation()) {
            locationPresentIndicator.setVisibility(View.VISIBLE);
        } else {
            locationPresentIndicator.setVisibility(View.INVISIBLE);

        }

		if (upload.hasDescriptionOrTitle()) {
            descriptionPresentIndicator.setVisibility(View.VISIBLE);
        } else {
            descriptionPresentIndicator.setVisibility(View.INVISIBLE);
        }

	}
	/**
	 * Sends the edited upload to the server off the main thread. Only a RetrofitError is caught,
	 * and it turns into false. On success the local row is updated and the screen closes; on
	 * failure the progress view hides and an alert leaves the user on the screen to try again.
	 */
	public class UpdateAttachmentsTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            boolean success;
            try {
                AttachmentClient.updateAttachment(upload);
                success = true;
            } catch (RetrofitError e) {
                success = false;
            }
            return success;

        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The local provider row is written only after the server call has succeeded.
                getApplicationContext().getContentResolver().update(UploadingContentProvider.UPLOAD_URI(upload.getId()), upload.getContentValues(), null, null);
                finish();
            } else {
                progressView.setVisibility(View.GONE);
                Alerts.showAlertWithText(R.string.error_saving_data, DetailsActivity.this, null);
            }
        }
    }
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
        // An unsaved new scan is persisted whenever the screen pauses; an edited upload is written
        // only by Save.
        if (!isEditing) {
            ScanStorage.persistCurrentUpload();
        }
	}

	/**
	 * Taps on the image are turned off so the tab's touch listener cannot open a second picker.
	 * The picker is added on top of the tab in its own container and put on the back stack, so
	 * Back removes it. This needs currentFragment to be non-null.
	 */
	public void showPickerFragment(Fragment instance) {
		detailsLayout.setTapEnabled(false);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.add(R.id.picker_fragment_container, instance);
        t.addToBackStack(PICKER_BACK_STACK_STATE);
        t.commit();
        fadeTitleBarOut();
        getCurrentFragment().onPickerShown();
	}
	public void removePickerFragment(Fragment instance) {
        // POP_BACK_STACK_INCLUSIVE pops the named picker entry itself along with anything above
        // it.
        getSupportFragmentManager().popBackStack(PICKER_BACK_STACK_STATE, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}
	public void pickerFragmentRemoved(Fragment instance) {
		// Any view in the window supplies the token used to hide the keyboard; dateButton is used
		// here.
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(dateButton.getWindowToken(), 0);
        fadeTitleBarIn();
        detailsLayout.setTapEnabled(true);
		// The picker may have changed the upload, so the indicators and the current tab are
		// refreshed after the title bar and taps are restored.
		updatePresenceIndicators();
		getCurrentFragment().onPickerRemoved();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores a reference to the current tab that onCreate reads back with getFragment.
		getSupportFragmentManager().putFragment(outState, CURRENT_FRAGMENT_KEY, getCurrentFragment());
        outState.putFloat(TITLE_BAR_ALPHA, new ProxyViewProperties(titleBar).getAlpha());
	}

	private TabFragment getCurrentFragment() {
		return currentFragment;
	}

	private void setCurrentFragment(TabFragment currentFragment) {
		this.currentFragment = currentFragment;
	}

	@Override
	public void finish() {
		super.finish();
        // The slide-out animation is used only when leaving the new-scan flow.
        if (!isEditing) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
	}

    public Upload getUpload() {
        return upload;
    }

    /**
     * Marks the upload as in process with indeterminate progress and writes that row to the
     * provider before UploadService starts with only the upload id. It then returns to
     * MainActivity on the uploads destination.
     */
    private void finishUpload() {
        progressView.setVisibility(View.VISIBLE);

        upload.setStatus(UploadingContentProvider.UploadStatus.IN_PROCESS);
        upload.setProgress(UploadingContentProvider.PROGRESS_INDETERMINATE);
        getApplicationContext().getContentResolver().update(UploadingContentProvider.UPLOAD_URI(upload.getId()), upload.getContentValues(), null, null);
        ScanStorage.resetCurrentScan();
        Metrics.track(DetailsActivity.class, "Click upload");

        Intent intent = new Intent(DetailsActivity.this, UploadService.class);
        intent.putExtra(UPLOAD_ID, upload.getId());
        getApplicationContext().startService(intent);

        Intent i = new Intent(DetailsActivity.this, MainActivity.class);
        // CLEAR_TOP reuses an existing MainActivity and closes the activities above it, including
        // this one.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra(Util.DESTINATION, "uploads");
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
	 * Runs face detection on the transformed image in the background.
	 */
	class DetectFacesTask extends AsyncTask<Void,Void,FaceDetector.Face[]> {
		
		@Override
		protected FaceDetector.Face[] doInBackground(Void... voids) {
			// Twenty slots cap the number of faces found; unused slots stay null and onPostExecute
			// counts only the filled ones.
			FaceDetector.Face[] faces = new FaceDetector.Face[20];
			try {
				// FaceDetector needs an RGB_565 bitmap, so the transformed image is copied into
				// that format.
				Bitmap myBitmap = upload.getTransformedImage().copy(Bitmap.Config.RGB_565, false);
				FaceDetector myFaceDetect = new FaceDetector(myBitmap.getWidth(), myBitmap.getHeight(),faces.length);
				myFaceDetect.findFaces(myBitmap,faces);

			} catch (Exception e) {
				// On any failure the exception is reported and the array is returned as it stands,
				// which can mean 0 faces.
				ExceptionReporter.reportException(e);
			}
			return faces;
		}
		
		@Override
        protected void onPostExecute(FaceDetector.Face[] result) {
			int numberOfFaces = 0;
			// For example, three detected faces fill three slots, so "Number of Faces" is tracked
			// as 3.
			for (FaceDetector.Face f : result) {
				if (f != null) {
					numberOfFaces += 1;
				}
			}
            JSONObject actionInformation = new JSONObject();
            try {
                actionInformation.put("Number of Faces", numberOfFaces);
                Metrics.track(DetailsActivity.class, "Face Detection Completed",actionInformation);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
			// Add this to the person tagger
			if (detailsLayout != null) {
				detailsLayout.setFaces(result);
			}
			
			
        }
		
	}
	
}
