/*
 * Turns a Uri picked by the user into the path of a file that exists on disk, or null. getPath
 * tries three sources in order. First it looks up the MediaStore image row whose id follows the
 * colon in the document id. Next it queries the Uri's own DATA column, and last it takes the Uri's
 * own path. getDataColumn reads and closes each cursor, and existingPath drops empty or missing
 * paths. Each step catches and logs its own failure so the next step still runs.
 */
package com.telnevia.webview;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

public class FileUtils2 {
    // Resolves a picked Uri to the path of an existing file, or null.
    public static String getPath(ContentResolver resolver, Uri uri) {
        if (uri == null) {
            return null;
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        try {
            // getDocumentId throws for a Uri that is not a document Uri; the catch below absorbs
            // that so the fallbacks still run.
            String wholeID = DocumentsContract.getDocumentId(uri);
            String[] splits = wholeID.split(":");
            if (splits != null && splits.length > 1) {
                // Example: a document id of "image:42" splits into ["image", "42"], and "42" is
                // matched against the image table's _ID column; an id with no colon skips this
                // lookup.
                String id = splits[1];
                String selection = MediaStore.Images.Media._ID + "=?";
                String[] selectionArgs = {id};
                String path = getDataColumn(resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, null), projection);
                if (path != null) {
                    return path;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            // Second try asks the Uri's own provider for the same DATA column, which can work when
            // the Uri is itself a media content Uri.
            String path = getDataColumn(resolver.query(uri, projection, null, null, null), projection);
            if (path != null) {
                return path;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Last resort, for example a file Uri whose path already names a file on disk.
        return existingPath(uri.getPath());
    }

    /**
     * Takes ownership of the cursor and closes it on every path; a null or empty cursor yields
     * null, and only the first row is read.
     */
    private static String getDataColumn(Cursor cursor, String[] projection) {
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return existingPath(cursor.getString(cursor.getColumnIndex(projection[0])));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Returns the path unchanged only when it is non-empty and names something that exists right
     * now; otherwise null.
     */
    private static String existingPath(String path) {
        try {
            if (!TextUtils.isEmpty(path) && new File(path).exists())
                return path;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

}
