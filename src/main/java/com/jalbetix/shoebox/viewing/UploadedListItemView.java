/*
 * Shows one saved upload as a list row holding a two-sided card. The front shows the thumbnail and
 * opens PhotoViewActivity. The back shows the description and Madlibs text, sharing buttons and a
 * delete button, and opens DetailsActivity. Flip buttons or a horizontal fling call flipCard,
 * which animates the card and notifies an optional FlipListener. Because the adapter reuses rows,
 * updateView replaces the bound upload and resets the card to its front without animation, and the
 * handlers read the upload field when they run.
 */
package com.jalbetix.shoebox.viewing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.communication.AttachmentClient;
import com.jalbetix.shoebox.data.Madlibs;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.scanning.metadata.DetailsActivity;
import com.jalbetix.shoebox.sharing.ShareType;
import com.jalbetix.shoebox.sharing.Sharer;
import com.jalbetix.shoebox.utils.Alerts;
import com.jalbetix.shoebox.utils.ExceptionReporter;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.ProxyViewProperties;
import com.jalbetix.shoebox.utils.VerifiedFlingListener;
import com.jalbetix.shoebox.views.FlipViewAnimator;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UploadedListItemView extends LinearLayout {
    private static final String TAG = UploadedListItemView.class.getSimpleName();
		
		/**
		 * Called after each flip begins; may be null.
		 */
		private FlipListener flipListener;
		private FlipViewAnimator card;
		private UploadImageView imageView;
		private TextView descriptionView;
		private TextView madlibsView;
		private View addPhotoDetailsView;
		private View progressView;
		private Upload upload;
		private ImageButton facebookButton;
		private ImageButton twitterButton;
		private ImageButton emailButton;
		private ViewGroup cardFront;
		private ViewGroup cardBack;
		private ViewGroup sharingButtons;
		
    private FlingListener flingListener;
    /**
     * Every touch passes through this detector first (see dispatchTouchEvent), so a horizontal
     * fling can flip the card before child views see it.
     */
    private final GestureDetector gestureDetector;
    
	  /**
	   * Passes the upload id, the image's on-screen left and top, its width and height, and the
	   * screen orientation as extras, then turns off the window transition with
	   * overridePendingTransition(0, 0). The context must be an Activity, or the cast fails.
	   */
	  View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Metrics.track("Lightbox Opened");
				int[] imageLocation = new int[2];
				imageView.getLocationOnScreen(imageLocation);
				Intent subActivity = new Intent(getContext(), PhotoViewActivity.class);
				int orientation = getResources().getConfiguration().orientation;
				subActivity.putExtra(PhotoViewActivity.PACKAGE_NAME + ".orientation", orientation)
				  .putExtra(PhotoViewActivity.PACKAGE_NAME + ".uploadId", upload.getId())
				  .putExtra(PhotoViewActivity.PACKAGE_NAME + ".left", imageLocation[0])
				  .putExtra(PhotoViewActivity.PACKAGE_NAME + ".top", imageLocation[1])
				  .putExtra(PhotoViewActivity.PACKAGE_NAME + ".width", imageView.getWidth())
				  .putExtra(PhotoViewActivity.PACKAGE_NAME + ".height", imageView.getHeight());
				getContext().startActivity(subActivity);
				((Activity)getContext()).overridePendingTransition(0, 0);
			}
		};
	
    public UploadedListItemView(Context context, Cursor cursor) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.uploaded_list_item, this);
        card = (FlipViewAnimator) findViewById(R.id.uploaded_item);
        
    		// One listener serves both flip buttons, so the front and the back behave alike.
    		View.OnClickListener flipClickListener = new View.OnClickListener() {
						@Override
		        public void onClick(View v) {
		        	flipCard();
		        }
	      };
        findViewById(R.id.card_flip_button_front).setOnClickListener(flipClickListener);
        findViewById(R.id.card_flip_button_back).setOnClickListener(flipClickListener);
        
        // Delete first asks for confirmation in a dialog that the back key cannot dismiss; Cancel
        // does nothing.
        findViewById(R.id.upload_delete_button).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						new AlertDialog.Builder(getContext())
						.setMessage(R.string.delete_photo_confirmation)
						.setCancelable(false)
						.setPositiveButton("Delete Photo", new DialogInterface.OnClickListener(){
              public void onClick(DialogInterface dialog, int id) {
              	// The progress overlay covers the card while the request runs. Here it is hidden
              	// again only on a network error; updateView also hides it.
              	progressView.setVisibility(VISIBLE);
              	progressView.bringToFront();
              	// The row may be rebound to another upload before the reply, so the
              	// callback keeps this one.
              	final Upload deletedUpload = upload;
    					AttachmentClient.deleteUpload(deletedUpload, new Callback<Response>() {
    						@Override
    	    			public void success(Response response, Response response2) {
    								Metrics.track("Upload Delete Success");
    								// Deletes the local record by the captured upload's id.
    								getContext().getContentResolver().delete(UploadingContentProvider.UPLOAD_URI(deletedUpload.getId()), null, null);
    	    			}
    						@Override
    	    			public void failure(RetrofitError error) {
    								JSONObject props = new JSONObject();
    								try {
    									props.put("error", error.getMessage());
    								} catch (JSONException e) {
    									e.printStackTrace();
    								}
    								Metrics.track("Upload Delete Failure", props);
    								ExceptionReporter.reportException(error);
    								// A network error keeps the local record and shows an alert.
    								// Any other failure is handled like success and deletes the
    								// local record.
    								if(error.isNetworkError()) {
    									progressView.setVisibility(GONE);
        							Alerts.showAlertWithText(R.string.error_saving_data, getContext(), null);
    								} else
    									getContext().getContentResolver().delete(UploadingContentProvider.UPLOAD_URI(deletedUpload.getId()), null, null);
    	    			}
    	    		});
          }})
						.setNegativeButton("Cancel", null)
						.create().show();
					}
				});
        
        imageView = (UploadImageView) findViewById(R.id.uploaded_list_item_image);
        descriptionView = (TextView) findViewById(R.id.description_text_view);
        madlibsView = (TextView) findViewById(R.id.madlibs_text_view);
        addPhotoDetailsView = findViewById(R.id.add_photo_details_view);

        progressView = findViewById(R.id.progress_view);
        
        cardFront = (ViewGroup) findViewById(R.id.card_front);
        cardFront.setOnClickListener(thumbnailClickListener);

        cardBack = (ViewGroup) findViewById(R.id.card_back);
        cardBack.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Metrics.track("Click photo backside");
										Intent intent = new Intent(getContext(), DetailsActivity.class);
										intent.putExtra(DetailsActivity.UPLOAD_ID, upload.getId());
										Activity activity = (Activity)getContext();
										activity.startActivity(intent);
									}
								});

        
        sharingButtons = (ViewGroup)findViewById(R.id.sharing_buttons);
        facebookButton = (ImageButton) findViewById(R.id.facebook_button);
        twitterButton = (ImageButton) findViewById(R.id.twitter_button);
        emailButton = (ImageButton) findViewById(R.id.mail_button);

        facebookButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ShareTask().execute(ShareType.FACEBOOK);
					}
				});
        twitterButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ShareTask().execute(ShareType.TWITTER);
					}
				});
        emailButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new ShareTask().execute(ShareType.EMAIL);
					}
				});
        
        updateView(context, cursor);
        
        flingListener = new FlingListener(context);
        gestureDetector = new GestureDetector(context, flingListener);
    }

    public void updateView(Context context, Cursor cursor) {
    		// Builds a fresh Upload from the cursor's current row on every bind and replaces the
    		// previous one.
    		this.upload = new Upload(getContext(), cursor);

    		imageView.setUpload(upload, true);
    		descriptionView.setText(upload.getDescription());
    		madlibsView.setText(new Madlibs(upload).madlibsText());

    		// Show the front of the card, and don't animate it.
    		card.setMeasureAllChildren(false);
    		// Animation is off only for the jump to the front, then back on so later flips
    		// animate.
    		card.setAnimationEnabled(false);
    		card.setDisplayedChild(0);
				card.setAnimationEnabled(true);
				progressView.setVisibility(GONE);
				sharingButtons.setVisibility(GONE);
				
				// Resets rotation, scale and the fade overlay of both faces to rest values, so a
				// reused row starts flat and unfaded whatever state the previous upload's card was
				// in.
				ProxyViewProperties frontProperties = new ProxyViewProperties(cardFront);
				frontProperties.setRotationY(0f);
				frontProperties.setScaleX(1f);
				frontProperties.setScaleY(1f);
				ProxyViewProperties backProperties = new ProxyViewProperties(cardBack);
				backProperties.setRotationY(0f);
				backProperties.setScaleX(1f);
				backProperties.setScaleY(1f);
				ProxyViewProperties frontFadeProperties = new ProxyViewProperties(cardFront.findViewById(R.id.fade_view));
				frontFadeProperties.setAlpha(0.0f);
				ProxyViewProperties backFadeProperties = new ProxyViewProperties(cardBack.findViewById(R.id.fade_view));
				backFadeProperties.setAlpha(0.0f);

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					// Pre-Honeycomb: reset the back's layout and clear leftover animations
					int width = FrameLayout.LayoutParams.FILL_PARENT;
					int height = FrameLayout.LayoutParams.WRAP_CONTENT;
					// Undoes the fixed height that flipCard may give the back on these versions.
					cardBack.setLayoutParams(new FrameLayout.LayoutParams(width, height));
					cardFront.clearAnimation();
					cardBack.clearAnimation();
				}
				
				
				// The prompt to add details appears only when both texts are empty.
				if (madlibsView.getText().length() == 0 && descriptionView.getText().length() == 0) {
					addPhotoDetailsView.setVisibility(VISIBLE);
				} else {
					addPhotoDetailsView.setVisibility(GONE);
				}
				
				// With no Madlibs text, the description uses the larger size and gray color;
				// otherwise it uses the smaller size and lighter color.
				if (madlibsView.getText().length() == 0) {
					descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.upload_flipside_text_large));         
					descriptionView.setTextColor(getResources().getColor(R.color.shoebox_gray));
					madlibsView.setVisibility(GONE);
				} else {
					madlibsView.setVisibility(VISIBLE);
					descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.upload_flipside_text_small));
					descriptionView.setTextColor(getResources().getColor(R.color.light_gray));
				}
				
				// GONE rather than blank, so an empty description takes no space.
				if (descriptionView.getText().length() == 0) {
					descriptionView.setVisibility(GONE);
				} else {
					descriptionView.setVisibility(VISIBLE);
				}

    }
    
  	@Override
	  public boolean dispatchTouchEvent(MotionEvent ev) {
	      // A touch the detector consumes stops here, so child views never see it; every other
	      // touch goes through the normal dispatch.
	      boolean result = gestureDetector.onTouchEvent(ev);
	      if (!result) {
	          return super.dispatchTouchEvent(ev);
	      } else {
	          return true;
	      }
	  }
  	
  	private void flipCard() {
    	// A flip cannot start while the card is still animating.
    	if (!card.isAnimating()) {
    		card.bringToFront();
    		// Child 0 is the front, so this branch turns toward the back. All children are
    		// measured so the card can grow to fit the back, and the sharing buttons become
    		// visible.
    		if (card.getDisplayedChild() == 0){
    			card.setMeasureAllChildren(true);
    			sharingButtons.setVisibility(VISIBLE);
    			// The animations wait for the next pre-draw pass, when the newly visible buttons
    			// have a measured height to base the slide on. The listener removes itself so it
    			// runs once.
    			sharingButtons.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
						public boolean onPreDraw() {
							sharingButtons.getViewTreeObserver().removeOnPreDrawListener(this);
							
							ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(sharingButtons, "alpha", new float[] {0, 1});
							alphaAnimator.setDuration(600).start();
							// Slides in from 10% of the buttons' height above. For a 200px row
							// that is from -20 to 0.
							ObjectAnimator translationYAnimator = ObjectAnimator.ofFloat(sharingButtons, "translationY", new float[] {-(float)(0.1*(sharingButtons.getHeight())), 0f});
							translationYAnimator.setDuration(500).start();
							
							
							// When the back is smaller than the front, make the back as tall as the front
					    if( (cardBack.getHeight() < cardFront.getHeight()) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)) {
					    	int width = FrameLayout.LayoutParams.FILL_PARENT;
					    	int height = cardFront.getHeight();
					    	cardBack.setLayoutParams(new FrameLayout.LayoutParams(width, height));
					    }
							// Returning true lets the pending draw go ahead.
							return true;
						}
		    		});
    			Metrics.track("Flip Photo Card");
    		} else {
    			// Turning back to the front: the buttons slide up and fade out, and become GONE
    			// only when the fade ends, so they stay visible during it.
    			card.setMeasureAllChildren(false);
    			ViewPropertyAnimator.animate(sharingButtons).translationY(-(float)(0.1*(sharingButtons.getHeight()))).alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
    				public void onAnimationStart(Animator animation) { }
						public void onAnimationRepeat(Animator animation) { }
						public void onAnimationCancel(Animator animation) { }
    				public void onAnimationEnd(Animator animation) { 
    					sharingButtons.setVisibility(GONE);
    				}
    			});
    		}
    		// In both branches the flip runs after the sharing-button setup.
    		card.showNext();
    		if (flipListener != null) {
    			flipListener.flipped(this);
    		}
    	}
    	
    }
		
    public FlipListener getFlipListener() {
      return flipListener;
    }
    
    public void setFlipListener(FlipListener flipListener) {
    	this.flipListener = flipListener;
    }
    
		/**
		 * Runs Sharer.share off the main thread with the chosen share type and the row's upload. A
		 * faded-in progress overlay shows until it returns.
		 */
		private class ShareTask extends AsyncTask<ShareType, Void, Void> {
			@Override
			protected void onPreExecute() {
				progressView.setVisibility(VISIBLE);
        progressView.bringToFront();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(progressView, "alpha", new float[] {0, 1});
        alphaAnimator.start();
			}
			
			@Override
			protected Void doInBackground(ShareType... types) {
				// Reads the upload field when the background work runs, not when the button was
				// tapped.
				Sharer.share(getContext(), types[0], "Flipped Photo", upload);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progressView.setVisibility(GONE);
			}
		}
		
    /**
     * Counts only horizontal flings as verified, and each verified fling flips the card.
     */
    private class FlingListener extends VerifiedFlingListener {
        public FlingListener(Context context) {
			super(context);
			setAxes(VerifiedFlingListener.Axis.HORIZONTAL);
        }
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    			return super.onFling(e1, e2, velocityX, velocityY);
        }
        
		@Override
			public boolean onVerifiedFling(MotionEvent e1,
					MotionEvent e2, float velocityX, float velocityY) {
	        flipCard();
	        return true;
		}

    }
    
    /**
     * Callback for code that reacts to a flip; it receives the row view that flipped.
     */
    public static interface FlipListener {
			public void flipped(View uploadedListItemView);
    }
}
