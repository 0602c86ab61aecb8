/*
 * Copies existing rows from five encrypted business databases into each database's search_index
 * table, on one background thread. startIfNeeded checks that crypto is ready and migration is
 * done, then claims a single-run flag under LOCK and walks SPECS in order through backfillDb.
 * backfillDb opens a database and resumes from a stored rowid, calling readPage repeatedly;
 * readPage decrypts one page and writes it through SearchIndexer.rebuild in one transaction. Done
 * flags, rowid progress and skipped counts share the migrator's SharedPreferences file, and
 * coverageOk uses them to decide whether a database already marked done must be rescanned.
 */
package cn.brimetec.chat.app.main.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.wildfirechat.remote.Dao.AccountDB;
import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.KnowledgeDB;
import cn.wildfirechat.remote.Dao.PrePurchaseDB;
import cn.wildfirechat.remote.Dao.PurchaseDB;
import cn.wildfirechat.remote.Dao.SearchIndexer;
import cn.wildfirechat.remote.Dao.SqlCipherSupport;
import cn.wildfirechat.remote.Dao.TimeCapsuleDB;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 把历史数据补录进加密搜索索引 search_index。
 *
 * 做法：按 rowid 分页读取业务表 → 解密（GmCrypt）明文 → 交 SearchIndexer.rebuild
 * 写入统一索引。
 *
 * 进度按库持久化到 SharedPreferences（完成标记、rowid 进度、跳过行数）。
 */
public final class SearchIndexBackfiller {

    private static final String TAG = "SearchIndexBackfiller";
    /**
     * Each query and each index transaction covers at most 200 rows; a page shorter than this ends
     * a database's scan.
     */
    private static final int PAGE_SIZE = 200;
    /**
     * Every preference key gets Spec.key appended, for example KEY_DONE plus "purchase".
     */
    private static final String KEY_DONE = "search_index_backfill_v1_done_";
    private static final String KEY_PROGRESS = "search_index_backfill_v1_progress_";
    /** 某库补录时因无法解密而跳过的行数（用于覆盖检查）。 */
    private static final String KEY_SKIPPED = "search_index_backfill_v1_skipped_";

    /**
     * Checking and setting sRunning happen together under LOCK, so two callers cannot both start a
     * thread.
     */
    private static final Object LOCK = new Object();
    private static volatile boolean sRunning;

    private SearchIndexBackfiller() {}

    /**
     * One database file, its table, and the encrypted columns to index; key names the preference
     * entries.
     */
    private static final class Spec {
        final String key;
        final String dbName;
        final String table;
        final String[] columns;

        Spec(String key, String dbName, String table, String[] columns) {
            this.key = key;
            this.dbName = dbName;
            this.table = table;
            this.columns = columns;
        }
    }

    /**
     * Databases are processed in this order; a failing one does not stop the ones after it.
     */
    private static final Spec[] SPECS = {
            new Spec("purchase", "purchaserecord.db", PurchaseDB.INDEX_TABLE, PurchaseDB.INDEX_COLUMNS),
            new Spec("watch", "watchrecord.db", "memorableMoments", TimeCapsuleDB.INDEX_COLUMNS),
            new Spec("prepurchase", "prepurchaserecord.db", PrePurchaseDB.INDEX_TABLE, PrePurchaseDB.INDEX_COLUMNS),
            new Spec("account", "accountrecord.db", AccountDB.INDEX_TABLE, AccountDB.INDEX_COLUMNS),
            new Spec("knowledge", KnowledgeDB.DB_NAME, KnowledgeDB.INDEX_TABLE, KnowledgeDB.INDEX_COLUMNS),
    };

    /** 启动一次后台补录；已在运行时不重复启动。 */
    public static void startIfNeeded(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        GmCrypt.init(app);
        // Returns without starting anything or writing any flag, so a later call can try again.
        if (!GmCrypt.isReady()) return;
        // 业务库迁移完成后才补录。
        if (!WalletDataMigrator.isMigrationCompleted(app)) return;
        synchronized (LOCK) {
            if (sRunning) return;
            sRunning = true;
        }
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Initialisation runs on the worker thread so the caller's thread does not
                    // wait for it.
                    SqlCipherSupport.init(app);
                    SearchIndexer.init(app);
                    // 预先准备知识库路径，失败只记日志。
                    try { KnowledgeDB.path(app); } catch (Throwable e) {
                        Log.w(TAG, "knowledge db path prepare failed", e);
                    }
                    SharedPreferences sp = app.getSharedPreferences(WalletDataMigrator.SP_NAME, Context.MODE_PRIVATE);
                    // A false result leaves the done flag unset, so that database is processed
                    // again on the next run.
                    for (Spec spec : SPECS) {
                        if (backfillDb(app, sp, spec)) {
                            sp.edit().putBoolean(KEY_DONE + spec.key, true).apply();
                        }
                    }
                    Log.i(TAG, "search index backfill finished");
                } catch (Throwable e) {
                    Log.w(TAG, "search index backfill aborted", e);
                } finally {
                    // Cleared even after an abort, so a later startIfNeeded can run again.
                    synchronized (LOCK) { sRunning = false; }
                }
            }
        }, "search-index-backfill").start();
    }

    /** @return true=本库本轮已处理完；false=库不可用或补录失败（下次继续）。 */
    private static boolean backfillDb(Context app, SharedPreferences sp, Spec spec) {
        String dbFilePath = DbPaths.file(spec.dbName);
        // 库文件不存在即跳过。
        if (!new File(dbFilePath).isFile()) return false;
        // Without a passphrase the file cannot be opened; the result is false so a later run
        // retries it.
        String pass = SqlCipherSupport.prepare(app, dbFilePath);
        if (pass == null) {
            Log.w(TAG, "skip " + spec.dbName + ": sqlcipher passphrase unavailable");
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFilePath, pass, null,
                    SQLiteDatabase.OPEN_READWRITE);
            // Waits up to 3 seconds on a locked database instead of failing at once; the unused
            // cursor is closed straight away.
            db.rawQuery("PRAGMA busy_timeout = 3000", null).close();
            // Creates search_index before the coverage queries and index writes that need it.
            SearchIndexer.createTable(db);
            // 业务表尚不存在：无数据可补录，视为本轮完成。
            if (!tableExists(db, spec.table)) return true;

            int skippedBefore = sp.getInt(KEY_SKIPPED + spec.key, 0);
            boolean done = sp.getBoolean(KEY_DONE + spec.key, false);
            if (done) {
                // A database marked done is only rescanned when indexed documents plus the last
                // stored skip count fall short of the table's row count.
                if (coverageOk(db, spec, skippedBefore)) return true;
                // 已标完成但索引覆盖不足 → 复位进度重新扫描。
                Log.w(TAG, "index coverage incomplete, rebuild " + spec.dbName);
                // Clears the done flag and sets progress to 0 so the next loop reads from the
                // first row again.
                sp.edit().remove(KEY_DONE + spec.key).putLong(KEY_PROGRESS + spec.key, 0L).apply();
            }
            long afterRowId = sp.getLong(KEY_PROGRESS + spec.key, 0L);
            // Counts only rows skipped in this pass, so after a resume it misses rows skipped
            // before the resume.
            int totalSkipped = 0;
            while (true) {
                Page page = readPage(db, spec, afterRowId);
                // Progress is saved after each page, so an interrupted scan resumes after the last
                // page it saved.
                if (page.lastRowId > afterRowId) {
                    afterRowId = page.lastRowId;
                    sp.edit().putLong(KEY_PROGRESS + spec.key, afterRowId).apply();
                }
                totalSkipped += page.skipped;
                // Example: 400 rows give pages of 200 and 200, then a third query returns 0 rows
                // and ends the loop.
                if (page.count < PAGE_SIZE) break;
            }
            if (totalSkipped > 0) {
                Log.w(TAG, spec.dbName + ": skipped " + totalSkipped + " undecryptable rows");
            }
            // 索引文档数仍不足时，按实际缺口修正跳过数再持久化。
            long[] cov = coverageCounts(db, spec);
            // Example: 500 rows, 480 indexed documents and 5 skipped gives 485 < 500, so the
            // stored skip count becomes 20 and the next coverageOk check passes.
            if (cov != null && cov[1] + totalSkipped < cov[0]) {
                // The cap keeps the cast to int from overflowing.
                totalSkipped = (int) Math.min(Integer.MAX_VALUE, cov[0] - cov[1]);
            }
            sp.edit().putInt(KEY_SKIPPED + spec.key, totalSkipped).apply();
            return true;
        } catch (Throwable e) {
            Log.w(TAG, "backfill " + spec.dbName + " failed", e);
            // Progress already saved stays in place, so the next run resumes from it.
            return false;
        } finally {
            if (db != null) { try { db.close(); } catch (Throwable ignored) {} }
        }
    }

    private static final class Page {
        final int count;
        final long lastRowId;
        final int skipped;
        Page(int count, long lastRowId, int skipped) {
            this.count = count;
            this.lastRowId = lastRowId;
            this.skipped = skipped;
        }
    }

    /** 读取 rowid>afterRowId 的一页并逐行重建索引；单行解密失败只跳过该行。 */
    private static Page readPage(SQLiteDatabase db, Spec spec, long afterRowId) {
        // The rowid is column 0, so spec column i is read at cursor index i + 1.
        StringBuilder sql = new StringBuilder("SELECT rowid AS _rid");
        for (String c : spec.columns) sql.append(',').append(c);
        sql.append(" FROM ").append(spec.table)
                .append(" WHERE rowid>? ORDER BY rowid ASC LIMIT ").append(PAGE_SIZE);

        int count = 0;
        long lastRowId = afterRowId;
        int skipped = 0;
        List<Long> docIds = new ArrayList<>();
        List<Map<String, String>> rows = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql.toString(), new String[]{String.valueOf(afterRowId)});
            while (cursor.moveToNext()) {
                count++;
                long rowId = cursor.getLong(0);
                // Advances even for rows that are skipped later, so an undecryptable row is not
                // read again.
                lastRowId = rowId;
                Map<String, String> cols = new HashMap<>();
                boolean undecryptable = false;
                for (int i = 0; i < spec.columns.length; i++) {
                    String cipher = cursor.isNull(i + 1) ? null : cursor.getString(i + 1);
                    String plain = GmCrypt.dec(cipher);
                    // 非空密文却解不出 → 整行跳过，不写入索引。
                    if (cipher != null && cipher.length() > 0 && plain == null) {
                        undecryptable = true;
                        break;
                    }
                    cols.put(spec.columns[i], plain);
                }
                if (undecryptable) {
                    skipped++;
                    Log.w(TAG, "skip undecryptable row: " + spec.dbName + "/" + spec.table + " rowid=" + rowId);
                    continue;
                }
                docIds.add(rowId);
                rows.add(cols);
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // One transaction per page: if a rebuild throws, that page rolls back, and since its
        // progress is only saved after readPage returns, it is read again next time.
        if (!docIds.isEmpty()) {
            db.beginTransaction();
            try {
                for (int i = 0; i < docIds.size(); i++) {
                    SearchIndexer.rebuild(db, spec.table, docIds.get(i), rows.get(i));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // count includes skipped rows, so the end of the loop depends on rows read, not on rows
        // indexed.
        return new Page(count, lastRowId, skipped);
    }

    /** 读取补录覆盖情况 {业务表行数, 已入索引文档数}；失败返回 null（按"完好"处理）。 */
    private static long[] coverageCounts(SQLiteDatabase db, Spec spec) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT count(*) FROM " + spec.table, null);
            // An empty cursor counts as 0.
            long rows = c.moveToFirst() ? c.getLong(0) : 0;
            c.close();
            // Set to null so that if the next query throws, finally does not close the same cursor
            // twice.
            c = null;
            c = db.rawQuery("SELECT count(DISTINCT doc_id) FROM search_index", null);
            long docs = c.moveToFirst() ? c.getLong(0) : 0;
            return new long[]{rows, docs};
        } catch (Throwable e) {
            // Callers read null as "no gap": coverageOk passes and backfillDb makes no correction.
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** 已索引文档数 + 最近一轮跳过数 应覆盖业务表行数，否则视为缺口。 */
    private static boolean coverageOk(SQLiteDatabase db, Spec spec, int skipped) {
        long[] cov = coverageCounts(db, spec);
        // Example: 100 rows, 97 documents and 3 skipped gives 100 >= 100, which passes.
        return cov == null || cov[1] + skipped >= cov[0];
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{table});
        try {
            // True only if sqlite_master has a table with exactly this name.
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }
}
