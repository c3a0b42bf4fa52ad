/*
 * Base class for the app's SQLite database. Subclasses create the tables and handle version
 * upgrades through two abstract methods, which the final onCreate and onUpgrade call. Each public
 * helper follows the same steps: open() sets the db field, one statement runs on it, and close()
 * in a finally block clears the field again. So db is non-null only inside one of these calls.
 * select copies every row into a ContentValues, choosing the Java type from each column's SQLite
 * type.
 */
package com.jalribex.lib_project.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.LinkedList;

/**
 * Base of the app's database: the subclass creates and upgrades the tables; each helper below
 * opens the database and closes it again.
 */
public abstract class SQLiteDatabaseHandler extends SQLiteOpenHelper {

    private final Context context;
    /**
     * Set by open() and reset to null by close(); the helpers depend on that order.
     */
    private SQLiteDatabase db;

    public SQLiteDatabaseHandler(Context context, String name, int version) {
        // The null CursorFactory means the default cursors are used.
        super(context, name, null, version);
        this.context = context;
    }

    public abstract void createTable(SQLiteDatabase db);

    public abstract void updateDatabase(Context context, SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Final, so table creation always goes through createTable.
        createTable(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The constructor's context is passed on, so upgrade code can use it.
        updateDatabase(context, db, oldVersion, newVersion);
    }

    /** Opens (creating or upgrading when needed) the database for writing. */
    public void open() {
        // The first call, or a call after the version number changes, runs onCreate or onUpgrade
        // before it returns.
        db = getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    public void execSQL(String sql) {
        open();
        try {
            db.execSQL(sql);
        } finally {
            // Closing in finally releases the database even when the statement throws.
            close();
        }
    }

    /** Inserts the row, replacing the one with the same primary key. */
    public void replace(String table, ContentValues values) {
        open();
        try {
            // SQLiteDatabase.replace reports a failed insert as a -1 return rather than an
            // exception.
            db.replace(table, null, values);
        } finally {
            close();
        }
    }

    /** One ContentValues per row, keyed by column name. */
    public LinkedList<ContentValues> select(String sql) {
        LinkedList<ContentValues> rows = new LinkedList<ContentValues>();
        open();
        Cursor c = null;
        try {
            // No selection arguments are bound, so the SQL text must be complete.
            c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // If two result columns share a name, the later one overwrites the earlier one
                    // in the row.
                    String column = c.getColumnName(i);
                    // INTEGER is stored as Long, FLOAT as Double, BLOB as byte[] and NULL as an
                    // explicit null. Any other type, in practice TEXT, is stored as String.
                    // Example: a column holding 3 is stored as 3L.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(column, c.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(column, c.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(column, c.getBlob(i));
                            break;
                        case Cursor.FIELD_TYPE_NULL:
                            row.putNull(column);
                            break;
                        default:
                            row.put(column, c.getString(i));
                            break;
                    }
                }
                rows.add(row);
            }
        } finally {
            // c is still null if rawQuery threw.
            if (c != null) {
                c.close();
            }
            close();
        }
        // A query with no rows returns an empty list, not null.
        return rows;
    }

    public void deleteAll(String table) {
        open();
        try {
            // A null where clause deletes every row of the table.
            db.delete(table, null, null);
        } finally {
            close();
        }
    }
}
