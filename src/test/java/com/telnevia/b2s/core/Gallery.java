package com.telnevia.b2s.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's gallery, the media store's images (authority "media") as the host has it here: the photos taken on
 * the phone, newest first. Tests and the start command register it with Robolectric.setupContentProvider.
 */
public class Gallery extends ContentProvider {
    public static final List<File> photos = new ArrayList<File>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < photos.size(); i++) {
            cursor.addRow(new Object[] {photos.get(i).getAbsolutePath(), photos.get(i).getName(), 1700000000L - i, i + 1, null, "Camera"});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
