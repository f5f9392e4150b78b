package app.frame;

import android.os.SystemClock;

/**
 * Drops clicks that come within the interval after the last accepted one.
 */
public class ClickThrottle {
    private int interval = 1000;
    private long lastClick = 0;
    private boolean clicked = false;

    public void setInterval(int interval) {
        this.interval = interval;
    }

    /**
     * True when the click comes too soon and is to be dropped; otherwise the click is accepted
     * and starts a new interval.
     */
    public boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClick < interval) {
            return true;
        }
        clicked = true;
        lastClick = now;
        return false;
    }

    /** Lets the next click pass at once, whenever it comes. */
    public void unPass() {
        clicked = false;
    }
}
