/*
 * Stand-in for the cloud object storage upload SDK (com.alibaba.sdk.android.oss), which no
 * registry serves. There is no storage server here: OSSClient writes each object under the app's
 * files dir, oss/<bucket>/<key>, on a background thread, and answers the callback there.
 * Up to ClientConfiguration's maxConcurrentRequest uploads run at once; a missing or unreadable
 * file, a failed write, or a cancel answer onFailure with a ClientException.
 */
package com.alibaba.sdk.android.oss;

import android.content.Context;

import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs each put on a pool thread, where putObject copies the file to a ".part" file beside the
 * target and renames it into place, checking the task's cancel flag before and during the copy;
 * the callback then gets onSuccess, or onFailure with a null service exception.
 */
public class OSSClient implements OSS {

    private final File root;
    private final ExecutorService executor;

    /**
     * The endpoint and credential provider are ignored in this stub, unlike the real client, which
     * sends each request to that endpoint signed with those credentials.
     */
    public OSSClient(Context context, String endpoint, OSSPlainTextAKSKCredentialProvider credentialProvider,
            ClientConfiguration conf) {
        root = new File(context.getApplicationContext().getFilesDir(), "oss");
        int threads = conf != null ? Math.max(1, conf.getMaxConcurrentRequest()) : ClientConfiguration.DEFAULT_MAX_CONCURRENT_REQUEST;
        executor = Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "oss-upload");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    @Override
    public OSSAsyncTask<PutObjectResult> asyncPutObject(final PutObjectRequest request,
            final OSSCompletedCallback<PutObjectRequest, PutObjectResult> callback) {
        final OSSAsyncTask<PutObjectResult> task = new OSSAsyncTask<PutObjectResult>();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    putObject(request, task);
                } catch (ClientException e) {
                    if (callback != null) {
                        callback.onFailure(request, e, null);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(request, new PutObjectResult());
                }
            }
        });
        return task;
    }

    private void putObject(PutObjectRequest request, OSSAsyncTask<?> task) throws ClientException {
        File source = new File(request.getUploadFilePath());
        File target = new File(new File(root, request.getBucketName()), request.getObjectKey());
        File partial = new File(target.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            if (task.isCanceled()) {
                throw new ClientException("upload cancelled");
            }
            if (!source.isFile()) {
                throw new ClientException("file not found: " + source);
            }
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new ClientException("cannot create " + dir);
            }
            in = new FileInputStream(source);
            out = new FileOutputStream(partial);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (task.isCanceled()) {
                    throw new ClientException("upload cancelled");
                }
                out.write(buffer, 0, n);
            }
            out.close();
            out = null;
            if (!partial.renameTo(target)) {
                throw new ClientException("cannot write " + target);
            }
        } catch (IOException e) {
            throw new ClientException(e.toString());
        } finally {
            close(in);
            close(out);
            partial.delete();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
