package com.telnevia.b2s.core;

import backend.Backend;
import classroom.Classroom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app as the tests and the start command run it: before MainApplication starts, the backend
 * and classroom stand-ins run on free loopback ports (once per JVM) and b2s.cfg at the app's
 * storage root points the app at them (its server, pay order service and live-class server), as
 * AppConfig reads it when it first loads.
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
            File cfg = new File(StoragePaths.getRootDir(), "b2s.cfg");
            FileOutputStream out = new FileOutputStream(cfg);
            out.write(("{\"url\":\"" + backend.base() + "\",\"payUrl\":\"" + backend.base() + "\",\"ac\":\"127.0.0.1\",\"acport\":"
                    + classroom.port() + "}").getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
