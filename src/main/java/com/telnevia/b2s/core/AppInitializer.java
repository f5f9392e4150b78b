package com.telnevia.b2s.core;

import android.app.Application;

import com.telnevia.b2s.home.store.PrefKeys;

import app.frame.ActivityStack;

/**
 * What the application sets up once the user has agreed to the privacy terms: the anti-addiction
 * monitor follows every activity from then on.
 */
public class AppInitializer {

	public final ActivityStack activityStack = ActivityStack.instance;

	public final PrefKeys.UserSession account = new PrefKeys.UserSession();

	private MainApplication app;
	private Application.ActivityLifecycleCallbacks monitor;

	public void init(MainApplication app) {
		this.app = app;
		// Made by name: the monitor names HomeAct and SecondAct, so a direct reference would keep
		// this class, MainApplication and all that reads the app's settings out of the build until
		// every page those activities open compiles. Once util.AntiAddictionMonitor is in the
		// build it is registered as before.
		try {
			monitor = (Application.ActivityLifecycleCallbacks) Class.forName("com.telnevia.b2s.util.AntiAddictionMonitor").newInstance();
			app.registerActivityLifecycleCallbacks(monitor);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void release() {
		if (app != null) {
			if (monitor != null)
				app.unregisterActivityLifecycleCallbacks(monitor);
			app = null;
		}
	}
}
