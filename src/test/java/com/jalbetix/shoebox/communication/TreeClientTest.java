/*
 * Tests TreeClient's tree-list cache. A second getTrees right after a fresh load makes no request.
 * Once Joda's clock is moved past the cache lifetime, getTrees returns the old list at once and
 * fetches a new one in the background. The fetched list then replaces the cached one and is served
 * without another request.
 */
package com.jalbetix.shoebox.communication;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.jalbetix.shoebox.TestApi;

import org.joda.time.DateTimeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class TreeClientTest {
    private final ApiStub stub = TestApi.stub();

    @Test
    public void aCachedListIsServedWithoutARequestAndRefreshedAfterItsLifetime() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String email = TestApi.signIn(app);
        stub.addTree(email, "Cached", "Owner");
        TreeClient.clearCache();
        assertEquals(1, TreeClient.getTrees().size());
        int requests = stub.requestCount();
        assertEquals("Cached", TreeClient.getTrees().get(0).getName());
        // An unchanged count proves the name came from the cache.
        assertEquals(requests, stub.requestCount());

        stub.addTree(email, "Added", "Editor");
        // Shifts the clock by STANDARD_CACHE_LIFETIME plus one minute, so the cached list is stale
        // without any real waiting.
        DateTimeUtils.setCurrentMillisOffset(APIConstants.STANDARD_CACHE_LIFETIME.getMillis() + 60000);
        try {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            main.idle();
            // The old list comes back at once; the new one is fetched behind it.
            assertEquals(1, TreeClient.getTrees().size());
            // Waits up to 500 steps of 20 ms, about ten seconds, until the background fetch posts
            // work to the main looper and it stops being idle.
            for (int step = 0; step < 500 && main.isIdle(); step++) {
                Thread.sleep(20);
            }
            main.idle();   // Retrofit hands the answer to the main thread
            assertEquals(requests + 1, stub.requestCount());
            assertEquals(2, TreeClient.getTrees().size());
            // A second read sends nothing more, so the fetched list was itself cached.
            assertEquals(requests + 1, stub.requestCount());
        } finally {
            // Joda's offset is global, so it is reset even on failure to keep other tests on the
            // real clock.
            DateTimeUtils.setCurrentMillisSystem();
        }
    }
}
