// Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteDatabase): its native library
// has no build for this host. Every call hands on to android.database.sqlite.SQLiteDatabase; the
// passphrase is taken and NOT applied, so the files are plain SQLite (no encryption at rest).
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteCursor;

import java.io.File;

public class SQLiteDatabase {
    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /** The callers pass null; the stand-in makes its own cursors. */
    public interface CursorFactory {
    }

    private final android.database.sqlite.SQLiteDatabase mDb;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        mDb = db;
    }

    /**
     * The factory argument is dropped here and in openDatabase, so cursors always come from
     * android.database.sqlite. In SQLCipher, a non-null factory passed at open time is kept and
     * used to create the database's cursors.
     */
    public static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        return new WrappedCursor(mDb.rawQuery(sql, selectionArgs));
    }

    /** Binds byte[] as BLOB, whole numbers as INTEGER, Float/Double as REAL, null as NULL, the rest as text. */
    public net.sqlcipher.Cursor rawQuery(String sql, Object[] args) {
        android.database.sqlite.SQLiteDatabase.CursorFactory binder = (db, driver, editTable, query) -> {
            for (int i = 0; args != null && i < args.length; i++) {
                Object a = args[i];
                if (a == null) {
                    query.bindNull(i + 1);
                } else if (a instanceof byte[]) {
                    query.bindBlob(i + 1, (byte[]) a);
                } else if (a instanceof Double || a instanceof Float) {
                    query.bindDouble(i + 1, ((Number) a).doubleValue());
                } else if (a instanceof Number) {
                    query.bindLong(i + 1, ((Number) a).longValue());
                } else {
                    query.bindString(i + 1, a.toString());
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        };
        return new WrappedCursor(mDb.rawQueryWithFactory(binder, sql, null, null));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy, String limit) {
        return new WrappedCursor(mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public void execSQL(String sql) {
        mDb.execSQL(sql);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return mDb.insert(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm) {
        return mDb.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return mDb.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return mDb.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        mDb.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDb.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDb.endTransaction();
    }

    public void close() {
        mDb.close();
    }

    private static final class WrappedCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        WrappedCursor(android.database.Cursor c) {
            super(c);
        }
    }
}
