/*
 * Checks which flings VerifiedFlingListener passes on to onVerifiedFling. Each case builds a
 * down/up pair of events and passes it to onFling. The distance is given in multiples of the
 * device's scaled touch slop, and the velocity in multiples of its minimum fling velocity. Each
 * accepted fling increments verified, so the running count shows how many flings got through,
 * first on the horizontal axis and then on the vertical one.
 */
package com.jalbetix.shoebox.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VerifiedFlingListenerTest {
    /**
     * Counts calls to onVerifiedFling over the whole test; the totals asserted after each axis are
     * cumulative.
     */
    private int verified;

    /**
     * The down event is at (200, 200) and the up event comes 50 ms later, moved by dx and dy. The
     * velocity is passed separately, so distance and speed can be varied independently of each
     * other.
     */
    private boolean fling(VerifiedFlingListener listener, float dx, float dy, float vx, float vy) {
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0);
        MotionEvent up = MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200 + dx, 200 + dy, 0);
        return listener.onFling(down, up, vx, vy);
    }

    @Test
    public void onlyFastLongFlingsAlongTheAxisCount() {
        Application app = RuntimeEnvironment.getApplication();
        // The thresholds come from the runtime's ViewConfiguration, so the multiples below stay on
        // the intended side of them at any screen density.
        float slop = ViewConfiguration.get(app).getScaledTouchSlop();
        float speed = ViewConfiguration.get(app).getScaledMinimumFlingVelocity();
        VerifiedFlingListener listener = new VerifiedFlingListener(app) {
            public boolean onVerifiedFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                verified++;
                return true;
            }
        };
        listener.setAxes(VerifiedFlingListener.Axis.HORIZONTAL);

        // This one counts: it moves ten slops left with only one slop of drift, and its velocity
        // points the same way as the movement.
        assertTrue(fling(listener, -10 * slop, slop, -10 * speed, 0));
        // A vertical velocity is allowed here because the horizontal component is ten times
        // larger.
        assertTrue(fling(listener, 10 * slop, -slop, 10 * speed, speed));
        assertFalse(fling(listener, slop / 2, 0, 10 * speed, 0));           // too short
        assertFalse(fling(listener, 10 * slop, 0, speed / 2, 0));           // too slow
        assertFalse(fling(listener, 5 * slop, 10 * slop, 10 * speed, 10 * speed)); // mostly vertical
        assertFalse(fling(listener, 10 * slop, 0, -10 * speed, 0));         // against its own movement
        // Missing events give false and do not reach onVerifiedFling.
        assertFalse(listener.onFling(null, null, 10 * speed, 0));
        // Only the first two flings above were counted.
        assertEquals(2, verified);

        listener.setAxes(VerifiedFlingListener.Axis.VERTICAL);
        // The diagonal fling rejected under HORIZONTAL is accepted once the axis is VERTICAL, and
        // the horizontal one is now refused.
        assertTrue(fling(listener, 5 * slop, 10 * slop, 10 * speed, 10 * speed));
        assertFalse(fling(listener, -10 * slop, slop, -10 * speed, 0));
        assertEquals(3, verified);
    }
}
