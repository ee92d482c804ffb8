package com.jalbetix.shoebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.intro.IntroActivity;
import com.jalbetix.shoebox.intro.SelectTreeActivity;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.viewing.UploadsActivity;

/**
 * The launcher. A signed-out user goes to the intro, a signed-in one to the uploads list, or to
 * the tree choice when Util.DESTINATION asks for "selectTree". Its callers start it to clear the
 * back stack, so the destination starts a new task in place of the old one.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<?> destination;
        if (!Authentication.isLoggedIn(this)) {
            destination = IntroActivity.class;
        } else if ("selectTree".equals(getIntent().getStringExtra(Util.DESTINATION))) {
            destination = SelectTreeActivity.class;
        } else {
            destination = UploadsActivity.class;
        }

        Intent intent = new Intent(this, destination);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
