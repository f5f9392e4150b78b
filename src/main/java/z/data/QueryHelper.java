/*
 * Lets a BaseDb query read its columns by a small position number, each name resolved to a cursor
 * index once. setColumnCount must come first, and addColumn only after a successful query, since
 * it reads the open cursor.
 */
package z.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * A {@link BaseDb} query whose columns are also read by their place in the list given to
 * addColumn.
 */
public class QueryHelper extends BaseDb {

    private int[] columnIndexes;
    private int columnCount;

    public QueryHelper setColumnCount(int count) {
        columnIndexes = new int[count];
        columnCount = 0;
        return this;
    }

    /**
     * Slots fill in call order: after setColumnCount(2), addColumn("id"), addColumn("title"),
     * getString(1) reads title.
     */
    public QueryHelper addColumn(String name) {
        columnIndexes[columnCount++] = cursor.getColumnIndex(name);
        return this;
    }

    public String getString(int column) {
        return cursor.getString(columnIndexes[column]);
    }

    public int getInt(int column) {
        return cursor.getInt(columnIndexes[column]);
    }

    public long getLong(int column) {
        return cursor.getLong(columnIndexes[column]);
    }

    public static boolean exists(SQLiteDatabase db, String table, String column, String value) {
        // Limit "1" stops at the first match; the finally closes the cursor even when moveToFirst
        // throws.
        Cursor c = db.query(table, new String[]{column}, column + "=?", new String[]{value}, null, null, null, "1");
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
