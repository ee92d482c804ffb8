/*
 * Checks Appirater's rating prompt cycle. After USES_BEFORE_PROMPT usage events a dialog appears.
 * Answering with the neutral button starts no activity and restarts the count, so the prompt
 * returns after as many uses again. Answering with the negative button stops it, and no prompt
 * comes in ten further uses.
 */
package com.jalbetix.shoebox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {

    /** Counts uses until the prompt shows and answers it; returns how many uses it took. */
    private static int usesUntilPromptThenAnswer(Activity activity, int button) {
        // Clearing the latest-dialog record keeps a dialog from an earlier round from counting as
        // a new prompt.
        ShadowAlertDialog.reset();
        for (int uses = 1; uses <= 10; uses++) {
            Appirater.usageEvent(activity);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            if (prompt != null) {
                prompt.getButton(button).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return uses;
            }
        }
        // A result of -1 means no prompt appeared within ten uses, so no button was clicked.
        return -1;
    }

    @Test
    public void laterAsksAgainAfterMoreUsesAndNoThanksStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(Appirater.USES_BEFORE_PROMPT, usesUntilPromptThenAnswer(activity, AlertDialog.BUTTON_NEUTRAL));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Appirater.USES_BEFORE_PROMPT, usesUntilPromptThenAnswer(activity, AlertDialog.BUTTON_NEGATIVE));
        assertEquals(-1, usesUntilPromptThenAnswer(activity, AlertDialog.BUTTON_POSITIVE));
    }
}
