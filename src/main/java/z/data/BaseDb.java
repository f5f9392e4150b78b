package z.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A query cursor on the {@link Session} database. query leaves the cursor on the first row, whose
 * columns are read by name.
 */
public class BaseDb {

    protected SQLiteDatabase database;
    public Cursor cursor;

    public boolean open() {
        try {
            if (database == null) {
                database = Session.getDatabase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return database != null;
    }

    /**
     * True when the query found at least one row. A failed query counts as no rows.
     */
    public boolean query(String table, String[] columns, String where, String[] args, String groupBy,
            String having, String orderBy, String limit) {
        closeCursor();
        if (!open()) {
            return false;
        }
        try {
            cursor = database.query(table, columns, where, args, groupBy, having, orderBy, limit);
            return cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            closeCursor();
            return false;
        }
    }

    public String getString(String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    public int getInt(String column) {
        return cursor.getInt(cursor.getColumnIndex(column));
    }

    public long getLong(String column) {
        return cursor.getLong(cursor.getColumnIndex(column));
    }

    public boolean moveToNext() {
        return cursor != null && cursor.moveToNext();
    }

    public void closeCursor() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    /**
     * Closes the cursor; the shared database stays open.
     */
    public void close() {
        closeCursor();
        database = null;
    }
}
