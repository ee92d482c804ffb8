/*
 * Robolectric tests of the details screen, where a scan gets tags, a date, a place, a title and
 * description before upload. openDetails builds the screen as the app does, and every later helper
 * reads views from details, the current instance. click and type idle the main looper after each
 * action so listeners and validation run before assertions; answers from TestApi arrive off the
 * main thread, so waitFor polls them. Tests check views, the in-memory upload, its
 * content-provider row and TestApi.stub() state; where a test stops the stub it restarts it in
 * finally so later requests succeed.
 */
package com.jalbetix.shoebox.scanning.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.ILocationManager;
import android.location.provider.IGeocodeCallback;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.communication.Person;
import com.jalbetix.shoebox.communication.UploadService;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.scanning.CropActivity;
import com.jalbetix.shoebox.scanning.ScanStorage;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.viewing.UploadsActivity;
import com.jalbetix.shoebox.views.ToggleRelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The details screen, opened as the app opens it: a scan made from a JPEG, the crop screen's Next,
 * then the DetailsActivity intent it starts, against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
    /**
     * Robolectric's application, used for files, the content resolver, strings and the
     * started-intent queues.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openDetails; the tree people are added to and looked up in.
     */
    private String treeId;
    /**
     * Kept so tests can pause the screen or recreate it.
     */
    private ActivityController<DetailsActivity> controller;
    /**
     * Reassigned after recreate, so view(), row() and the other helpers follow the new instance.
     */
    private DetailsActivity details;

    /** A signed-in user with a default tree scans a photo (tagged with the given people) and presses Next. */
    private void openDetails(Person... tags) throws Exception {
        treeId = TestApi.signInWithTree(app, "Details").getTreeId();
        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.DKGRAY);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(60, 40, 340, 260, paint);
        File file = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Tags go on the upload before the crop screen opens, so the details screen receives them
        // already set.
        Collections.addAll(ScanStorage.createCurrentUploadFromLibrary(file.getAbsolutePath()).getTags(), tags);

        CropActivity crop = Robolectric.buildActivity(CropActivity.class, new Intent(app, CropActivity.class)).setup().get();
        crop.findViewById(R.id.capture_next_button).performClick();
        // Next on the crop screen records its intent on the application; building DetailsActivity
        // from it keeps any extras it carries.
        controller = Robolectric.buildActivity(DetailsActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        details = controller.get();
        // Drains work posted during setup, such as placing preset tags.
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id) {
        return details.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Deadline of ten seconds from the first call; the timeout is asserted before each wait, and a
     * condition already true returns at once.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    private void tapPhoto() {
        View photo = view(R.id.details_image_view);
        // A down and up at (100,150) in the photo view's own pixels, a tap, which opens the tag
        // input.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 150, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 150, 0));
        ShadowLooper.idleMainLooper();
    }

    /**
     * First TagView child of the photo layout, or null when there is none; tests use null to see a
     * tag removed.
     */
    private TagView tagView() {
        DetailsImageLayout layout = view(R.id.details_image_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof TagView) {
                return (TagView) layout.getChildAt(i);
            }
        }
        return null;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Cursor row() {
        Cursor c = app.getContentResolver().query(UploadingContentProvider.UPLOAD_URI(details.getUpload().getId()), null, null, null, null);
        // Fails the test if the upload has no row; the cursor is returned on that row.
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void tappingThePhotoTagsAPersonOfTheTree() throws Exception {
        openDetails();
        // People are added after the screen opens, so the suggestions come from a search made on
        // typing, not from anything loaded earlier.
        TestApi.stub().addPerson(treeId, "Ann", "Smith", "1900-1980");
        TestApi.stub().addPerson(treeId, "Carl", "Brown", "");
        tapPhoto();
        type(R.id.edit_tag_input, "Ann");
        final ListView list = view(R.id.tag_suggestions_list_view);
        // Two rows: the add-person row at 0 and Ann at 1; Carl does not match "Ann".
        waitFor(() -> list.getCount() == 2);  // the add row and Ann
        // A suggestion reads as full name followed by the life span in parentheses.
        assertEquals("Ann Smith (1900-1980)", list.getItemAtPosition(1).toString());

        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        // Choosing a person closes the suggestion list and removes it from the hierarchy.
        assertNull(details.findViewById(R.id.tag_suggestions_list_view));
        assertEquals("Ann Smith", text(tagView(), R.id.tag_name_text));
        assertEquals(View.VISIBLE, view(R.id.tag_present_indicator).getVisibility());
    }

    @Test
    public void addingAPersonNeedsBothNamesThenCreatesAndTagsThem() throws Exception {
        openDetails();
        tapPhoto();
        type(R.id.edit_tag_input, "Zoe");
        ListView list = view(R.id.tag_suggestions_list_view);
        // The add row's text is the first child of the list's first item view.
        TextView addRow = (TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
        assertEquals("Add \"Zoe\" to your family tree...", addRow.getText().toString());
        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        // What was typed is carried into the form as the given name.
        assertEquals("Zoe", text(view(R.id.add_form), R.id.given_name_text));

        click(R.id.next_button);
        assertEquals(app.getString(R.string.name_surname_required), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without a surname the alert shows and nothing is tagged.
        assertTrue(details.getUpload().getTags().isEmpty());

        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        type(R.id.surname_text, "Quinn");
        ((RadioButton) view(R.id.male_button)).setChecked(true);
        click(R.id.next_button);
        // The person is created through TestApi and tagged only when that call returns, hence the
        // wait.
        waitFor(() -> tagView() != null);
        Person zoe = details.getUpload().getTags().get(0);
        // The new person exists in the tree under the full name, with the id the tag holds.
        assertEquals("Zoe Quinn", TestApi.stub().personName(treeId, zoe.personId));
        assertEquals("Zoe Quinn", text(tagView(), R.id.tag_name_text));
        assertNull(details.findViewById(R.id.add_form));
        assertNull(details.findViewById(R.id.tag_suggestions_list_view));
    }

    @Test
    public void closingATagRemovesIt() throws Exception {
        Person ann = new Person("Ann Smith", "p-ann");
        // A preset point, so the tag is shown as soon as the screen opens.
        ann.point = new float[] { 200, 150 };
        openDetails(ann);
        waitFor(() -> tagView() != null);
        assertEquals(View.VISIBLE, view(R.id.tag_present_indicator).getVisibility());

        tagView().findViewById(R.id.tag_close_button).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(tagView());
        assertTrue(details.getUpload().getTags().isEmpty());
        // The indicator returns to INVISIBLE once no tags remain.
        assertEquals(View.INVISIBLE, view(R.id.tag_present_indicator).getVisibility());
    }

    @Test
    public void aDateIsCheckedThenShownOnTheTab() throws Exception {
        openDetails();
        click(R.id.date_button);  // the picker opens by itself while there is no date
        ToggleRelativeLayout dateTab = view(R.id.date_button);
        assertTrue(dateTab.isChecked() && view(R.id.date_label).isSelected());
        // Only the date tab is checked, and its drawable state carries state_checked.
        assertTrue(StateSet.stateSetMatches(new int[] { android.R.attr.state_checked }, dateTab.getDrawableState()));
        assertFalse(((ToggleRelativeLayout) view(R.id.tag_button)).isChecked());
        type(R.id.year_edit_text, "1950");
        // February 30 is refused: the day field gets the error and Next is disabled.
        type(R.id.month_edit_text, "2");
        type(R.id.day_edit_text, "30");
        assertFalse(view(R.id.next_button).isEnabled());
        assertEquals(app.getString(R.string.day_invalid), ((EditText) view(R.id.day_edit_text)).getError().toString());

        type(R.id.day_edit_text, "");
        type(R.id.month_edit_text, "");
        // A year after this one is refused the same way.
        type(R.id.year_edit_text, String.valueOf(LocalDate.now().getYear() + 1));
        assertFalse(view(R.id.next_button).isEnabled());
        assertEquals(app.getString(R.string.year_invalid), ((EditText) view(R.id.year_edit_text)).getError().toString());

        type(R.id.year_edit_text, "1950");
        type(R.id.month_edit_text, "12");
        // Year and month without a day is accepted and closes the picker.
        click(R.id.next_button);
        assertNull(details.findViewById(R.id.year_edit_text));
        // Shown as approximate, "Taken about", with month name and year.
        assertEquals("Taken about", text(details.getWindow().getDecorView(), R.id.date_accuracy_text_view));
        assertEquals("December 1950", text(details.getWindow().getDecorView(), R.id.date_text_view));
        assertEquals(View.VISIBLE, view(R.id.date_present_indicator).getVisibility());
    }

    @Test
    public void aPlaceIsPickedFromSuggestionsAndMarkedOnTheMap() throws Exception {
        // Installed before the screen opens so the Geocoder's forward lookup returns this point
        // for any name.
        placeNamesAt(51.5, -0.125);
        openDetails();
        click(R.id.location_button);  // the picker opens by itself while there is no place
        type(R.id.edit_location_input, "Lon");
        final ListView list = view(R.id.location_suggestions_list_view);
        waitFor(() -> list.getCount() > 0);
        // Suggestions are place names from TestApi; the map position comes from geocoding the
        // chosen one.
        assertEquals("London, England", list.getItemAtPosition(0).toString());

        shadowOf(list).performItemClick(0);
        ShadowLooper.idleMainLooper();
        assertEquals("London, England", details.getUpload().getLocation());
        assertNull(details.findViewById(R.id.edit_location_input));
        assertEquals(View.VISIBLE, view(R.id.location_present_indicator).getVisibility());

        final GoogleMap map = map();
        waitFor(() -> map.getMarkers().size() == 1);
        Marker marker = map.getMarkers().get(0);
        assertEquals("London, England", marker.getTitle());
        assertEquals(51.5, marker.getPosition().latitude, 1e-9);
        assertEquals(-0.125, marker.getPosition().longitude, 1e-9);
        // The marker is titled with the place, placed at the geocoded point, and the camera is
        // centred on it.
        assertEquals(51.5, map.getCameraTarget().latitude, 1e-9);
        assertEquals(View.GONE, view(R.id.error_view).getVisibility());

        // Turned, the screen keeps the tab, whose new view's map shows the place too.
        details = controller.recreate().get();
        assertTrue(map() != map);
        waitFor(() -> map().getMarkers().size() == 1);
        assertEquals("London, England", map().getMarkers().get(0).getTitle());
    }

    private GoogleMap map() {
        // The map lives in a child fragment tagged "mapFragment" inside the fragment tagged
        // "LOCATION".
        return ((SupportMapFragment) details.getSupportFragmentManager().findFragmentByTag("LOCATION")
                .getChildFragmentManager().findFragmentByTag("mapFragment")).getMap();
    }

    @Test
    public void titleDescriptionAndCategoryAreKept() throws Exception {
        openDetails();
        click(R.id.description_button);  // the picker opens by itself while there is no description
        type(R.id.title_edit_text, "Wedding day");
        type(R.id.description_edit_text, "At the church");
        ((Spinner) view(R.id.category_spinner)).setSelection(2);
        click(R.id.next_button);
        assertNull(details.findViewById(R.id.title_edit_text));
        assertEquals("Wedding day", text(details.getWindow().getDecorView(), R.id.title_text_view));
        assertEquals("At the church", text(details.getWindow().getDecorView(), R.id.description_text_view));
        assertEquals(View.VISIBLE, view(R.id.description_present_indicator).getVisibility());

        controller.pause();  // a new scan is saved whenever the screen is left
        Cursor row = row();
        // Title is stored in the title column, description in caption.
        assertEquals("Wedding day", row.getString(row.getColumnIndex("title")));
        assertEquals("At the church", row.getString(row.getColumnIndex("caption")));
        assertEquals("Wedding", row.getString(row.getColumnIndex("category")));
    }

    @Test
    public void savingWithNothingAddedPromptsThenUploadsOnIgnore() throws Exception {
        openDetails();
        click(R.id.capture_next_button);
        // Saving with no details added prompts first, with Never ask again and Edit beside the
        // positive button.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.add_more_details_prompt), shadowOf(prompt).getMessage().toString());
        assertEquals("Never ask again", prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Edit", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // The positive button goes ahead: the row's status becomes 0 and UploadService starts with
        // the upload's id in UPLOAD_ID.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Cursor row = row();
        assertEquals(0, row.getInt(row.getColumnIndex("status")));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UploadService.class.getName(), service.getComponent().getClassName());
        assertEquals(details.getUpload().getId(), service.getLongExtra(DetailsActivity.UPLOAD_ID, 0));

        // Saving also returns to MainActivity, which in turn opens the uploads list.
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, main).setup();
        assertEquals(UploadsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Year 1000 to this year; month and day only with the fields before them; the day against its month and year. */
    @Test
    public void dateRules() throws Exception {
        openDetails();
        click(R.id.date_button);
        // Blank year means month and day are ignored, so 13 and 40 pass; 1000 and the current year
        // are the allowed bounds.
        assertEquals("ok", dateVerdict("", "", ""));
        assertEquals("ok", dateVerdict("", "13", "40"));
        assertEquals("ok", dateVerdict("1950", "", "40"));
        assertEquals("year", dateVerdict("999", "", ""));
        assertEquals("ok", dateVerdict("1000", "", ""));
        assertEquals("ok", dateVerdict(String.valueOf(LocalDate.now().getYear()), "", ""));
        assertEquals("month", dateVerdict("1950", "0", ""));
        assertEquals("month", dateVerdict("1950", "13", "1"));
        // 2000 is a leap year, 1999 is not, and April has 30 days.
        assertEquals("ok", dateVerdict("2000", "2", "29"));
        assertEquals("day", dateVerdict("1999", "2", "29"));
        assertEquals("day", dateVerdict("1950", "4", "31"));

        assertEquals("ok", dateVerdict("1950", "", "40"));
        click(R.id.next_button);  // blank fields are stored as none
        // The day of 40 is ignored without a month: only the year is stored, the month stays null
        // and the tab shows just "1950".
        assertEquals(Integer.valueOf(1950), details.getUpload().getYear());
        assertNull(details.getUpload().getMonth());
        assertEquals("1950", text(details.getWindow().getDecorView(), R.id.date_text_view));
    }

    /**
     * Fills year, month, then day, each followed by a looper idle, and names the first field that
     * shows an error; when none does, Next must be enabled.
     */
    private String dateVerdict(String year, String month, String day) {
        type(R.id.year_edit_text, year);
        type(R.id.month_edit_text, month);
        type(R.id.day_edit_text, day);
        int[] fields = { R.id.year_edit_text, R.id.month_edit_text, R.id.day_edit_text };
        String[] names = { "year", "month", "day" };
        for (int i = 0; i < 3; i++) {
            if (((EditText) view(fields[i])).getError() != null) {
                return names[i];
            }
        }
        assertTrue(view(R.id.next_button).isEnabled());
        return "ok";
    }

    @Test
    public void addingAPersonThatTheApiRefusesShowsTheAlertAndKeepsTheForm() throws Exception {
        openDetails();
        tapPhoto();
        type(R.id.edit_tag_input, "Zoe");
        shadowOf((ListView) view(R.id.tag_suggestions_list_view)).performItemClick(0);
        ShadowLooper.idleMainLooper();
        type(R.id.surname_text, "Quinn");
        // With the stub stopped the create request fails; restart sits in finally so a timed-out
        // wait does not leave it stopped.
        TestApi.stub().stop();
        try {
            click(R.id.next_button);
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            TestApi.stub().restart();
        }
        // The exact text, double space included, the app shows for a failed create.
        assertEquals("Unable to create person,  please check your network and try again",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(details.getUpload().getTags().isEmpty());
        ShadowLooper.idleMainLooper();
        // The form stays open with the typed surname, so the user can retry.
        assertEquals(View.VISIBLE, view(R.id.add_form).getVisibility());
        assertEquals("Quinn", text(view(R.id.add_form), R.id.surname_text));
    }

    /** Under three letters nothing is asked; a failed search shows the error view, the next good one the list. */
    @Test
    public void placeSearchRules() throws Exception {
        openDetails();
        click(R.id.location_button);
        int requests = TestApi.stub().requestCount();
        type(R.id.edit_location_input, "Pa");
        // Two letters send no request: the stub's request count is unchanged.
        assertEquals(requests, TestApi.stub().requestCount());

        final View list = view(R.id.location_suggestions_list_view);
        final View error = view(R.id.picker_fragment_container).findViewById(R.id.error_view);
        TestApi.stub().stop();
        try {
            type(R.id.edit_location_input, "Par");
            // A failed search shows the error view and hides the list.
            waitFor(() -> error.getVisibility() == View.VISIBLE);
        } finally {
            TestApi.stub().restart();
        }
        assertEquals(View.GONE, list.getVisibility());

        type(R.id.edit_location_input, "Pari");
        // The next successful search brings the list back and hides the error.
        waitFor(() -> list.getVisibility() == View.VISIBLE && ((ListView) list).getCount() == 1);
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("Paris, France", ((ListView) list).getItemAtPosition(0).toString());

        click(R.id.close_button);  // closing keeps no place
        // Closing the picker without choosing stores no place.
        assertFalse(details.getUpload().hasLocation());
    }

    /**
     * The device's location service, as far as the Geocoder asks it: every place name is found at
     * the given point. Robolectric's own answers only Geocoder's listener calls, and the app makes
     * the blocking one.
     */
    private static void placeNamesAt(double latitude, double longitude) {
        // A single US-locale address at the given coordinates, returned for every lookup.
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        // A proxy implements ILocationManager: forwardGeocode answers through its callback,
        // args[1], with that address, and any other method returns false when it returns boolean
        // and null otherwise.
        ShadowServiceManager.addBinderService(Context.LOCATION_SERVICE, ILocationManager.class,
                (ILocationManager) Proxy.newProxyInstance(ILocationManager.class.getClassLoader(),
                        new Class<?>[] { ILocationManager.class }, (proxy, method, args) -> {
                            if (method.getName().equals("forwardGeocode")) {
                                ((IGeocodeCallback) args[1]).onResults(Collections.singletonList(address));
                            }
                            return method.getReturnType() == boolean.class ? false : null;
                        }));
    }
}
