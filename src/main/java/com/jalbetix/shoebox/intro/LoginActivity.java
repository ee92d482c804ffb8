package com.jalbetix.shoebox.intro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.authentication.AuthenticationResponse;
import com.jalbetix.shoebox.authentication.LoginClient;
import com.jalbetix.shoebox.communication.TreeClient;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.ParseHelper;
import com.jalbetix.shoebox.utils.Util;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;

/**
 * A login screen that offers login via email / password.
 */
public class LoginActivity extends ActionBarActivity {

    // Values for email and password at the time of the login attempt.
    private String mEmail;
    private String mPassword;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private View mLoginFormView;
    private View mLoginStatusView;
    private Button nextButton;
    private TextView mLoginStatusMessageView;

    // Intent extra keys for prefilling the form
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_PASSWORD = "extra_password";

    // Whether there is currently an authentication attempt in progress
    private UserLoginTask mAuthTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Metrics.track(getClass(), "Open");
        setContentView(R.layout.activity_login);

        // Set up the login form.
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The login action, IME_NULL from the enter key, or "done" submits the form. Any
                // other action is left to the default handling.
                if (id == R.id.login || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        mLoginFormView = findViewById(R.id.login_form);
        mLoginStatusView = findViewById(R.id.login_status);
        mLoginStatusMessageView = (TextView) findViewById(R.id.login_status_message);

        // If we've been called with values for the email or password, populate them
        String emailDefault = getIntent().getStringExtra(EXTRA_EMAIL);
        // Extras only prefill the fields, and missing extras leave them as laid out.
        if (emailDefault != null)
            mEmailView.setText(emailDefault);
        String passwordDefault = getIntent().getStringExtra(EXTRA_PASSWORD);
        if (passwordDefault != null)
            mPasswordView.setText(passwordDefault);


        TextView forgotPassword = (TextView) findViewById(R.id.forgot_password_view);
        forgotPassword.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPassword.setLinkTextColor(getResources().getColor(R.color.light_gray));


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next_menu, menu);
        MenuItemCompat.setActionView(menu.findItem(R.id.action_next), R.layout.next_button);

        // Customise the button click
        MenuItem item = menu.findItem(R.id.action_next);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
        // The cast expects the next_button layout to be a Button. Its click starts a login just
        // like the keyboard action does.
        nextButton = (Button)MenuItemCompat.getActionView(item);
        nextButton.setText(R.string.login);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);

    }
    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (missing fields, too short password), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        Metrics.track(LoginActivity.class, "Click Sign in");
        // Only one login task runs at a time. Repeated taps or editor actions do nothing while
        // mAuthTask is set, and it is cleared again in onPostExecute and onCancelled.
        if (mAuthTask != null) {
            return;
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a non-empty email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
            Metrics.track(getClass(), "Form validation failed");
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            Metrics.track(getClass(), "Attempt Login");

            mLoginStatusMessageView.setText(R.string.login_progress_signing_in);
            showProgress(true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }

    }




    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Both views are made visible before fading so the fade can be seen. The end listener
            // then sets GONE on whichever one faded out.
            mLoginStatusView.setVisibility(View.VISIBLE);
            mLoginStatusView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });

            mLoginFormView.setVisibility(View.VISIBLE);
            mLoginFormView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });


        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            mLoginStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
            mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);

        }
        // nextButton is assigned in onCreateOptionsMenu, so this expects the menu to exist. The
        // button stays disabled while progress is shown, so it cannot start a second attempt.
        nextButton.setEnabled(!show);
    }


    /**
     * Outcome passed from the background task to the UI thread. skipSelectTree defaults to false
     * and is set only on success with at most one tree; exception is null on success.
     */
    public class LoginResult {
        public boolean success;
        public boolean skipSelectTree;
        public LoginClient.LoginException exception;

        public LoginResult (boolean success, LoginClient.LoginException exception) {
            this.success = success;
            this.exception = exception;
        }
    }

    /**
     * Represents an asynchronous login task used to authenticate
     * the user.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, LoginResult> {

        @Override
        protected LoginResult doInBackground(Void... params) {
            LoginResult result;
            try {
                // Perform the authentication
                AuthenticationResponse response = LoginClient.login(LoginActivity.this, mEmail, mPassword);
                // Handle the response of the authentication
                Authentication.handleAuthentication(LoginActivity.this, response);
                // Check the number of trees
                List<Tree> trees = TreeClient.getTrees();
                // A user with no trees gets a new default tree named "My Family Tree". With zero
                // or one tree the selection screen is skipped, so only two or more trees leave
                // skipSelectTree false.
                if (trees.size() == 0) {
                    // If there are no trees, create one and make it the default
                    Tree tree = new Tree();
                    tree.setName("My Family Tree");
                    tree = TreeClient.addTree(LoginActivity.this, tree);
                    TreeClient.clearCache();
                    GlobalSettings.setDefaultTree(LoginActivity.this, tree);
                    result = new LoginResult(true, null);
                    result.skipSelectTree = true;
                } else if (trees.size() == 1) {
                    GlobalSettings.setDefaultTree(LoginActivity.this, trees.get(0));
                    result = new LoginResult(true, null);
                    result.skipSelectTree = true;
                } else {
                    result = new LoginResult(true, null);
                }
            } catch (LoginClient.LoginException loginException) {
                result = new LoginResult(false, loginException);
            } catch (RetrofitError httpError) {
                result = new LoginResult(false, new LoginClient.LoginException(LoginClient.LoginException.Type.NETWORK, httpError));
            } catch (IOException ioException) {
                result = new LoginResult(false, new LoginClient.LoginException(LoginClient.LoginException.Type.NETWORK, ioException));
            }

            return result;
        }

        @Override
        protected void onPostExecute(final LoginResult result) {
            // Cleared first so attemptLogin accepts a new attempt after this one finishes,
            // whatever the outcome.
            mAuthTask = null;

            if (result.success) {
                // Success
                Metrics.track("User Login Success");
                // Record the login
                ParseHelper.recordLogin(LoginActivity.this);
                // Launch the start activity and clear back stack
                if (!result.skipSelectTree) {
                    Intent entryIntent = new Intent(LoginActivity.this, MainActivity.class);
                    entryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    entryIntent.putExtra(Util.DESTINATION, "selectTree");
                    startActivity(entryIntent);
                }  else {
                    Intent entryIntent = new Intent(LoginActivity.this, MainActivity.class);
                    entryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(entryIntent);
                }
                finish();

            } else {
                // Failure
                showProgress(false);
                try {
                    JSONObject props = new JSONObject();
                    // result.exception is non-null here because every failure path in
                    // doInBackground sets it.
                    props.put("Failure message", result.exception.getMessage());
                    Metrics.track("User Login Failure", props);
                } catch (JSONException e){
                    // A JSONException from put is rethrown unchecked rather than handled here.
                    throw new RuntimeException(e);
                }
                // Only INVALID_DETAILS gets the credentials message, and every other type,
                // including NETWORK, gets the generic one. Both are shown on the password field.
                if (result.exception.getType().equals(LoginClient.LoginException.Type.INVALID_DETAILS))
                    mPasswordView.setError(getString(R.string.login_user_error));
                else
                    mPasswordView.setError(getString(R.string.login_other_error));
                mPasswordView.requestFocus();

            }
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            // A cancelled task also clears mAuthTask and restores the form so the user can retry.
            showProgress(false);
        }
    }
}
