/*
 * Tests the intro tour and its exits. MainActivity opens the tour when nobody is signed in.
 * Flipping the pager shows each page's title and moves the indicator with it. A signed-in user who
 * opens the tour is sent to MainActivity, and the tour finishes. Sign-up posts the form to the
 * ApiStub server, then finishes and opens login with the same email and password filled in.
 */
package com.jalbetix.shoebox.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    private IntroActivity openIntro() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // TestApi.next asserts that the started screen is IntroActivity and builds it from the
        // recorded intent.
        return TestApi.next(main, IntroActivity.class);
    }

    @Test
    public void tourPagesFlipAndIndicatorFollows() throws Exception {
        IntroActivity intro = openIntro();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.introViewPager);
        CirclePageIndicator indicator = (CirclePageIndicator) intro.findViewById(R.id.circlePageIndicator);
        // The indicator keeps its page in a private field, so reflection reads the page it would
        // draw.
        Field indicatorPage = CirclePageIndicator.class.getDeclaredField("mCurrentPage");
        indicatorPage.setAccessible(true);
        assertEquals(5, pager.getAdapter().getCount());
        String[] titles = {"Welcome to Shoebox", "Scan", "Crop", "Add details", "Share"};
        // Pages 1, 4 and then 2 are visited, so a jump back is checked as well as jumps forward.
        for (int page : new int[] {1, 4, 2}) {
            // false turns off smooth scrolling, so the page and the indicator change at once.
            pager.setCurrentItem(page, false);
            ViewGroup shown = (ViewGroup) intro.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.introViewPager + ":" + page).getView();
            // The title is the first child of the page's root view; titles[page] gives the
            // expected text for each position.
            assertEquals(titles[page], ((TextView) shown.getChildAt(0)).getText().toString());
            assertEquals(page, indicatorPage.getInt(indicator));
        }
    }

    @Test
    public void aSignedInUserLeavesTheTourForTheMainScreen() {
        TestApi.signIn(RuntimeEnvironment.getApplication());
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void signUpOpensTheFilledInLoginForm() throws Exception {
        // Makes sure the server is up before the form sends anything.
        TestApi.stub();
        IntroActivity intro = openIntro();
        intro.findViewById(R.id.signup_button).performClick();
        SignupActivity signup = TestApi.next(intro, SignupActivity.class);
        ((EditText) signup.findViewById(R.id.given_name_text)).setText("Ada");
        ((EditText) signup.findViewById(R.id.surname_text)).setText("Lovelace");
        ((EditText) signup.findViewById(R.id.email)).setText("ada@example.com");
        EditText password = (EditText) signup.findViewById(R.id.password);
        password.setText("engine1");
        // The done action on the password field submits the form, as the keyboard's button would.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Sign-up runs off the main thread; waitUntil idles the looper until the screen finishes,
        // failing after about ten seconds.
        TestApi.waitUntil(signup::isFinishing);

        LoginActivity login = TestApi.next(signup, LoginActivity.class);
        assertEquals("ada@example.com", ((EditText) login.findViewById(R.id.email)).getText().toString());
        assertEquals("engine1", ((EditText) login.findViewById(R.id.password)).getText().toString());
        TestApi.stub().issueToken("ada@example.com");   // the account exists
    }
}
