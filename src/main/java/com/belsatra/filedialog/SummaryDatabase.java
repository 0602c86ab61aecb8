/*
 * SQLiteOpenHelper over a summary table at a caller-given path, keyed by an int file id. Reads
 * return null or 0 when a row is missing; price writes create the row if needed, while
 * summary-only updates do not.
 */
package com.belsatra.filedialog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/** Document summaries and prices (summary.db), one row per file id from FileItemClickListener.generateUniqueId. */
public class SummaryDatabase extends SQLiteOpenHelper {

    private static final String TABLE = "summary";

    public SummaryDatabase(Context context, String path) {
        // mkdirs runs before super because arguments are evaluated first, so the parent folder
        // exists before the helper opens the file.
        super(context, mkdirs(path), null, 1);
    }

    private static String mkdirs(String path) {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) parent.mkdirs();
        return path;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes id the rowid; summary and price may be NULL, as a row made by
        // updatePrice has no summary.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, summary TEXT, price INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * null both when no row exists and when the row's summary is NULL.
     */
    public String getSummaryById(int id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT summary FROM " + TABLE + " WHERE id=?",
                new String[]{String.valueOf(id)});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public int getpriceById(int id) {
        Cursor c = getReadableDatabase().rawQuery("SELECT price FROM " + TABLE + " WHERE id=?",
                new String[]{String.valueOf(id)});
        try {
            // A missing row reads as price 0, the same as a stored 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public long insertSummary(int id, String summary, int price) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("summary", summary);
        v.put("price", price);
        try {
            // CONFLICT_REPLACE overwrites any row with the same id; the return is the rowid, which
            // equals id, or -1 on failure.
            return getWritableDatabase().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (android.database.SQLException e) {
            return -1;
        }
    }

    /** Sets a file's price; a file with no row yet gets one with no summary. */
    public void updatePrice(int id, int price) {
        ContentValues v = new ContentValues();
        v.put("price", price);
        // update runs first; only when it touches no row is id added to the same values and a new
        // row inserted.
        if (getWritableDatabase().update(TABLE, v, "id=?", new String[]{String.valueOf(id)}) == 0) {
            v.put("id", id);
            getWritableDatabase().insert(TABLE, null, v);
        }
    }

    public int updateSummary(int id, String summary) {
        ContentValues v = new ContentValues();
        v.put("summary", summary);
        // Returns the number of rows changed; unlike updatePrice it never inserts, so a missing id
        // gives 0.
        return getWritableDatabase().update(TABLE, v, "id=?", new String[]{String.valueOf(id)});
    }
}
