package com.jalbetix.shoebox.settings;

import android.support.v7.app.ActionBarActivity;

public class SettingsActivity extends ActionBarActivity {
}
