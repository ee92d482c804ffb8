/*
 * Tests the uploads list shown by UploadsFragment inside UploadsActivity. The list has a header of
 * unfinished rows (saving or failed) above one card per finished upload, and an empty view
 * replaces the list when there is nothing to show. Before each test, a fresh tree is signed in.
 * Uploads are seeded through TestUploads, which saves scans and runs UploadService. The screen is
 * then opened the way MainActivity launches it. Loaders, broadcasts and animations all run on the
 * main looper, so the tests advance it with frames() while polling in waitFor until the views
 * reach the expected state.
 */
package com.jalbetix.shoebox.viewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.communication.TestUploads;
import com.jalbetix.shoebox.communication.TreeClient;
import com.jalbetix.shoebox.communication.UploadService;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.data.Upload;
import com.jalbetix.shoebox.scanning.metadata.DetailsActivity;
import com.jalbetix.shoebox.views.AdapterLinearView;
import com.jalbetix.shoebox.views.FlipViewAnimator;
import com.jalbetix.shoebox.views.ShadowLayout;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UploadsListTest {
    private Application app;
    private Tree tree;
    /**
     * These are set only by openUploads, so tests must call it before touching the activity or the
     * list.
     */
    private UploadsActivity activity;
    private ListView list;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // NineOldAndroids keeps running animations per thread; one left by an earlier test would
        // wait for a frame that the reset looper no longer holds, and stall every later animation.
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        // This stops the trees or the tree list from an earlier test from leaking into this one
        // through the client cache.
        TreeClient.clearCache();
        tree = TestApi.signInWithTree(app, "List Tree");
    }

    /** The uploads list as the launcher opens it for a signed-in user. */
    private void openUploads() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Builds UploadsActivity from the intent MainActivity actually started, so it receives the
        // same extras as in the app.
        Intent intent = shadowOf(main).getNextStartedActivity();
        activity = Robolectric.buildActivity(UploadsActivity.class, intent).setup().get();
        UploadsFragment fragment = (UploadsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.uploads_fragment);
        list = fragment.getListView();
    }

    /**
     * Saves a scan and runs the upload service to completion, returning the finished upload. Tests
     * call it before openUploads so that the list's first load already includes it.
     */
    private Upload uploaded() throws Exception {
        return TestUploads.runService(TestUploads.savedScan());
    }

    private static void frames(long ms) {
        // Advances the main looper's clock by ms, running every message and animation frame due
        // within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for the list to show the cards and the header to show the unfinished rows. */
    private void waitForRows(int cards, int unfinished) throws Exception {
        // Each poll first advances the looper by 20 ms so loaders and animations can progress.
        // When there is no header, the number of unfinished rows counts as 0.
        TestUploads.waitFor(() -> {
            frames(20);
            return count(UploadedListItemView.class) == cards && (header() == null ? 0 : header().getChildCount()) == unfinished;
        });
    }

    /** The shown list rows of that kind; none while the empty view stands in for the list. */
    private int count(Class<?> kind) {
        int n = 0;
        // The visibility check in the loop condition makes the count 0 while the empty view is
        // shown. Only rows that are laid out are children, so this counts what is on screen, not
        // what is in the adapter.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            n += kind.isInstance(list.getChildAt(i)) ? 1 : 0;
        }
        return n;
    }

    /** The first card, below the header. */
    private UploadedListItemView card() {
        // Index 1 presumes the header occupies child 0, even when it holds no rows.
        return (UploadedListItemView) list.getChildAt(1);
    }

    private ViewGroup header() {
        // The header is recognised as the single AdapterLinearView among the rows; if none is
        // shown, for example while the list is hidden, this gives null.
        return count(AdapterLinearView.class) == 1 ? (ViewGroup) list.getChildAt(0) : null;
    }

    @Test
    public void listShowsEmptyViewThenTheUploadsCard() throws Exception {
        openUploads();
        TestUploads.waitFor(() -> activity.findViewById(R.id.no_uploads).getVisibility() == View.VISIBLE);
        // While the empty view stands in, the list itself is gone, not just empty.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("List Tree", activity.getSupportActionBar().getTitle());

        // The two people are added to the tree so the saved scan can tag them by their person ids.
        String john = TestApi.stub().addPerson(tree.getTreeId(), "John", "Smith", null);
        String mary = TestApi.stub().addPerson(tree.getTreeId(), "Mary", "Smith", null);
        Intent service = TestUploads.savedScan(new Person("John Smith", john), new Person("Mary Smith", mary));
        // Saved but not yet sent: a "Saving" row above the cards.
        waitForRows(0, 1);
        assertEquals(View.GONE, activity.findViewById(R.id.no_uploads).getVisibility());
        assertEquals(app.getString(R.string.saving),
                ((TextView) header().findViewById(R.id.uploading_list_item_statustext)).getText().toString());

        // Sending the saved scan moves it out of the header and into a card.
        TestUploads.runService(service);
        waitForRows(1, 0);
        // The card's sentence joins the scan's date, place and tagged people.
        assertEquals("Taken on July 4, 1956 in Springfield, Illinois with John Smith and Mary Smith.",
                ((TextView) card().findViewById(R.id.madlibs_text_view)).getText().toString());
    }

    @Test
    public void cardFlipsOpensTheEditorAndDeletes() throws Exception {
        Upload upload = uploaded();
        openUploads();
        waitForRows(1, 0);
        UploadedListItemView card = card();
        FlipViewAnimator flipper = (FlipViewAnimator) card.findViewById(R.id.uploaded_item);

        // The flip runs as an animation, so the card is still mid-flip right after the click; 500
        // ms of frames is enough for it to end.
        card.findViewById(R.id.card_flip_button_front).performClick();
        assertTrue(flipper.isAnimating());
        frames(500);
        assertFalse(flipper.isAnimating());
        // Child 1 is the back face, the one that holds the sharing buttons.
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(View.VISIBLE, card.findViewById(R.id.sharing_buttons).getVisibility());

        // A quick swipe to the left turns it back.
        long t = SystemClock.uptimeMillis();
        // The pointer moves 250 px left in 30 ms while drifting only 5 px down, a fast and almost
        // purely horizontal swipe.
        card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 320, 102, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 220, 104, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 150, 105, 0));
        frames(500);
        assertEquals(0, flipper.getDisplayedChild());

        // The back opens the details screen on this upload; Save sends the new title.
        card.findViewById(R.id.card_flip_button_front).performClick();
        frames(500);
        card.findViewById(R.id.card_back).performClick();
        // The editor is only recorded as started, so it is built by hand from the same intent.
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(upload.getId(), edit.getLongExtra(DetailsActivity.UPLOAD_ID, 0));
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, edit).setup().get();
        // This steps through the details screens; the short frame runs between clicks let each
        // screen's transition finish.
        details.findViewById(R.id.description_button).performClick();
        frames(50);
        ((TextView) details.findViewById(R.id.title_edit_text)).setText("Grandpa's farm");
        details.findViewById(R.id.next_button).performClick();
        frames(50);
        details.findViewById(R.id.capture_next_button).performClick();
        // The activity finishing marks the end of the save, so the server's copy can be checked
        // afterwards.
        TestUploads.waitFor(() -> details.isFinishing());
        assertEquals("Grandpa's farm", TestApi.stub().attachment(tree.getTreeId(), upload.getAttachmentId()).name);

        card.findViewById(R.id.upload_delete_button).performClick();
        // Delete asks for confirmation first, and only the positive button goes on to remove the
        // upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(0, 0);
        // Both the server attachment and the local upload row must be gone.
        assertNull(TestApi.stub().attachment(tree.getTreeId(), upload.getAttachmentId()));
        assertNull(TestUploads.row(upload.getId()));
    }

    @Test
    public void aDeleteRemovesItsOwnRowWhenTheCardIsReusedMeanwhile() throws Exception {
        Upload first = uploaded();
        Upload second = uploaded();
        openUploads();
        waitForRows(1, 0);  // the screen holds one card
        // The top card shows the newest upload. Right after the delete is confirmed, the card is
        // rebound to the other upload, as a scroll would, before the server answers.
        CursorAdapter cards = (CursorAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        Cursor other = cards.getCursor();
        // Position 1 is the older upload, first, because the newest one is bound to the top card.
        other.moveToPosition(1);
        UploadedListItemView card = card();
        card.findViewById(R.id.upload_delete_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rebinding is posted so that it runs after the confirm click's own work on the main
        // looper.
        new Handler(Looper.getMainLooper()).post(() -> cards.bindView(card, app, other));
        TestUploads.waitFor(() -> cards.getCount() == 1);
        // The upload that was on the card at confirm time is the one deleted. The one now bound to
        // the card keeps status 5, finished.
        assertNull(TestUploads.row(second.getId()));
        assertEquals(5, TestUploads.row(first.getId()).getStatus());

        // A load that ends for a loader other than the list's two leaves the cards alone.
        Loader<Cursor> stale = new Loader<>(app);
        // The id Integer.MAX_VALUE gives this loader an id that the fragment's own loaders do not
        // use.
        stale.registerListener(Integer.MAX_VALUE, (loader, data) -> { });
        UploadsFragment fragment = (UploadsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.uploads_fragment);
        fragment.onLoadFinished(stale, new MatrixCursor(new String[] { "_id" }));
        // The one remaining card is still shown after the unrelated load ends.
        waitForRows(1, 0);
    }

    @Test
    public void cardOpensThePhotoViewerWithItsEnterAnimation() throws Exception {
        Upload upload = uploaded();
        openUploads();
        waitForRows(1, 0);
        // Tapping the card's front starts the photo viewer with the upload id and the card's width
        // as extras.
        card().findViewById(R.id.card_front).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoViewActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(upload.getId(), intent.getLongExtra(PhotoViewActivity.PACKAGE_NAME + ".uploadId", -1));

        ActivityController<PhotoViewActivity> controller = Robolectric.buildActivity(PhotoViewActivity.class, intent)
                .create().start().resume();
        View image = controller.get().findViewById(R.id.imageView);
        Drawable background = controller.get().findViewById(R.id.topLevelLayout).getBackground();
        ShadowLayout shadow = (ShadowLayout) controller.get().findViewById(R.id.shadowLayout);
        // Seen at the first draw, after the viewer has set the animation's start.
        float[] start = { -1, -1 };
        image.getViewTreeObserver().addOnPreDrawListener(() -> {
            if (start[0] < 0) {
                start[0] = image.getScaleX();
                start[1] = background.getAlpha();
            }
            return true;
        });
        controller.visible();
        // 500 ms of frames lets the enter animation run to its end.
        frames(500);
        // The photo grows from the card's size to its own as the black background fades in.
        assertEquals((float) intent.getIntExtra(PhotoViewActivity.PACKAGE_NAME + ".width", 0) / image.getWidth(), start[0], 0.01f);
        assertEquals(0f, start[1], 0f);
        assertEquals(1f, image.getScaleX(), 0.001f);
        assertEquals(255, background.getAlpha());

        // The shadow, at full depth, darkens the layout's edge below the photo.
        Bitmap drawn = Bitmap.createBitmap(shadow.getWidth(), shadow.getHeight(), Bitmap.Config.ARGB_8888);
        shadow.draw(new Canvas(drawn));
        int x = shadow.getWidth() / 2;
        int y = image.getBottom() + (shadow.getHeight() - image.getBottom()) / 3;
        assertTrue(Integer.toHexString(drawn.getPixel(x, y)), (drawn.getPixel(x, y) >>> 24) > 0);
    }

    /**
     * Waits first for one header row and then for its status to read upload failed, since the row
     * can show another status before that.
     */
    private void waitForFailedRow() throws Exception {
        waitForRows(0, 1);
        TestUploads.waitFor(() -> {
            frames(20);
            TextView status = (TextView) header().getChildAt(0).findViewById(R.id.uploading_list_item_statustext);
            return app.getString(R.string.upload_failed).equals(status.getText().toString());
        });
    }

    @Test
    public void failedUploadCancelsAndRetries() throws Exception {
        openUploads();
        // From here on, the upload endpoint answers with an error, so the sends below end as
        // failed.
        TestApi.stub().setUploadRefused(true);
        try {
            Upload failed = TestUploads.runService(TestUploads.savedScan());
            // Status 3 marks a failed upload; the API error code says the server, not the device,
            // refused it.
            assertEquals(3, failed.getStatus());
            assertEquals(UploadService.ERROR_CODE_API, failed.getErrorCode());
            waitForFailedRow();
            View row = header().getChildAt(0);
            // A failed row hides its progress bar and offers restart instead.
            assertEquals(View.GONE, row.findViewById(R.id.uploading_list_item_progressbar).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.uploading_list_item_restartbutton).getVisibility());
            // Cancel removes both the header row and the stored upload record.
            row.findViewById(R.id.uploading_list_item_cancelbutton).performClick();
            waitForRows(0, 0);
            assertNull(TestUploads.row(failed.getId()));

            failed = TestUploads.runService(TestUploads.savedScan());
            assertEquals(3, failed.getStatus());
            waitForFailedRow();
            // Uploads are allowed again before the retry, so that the retried send can succeed.
            TestApi.stub().setUploadRefused(false);
            header().getChildAt(0).findViewById(R.id.uploading_list_item_restartbutton).performClick();
            // Restart only starts UploadService with the upload's id, and it is not run
            // automatically here, so the test runs that intent itself.
            Intent retry = shadowOf(activity).getNextStartedService();
            assertEquals(failed.getId(), retry.getLongExtra("upload_id", -1));
            Upload done = TestUploads.runService(retry);
            assertEquals(5, done.getStatus());
            // The retried upload reached the server with its image bytes.
            assertTrue(TestApi.stub().attachment(tree.getTreeId(), done.getAttachmentId()).bytes.length > 0);
            waitForRows(1, 0);
        } finally {
            // The refusal is cleared even if an assertion fails, so it is not left on for later
            // work.
            TestApi.stub().setUploadRefused(false);
        }
    }

    @Test
    public void ratingPromptAfterEnoughCompletedUploads() throws Exception {
        openUploads();
        for (int i = 1; i <= 3; i++) {
            // Checking before every broadcast proves the prompt is absent after the first and
            // second completed uploads and appears only after the third.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            Intent done = new Intent(UploadService.UPLOAD_COMPLETED_BROADCAST);
            done.putExtra(UploadService.UPLOAD_ID, (long) i);
            app.sendBroadcast(done);
            // Gives the broadcast receiver a chance to run on the main looper before the next
            // check.
            frames(20);
        }
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        // Accepting the prompt opens the app's store page through a market URI for its package.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames(20);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.jalbetix.shoebox"), store.getData());
    }
}
