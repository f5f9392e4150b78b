/*
 * Opens one shared SQLite database for the app on first use and creates its message and sentence
 * tables when the file is new. Every getDatabase call returns the same helper's writable database.
 * beginBatch and endBatch wrap work on that database in a transaction and are called as a pair on
 * one thread.
 */
package z.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnevia.b2s.home.data.AccountMsgStore;
import com.telnevia.b2s.home.data.SentenceStore;
import com.telnevia.b2s.util.SharedPrefs;

/**
 * The app's database, opened on the context of {@link SharedPrefs}.
 */
public class Session {

    private static final String DB_NAME = "b2s.db";
    private static final int DB_VERSION = 1;

    /**
     * Built once under the class lock in getDatabase and kept for the life of the process.
     */
    private static SQLiteOpenHelper helper;

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = new OpenHelper(SharedPrefs.getContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Starts a transaction on this thread; endBatch commits it.
     */
    public static void beginBatch() {
        getDatabase().beginTransaction();
    }

    public static void endBatch() {
        SQLiteDatabase db = getDatabase();
        // Marking success before endTransaction is what commits; endTransaction alone rolls the
        // batch back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        OpenHelper(Context context) {
            // The application context is taken so the static helper does not hold a shorter-lived
            // context.
            super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + AccountMsgStore.TABLE_NAME + " (id TEXT PRIMARY KEY, msg_type INTEGER,"
                    + " title TEXT, status INTEGER, create_time INTEGER, icon_url TEXT, content TEXT, extBean TEXT)");
            db.execSQL("CREATE TABLE " + SentenceStore.TABLE_NAME + " (id TEXT PRIMARY KEY, sent_en TEXT, sent_cn TEXT,"
                    + " task_id TEXT, pic TEXT, sent_order INTEGER, mp3Url TEXT, extra TEXT, curStar INTEGER,"
                    + " type INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
