package com.telnevia.b2s.core;

import android.os.SystemClock;
import com.telnevia.b2s.net.SyncManager;
import com.telnevia.b2s.upload.RemoteOssTaskManager;

import backend.Backend;
import classroom.Classroom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app as the tests and the start command run it: before MainApplication starts, the backend
 * and classroom stand-ins run on free loopback ports (once per JVM) and b2s.cfg at the app's
 * storage root points the app at them (its server, pay order service and live-class server), as
 * AppConfig reads it when it first loads. The device's
 * clock shows the date: Robolectric's clock, which the instrumented packages (talkcore.core,
 * org.telrofen) read for System.currentTimeMillis(), starts near 0, while the rest of the app and
 * the stand-ins read the real one.
 */
public class LoopbackApplication extends MainApplication {

    public static Backend backend;
    public static Classroom classroom;

    @Override
    public void onCreate() {
        try {
            if (backend == null) {
                backend = Backend.start(0, new File("stubs/backend/data"));
                classroom = Classroom.start(0);
            }
            instance = this;
            SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            // the sync manager is a static the app makes once a process: each test's app starts without one
            SyncManager.release();
            // so is the uploads' cloud client, made with the first upload's service and its files dir
            new RemoteOssTaskManager(this).reset();
            File cfg = new File(StoragePaths.getRootDir(), "b2s.cfg");
            FileOutputStream out = new FileOutputStream(cfg);
            out.write(("{\"url\":\"" + backend.base() + "\",\"payUrl\":\"" + backend.base() + "\",\"ac\":\"127.0.0.1\",\"acport\":"
                    + classroom.port() + (debugBuild() ? ",\"debug\":true}" : "}")).getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Whether b2s.cfg makes the app a debug build ("debug"): no, but for SettingDebugTest's application. */
    protected boolean debugBuild() {
        return false;
    }
}
