/*
 * A TextView that shows the current time in the fixed "kk:mm" format and refreshes it once per
 * second while it is attached to a window.
 */
package com.telnevia.b2s.view;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * 数字时钟
 */
public class DigitalClock extends TextView {

    private Runnable ticker;
    private Handler handler;

    private static final String TIME_FORMAT = "kk:mm";


    private boolean detached = false;
    Calendar calendar;
    String   format;

    public DigitalClock(Context context) {
        super(context);
        init(context);
    }

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        initFormat();
    }

    @Override
    protected void onAttachedToWindow() {
        detached = false;
        super.onAttachedToWindow();

        // A new handler and ticker are created on each attach; onDetachedFromWindow removes the
        // pending ticker.
        handler = new Handler();
        ticker = new Runnable() {
            @Override
            public void run() {
                // Once detached, the ticker returns without rescheduling, which ends the cycle.
                if (detached)
                    return;
                calendar.setTimeInMillis(System.currentTimeMillis());
                setText(DateFormat.format(format, calendar));
                invalidate();
                long now = SystemClock.uptimeMillis();
                // Aligns the next tick to the next whole second of uptime; with now at 12345 ms
                // the ticker runs again at 13000 ms.
                long next = now + (1000 - now % 1000);
                handler.postAtTime(ticker, next);
            }
        };
        ticker.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        detached = true;
        handler.removeCallbacks(ticker);
    }

    private void initFormat() {
        format = TIME_FORMAT;
    }
}
