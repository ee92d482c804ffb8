/*
 * Checks Cache, a store of strings under a name. Values stay visible to new Cache instances with
 * the same name and are kept apart between names. Each read passes a lifetime, and the value reads
 * as null once it is older than that; a null lifetime never expires. The test moves time with
 * Joda's current-millis offset.
 */
package com.jalbetix.shoebox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final Duration HOUR = Duration.standardHours(1);

    @Test
    public void valuesExpireAfterTheirLifetimeUnlessItIsNull() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Cache cache = new Cache(app, "test");
        // An unset key reads as null under any lifetime and counts as expired.
        assertNull(cache.getString("key", HOUR));
        assertNull(cache.getString("key", null));
        assertTrue(cache.isExpired("key", HOUR));

        cache.setString("key", "value");
        assertEquals("value", cache.getString("key", HOUR));
        assertFalse(cache.isExpired("key", HOUR));
        assertEquals("value", new Cache(app, "test").getString("key", HOUR));
        assertNull(new Cache(app, "other").getString("key", null));

        // Moves Joda's clock 61 minutes ahead: past the one-hour lifetime but inside two hours, so
        // the same value is null at HOUR and present at two hours. The finally block restores the
        // system clock so that later tests are not shifted.
        DateTimeUtils.setCurrentMillisOffset(Duration.standardMinutes(61).getMillis());
        try {
            assertNull(cache.getString("key", HOUR));
            assertTrue(cache.isExpired("key", HOUR));
            assertEquals("value", cache.getString("key", Duration.standardHours(2)));
            assertEquals("value", cache.getString("key", null));
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }

        // After setting null, reads return null even with no lifetime.
        cache.setString("key", null);
        assertNull(cache.getString("key", null));
    }
}
