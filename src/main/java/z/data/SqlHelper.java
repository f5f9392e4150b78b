package z.data;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * UPDATE statements on the {@link Session} database; values and where arguments go in as
 * parameters. quiet: a failure is printed and -1 returned instead of thrown.
 */
public class SqlHelper {

    public static class Updater {

        /**
         * Sets column to value in the rows whose keyColumn equals keyValue.
         */
        public static int update(boolean quiet, String table, String keyColumn, String keyValue, String column,
                Object value) {
            return new Builder(quiet).from(table, keyColumn, keyValue).where("=?").update(column, value, true);
        }
    }

    public static class Builder {

        private final boolean quiet;
        private String table;
        private String column;
        private String where;
        private final ArrayList<String> args = new ArrayList<String>();

        public Builder(boolean quiet) {
            this.quiet = quiet;
        }

        /**
         * column and value, when given, start the where clause and its arguments: from(t, "a", "1")
         * then where("=?") gives "a=?" with "1".
         */
        public Builder from(String table, String column, String value) {
            this.table = table;
            this.column = column;
            if (value != null) {
                args.add(value);
            }
            return this;
        }

        public Builder where(String clause) {
            where = column != null ? column + clause : clause;
            return this;
        }

        public Builder args(String[] whereArgs) {
            args.addAll(Arrays.asList(whereArgs));
            return this;
        }

        /**
         * bind: the value goes in as a parameter, the only form written here. Returns the number
         * of rows changed.
         */
        public int update(String setColumn, Object value, boolean bind) {
            if (!bind) {
                throw new IllegalArgumentException("values are bound as parameters");
            }
            try {
                ContentValues cv = new ContentValues();
                putValue(cv, setColumn, value);
                String[] whereArgs = args.isEmpty() ? null : args.toArray(new String[args.size()]);
                return Session.getDatabase().update(table, cv, where, whereArgs);
            } catch (RuntimeException e) {
                if (!quiet) {
                    throw e;
                }
                e.printStackTrace();
                return -1;
            }
        }
    }

    private static void putValue(ContentValues cv, String column, Object value) {
        if (value == null) {
            cv.putNull(column);
        } else if (value instanceof Integer) {
            cv.put(column, (Integer) value);
        } else if (value instanceof Long) {
            cv.put(column, (Long) value);
        } else if (value instanceof Boolean) {
            cv.put(column, (Boolean) value);
        } else if (value instanceof Double) {
            cv.put(column, (Double) value);
        } else if (value instanceof Float) {
            cv.put(column, (Float) value);
        } else {
            cv.put(column, value.toString());
        }
    }
}
