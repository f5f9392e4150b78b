package com.telnevia.b2s.home.data;

/**
 * The sentence table (see z.data.Session for its columns).
 */
public interface SentenceStore {

    String TABLE_NAME = "sentence";
}
