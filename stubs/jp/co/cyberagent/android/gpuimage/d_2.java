/*
 * Stand-in for the camera filter library's recording filter (jp.co.cyberagent.android.gpuimage),
 * which encodes GL frames natively and cannot run here. a(String, int, int) starts a recording to
 * the file (made empty: no frames reach it), o() stops it, and the listener's c() is then told on
 * the main thread that the file is done.
 */
package jp.co.cyberagent.android.gpuimage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class d_2 {

    /** Told when a recording's file is done. */
    public interface a_2 {
        void c();
    }

    private static final String TAG = "GPUImageRecord";

    private a_2 listener;
    private FileOutputStream output;

    public void a(a_2 listener) {
        this.listener = listener;
    }

    /** Starts recording width x height frames to the file, which is made anew. */
    public synchronized void a(String fileName, int width, int height) {
        closeOutput();
        try {
            File file = new File(fileName);
            File dir = file.getParentFile();
            if (dir != null && !dir.isDirectory()) {
                dir.mkdirs();
            }
            output = new FileOutputStream(file);
        } catch (IOException e) {
            Log.e(TAG, "cannot record to " + fileName, e);
        }
    }

    /** Stops the recording, closes the file and tells the listener. */
    public synchronized void o() {
        if (output == null) {
            return;
        }
        closeOutput();
        final a_2 l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.c();
                }
            });
        }
    }

    private void closeOutput() {
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.e(TAG, "closing the recording", e);
            }
            output = null;
        }
    }
}
