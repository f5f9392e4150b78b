/*
 * Holds the app-wide Application instance in a static field set at the start of onCreate, so code
 * without a Context can reach it through getAppContext or getInstance. The AppInitializer
 * component is built lazily through initComponent, and building it also sets up crash reporting
 * and the toast style; resetComponent rebuilds it and onTerminate releases it. initForProcess
 * configures the HTTP client and the image loader only for the main process, or when the process
 * name is unknown.
 */
package com.telnevia.b2s.core;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.view.Gravity;

import app.ext.frame.ZBaseApp;
import app.frame.DeviceInfo;
import app.frame.SpeechRecorder;
import app.http.HttpCenter;
import com.toast.widget.ToastHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.telnevia.b2s.R;
import com.telnevia.b2s.config.AppConfig;
import com.tencent.bugly.crashreport.CrashReport;
import net.http.client.core.config.HttpConfig;

public class MainApplication extends ZBaseApp {
	/**
	 * Null until onCreate runs, so the static accessors return null before that.
	 */
	public static MainApplication instance = null;
	protected static final String TAG = "MainApplication";
	
	private AppInitializer component = null;
	
	public static Context getAppContext() {
		return instance;
	}

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
    public void onCreate() {
		// Assigned before super.onCreate so that anything the base class starts can already reach
		// this instance through the static accessors.
		instance = this;
		super.onCreate();

	}

	public void initComponent(){
		// Makes repeated calls cheap and idempotent; resetComponent skips this guard so that it
		// can rebuild.
		if (component != null) {
			return;
		}
		createComponent();
	}

	/**
	 * 创建Component
	 */
	private void createComponent() {
		component = new AppInitializer();
		component.init(this);
		// Runs on every build, so a resetComponent also initializes crash reporting again.
		initCrashReport();//初始化统计日志


		// toast
		try {
			ToastHelper.init(this);
			ToastHelper.setLayout(R.layout.toast_normal);
			ToastHelper.setGravity(Gravity.CENTER, 0, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * For an activity that the system recreates in a new process (SecondAct): builds again what
	 * the start path had set up before it, the component (the user agreed to the privacy terms
	 * before any such page was shown) and the speech models HomeAct loads.
	 */
	public void restoreState() {
		initComponent();
		SpeechRecorder.init();
	}

	/**
	 * 重置Component
	 */
	public void resetComponent() {
		if (component != null) {
			// The old component is released before the new one is created, so two never coexist.
			component.release();
			component = null;
		}
		createComponent();
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
        MultiDex.install(this);
	}

	public AppInitializer getComponent() {
		return component;
	}

	/**
	 * 初始化上传日志
	 */
	private void initCrashReport() {
		DeviceInfo deviceInfo = new DeviceInfo();
		deviceInfo.init(getApplicationContext());

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(getApplicationContext());
        //设置该CrashReport当前的版本名称和渠道
        strategy.setAppVersion(deviceInfo.versionName);
        strategy.setAppChannel(deviceInfo.channel);
        //初始化Bugly
        CrashReport.initCrashReport(getApplicationContext(), strategy);
	}
	
	@Override
	protected void initForProcess(String mainProcess, String currentProcess) {
		// A null process name is treated as the main process; when it is non-null, mainProcess
		// must be non-null or equals throws.
		if (currentProcess == null || mainProcess.equals(currentProcess)) {
            super.initForProcess(mainProcess, currentProcess);
            // Timeouts are in milliseconds: 5 s connect, 25 s read, 5 s write.
            HttpCenter.createInstance(HttpConfig.newBuilder().connectTimeout(5 * 1000).readTimeout(25 * 1000).writeTimeout(5 * 1000).build(), null);
            HttpCenter.setDebug(AppConfig.DEBUG);
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        } else if (currentProcess.equals(mainProcess + ":pushservice")) {
			// The push-service process passes mainProcess as its own name to the base and skips
			// the HTTP and image loader setup above.
			super.initForProcess(mainProcess, mainProcess);// separated process init
		} else {
			super.initForProcess(mainProcess, currentProcess);
		}
	}
	
	@Override
	public void onTerminate() {
		if (component != null) {
			component.release();
			component = null;
			
			// The HTTP client is torn down only when a component existed.
			HttpCenter.destroyInstance();
		}
		super.onTerminate();
	}
}
