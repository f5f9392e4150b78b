/*
 * Drives ClickThrottle with Robolectric's SystemClock, whose sleep only advances a fake uptime. A
 * click counts as fast while less than the interval has passed since the last accepted click: 1000
 * ms by default here, then 500 ms after setInterval.
 */
package app.frame;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClickThrottleTest {

    @Test
    public void dropsClicksInsideTheIntervalAfterTheLastAcceptedOne() {
        ClickThrottle throttle = new ClickThrottle();
        assertFalse(throttle.isFastClick());
        SystemClock.sleep(900);
        assertTrue(throttle.isFastClick());
        // the refused click started no new interval: 1000 ms after the accepted one passes
        SystemClock.sleep(100);
        assertFalse(throttle.isFastClick());

        throttle.setInterval(500);
        SystemClock.sleep(400);
        assertTrue(throttle.isFastClick());
        SystemClock.sleep(100);
        assertFalse(throttle.isFastClick());
    }
}
