/*
 * Re-encrypts stored field values in a fixed set of local SQLCipher databases so that every
 * GmCrypt value ends up in its current form. startIfNeeded checks GmCrypt readiness and a
 * SharedPreferences flag, then runs migrateAll on a background thread. migrateAll opens each
 * database, migrateDb lists its tables, migrateTable scans rows inside a transaction and writes
 * changed columns back by rowid, and migrateValue makes the decision for each value. The flag is
 * set only when every database succeeded, and only then do the search index backfill and the token
 * migration start.
 */
package cn.brimetec.chat.app.main.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.SearchIndexer;
import cn.wildfirechat.remote.Dao.SqlCipherSupport;

import com.garrilor.nfcreadandwritedemo.db.HeartRateDbHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 钱包 / 资产类本地数据库静态国密迁移器。
 * <p>
 * 扫遍 {@link DbPaths#DIR} 下 6 个 wallet+health 本地库，逐表逐字段识别已加密的值：
 * <ul>
 *   <li>当前 key 的密文，带 {@code GMD:} 前缀或缺完整性校验 → dec 解回明文再 enc；</li>
 *   <li>非当前 key 的旧密文 → 用 {@link #LEGACY_KEY} 解回明文再 enc。</li>
 * </ul>
 * 每张表一次 SELECT（含 rowid），命中改写的行再按 rowid UPDATE。
 */
public final class WalletDataMigrator {
    private static final String TAG = "WalletDataMigrator";

    /**
     * SharedPreferences file that holds the completion flag; startIfNeeded and
     * isMigrationCompleted both read it.
     */
    static final String SP_NAME = "wallet_crypto";
    /** 完成标记位。 */
    static final String SP_KEY = "migrated_v3";

    /** 旧密文使用的 key。 */
    static final byte[] LEGACY_KEY = hex("6E74746E74746E74746E74746E747A79");

    /** 需要迁移的本地库。 */
    private static final String[] DB_NAMES = {
            "purchaserecord.db", "watchrecord.db", "prepurchaserecord.db",
            "carbonrecord.db", "accountrecord.db", "health.db"};

    private WalletDataMigrator() {
    }

    public static void startIfNeeded(Context ctx) {
        if (ctx == null) {
            return;
        }
        // The thread keeps the application context rather than a shorter-lived caller context.
        final Context app = ctx.getApplicationContext();
        GmCrypt.init(app);
        // Without a ready GmCrypt no value can be decrypted or re-encrypted, so nothing runs and
        // the flag stays unset for a later call.
        if (!GmCrypt.isReady()) {
            return;
        }
        final SharedPreferences sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if (sp.getBoolean(SP_KEY, false)) {
            return;
        }
        new Thread(() -> {
            try {
                int changed = migrateAll(app);
                Log.i(TAG, "migration finished, changed fields = " + changed);
                // migrateAll returns -1 on any failure, which leaves the flag false so the whole
                // migration reruns on the next call; a rerun rewrites only values not yet in
                // current form.
                if (changed >= 0) {
                    sp.edit().putBoolean(SP_KEY, true).apply();
                    // 迁移完成后再启动依赖迁移结果的后续任务
                    SearchIndexBackfiller.startIfNeeded(app);
                    EqTokenMigrator.startIfNeeded(app);
                }
            } catch (Throwable e) {
                Log.w(TAG, "migration aborted: " + e);
            }
        }, "wallet-data-migration").start();
    }

    /** 本机 wallet+health 本地数据库是否已完成静态国密迁移。 */
    static boolean isMigrationCompleted(Context ctx) {
        if (ctx == null) {
            return false;
        }
        return ctx.getApplicationContext()
                .getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(SP_KEY, false);
    }

    private static int migrateAll(Context app) {
        File dir = new File(DbPaths.DIR);
        // A missing directory that cannot be created counts as a failure, so the flag is not set.
        if (!dir.exists() && !dir.mkdirs()) {
            return -1;
        }
        int total = 0;
        boolean ok = true;
        File[] files = dir.listFiles();
        // Every .db file in the directory is prepared first, not only the listed ones; when
        // listFiles returns null this step is skipped.
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().endsWith(".db")) {
                    SqlCipherSupport.prepare(app, f.getAbsolutePath());
                }
            }
        }
        for (String name : DB_NAMES) {
            String path;
            try {
                // Resolving the health database path can throw; that marks the run incomplete, but
                // the remaining databases are still processed.
                path = HeartRateDbHelper.DB_NAME.equals(name)
                        ? HeartRateDbHelper.prepareDbPath(app) : DbPaths.file(name);
            } catch (Throwable e) {
                ok = false;
                continue;
            }
            File fd = new File(path);
            if (!fd.exists()) {
                continue;
            }
            String pass = SqlCipherSupport.prepare(app, path);
            // A null passphrase means the database cannot be opened, so it is skipped and the run
            // is marked failed.
            if (pass == null) {
                ok = false;
                continue;
            }
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(path, pass, null, SQLiteDatabase.OPEN_READWRITE);
                // 库被占用时等待而不是立即失败
                db.rawQuery("PRAGMA busy_timeout = 3000", null).close();

                // A failure in one database does not stop the others; it sets ok to false, and
                // finally still closes the handle.
                total += migrateDb(db);
            } catch (Throwable e) {
                ok = false;
                Log.w(TAG, "migrate " + name + " failed: " + e, e);
            } finally {
                if (db != null) {
                    try {
                        db.close();
                    } catch (Throwable ignore) {
                    }
                }
            }
        }
        // Example: if three databases rewrite 2, 0 and 5 rows and the rest are absent, the result
        // is 7; if any one threw, the result is -1 whatever the total.
        return ok ? total : -1;
    }

    private static int migrateDb(SQLiteDatabase db) {
        List<String> tables = new ArrayList<>();
        // Lists the user tables only; SQLite's internal sqlite_ tables are excluded.
        Cursor c = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'", null);
        try {
            while (c.moveToNext()) {
                tables.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        int changed = 0;
        for (String t : tables) {
            // The stores' own search index is WITHOUT ROWID and holds tokens, no GmCrypt values.
            if (!SearchIndexer.TABLE.equals(t)) {
                changed += migrateTable(db, t);
            }
        }
        return changed;
    }

    /**
     * 一次性 {@code SELECT rowid, * FROM &lt;table&gt;} 顺序判形，命中改写的行再用
     * {@code db.update(table, cv, "rowid=?", rid)} 写回。表内变更在一个事务内完成。
     */
    private static int migrateTable(SQLiteDatabase db, String table) {
        int changed = 0;
        db.beginTransaction();
        try {
            try {
                // rowid is aliased to _rid and comes first, so column 0 holds the row key and data
                // columns start at 1; the table name is double-quoted as an identifier.
                Cursor c = db.rawQuery("SELECT rowid AS _rid, * FROM \"" + table + "\"", null);
                try {
                    String[] cols = c.getColumnNames();
                    while (c.moveToNext()) {
                        ContentValues cv = null;
                        for (int i = 1; i < cols.length; i++) { // i=0 是 _rid
                            String v;
                            try {
                                // A column that cannot be read as a string is skipped rather than
                                // failing the row.
                                v = c.getString(i);
                            } catch (Throwable e) {
                                continue;
                            }
                            if (!GmCrypt.isEncrypted(v)) {
                                continue;
                            }
                            String enc = migrateValue(v);
                            // Only values that actually change go into cv, so a row with no
                            // rewritten column is neither updated nor counted.
                            if (enc != null && !enc.equals(v)) {
                                if (cv == null) {
                                    cv = new ContentValues();
                                }
                                cv.put(cols[i], enc);
                            }
                        }
                        if (cv != null) {
                            // SET 走 ContentValues 绑定；WHERE 只用 rowid 参数
                            db.update(table, cv, "rowid=?", new String[]{c.getString(0)});
                            // Counts rows, not columns: a row is counted once however many of its
                            // columns changed.
                            changed++;
                        }
                    }
                } finally {
                    c.close();
                }
                // Reached only when every row succeeded. Otherwise endTransaction rolls back this
                // table, and the error is logged and rethrown, so the run does not count as done.
                db.setTransactionSuccessful();
            } finally {
                try {
                    db.endTransaction();
                } catch (Throwable ignore) {
                }
            }
        } catch (Throwable t) {
            Log.w(TAG, "migrate table " + table + " failed: " + t, t);
            // The failure propagates through migrateDb to migrateAll's catch, which sets ok to
            // false.
            throw t;
        }
        return changed;
    }

    /**
     * 内存判形 + 改写决策。无需改写或解不开时返回原值。
     *
     * <ul>
     *   <li>未加密 → 原样返回；</li>
     *   <li>当前 key 的密文，带 {@code GMD:} 前缀或缺完整性校验 → dec 解回明文再 enc；</li>
     *   <li>其它密文 → 用 LEGACY_KEY 解回明文再 enc。</li>
     * </ul>
     */
    private static String migrateValue(String stored) {
        if (stored == null || !GmCrypt.isEncrypted(stored)) {
            return stored;
        }
        // A current-key value is rewritten only if it carries the GMD: prefix or lacks integrity;
        // otherwise it is returned as is, so repeated runs leave it alone.
        if (GmCrypt.isCurrentKey(stored)) {
            // 不带 GMD: 前缀且完整性校验存在的密文已是最新形态，不动
            if (stored.startsWith("GMD:") || !GmCrypt.hasIntegrity(stored)) {
                String plain = GmCrypt.dec(stored);
                // When decryption fails the stored value is returned unchanged, so migrateTable
                // sees no change and leaves that column untouched.
                if (plain == null) {
                    return stored;
                }
                String re = GmCrypt.enc(plain);
                return re != null ? re : stored;
            }
            return stored;
        }
        // 旧 key 密文：用 LEGACY_KEY 解回明文再重新加密
        String plain = GmCrypt.decWith(LEGACY_KEY, stored);
        if (plain == null) {
            return stored;
        }
        String re = GmCrypt.enc(plain);
        return re != null ? re : stored;
    }

    /**
     * Turns each pair of hex digits into one byte, high nibble first: "7F" gives (7 << 4) | 15 =
     * 127, and a string of length n yields n/2 bytes.
     */
    private static byte[] hex(String s) {
        int len = s.length();
        byte[] out = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            out[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) | Character.digit(s.charAt(i + 1), 16));
        }
        return out;
    }
}
