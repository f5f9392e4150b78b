package com.telnevia.b2s.core;

import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.telnevia.b2s.home.store.PrefKeys;
import com.telnevia.b2s.util.AntiAddictionMonitor;

import app.frame.ActivityStack;
import app.frame.NetLis;

/**
 * What the application sets up once the user has agreed to the privacy terms: the anti-addiction
 * monitor follows every activity from then on, and the network listener tells the pages of each
 * change of the connection.
 */
public class AppInitializer {

	public final ActivityStack activityStack = ActivityStack.instance;

	public final PrefKeys.UserSession account = new PrefKeys.UserSession();

	private MainApplication app;
	private AntiAddictionMonitor monitor;
	private NetLis netLis;

	public void init(MainApplication app) {
		this.app = app;
		monitor = new AntiAddictionMonitor();
		app.registerActivityLifecycleCallbacks(monitor);
		netLis = new NetLis(app);
		app.registerReceiver(netLis, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void release() {
		if (app != null) {
			app.unregisterActivityLifecycleCallbacks(monitor);
			app.unregisterReceiver(netLis);
			app = null;
		}
	}
}
