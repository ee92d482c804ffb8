/*
 * Runs the uploads screen: a navigation drawer lists the user's trees, and the embedded
 * UploadsFragment shows the uploads for whichever tree is stored as the default in GlobalSettings.
 * Picking a tree in the drawer saves it as the default, retitles the action bar and makes the
 * fragment requery. The inner TreeCallback loads the tree list through the loader manager and,
 * when no default is stored yet, makes the first tree the default. While the activity is resumed,
 * a receiver listens for UploadService's completion broadcast and shows a share prompt that is
 * removed after a delay.
 */
package com.jalbetix.shoebox.viewing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.communication.UploadService;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.scanning.CaptureActivity;
import com.jalbetix.shoebox.settings.FAQActivity;
import com.jalbetix.shoebox.settings.SettingsActivity;
import com.jalbetix.shoebox.utils.Appirater;
import com.jalbetix.shoebox.utils.ErrorableAsyncResult;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.Util;

import java.util.List;

public class UploadsActivity extends ActionBarActivity {

	
	/**
	 * How long the share prompt stays up before the runnable posted by showSharingPrompt removes
	 * it: 12000 ms is twelve seconds.
	 */
	private static final int SHARE_HIDE_DELAY_MS = 12000;
	private TreeAdapter treeAdapter;
	private ActionBarDrawerToggle drawerToggle;
	private DrawerLayout drawerLayout;
	/**
	 * One instance for the activity's lifetime, so onResume registers and onPause unregisters the
	 * same object.
	 */
	private UploadCompletedReceiver receiver = new UploadCompletedReceiver();
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_uploads);
		Metrics.track(UploadsActivity.class, "Open");
		this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		this.listView = (ListView) findViewById(R.id.trees_list_view);
		// Starts empty; TreeCallback.onLoadFinished fills it once the trees arrive.
		this.treeAdapter = new TreeAdapter(this, R.layout.tree_list_item_view);

		listView.setAdapter(treeAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Metrics.track(UploadsActivity.class, "Select Tree");
				Tree selectedTree = treeAdapter.getItem(position);
				// The default must be saved before reloadUploads, because
				// UploadsFragment.onCreateLoader reads it to build its treeid filter; in the other
				// order the reload would query the previous tree.
				GlobalSettings.setDefaultTree(UploadsActivity.this,
						selectedTree);

				UploadsFragment fragment = ((UploadsFragment) getSupportFragmentManager()
						.findFragmentById(R.id.uploads_fragment));
				fragment.reloadUploads();
				drawerLayout.closeDrawer(Gravity.LEFT);

			}
		});

		// Shows the stored tree's name at once; onLoadFinished sets the title again after the tree
		// list loads.
		Tree tree = GlobalSettings.getDefaultTree(this);
		if (tree != null) {
			getSupportActionBar().setTitle(tree.getName());
		}

		drawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
		drawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /* nav drawer image to replace 'Up' caret */
		R.string.drawer_open, /* "open drawer" description for accessibility */
		R.string.drawer_close /* "close drawer" description for accessibility */
		) {

			public void onDrawerClosed(View drawerView) {
				Tree tree = GlobalSettings.getDefaultTree(UploadsActivity.this);
				if (tree != null) {
					getSupportActionBar().setTitle(tree.getName());
				}
				// Invalidating the menu makes onPrepareOptionsMenu run again, which shows or hides
				// the scan item to match the drawer state.
				ActivityCompat.invalidateOptionsMenu(UploadsActivity.this);
			}

			public void onDrawerOpened(View drawerView) {
				getSupportActionBar().setTitle(
						getResources().getString(R.string.app_name));
				ActivityCompat.invalidateOptionsMenu(UploadsActivity.this);
			}

		};

		drawerLayout.setDrawerListener(drawerToggle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		// The instance is kept in no field; its constructor hands it to the loader manager as the
		// callback.
		new TreeCallback();

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Only receives while the activity is resumed. Each completion shows the share prompt for that
	 * upload's id and counts one usage event for Appirater.
	 */
	public class UploadCompletedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing UPLOAD_ID extra reads as 0.
			showSharingPrompt(intent.getExtras().getLong(UploadService.UPLOAD_ID));
			Appirater.usageEvent(UploadsActivity.this);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with unregisterReceiver in onPause, so completion broadcasts are handled only
		// while this screen is in front.
		registerReceiver(receiver, new IntentFilter(
				UploadService.UPLOAD_COMPLETED_BROADCAST));
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.uploads_menu, menu);

		// The scan item is given a custom action view. Taps on that view do not reach
		// onOptionsItemSelected, so the view gets its own click listener that calls scanPressed.
		MenuItemCompat.setActionView(menu.findItem(R.id.action_scan),
				R.layout.scan_button);
		final MenuItem scanItem = menu.findItem(R.id.action_scan);
		MenuItemCompat.setShowAsAction(scanItem,
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		View scanButton = MenuItemCompat.getActionView(scanItem);

		scanButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scanPressed();
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Called after each invalidateOptionsMenu from the drawer toggle: the scan item is hidden
		// while the drawer is open.
		boolean drawerOpen = drawerLayout.isDrawerOpen(GravityCompat.START);
		menu.findItem(R.id.action_scan).setVisible(!drawerOpen);
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarDrawerToggle handles clicks on the app icon.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		// Handle action buttons
		switch (item.getItemId()) {
		case R.id.action_scan:
			scanPressed();
			return true;
		case R.id.action_faq:
			Intent faqIntent = new Intent(this, FAQActivity.class);
			startActivity(faqIntent);
			return true;
		case R.id.action_email_support:
			Metrics.track(SettingsActivity.class, "Email Support");
			Intent email = new Intent(Intent.ACTION_SENDTO,
					Uri.parse("mailto: support@shoebox.example"));
			startActivity(Intent.createChooser(email, "Select"));
			return true;
		case R.id.action_call_support:
			Metrics.track(SettingsActivity.class, "Call Support");
			Intent intent = new Intent(Intent.ACTION_DIAL,
					Uri.parse("tel:+15555550100"));
			startActivity(intent);
			return true;
		case R.id.action_settings:
			Intent entryIntent = new Intent(this, SettingsActivity.class);
			startActivity(entryIntent);
			return true;
		case R.id.action_logout:
			Metrics.track(SettingsActivity.class, "Logout");
			Authentication.logOut(this);

			Intent homeIntent = new Intent(this, MainActivity.class);
			// With CLEAR_TOP, if MainActivity is already in the task, the activities above it,
			// this one included, are finished, so the screen shown after logout is MainActivity.
			homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(homeIntent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The single View parameter fits the signature a layout's android:onClick attribute needs; it
	 * delegates to the no-argument form.
	 */
	public void scanPressed(View v) {
		scanPressed();
	}

	public void scanPressed() {
		Metrics.track(UploadsActivity.class, "Click Scan");

		Intent entryIntent = new Intent(this, CaptureActivity.class);
		startActivity(entryIntent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(receiver);
	}

	/**
	 * Each call replaces whatever prompt is in the container and posts its own removal, which
	 * targets only the fragment instance it created.
	 */
	public void showSharingPrompt(long uploadId) {
		// Show the share prompt, then remove it after a delay.
		final SharePromptFragment sharePromptFragment = SharePromptFragment.newInstance(uploadId);

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.sharing_fragment_container, sharePromptFragment);
		ft.commit();

		// The removal runs on the main looper, where fragment transactions belong.
		// commitAllowingStateLoss is used because the activity may have saved its state by the
		// time the delay ends, and a plain commit would throw then.
		new Handler(getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				try {

					FragmentTransaction ft = getSupportFragmentManager()
							.beginTransaction();

					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
					ft.remove(sharePromptFragment);

					ft.commitAllowingStateLoss();
				} catch (Exception ex) {

				}
			}
		}, SHARE_HIDE_DELAY_MS);
	}

	private class TreeCallback implements
			LoaderManager.LoaderCallbacks<ErrorableAsyncResult<List<Tree>>> {

		/**
		 * Stays -1 until the constructor stores the id of the loader it starts.
		 */
		private int treesLoaderId = -1;

		public TreeCallback() {

			// Loader ids come from the shared Util.loaderIdCounter, incremented before use.
			// UploadsFragment registers its loaders on this same activity's loader manager, so the
			// ids must not collide.
			this.treesLoaderId = getSupportLoaderManager().initLoader(
					++Util.loaderIdCounter, null, this).getId();

		}

		@Override
		public Loader<ErrorableAsyncResult<List<Tree>>> onCreateLoader(int id, Bundle args) {
			// The id and args are ignored because this callback is registered for one loader only.
			return new TreeLoader(UploadsActivity.this);
		}

		@Override
		public void onLoadFinished(
				Loader<ErrorableAsyncResult<List<Tree>>> loader,
				ErrorableAsyncResult<List<Tree>> trees) {
			// Any exception while reading the result or updating the views ends in a "Could not
			// fetch trees" toast.
			try {

				List<Tree> treesResult = trees.getResult();
				Tree tree = GlobalSettings.getDefaultTree(UploadsActivity.this);

				// A default is chosen only when none is stored and the list is non-empty: with
				// nothing stored and trees [A, B], A is saved and becomes the title.
				if (tree == null && treesResult != null && treesResult.size() > 0) {

					tree = treesResult.get(0);
					GlobalSettings.setDefaultTree(UploadsActivity.this, tree);

				}

				treeAdapter.setTrees(treesResult);

				if (tree != null) {
					getSupportActionBar().setTitle(tree.getName());
					int position = treeAdapter.getPosition(tree);
					// -1 means the stored tree is not in the loaded list, and then no drawer row
					// is checked.
					if (position != -1) {
						listView.setItemChecked(position, true);

					}
				}

			} catch (Exception ex) {
				Toast.makeText(UploadsActivity.this, "Could not fetch trees",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onLoaderReset(
				Loader<ErrorableAsyncResult<List<Tree>>> loader) {
			// Empties the drawer list when the loader's data goes away.
			treeAdapter.setTrees(null);
		}

	}

}
