/*
 * attemptSignup reads and checks the form, then starts a UserSignupTask. The task calls
 * LoginClient.signup on a background thread, and its onPostExecute either opens LoginActivity or
 * puts an error on a field. mSignupTask is the shared state: it is non-null while a request runs,
 * which blocks a second submission from the keyboard or the menu button, and it is cleared when
 * the task completes or is cancelled. showProgress swaps the form for the progress view and turns
 * the menu button off and on.
 */
package com.jalbetix.shoebox.intro;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.authentication.LoginClient;
import com.jalbetix.shoebox.utils.Metrics;
import com.jalbetix.shoebox.utils.Util;

/**
 * A sign-up screen: creates an account through the API, then opens the login form filled in with
 * the new email and password.
 */
public class SignupActivity extends ActionBarActivity {

    // Values at the time of the sign-up attempt.
    private String mEmail;
    /**
     * These fields are read on the task's background thread. attemptSignup sets them before
     * starting the task and returns early while a task is set, so they do not change during a
     * request.
     */
    private String mPassword;
    private String mGivenName;
    private String mSurname;

    // UI references.
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mGivenNameView;
    private EditText mSurnameView;
    private View mSignupFormView;
    private View mSignupStatusView;
    /**
     * Null until onCreateOptionsMenu runs, which is why showProgress checks it.
     */
    private Button nextButton;

    // Set while a sign-up request is running
    private UserSignupTask mSignupTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Metrics.track(getClass(), "Open");
        setContentView(R.layout.activity_signup);

        mGivenNameView = (EditText) findViewById(R.id.given_name_text);
        mSurnameView = (EditText) findViewById(R.id.surname_text);
        mEmailView = (EditText) findViewById(R.id.email);
        mPasswordView = (EditText) findViewById(R.id.password);
        // The listener is set only on the password field, so only the last field can submit the
        // form from the keyboard.
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The sign-up action, the enter key or "done" submits the form.
                if (id == R.id.signup || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptSignup();
                    return true;
                }
                return false;
            }
        });
        mSignupFormView = findViewById(R.id.signup_form);
        mSignupStatusView = findViewById(R.id.signup_status);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next_menu, menu);
        MenuItem item = menu.findItem(R.id.action_next);
        // Because the item shows its own button layout, its taps go to the click listener below
        // and not to onOptionsItemSelected.
        MenuItemCompat.setActionView(item, R.layout.next_button);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);

        nextButton = (Button) MenuItemCompat.getActionView(item);
        nextButton.setText(R.string.signup);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSignup();
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes up to the parent activity and finishes this one.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the form like the login form does (every field filled in, a well-formed email, a
     * password of at least 4 characters) and, when it passes, creates the account.
     */
    public void attemptSignup() {
        Metrics.track(SignupActivity.class, "Click Sign up");
        // A request is already running, so further taps or keyboard actions are ignored until it
        // ends.
        if (mSignupTask != null) {
            return;
        }

        // Errors from the previous attempt are cleared first, so only this attempt's errors show.
        mGivenNameView.setError(null);
        mSurnameView.setError(null);
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Names and email are trimmed, but the password is not, so spaces count. For example, "
        // abc" is 4 characters and passes.
        mGivenName = mGivenNameView.getText().toString().trim();
        mSurname = mSurnameView.getText().toString().trim();
        mEmail = mEmailView.getText().toString().trim();
        mPassword = mPasswordView.getText().toString();

        // Checked from the bottom up, so the focus ends on the first field with an error.
        View focusView = null;
        // Example: with the given name empty and password "abc", the password field gets an error
        // and the focus, then the given-name check moves the focus up. Both fields keep their
        // errors.
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        } else if (mPassword.length() < 4) {
            mPasswordView.setError(getString(R.string.error_invalid_password));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.error_field_required));
            focusView = mEmailView;
        } else if (!Util.checkEmail(mEmail)) {
            mEmailView.setError(getString(R.string.error_invalid_email));
            focusView = mEmailView;
        }
        if (TextUtils.isEmpty(mSurname)) {
            mSurnameView.setError(getString(R.string.error_field_required));
            focusView = mSurnameView;
        }
        if (TextUtils.isEmpty(mGivenName)) {
            mGivenNameView.setError(getString(R.string.error_field_required));
            focusView = mGivenNameView;
        }

        if (focusView != null) {
            focusView.requestFocus();
            Metrics.track(getClass(), "Form validation failed");
        } else {
            Metrics.track(getClass(), "Attempt Signup");
            // The form is hidden before the task starts, so it cannot be edited or submitted
            // during the request.
            showProgress(true);
            mSignupTask = new UserSignupTask();
            // The single null argument is not used by doInBackground.
            mSignupTask.execute((Void) null);
        }
    }

    /**
     * Shows the progress view in place of the form while the request runs.
     */
    private void showProgress(boolean show) {
        mSignupStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignupFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        if (nextButton != null) {
            nextButton.setEnabled(!show);
        }
    }

    /**
     * Creates the account off the main thread. Gives null on success, else the failure.
     */
    public class UserSignupTask extends AsyncTask<Void, Void, LoginClient.LoginException> {

        @Override
        protected LoginClient.LoginException doInBackground(Void... params) {
            try {
                // The returned user id is discarded; only whether the call threw matters.
                LoginClient.signup(SignupActivity.this, mEmail, mPassword, mGivenName, mSurname);
                return null;
            } catch (LoginClient.LoginException e) {
                // The exception is returned, not thrown, because doInBackground cannot throw a
                // checked exception; the result is how it reaches onPostExecute on the main
                // thread.
                return e;
            }
        }

        @Override
        protected void onPostExecute(LoginClient.LoginException exception) {
            // Cleared on both paths, so a new attempt is allowed after a failure.
            mSignupTask = null;

            if (exception == null) {
                Metrics.track("User Signup Success");
                // Open the login form filled in with the new account's details
                Intent loginIntent = new Intent(SignupActivity.this, LoginActivity.class);
                loginIntent.putExtra(LoginActivity.EXTRA_EMAIL, mEmail);
                loginIntent.putExtra(LoginActivity.EXTRA_PASSWORD, mPassword);
                startActivity(loginIntent);
                // Finishing keeps the filled-in signup form out of the back stack behind the login
                // screen.
                finish();
            } else {
                Metrics.track("User Signup Failure");
                // The form comes back only on failure; on success this activity has already
                // finished.
                showProgress(false);
                // Only EMAIL_TAKEN points at the email field. Every other type, including NETWORK
                // and INVALID_DETAILS, shows the general message on the password field.
                if (exception.getType() == LoginClient.LoginException.Type.EMAIL_TAKEN) {
                    mEmailView.setError(getString(R.string.error_email_taken));
                    mEmailView.requestFocus();
                } else {
                    mPasswordView.setError(getString(R.string.signup_other_error));
                    mPasswordView.requestFocus();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs in place of onPostExecute when the task is cancelled, so it frees the guard and
            // shows the form again.
            mSignupTask = null;
            showProgress(false);
        }
    }
}
