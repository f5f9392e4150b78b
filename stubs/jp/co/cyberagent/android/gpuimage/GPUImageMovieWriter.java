/*
 * Stand-in for the camera filter library's recording filter (jp.co.cyberagent.android.gpuimage),
 * which encodes GL frames natively and cannot run here. startRecording(String, int, int) starts a
 * recording to the file (made empty: no frames reach it), stopRecording() stops it, and the
 * listener's onRecordingFinished() is then told on the main thread that the file is done.
 */
package jp.co.cyberagent.android.gpuimage;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GPUImageMovieWriter {

    /** Told when a recording's file is done. */
    public interface RecordListener {
        void onRecordingFinished();
    }

    private static final String TAG = "GPUImageRecord";

    private RecordListener listener;
    private FileOutputStream output;

    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    /** Starts recording width x height frames to the file, which is made anew. */
    public synchronized void startRecording(String fileName, int width, int height) {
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
    public synchronized void stopRecording() {
        if (output == null) {
            return;
        }
        closeOutput();
        final RecordListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    l.onRecordingFinished();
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
