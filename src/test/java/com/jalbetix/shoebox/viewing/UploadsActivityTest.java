/*
 * Exercises UploadsActivity as it is reached from MainActivity. Each test signs in through TestApi
 * and seeds trees (and, in the first test, an upload row). It then opens the screen with
 * openUploads, which waits for the drawer's tree list to load before returning. One test switches
 * trees from the drawer and checks that the empty view, the title and the saved default tree
 * follow the switch. The other logs out and checks that the session and default tree are gone.
 */
package com.jalbetix.shoebox.viewing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import com.jalbetix.shoebox.MainActivity;
import com.jalbetix.shoebox.R;
import com.jalbetix.shoebox.TestApi;
import com.jalbetix.shoebox.authentication.Authentication;
import com.jalbetix.shoebox.communication.TreeClient;
import com.jalbetix.shoebox.data.Tree;
import com.jalbetix.shoebox.data.UploadingContentProvider;
import com.jalbetix.shoebox.intro.IntroActivity;
import com.jalbetix.shoebox.utils.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit.RetrofitError;

@RunWith(RobolectricTestRunner.class)
public class UploadsActivityTest {

    /** The uploads list as the app opens it from MainActivity, once its tree list has loaded. */
    private UploadsActivity openUploads(int trees) throws Exception {
        // The cache is cleared so that the drawer is filled from the trees added in this test, and
        // the count waited for below can match.
        TreeClient.clearCache();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Takes the activity that MainActivity starts and builds it as UploadsActivity, as the
        // launcher path would.
        UploadsActivity uploads = TestApi.next(main, UploadsActivity.class);
        ListView drawerList = (ListView) uploads.findViewById(R.id.trees_list_view);
        // The tree list loads asynchronously, so this polls until the drawer holds the expected
        // number of trees.
        TestApi.waitUntil(() -> drawerList.getCount() == trees);
        return uploads;
    }

    @Test
    public void drawerListsTheTreesAndSwitchesTheList() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String email = TestApi.signIn(app);
        Tree first = new Tree();
        first.setTreeId(TestApi.stub().addTree(email, "First", "Owner"));
        first.setName("First");
        GlobalSettings.setDefaultTree(app, first);
        String second = TestApi.stub().addTree(email, "Second", "Editor");
        // This gives the second tree one upload row with status 3, a failed upload, and leaves the
        // first tree with none. The empty view should therefore show for First and hide after
        // switching to Second.
        ContentValues failedUpload = new ContentValues();
        failedUpload.put("treeid", second);
        failedUpload.put("status", 3);
        app.getContentResolver().insert(UploadingContentProvider.UPLOADS_URI, failedUpload);

        UploadsActivity uploads = openUploads(2);
        ListView drawerList = (ListView) uploads.findViewById(R.id.trees_list_view);
        // The default tree, First, is expected to be the checked entry at position 0.
        assertEquals(0, drawerList.getCheckedItemPosition());
        View noUploads = uploads.findViewById(R.id.no_uploads);
        TestApi.waitUntil(() -> noUploads.getVisibility() == View.VISIBLE);

        DrawerLayout drawer = (DrawerLayout) uploads.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer without animation, so no frames need to run before the
        // click.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(drawerList).performItemClick(1);
        drawer.closeDrawer(GravityCompat.START, false);   // where the closing animation ends
        // Switching loads the second tree's uploads; its one failed row hides the empty view.
        TestApi.waitUntil(() -> noUploads.getVisibility() == View.GONE);
        assertEquals("Second", uploads.getSupportActionBar().getTitle());
        // The choice is persisted as the default tree, not just shown.
        assertEquals(second, GlobalSettings.getDefaultTree(uploads).getTreeId());
    }

    @Test
    public void logOutReturnsToTheIntroAndForgetsTheTree() throws Exception {
        TestApi.signInWithTree(RuntimeEnvironment.getApplication(), "Leaving");
        UploadsActivity uploads = openUploads(1);
        shadowOf(uploads).clickMenuItem(R.id.action_logout);
        // Logging out goes back through MainActivity, which then starts IntroActivity; the nested
        // calls check that order.
        TestApi.next(TestApi.next(uploads, MainActivity.class), IntroActivity.class);
        assertFalse(Authentication.isLoggedIn(uploads));
        assertNull(GlobalSettings.getDefaultTree(uploads));
        try {
            // After logout the request reaches the server with no user token, so it must fail with
            // 401 rather than return.
            TreeClient.getTrees();   // not from the cache: asked without a user token
            fail();
        } catch (RetrofitError expected) {
            assertEquals(401, expected.getResponse().getStatus());
        }
    }
}
