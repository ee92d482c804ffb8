package com.jalbetix.shoebox.intro;

import android.support.v7.app.ActionBarActivity;

public class SignupActivity extends ActionBarActivity {
}
