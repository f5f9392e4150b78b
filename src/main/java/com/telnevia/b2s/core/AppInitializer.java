package com.telnevia.b2s.core;

import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.AntiAddictionMonitor;

import app.frame.ActivityStack;

/**
 * What the application sets up once the user has agreed to the privacy terms: the anti-addiction
 * monitor follows every activity from then on.
 */
public class AppInitializer {

	public final ActivityStack activityStack = ActivityStack.instance;

	public final PrefKeys.UserSession account = new PrefKeys.UserSession();

	private MainApplication app;
	private AntiAddictionMonitor monitor;

	public void init(MainApplication app) {
		this.app = app;
		monitor = new AntiAddictionMonitor();
		app.registerActivityLifecycleCallbacks(monitor);
	}

	public void release() {
		if (app != null) {
			app.unregisterActivityLifecycleCallbacks(monitor);
			app = null;
		}
	}
}
