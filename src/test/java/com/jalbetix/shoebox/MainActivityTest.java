/*
 * Checks where MainActivity sends a launch. Each call to start builds a fresh MainActivity on the
 * same intent and returns the screen it asked to open. With nobody signed in the launch goes to
 * the intro tour. After a sign-in with a default tree it goes to the uploads list. With the
 * selectTree destination extra it opens the tree choice and clears the task.
 */
package com.jalbetix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jalbetix.shoebox.intro.IntroActivity;
import com.jalbetix.shoebox.intro.SelectTreeActivity;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.viewing.UploadsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Returns the intent Robolectric recorded for the next started activity; it is used without a
     * null check, so a route that starts nothing fails the test.
     */
    private Intent start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void routesBySignInAndDestination() {
        ShoeboxApplication app = (ShoeboxApplication) RuntimeEnvironment.getApplication();
        Intent launch = new Intent(app, MainActivity.class);
        assertEquals(IntroActivity.class.getName(), start(launch).getComponent().getClassName());

        // The sign-in and the stored default tree alone change the route; the launch intent is
        // reused unchanged.
        TestApi.signInWithTree(app, "Start Tree");
        assertEquals(UploadsActivity.class.getName(), start(launch).getComponent().getClassName());

        // The extra goes on the same intent, so this case also runs signed in with a default tree.
        launch.putExtra(Util.DESTINATION, "selectTree");
        Intent next = start(launch);
        assertEquals(SelectTreeActivity.class.getName(), next.getComponent().getClassName());
        // The screens before it are left behind, as a log-out or a login needs.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
