/*
 * Tests sharing of completed uploads: share URLs built from tree, person and attachment ids, the
 * intents from the card's buttons and from the prompt shown after an upload, the URL kept on the
 * upload row, and the failure path. Setup posts a photo to TestApi's stub server over HTTP, then
 * inserts a row through UploadingContentProvider, which UploadsActivity or Sharer.share then
 * reads. Share results may arrive after the click, so the helpers poll the main looper with short
 * sleeps. Counting the stub's requests shows whether a kept URL is reused.
 */
package com.jalbetix.shoebox.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.communication.APIURL;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.viewing.SharePromptFragment;
import com.jalbetix.shoebox.viewing.UploadedListItemView;
import com.jalbetix.shoebox.viewing.UploadsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharerTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Runs queued main-looper tasks and sleeps 20 ms between checks, for at most 500 rounds (about
	 * ten seconds). If the condition is still false after that, it fails with "timed out". The
	 * sleep gives background threads time to post their results.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A photo uploaded to the stand-in, as UploadService leaves it; returns its attachment id. */
	private String uploadToStandIn(Tree tree, byte[] bytes) throws Exception {
		// Posts the raw bytes to the tree's upload URL from APIURL, declaring a JPEG content type.
		HttpURLConnection connection = (HttpURLConnection) new URL(APIURL.getUploadURL(app, tree.getTreeId())).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "image/jpeg");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(bytes);
		}
		// The answer wraps the id in markup, so removing every tag and trimming leaves the
		// attachment id; for example, "<id>42</id>" gives "42".
		return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim();
	}

	/** A completed upload's row, written as the app writes rows. */
	private long completedRow(Tree tree, String attachmentId, Person tag) throws Exception {
		// One small file serves as both the processed image and the thumbnail, so the row's file
		// paths point at a file that exists.
		File thumbnail = new File(app.getFilesDir(), "thumb.jpg");
		try (FileOutputStream out = new FileOutputStream(thumbnail)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8 });
		}
		Upload upload = new Upload();
		upload.setStatus(5);
		upload.setTreeId(tree.getTreeId());
		upload.setAttachmentId(attachmentId);
		upload.setProcessedFilename(thumbnail.getPath());
		upload.setThumbnailFilename(thumbnail.getPath());
		upload.setAspectRatio(1f);
		// Tags start as an empty list for getContentValues to write. A null tag leaves the list
		// empty, which the untagged test relies on to get the photo-only URL.
		upload.setTags(new ArrayList<Person>());
		if (tag != null) upload.getTags().add(tag);
		Uri row = app.getContentResolver().insert(UploadingContentProvider.UPLOADS_URI, upload.getContentValues());
		// The row id is parsed from the URI the provider returns and is later passed to UPLOAD_URI
		// to read the row back.
		return ContentUris.parseId(row);
	}

	/**
	 * Polls like waitFor, but for the next started activity, and returns null instead of failing
	 * once 500 rounds pass.
	 */
	private Intent nextShare(UploadsActivity activity) throws InterruptedException {
		Intent next = null;
		for (int i = 0; i < 500 && next == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
			next = shadowOf(activity).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void shareButtonsOnCardAndPromptOpenSharesWithPersonUrl() throws Exception {
		Tree tree = TestApi.signInWithTree(app, "Sharing");
		String personId = TestApi.stub().addPerson(tree.getTreeId(), "Ann", "Smith", "1900-1980");
		String attachmentId = uploadToStandIn(tree, new byte[] { 1, 2, 3 });
		long id = completedRow(tree, attachmentId, new Person("Ann Smith", personId));
		// For a tagged photo, the expected URL joins the base URL, "share/", and the tree, person
		// and attachment ids with slashes; tree T, person P and attachment A give base +
		// "share/T/P/A".
		String url = TestApi.stub().baseUrl() + "share/" + tree.getTreeId() + "/" + personId + "/" + attachmentId;

		// visible() attaches the window, so the ListView lays out children that can be found and
		// clicked.
		UploadsActivity activity = Robolectric.buildActivity(UploadsActivity.class).setup().visible().get();
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		final UploadedListItemView[] card = new UploadedListItemView[1];
		// Each round advances 20 ms of main-looper time so the list can fill, and keeps the last
		// UploadedListItemView child that is found.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			for (int i = 0; i < list.getChildCount(); i++) {
				if (list.getChildAt(i) instanceof UploadedListItemView) card[0] = (UploadedListItemView) list.getChildAt(i);
			}
			return card[0] != null;
		});

		// The card's back.
		card[0].findViewById(R.id.card_flip_button_front).performClick();
		// Facebook's intent carries the URL in the "u" query parameter and Twitter's in "url",
		// while e-mail puts it in EXTRA_TEXT of a wrapped SEND intent.
		card[0].findViewById(R.id.facebook_button).performClick();
		Intent facebook = nextShare(activity);
		assertEquals(Intent.ACTION_VIEW, facebook.getAction());
		assertEquals(url, facebook.getData().getQueryParameter("u"));
		card[0].findViewById(R.id.twitter_button).performClick();
		Intent twitter = nextShare(activity);
		assertEquals(url, twitter.getData().getQueryParameter("url"));
		assertTrue(twitter.getData().getHost().contains("twitter"));
		card[0].findViewById(R.id.mail_button).performClick();
		Intent email = nextShare(activity).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains(url));

		// Sharing writes the URL into the row's share_url column, where the prompt below picks it
		// up.
		Cursor c = app.getContentResolver().query(UploadingContentProvider.UPLOAD_URI(id), null, null, null, null);
		c.moveToFirst();
		assertEquals(url, c.getString(c.getColumnIndex("share_url")));
		c.close();

		// The prompt after an upload completes: shares the kept URL, and goes after its delay.
		app.sendBroadcast(new Intent("com.ancestry.shoebox.new_upload").putExtra("uploadId", id));
		ShadowLooper.idleMainLooper();
		SharePromptFragment prompt = (SharePromptFragment) activity.getSupportFragmentManager().findFragmentById(R.id.sharing_fragment_container);
		prompt.getView().findViewById(R.id.facebook_button).performClick();
		assertEquals(url, nextShare(activity).getData().getQueryParameter("u"));
		// Four shares made only one SocialMediaSharing request, so the prompt's share used the
		// kept share_url instead of asking again.
		long shareRequests = TestApi.stub().requests().stream().filter(r -> r.contains("SocialMediaSharing")).count();
		assertEquals(1, shareRequests);

		app.sendBroadcast(new Intent("com.ancestry.shoebox.new_upload").putExtra("uploadId", id));
		ShadowLooper.idleMainLooper();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.sharing_fragment_container) instanceof SharePromptFragment);
		// Advancing the looper 12 seconds passes the prompt's delay, after which the fragment is
		// gone from the container.
		ShadowLooper.idleMainLooper(12, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.sharing_fragment_container));
	}

	@Test
	public void untaggedShareUsesPhotoUrlAndFailedUrlIsReported() throws Exception {
		Tree tree = TestApi.signInWithTree(app, "Untagged");
		String attachmentId = uploadToStandIn(tree, new byte[] { 4, 5 });
		// The untagged row is read back into an Upload from a cursor, the same way the activity's
		// rows are loaded.
		Cursor c = app.getContentResolver().query(UploadingContentProvider.UPLOAD_URI(completedRow(tree, attachmentId, null)), null, null, null, null);
		c.moveToFirst();
		Upload upload = new Upload(app, c);
		c.close();
		UploadsActivity activity = Robolectric.buildActivity(UploadsActivity.class).setup().get();
		Sharer.share(activity, ShareType.FACEBOOK, "Test", upload);
		ShadowLooper.idleMainLooper();
		// With no tagged person, the person segment is dropped: base + "share/" + tree + "/" +
		// attachment.
		assertEquals(TestApi.stub().baseUrl() + "share/" + tree.getTreeId() + "/" + attachmentId,
				shadowOf(activity).getNextStartedActivity().getData().getQueryParameter("u"));

		// The stand-in knows no such photo: no share opens, the user is told, the row keeps no URL.
		long missingId = completedRow(tree, "999999", null);
		c = app.getContentResolver().query(UploadingContentProvider.UPLOAD_URI(missingId), null, null, null, null);
		c.moveToFirst();
		Upload missing = new Upload(app, c);
		c.close();
		Sharer.share(activity, ShareType.EMAIL, "Test", missing);
		ShadowLooper.idleMainLooper();
		// A null here means no share screen was started. The share_failed toast and the still-null
		// share_url complete the failure case.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(app.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
		c = app.getContentResolver().query(UploadingContentProvider.UPLOAD_URI(missingId), null, null, null, null);
		c.moveToFirst();
		assertNull(c.getString(c.getColumnIndex("share_url")));
		c.close();
	}
}
