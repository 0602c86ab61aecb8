/*
 * startIfNeeded checks its preconditions and then starts one background thread, which runs
 * migrateAll. migrateAll opens each existing database through its helper and passes every listed
 * table to fill. fill pages through rows whose token is null, decrypts the stored value with
 * GmCrypt and writes GmCrypt.eqToken back by rowid. The running flag under LOCK allows one pass at
 * a time, and the done flag in the wallet preferences is set only when no row was skipped.
 */
package cn.brimetec.chat.app.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.wildfirechat.remote.Dao.CarbonDB;
import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.PrePurchaseDB;

import com.garrilor.nfcreadandwritedemo.db.HeartRateDbHelper;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 为等值 token 列出现之前写入的行补齐 token：health.db 八张表与 carbonrecord.db 的 mac_tok，
 * prepurchaserecord.db 的 category_tok。明文按写入方的规则生成 GmCrypt.eqToken，按 rowid 回写。
 * 解不开的行跳过；只有一轮全部补齐才写完成标记，否则下次启动再试。
 */
public final class EqTokenMigrator {
    private static final String TAG = "EqTokenMigrator";
    /**
     * Kept in WalletDataMigrator's preference file; once it is true, startIfNeeded returns at once
     * on every later launch.
     */
    static final String SP_KEY = "eq_token_migrated_v1";
    /**
     * Rows read per transaction; a page shorter than this ends the table. With 450 untokened rows,
     * the pages hold 200, 200 and 50.
     */
    private static final int PAGE_SIZE = 200;

    private static final String[] HEALTH_TABLES = {
            HeartRateDbHelper.TABLE_HEART_RATE, HeartRateDbHelper.TABLE_STEP_RECORD,
            HeartRateDbHelper.TABLE_SLEEP_RECORD, HeartRateDbHelper.TABLE_BLOOD_OXYGEN,
            HeartRateDbHelper.TABLE_BLOOD_PRESSURE, HeartRateDbHelper.TABLE_STRESS,
            HeartRateDbHelper.TABLE_HRV, HeartRateDbHelper.TABLE_TEMPERATURE};

    private static final Object LOCK = new Object();
    private static volatile boolean sRunning;

    private EqTokenMigrator() {}

    public static void startIfNeeded(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        GmCrypt.init(app);
        // Without a data key nothing could be decrypted or tokenized, so no thread starts and the
        // done flag stays unset.
        if (!GmCrypt.isReady()) return;
        // Waits for the wallet data migration to report completion; until then each launch returns
        // here and tries again later.
        if (!WalletDataMigrator.isMigrationCompleted(app)) return;
        final SharedPreferences sp = app.getSharedPreferences(WalletDataMigrator.SP_NAME, Context.MODE_PRIVATE);
        if (sp.getBoolean(SP_KEY, false)) return;
        synchronized (LOCK) {
            if (sRunning) return;
            sRunning = true;
        }
        new Thread(() -> {
            try {
                int skipped = migrateAll(app);
                Log.i(TAG, "eq token migration finished, skipped rows = " + skipped);
                // Any skipped row leaves the flag unset, so the next launch repeats the pass; rows
                // that already have a token no longer match the IS NULL query and are not read
                // again.
                if (skipped == 0) sp.edit().putBoolean(SP_KEY, true).apply();
            } catch (Throwable e) {
                Log.w(TAG, "eq token migration aborted: " + e);
            } finally {
                synchronized (LOCK) { sRunning = false; }
            }
        }, "eq-token-migration").start();
    }

    /**
     * The databases are opened through their own helpers, whose upgrade adds missing token columns.
     * A database that does not exist yet has nothing to fill.
     */
    private static int migrateAll(Context app) {
        int skipped = 0;
        if (new File(HeartRateDbHelper.prepareDbPath(app)).isFile()) {
            SQLiteDatabase db = new HeartRateDbHelper(app).getWritableDatabase();
            try {
                for (String t : HEALTH_TABLES) skipped += fill(db, t, HeartRateDbHelper.COL_MAC, HeartRateDbHelper.COL_MAC_TOK, "mac");
            } finally {
                db.close();
            }
        }
        if (new File(DbPaths.file("carbonrecord.db")).isFile()) {
            SQLiteDatabase db = new CarbonDB(app).getWritableDatabase();
            try {
                skipped += fill(db, CarbonDB.TABLE_RECORDS, CarbonDB.COL_MAC, CarbonDB.COL_MAC_TOK, "mac");
            } finally {
                db.close();
            }
        }
        if (new File(DbPaths.file("prepurchaserecord.db")).isFile()) {
            SQLiteDatabase db = new PrePurchaseDB(app).getWritableDatabase();
            try {
                // The field string goes into the token, so a token made under "mac" never equals
                // one made under the category column name for the same value.
                skipped += fill(db, PrePurchaseDB.TABLE_RECORDS, PrePurchaseDB.COL_CATEGORY,
                        PrePurchaseDB.COL_CATEGORY_TOK, PrePurchaseDB.COL_CATEGORY);
            } finally {
                db.close();
            }
        }
        return skipped;
    }

    /**
     * Reads the rows without a token a page at a time, each page after the last rowid seen.
     *
     * @return rows left without a token because their value could not be decrypted.
     */
    private static int fill(SQLiteDatabase db, String table, String col, String tokCol, String field) {
        int skipped = 0;
        // Paging on rowid lets skipped rows, which keep a null token and still match the query, be
        // stepped past instead of being read again forever.
        long after = 0;
        while (true) {
            int count = 0;
            db.beginTransaction();
            try {
                Cursor c = db.rawQuery("SELECT rowid, " + col + " FROM " + table + " WHERE " + tokCol
                                + " IS NULL AND rowid>? ORDER BY rowid LIMIT " + PAGE_SIZE,
                        new String[]{String.valueOf(after)});
                try {
                    while (c.moveToNext()) {
                        count++;
                        after = c.getLong(0);
                        // The writers store a missing value as "", and make its token from "".
                        String stored = c.getString(1);
                        // dec hands back a value that is not ciphertext unchanged, and gives null
                        // for ciphertext it cannot read, such as ciphertext written under another
                        // key or with a bad tag.
                        String plain = stored == null ? "" : GmCrypt.dec(stored);
                        String tok = plain == null ? null : GmCrypt.eqToken(field, plain);
                        if (tok == null) {
                            skipped++;
                            continue;
                        }
                        ContentValues cv = new ContentValues();
                        cv.put(tokCol, tok);
                        db.update(table, cv, "rowid=?", new String[]{String.valueOf(after)});
                    }
                } finally {
                    c.close();
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // A full page may have more rows behind it, so the loop reads again from the last
            // rowid; with exactly 400 rows, the third query returns none and ends the loop.
            if (count < PAGE_SIZE) return skipped;
        }
    }
}
