/*
 * Shows one styled help text on a screen whose action bar Up button leads to the parent activity,
 * and reports each opening to Metrics.
 */
package com.jalbetix.shoebox.settings;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.utils.Metrics;

/**
 * Short questions and answers about scanning, cropping, adding details and uploads.
 */
public class FAQActivity extends ActionBarActivity {
	private static final String TAG = "Shoebox FAQActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);
		Metrics.track(FAQActivity.class, "Open");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// getText keeps the bold questions of the styled string.
		((TextView) findViewById(R.id.faq_text)).setText(getText(R.string.faq_text));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Goes to this activity's parent activity in the same task rather than just finishing,
			// so Up and Back can behave differently.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
