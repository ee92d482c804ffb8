/*
 * Each test starts from a fresh launch. MainActivity routes to the intro, the login button opens
 * LoginActivity, and the test keeps the email and password fields. submit fills both fields and
 * fires the done action. logIn follows login through MainActivity to the expected screen and waits
 * until its tree list has rows. The tests cover the form checks, a wrong password, and where
 * accounts with zero, one and several trees land.
 */
package com.jalbetix.shoebox.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBarActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.communication.TreeClient;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.viewing.UploadsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;

/**
 * Log in from the intro, as a user would: the form checks, the API's answer and where each kind
 * of account lands.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The same server for every test; each test adds its own user under a distinct email.
     */
    private final ApiStub stub = TestApi.stub();
    private LoginActivity login;
    private EditText email;
    private EditText password;

    @Before
    public void openLoginForm() throws Exception {
        // Clears the tree cache so a list fetched for an earlier test's user is not served to this
        // one.
        TreeClient.clearCache();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntroActivity intro = TestApi.next(main, IntroActivity.class);
        intro.findViewById(R.id.login_button).performClick();
        login = TestApi.next(intro, LoginActivity.class);
        email = (EditText) login.findViewById(R.id.email);
        password = (EditText) login.findViewById(R.id.password);
    }

    private void submit(String emailText, String passwordText) {
        email.setText(emailText);
        password.setText(passwordText);
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Logs in and follows the app to the screen it lands on, once that has its trees. */
    private <T extends ActionBarActivity> T logIn(String emailText, Class<T> screen) throws Exception {
        submit(emailText, "secret1");
        // Login answers in the background. Peeking, rather than taking, leaves the recorded start
        // for TestApi.next to consume.
        TestApi.waitUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        // The login form leaves the back stack.
        assertTrue(login.isFinishing());
        // Login starts MainActivity, which routes on to the screen; each next asserts the class it
        // expects.
        T landed = TestApi.next(TestApi.next(login, MainActivity.class), screen);
        ListView trees = (ListView) landed.findViewById(
                screen == UploadsActivity.class ? R.id.trees_list_view : R.id.tree_list_view);
        // Waiting for rows makes sure the tree fetch has finished before the test reads the title
        // or the default tree.
        TestApi.waitUntil(() -> trees.getCount() > 0);
        return landed;
    }

    @Test
    public void formErrorsSendNothing() {
        // The count is taken before either submission, so the final check covers both.
        int requests = stub.requestCount();
        submit("", "");
        assertEquals(login.getString(R.string.error_field_required), email.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        // A valid email with the password "abc": only the password is flagged, as invalid rather
        // than missing.
        submit("someone@example.com", "abc");
        assertNull(email.getError());
        assertEquals(login.getString(R.string.error_invalid_password), password.getError().toString());
        // The count is unchanged, so both failed forms were stopped before any request.
        assertEquals(requests, stub.requestCount());
    }

    @Test
    public void wrongPasswordShowsTheCredentialsError() throws Exception {
        stub.addUser("wrong-password@example.com", "secret1");
        submit("wrong-password@example.com", "secret2");
        // The error appears only after the server refuses the login, so the test waits for it.
        TestApi.waitUntil(() -> password.getError() != null);
        assertEquals(login.getString(R.string.login_user_error), password.getError().toString());
    }

    @Test
    public void userWithNoTreeGetsMyFamilyTree() throws Exception {
        // The account is created with no tree.
        stub.addUser("no-tree@example.com", "secret1");
        UploadsActivity landed = logIn("no-tree@example.com", UploadsActivity.class);
        assertEquals("My Family Tree", landed.getSupportActionBar().getTitle());
        // The server's name for the stored default tree's id shows that the app created the tree
        // there.
        assertEquals("My Family Tree", stub.treeName(GlobalSettings.getDefaultTree(landed).getTreeId()));
    }

    @Test
    public void userWithOneTreeGetsIt() throws Exception {
        stub.addUser("one-tree@example.com", "secret1");
        String tree = stub.addTree("one-tree@example.com", "Smiths", "Owner");
        UploadsActivity landed = logIn("one-tree@example.com", UploadsActivity.class);
        assertEquals("Smiths", landed.getSupportActionBar().getTitle());
        assertEquals(tree, GlobalSettings.getDefaultTree(landed).getTreeId());
    }

    @Test
    public void userWithSeveralTreesChoosesOne() throws Exception {
        stub.addUser("two-trees@example.com", "secret1");
        stub.addTree("two-trees@example.com", "Smiths", "Owner");
        stub.addTree("two-trees@example.com", "Joneses", "Editor");
        logIn("two-trees@example.com", SelectTreeActivity.class);
        // With several trees no default is stored, and the user must pick one.
        assertNull(GlobalSettings.getDefaultTree(login));
    }
}
