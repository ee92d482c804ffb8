package com.jalbetix.shoebox.settings;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.Metrics;

/**
 * The user's settings: whether saving a photo with no details asks for them first. The default
 * tree is chosen in the uploads list's drawer.
 */
public class SettingsActivity extends ActionBarActivity {
	private static final String TAG = "Shoebox SettingsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		Metrics.track(SettingsActivity.class, "Open");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Checked means ask, the opposite of the stored "never prompt".
		CheckBox promptCheckBox = (CheckBox) findViewById(R.id.prompt_if_no_data_checkbox);
		promptCheckBox.setChecked(!GlobalSettings.getNeverPromptIfNoData(this));
		promptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				Metrics.track(SettingsActivity.class, "Prompt If No Data", Boolean.toString(checked));
				GlobalSettings.setNeverPromptIfNoData(SettingsActivity.this, !checked);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
