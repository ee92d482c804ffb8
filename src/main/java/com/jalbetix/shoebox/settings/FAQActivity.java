package com.jalbetix.shoebox.settings;

import android.support.v7.app.ActionBarActivity;

public class FAQActivity extends ActionBarActivity {
}
