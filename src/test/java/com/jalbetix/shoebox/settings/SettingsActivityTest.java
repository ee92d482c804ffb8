/*
 * Checks, under Robolectric, that the uploads screen's menu starts the FAQ, settings, e-mail and
 * phone screens, and that the choice made on a new scan's "add more details" prompt shows up in
 * settings and can be undone there. Each test signs in through TestApi first. The prompt test
 * drives the save path of DetailsActivity through two helpers: one seeds a current upload in
 * ScanStorage, and the other clicks save and runs the main looper so the dialog gets built.
 * GlobalSettings holds the never-prompt flag that the dialog's neutral button sets and the
 * settings checkbox reads and flips.
 */
package com.jalbetix.shoebox.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.CheckBox;
import android.widget.TextView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.scanning.CaptureActivityTest;
import com.jalbetix.shoebox.scanning.ScanStorage;
import com.jalbetix.shoebox.scanning.metadata.DetailsActivity;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.viewing.UploadsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/**
	 * Robolectric's application context, used for sign-in, string lookups and GlobalSettings
	 * reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void menuOpensFaqSettingsAndSupport() {
		TestApi.signInWithTree(app, "Menu");
		// The shadow records every activity that a menu click starts, and each
		// getNextStartedActivity call below takes the intent from the click just before it, so
		// clicks and reads must stay paired in order.
		ShadowActivity uploads = shadowOf(Robolectric.buildActivity(UploadsActivity.class).setup().get());

		uploads.clickMenuItem(R.id.action_faq);
		// The FAQ screen is built from the intent that was really started, so its layout inflates
		// and its text can be searched.
		FAQActivity faq = Robolectric.buildActivity(FAQActivity.class, uploads.getNextStartedActivity()).setup().get();
		assertTrue(((TextView) faq.findViewById(R.id.faq_text)).getText().toString().contains("How do I scan a photo?"));

		uploads.clickMenuItem(R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), uploads.getNextStartedActivity().getComponent().getClassName());

		uploads.clickMenuItem(R.id.action_email_support);
		// The started intent wraps the real mail intent in EXTRA_INTENT, so the assertions look
		// inside that extra rather than at the outer intent.
		Intent email = uploads.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, email.getAction());
		assertEquals("mailto", email.getData().getScheme());

		uploads.clickMenuItem(R.id.action_call_support);
		Intent call = uploads.getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel", call.getData().getScheme());
	}

	/** The details screen of a new scan, as the crop screen leaves it. */
	private DetailsActivity newScanDetails() throws Exception {
		byte[] jpeg = CaptureActivityTest.photo();
		// Both the raw bytes and a decoded bitmap set as the transformed image are needed for
		// DetailsActivity to find a current upload it can save.
		ScanStorage.createCurrentUploadFromData(jpeg).setTransformedImage(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
		return Robolectric.buildActivity(DetailsActivity.class).setup().get();
	}

	/**
	 * Clicks the next button, then idles the main looper so that any posted dialog is shown.
	 * Returns the latest dialog, which is null if none was ever shown.
	 */
	private AlertDialog saveAndGetPrompt(DetailsActivity details) {
		details.findViewById(R.id.capture_next_button).performClick();
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void promptTurnedBackOnInSettingsAsksAgainOnSave() throws Exception {
		TestApi.signInWithTree(app, "Prompt");
		AlertDialog first = saveAndGetPrompt(newScanDetails());
		assertEquals(app.getString(R.string.add_more_details_prompt), shadowOf(first).getMessage().toString());
		// The neutral button is the one that turns prompting off, as the flag check right after
		// shows.
		first.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(GlobalSettings.getNeverPromptIfNoData(app));

		ShadowActivity uploads = shadowOf(Robolectric.buildActivity(UploadsActivity.class).setup().get());
		uploads.clickMenuItem(R.id.action_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, uploads.getNextStartedActivity()).setup().get();
		CheckBox ask = (CheckBox) settings.findViewById(R.id.prompt_if_no_data_checkbox);
		// The box shows the inverse of the never-prompt flag, so it is unchecked while the flag
		// set above is true.
		assertFalse(ask.isChecked());
		// A single click writes the flag back to false at once, with no separate save step.
		ask.performClick();
		assertFalse(GlobalSettings.getNeverPromptIfNoData(app));

		AlertDialog again = saveAndGetPrompt(newScanDetails());
		// assertNotSame proves that the second save showed a new dialog, rather than the first one
		// still being returned as the latest.
		assertNotSame(first, again);
		assertEquals(app.getString(R.string.add_more_details_prompt), shadowOf(again).getMessage().toString());
	}
}
