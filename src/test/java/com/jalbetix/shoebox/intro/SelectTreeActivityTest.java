/*
 * Tests the tree-choice screen as MainActivity opens it for the selectTree destination. The list
 * shows only the trees that the user can edit, in the order the server gave them. Picking one
 * stores it as the default and routes through MainActivity to its uploads. If the first load fails
 * because the server is stopped, an error view appears, and a tap on it reloads once the server is
 * back.
 */
package com.jalbetix.shoebox.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.communication.TreeClient;
import com.jalbetix.shoebox.utils.GlobalSettings;
import com.jalbetix.shoebox.utils.Util;
import com.jalbetix.shoebox.viewing.UploadsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class SelectTreeActivityTest {
    private final ApiStub stub = TestApi.stub();

    /** The tree choice as the app opens it from MainActivity. */
    private SelectTreeActivity openTreeChoice() throws Exception {
        // Clears the tree cache so the screen must fetch, which lets the stopped-server test fail
        // its first load.
        TreeClient.clearCache();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        start.putExtra(Util.DESTINATION, "selectTree");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        return TestApi.next(main, SelectTreeActivity.class);
    }

    @Test
    public void listsEditableTreesAndPickOpensItsUploads() throws Exception {
        String email = TestApi.signIn(RuntimeEnvironment.getApplication());
        stub.addTree(email, "Owned", "Owner");
        stub.addTree(email, "Read only", "Guest");
        stub.addTree(email, "Edited", "Editor");
        stub.addTree(email, "Helped", "Contributor");
        SelectTreeActivity choice = openTreeChoice();
        ListView list = (ListView) choice.findViewById(R.id.tree_list_view);
        // The list becomes visible only after the trees have loaded.
        TestApi.waitUntil(() -> list.getVisibility() == View.VISIBLE);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(list.getItemAtPosition(i).toString());
        }
        // The Guest tree is left out; the other three keep the order in which they were added.
        assertEquals(Arrays.asList("Owned", "Edited", "Helped"), shown);

        // Position 1 in the filtered list is "Edited", not the second tree added.
        shadowOf(list).performItemClick(1);
        assertTrue(choice.isFinishing());
        UploadsActivity uploads = TestApi.next(TestApi.next(choice, MainActivity.class), UploadsActivity.class);
        assertEquals("Edited", uploads.getSupportActionBar().getTitle());
        assertEquals("Edited", GlobalSettings.getDefaultTree(uploads).getName());
        ListView drawer = (ListView) uploads.findViewById(R.id.trees_list_view);
        // The uploads drawer lists the same three trees that the user can edit.
        TestApi.waitUntil(() -> drawer.getCount() == 3);
    }

    @Test
    public void failedLoadShowsTheErrorViewAndATapRetries() throws Exception {
        // The user owns one tree, "Kept", which is also the default.
        TestApi.signInWithTree(RuntimeEnvironment.getApplication(), "Kept");
        // With the server stopped, the screen's first load fails.
        stub.stop();
        SelectTreeActivity choice;
        try {
            choice = openTreeChoice();
            TestApi.waitUntil(() -> choice.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        } finally {
            // The server is restarted in finally, so later tests can reach it and the retry below
            // succeeds.
            stub.restart();
        }
        // The tap reloads the list against the restarted server.
        choice.findViewById(R.id.error_view).performClick();
        ListView list = (ListView) choice.findViewById(R.id.tree_list_view);
        TestApi.waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // The only tree the user has is the owned "Kept", so it is the first row.
        assertEquals("Kept", list.getItemAtPosition(0).toString());
    }
}
