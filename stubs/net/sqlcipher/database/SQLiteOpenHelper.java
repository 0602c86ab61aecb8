// Stand-in for SQLCipher for Android (net.sqlcipher.database.SQLiteOpenHelper): its native library
// has no build for this host. It hands on to android.database.sqlite.SQLiteOpenHelper on the given
// path; the passphrase is taken and NOT applied (no encryption at rest).
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper mHelper;

    /** path is absolute, so the inner helper opens exactly that file. */
    public SQLiteOpenHelper(Context context, String path, SQLiteDatabase.CursorFactory factory, int version) {
        mHelper = new android.database.sqlite.SQLiteOpenHelper(context, path, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    /** Opens again when a caller closed the previous handle. */
    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(mHelper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase(String password) {
        return new SQLiteDatabase(mHelper.getReadableDatabase());
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
