/*
 * Drives a ProgressBar from wall-clock time. startAt records start and end times and sets the
 * bar's max to the total milliseconds. run then reposts itself every 20 ms on a shared main-thread
 * Handler, setting progress to the elapsed milliseconds until the end time. reset zeroes the times
 * so the next run hides the bar, clear stops at once, and detachElapsed with attach move the
 * timing onto another bar.
 */
package com.telnevia.b2s.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

/**
 * 进度更新器
 * 
 */
public class ProgressTimer implements Runnable {

	private static Handler handler = new Handler(Looper.getMainLooper());
	
	private ProgressBar bar;
	private long endTime;
	private long startTime;
	
	@Override
	public void run() {
		if (bar == null) {
			return;
		}
		if (endTime == 0) {
			bar.setVisibility(View.INVISIBLE);
			bar = null;
			return;
		}
		
		if (bar.getVisibility() != View.VISIBLE) {
			bar.setVisibility(View.VISIBLE);
		}
		
		long nowTime = System.currentTimeMillis();
		if (nowTime >= endTime) {
			bar.setProgress( (int)(endTime - startTime) );
		} else {
			bar.setProgress( (int)(nowTime - startTime) );
			postUpdate(true);
		}
	}
	
	public ProgressTimer start(ProgressBar bar, long total) {
		return startAt(bar, 0, total);
	}
	
	/**
	 * 进度更新器，从一个起始点开始进行进度的跟踪
	 * @param bar 要跟踪的progress bar，该进度器会设置progress bar的进度、最大值以及visible
	 * @param elapsed 已经耗去的时间
	 * @param total 进度的总时间
	 */
	public ProgressTimer startAt(ProgressBar bar, int elapsed, long total) {
		this.bar = bar;
		this.bar.setVisibility(View.VISIBLE);
		this.bar.setMax((int) total);
		this.bar.setProgress(elapsed);
		
		// Backdating the start by elapsed fixes the end time: startAt(bar, 3000, 10000) shows 3000
		// of 10000 and is full seven seconds later.
		startTime = System.currentTimeMillis() - elapsed;
		endTime = startTime + total;
		postUpdate(true);
		
		return this;
	}
	
	private void postUpdate(boolean postOrRemove) {
		// Removing pending posts first keeps at most one update of this runner queued.
		handler.removeCallbacks(this);
		if (postOrRemove) {
			handler.postDelayed(this, 20);
		}
	}
	
	public void reset() {
		if (bar == null || endTime == 0) {
			return;
		}
		endTime = startTime = 0;
		postUpdate(true);
	}
	
	public void clear() {
		if (bar == null) {
			return;
		}
		postUpdate(false);
		bar.setVisibility(View.INVISIBLE);
		bar.setProgress(0);
		endTime = startTime = 0;
		bar = null;
	}
	
	/**
	 * 返回已耗去的时间，
	 * 之后 ProgressTimer 将不再维护该 progress bar
	 */
	public int detachElapsed() {
		bar = null;
		return (int)(System.currentTimeMillis() - startTime);
	}
	
	public void attach(ProgressBar bar) {
		// Once the end time has passed the bar is not attached.
		if (System.currentTimeMillis() > endTime) return;
		
		this.bar = bar;
		postUpdate(true);
	}
	
}
