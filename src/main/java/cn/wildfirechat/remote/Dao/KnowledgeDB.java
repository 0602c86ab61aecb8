/*
 * Stores one row per imported document in an SQLCipher file, keeps a side search index through
 * SearchIndexer, and offers import, search and upkeep calls to other components through
 * KnowledgeBridge. install() places the private Store in KnowledgeBridge.store. Store reads a
 * file, fingerprints it with SHA-256, extracts text and calls addFile, which writes the row and
 * its index entries in one transaction. open() finds the file through path(), which moves a legacy
 * copy on first use, and ensures both tables. search, rebuildIndex and dump work on a connection
 * the caller already opened, while Store methods open and close their own.
 */
package cn.wildfirechat.remote.Dao;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import com.belsatra.filedialog.KnowledgeBridge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 本地知识库（FileName.db）—— 宿主侧仓库核心。
 *
 * 表结构：
 *   ID INTEGER PK AUTOINCREMENT | FileName TEXT | Divide0..Divide13 TEXT |
 *   FileStyle TEXT | Contents TEXT | Path TEXT |
 *   Size TEXT | HASH TEXT
 *
 * 迁移：首次访问复制 legacy 文创资源路径并删除原文件。
 * 索引：旁路索引 SearchIndexer（search_index 表），无命中时 LIKE 兜底。
 */
public final class KnowledgeDB {

    public static final String DB_NAME = "FileName.db";
    private static final String LEGACY_PATH =
            "/00MetaDataWallet/我的文创资源/文创数据库/FileName.db";

    /** 索引表名。 */
    public static final String INDEX_TABLE = "FileName";
    /** 需要建索引的明文列（搜索召回面）。 */
    public static final String[] INDEX_COLUMNS = {
            "FileName", "Contents", "Path"
    };

    public static final String TABLE = "FileName";

    public static final String COL_ID = "ID";
    public static final String COL_NAME = "FileName";
    public static final String COL_STYLE = "FileStyle";
    public static final String COL_CONTENTS = "Contents";
    public static final String COL_PATH = "Path";
    public static final String COL_SIZE = "Size";
    public static final String COL_HASH = "HASH";

    // Divide 列数（Divide0..Divide13）
    private static final int DIVIDE_COUNT = 14;

    /**
     * DIVIDE_COUNT is a compile-time constant, so it is already 14 when this static initializer
     * calls divideColumnsDdl(); the DDL then holds Divide0 through Divide13 between FileName and
     * FileStyle.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
            "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
            COL_NAME + " TEXT," +
            divideColumnsDdl() +
            "FileStyle TEXT,Contents TEXT,Path TEXT,Size TEXT,HASH TEXT)";

    // Divide 列用循环拼 DDL
    private static String divideColumnsDdl() {
        // Each pass appends a trailing comma, e.g. two columns would give "Divide0 TEXT,Divide1
        // TEXT,", so CREATE_TABLE can start the next literal directly with FileStyle.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < DIVIDE_COUNT; i++) sb.append("Divide").append(i).append(" TEXT,");
        return sb.toString();
    }

    /**
     * volatile plus the second check inside the synchronized block in install() make sure only one
     * Store is created, even when two threads call it at once.
     */
    private static volatile boolean sInstalled;

    private KnowledgeDB() {}

    /** 注入 KnowledgeBridge.store，让组件（知识库菜单）能入库、补正文、重建索引、统计与清空。只生效一次。 */
    public static void install() {
        if (sInstalled) return;
        synchronized (KnowledgeDB.class) {
            if (sInstalled) return;
            KnowledgeBridge.store = new Store();
            sInstalled = true;
        }
    }

    /** 路径：dbsave 下的 FileName.db，含幂等迁移。 */
    public static String path(Context ctx) {
        // ctx is not read here. When the legacy file is absent, the dbsave path is returned anyway
        // and open() creates an empty database there.
        String target = DbPaths.file(DB_NAME);
        File f = new File(target);
        if (f.exists()) return target;
        // 首次访问时把历史库从我的文创资源路径迁入 dbsave，并删除 legacy。
        File legacy = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + LEGACY_PATH);
        if (legacy.isFile()) {
            if (copyVerified(legacy, f)) {
                // The target now exists, so later calls return at the first check and never look
                // at the legacy path again.
                legacy.delete();
                android.util.Log.i("KnowledgeDB", "已把历史知识库迁移到 dbsave: " + target);
            } else {
                android.util.Log.w("KnowledgeDB", "历史知识库复制失败，保留原文件: " + legacy);
                // No part copy stays behind, and the old file is used until a later move succeeds.
                f.delete();
                return legacy.getAbsolutePath();
            }
        }
        return target;
    }

    /** 建表 + 旁路索引表，返回已解锁连接。 */
    public static SQLiteDatabase open(Context ctx) {
        // Callers must close the returned connection. Both the main table DDL and
        // SearchIndexer.createTable run on every open, so a freshly migrated or new file gets the
        // side index table before any read or write.
        String p = path(ctx);
        String key = SqlCipherSupport.prepareOrThrow(ctx, p);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(p), key, null);
        db.execSQL(CREATE_TABLE);
        SearchIndexer.createTable(db);
        return db;
    }

    /**
     * 添加一条文件记录（与表结构一一对应）。
     * divides：可选 Divide 列值（可空列表，最多取前 14 个）。
     */
    public static boolean addFile(Context ctx, String fileName, List<String> divides,
                                  String fileStyle, String contents, String path,
                                  String sizeText, String hash) {
        // The index fields come from the raw arguments, not from the stored row. The insert and
        // SearchIndexer.rebuild for the new rowid share one transaction, so if the rebuild throws,
        // the row is rolled back as well.
        SQLiteDatabase db = open(ctx);
        Map<String, String> idxFields = new HashMap<>();
        idxFields.put(COL_NAME, fileName);
        idxFields.put(COL_CONTENTS, contents);
        idxFields.put(COL_PATH, path);
        try {
            db.beginTransaction();
        try {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(COL_NAME, fileName);
            cv.put(COL_STYLE, fileStyle);
            cv.put(COL_CONTENTS, contents);
            cv.put(COL_PATH, path);
            cv.put(COL_SIZE, sizeText);
            // A null or empty hash is replaced by a fixed placeholder string, so this method never
            // stores an empty HASH.
            cv.put(COL_HASH, hash == null || hash.isEmpty() ? "无" : hash);
            if (divides != null) {
                // Only the first 14 entries are used; e.g. a list of 3 fills Divide0..Divide2 and
                // leaves the rest NULL, while a list of 20 drops the last 6.
                for (int i = 0; i < Math.min(DIVIDE_COUNT, divides.size()); i++) {
                    cv.put("Divide" + i, divides.get(i));
                }
            }
            long rowId = db.insert(TABLE, null, cv);
            // Returning here skips setTransactionSuccessful, so endTransaction rolls back; the
            // outer finally still closes db.
            if (rowId == -1) return false;

            SearchIndexer.rebuild(db, TABLE, rowId, idxFields);
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
        } finally { db.close(); }
    }

    /** 搜索入口过期索引自修复的上次执行时间（仅 VM 内有效，避免反复全表回填）。 */
    private static volatile long sLastIndexRebuildAt;
    /**
     * 10 * 60 * 1000 = 600000 ms between automatic backfills in search(). rebuildIndex sets the
     * timestamp, so a rebuild started from the menu also restarts this wait.
     */
    private static final long INDEX_REBUILD_INTERVAL_MS = 10 * 60 * 1000;

    /**
     * 检索：返回命中记录的 rowid 列表。
     * 先走旁路索引 {@link SearchIndexer#search}，无命中时用 LIKE 子串兜底。
     */
    public static List<Long> search(SQLiteDatabase db, String keyword) {
        // A null or blank keyword returns an empty list without touching the database.
        String kw = keyword == null ? "" : keyword.trim();
        if (kw.isEmpty()) return new ArrayList<>();
        // loader(db) lets SearchIndexer fetch a row's three indexed columns by rowid, already
        // passed through plain().
        List<Long> ids = SearchIndexer.search(db, kw, loader(db));
        // 过期索引自修复：已解锁但旁路索引未覆盖全部行 → 全表回填后重搜。
        // 节流间隔内不反复回填。
        if (ids.isEmpty()
                && GmCrypt.isReady() && !indexCoverageOk(db)
                && System.currentTimeMillis() - sLastIndexRebuildAt > INDEX_REBUILD_INTERVAL_MS) {
            // Conditions are checked in order: no hits, GmCrypt ready, fewer distinct indexed
            // doc_ids than rows, and more than the interval since the last rebuild. E.g. 120 rows,
            // 100 indexed ids and a last rebuild 15 minutes ago trigger a full rebuild and one
            // repeat search.
            rebuildIndex(db);
            ids = SearchIndexer.search(db, kw, loader(db));
        }
        // Reached only when the index, including any retried search, found nothing.
        if (ids.isEmpty()) {
            // 索引无命中时用 LIKE 子串兜底（随行数线性变慢，只在索引未命中时触发）
            ids = likeSearch(db, kw);
        }
        return ids;
    }

    /** LIKE 子串兜底检索（FileName/Contents/Path 三列）。 */
    private static List<Long> likeSearch(SQLiteDatabase db, String kw) {
        // Errors are logged and the ids gathered so far are returned, so search() does not throw
        // from this step.
        List<Long> ids = new ArrayList<>();
        Cursor cu = null;
        try {
            // 转义 LIKE 通配符，按字面子串匹配
            String esc = kw.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            String like = "%" + esc + "%";
            cu = db.rawQuery("SELECT rowid FROM " + TABLE
                    + " WHERE " + COL_NAME + " LIKE ? ESCAPE '\\'"
                    + " OR " + COL_CONTENTS + " LIKE ? ESCAPE '\\'"
                    + " OR " + COL_PATH + " LIKE ? ESCAPE '\\'"
                    + " ORDER BY " + COL_ID + " DESC",
                    new String[]{like, like, like});
            while (cu.moveToNext()) ids.add(cu.getLong(0));
        } catch (Throwable t) {
            android.util.Log.w("KnowledgeDB", "LIKE 兜底检索失败", t);
        } finally {
            if (cu != null) cu.close();
        }
        return ids;
    }

    /**
     * 旁路索引缺行判定：表行数 > 索引 distinct doc_id 数 → 有未回填数据。
     * 查询异常时返回 true（不触发回填）。
     */
    private static boolean indexCoverageOk(SQLiteDatabase db) {
        Cursor cu = null;
        try {
            cu = db.rawQuery("SELECT count(*) FROM " + TABLE, null);
            // The first cursor is closed and nulled before reuse, so the finally block closes only
            // the second one.
            long rows = cu.moveToFirst() ? cu.getLong(0) : 0;
            cu.close(); cu = null;
            // DISTINCT counts each row once however many index entries it has; e.g. 50 rows with
            // 50 distinct doc_ids pass even if every row has many entries.
            cu = db.rawQuery("SELECT count(DISTINCT doc_id) FROM search_index", null);
            long docs = cu.moveToFirst() ? cu.getLong(0) : 0;
            return docs >= rows;
        } catch (Throwable t) {
            return true;
        } finally {
            if (cu != null) cu.close();
        }
    }

    /**
     * 重建旁路索引：对全部行重新写索引。
     * 两阶段：先读出所有行并关闭 Cursor，再在事务内逐行重建。
     */
    public static void rebuildIndex(SQLiteDatabase db) {
        // The timestamp is set before any work, so even a rebuild that throws holds off search()'s
        // automatic rebuild for the full interval.
        sLastIndexRebuildAt = System.currentTimeMillis();
        java.util.List<Long> ids = new java.util.ArrayList<>();
        java.util.List<Map<String, String>> rowsData = new java.util.ArrayList<>();
        Cursor cu = null;
        try {
            // 只取需要的列，不用 SELECT *
            cu = db.rawQuery("SELECT rowid," + COL_NAME + "," + COL_CONTENTS + "," + COL_PATH
                    + " FROM " + TABLE, null);
            while (cu.moveToNext()) {
                long rid = cu.getLong(0);
                Map<String, String> f = new HashMap<>();
                // Values go through plain() in the same way as in loader, so a rebuild feeds
                // SearchIndexer the same text that loader returns for the row.
                f.put(COL_NAME, plain(cu.isNull(1) ? null : cu.getString(1)));
                f.put(COL_CONTENTS, plain(cu.isNull(2) ? null : cu.getString(2)));
                f.put(COL_PATH, plain(cu.isNull(3) ? null : cu.getString(3)));
                ids.add(rid);
                rowsData.add(f);
            }
        } finally {
            if (cu != null) cu.close();
        }
        // cursor 已关，在事务内重建索引
        db.beginTransaction();
        try {
            // All rows are reindexed in one transaction, so an exception on any row rolls back
            // every row written before it, while the timestamp stays set.
            for (int i = 0; i < ids.size(); i++) {
                SearchIndexer.rebuild(db, TABLE, ids.get(i), rowsData.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        android.util.Log.i("KnowledgeDB", "FileName 盲索引回填完成，rows=" + ids.size());
    }

    /** 按 ID 倒序导出最近 limit 条记录为 JSON（列值原样，NULL 记为空串）。 */
    public static JSONArray dump(SQLiteDatabase db, int limit) {
        JSONArray arr = new JSONArray();
        Cursor cu = null;
        try {
            // limit is an int joined into the SQL text, so only a number can appear; SQLite treats
            // a negative LIMIT as no limit, so -1 exports every row.
            cu = db.rawQuery("SELECT * FROM " + TABLE + " ORDER BY " + COL_ID + " DESC LIMIT " + limit, null);
            while (cu.moveToNext()) {
                JSONObject obj = new JSONObject();
                for (int i = 0; i < cu.getColumnCount(); i++) {
                    String col = cu.getColumnName(i);
                    if (col == null) continue;
                    // 列级 try-catch（一列异常不影响整行）
                    try {
                        String v;
                        // NULL becomes an empty string, so the JSON does not tell NULL apart from
                        // a stored empty value.
                        if (cu.isNull(i)) v = "";
                        else v = cu.getString(i);
                        obj.put(col, v);
                    } catch (Exception ignore) { /* skip column */ }
                }
                arr.put(obj);
            }
        } finally {
            if (cu != null) cu.close();
        }
        return arr;
    }

    /**
     * The loader keeps the caller's connection, so it works only while that db stays open; each
     * load runs one query for the rowid it is given.
     */
    private static SearchIndexer.RowLoader loader(final SQLiteDatabase db) {
        return new SearchIndexer.RowLoader() {
            @Override public java.util.Map<String, String> load(long rowid) {
                // 按 rowid 取索引用的三列并解密，行不存在返回 null
                Cursor cu = null;
                try {
                    cu = db.rawQuery("SELECT " + COL_NAME + "," + COL_CONTENTS + "," + COL_PATH
                            + " FROM " + TABLE + " WHERE rowid=?", new String[]{String.valueOf(rowid)});
                    if (!cu.moveToFirst()) return null;
                    java.util.Map<String, String> f = new java.util.HashMap<>();
                    f.put(COL_NAME, plain(cu.isNull(0) ? null : cu.getString(0)));
                    f.put(COL_CONTENTS, plain(cu.isNull(1) ? null : cu.getString(1)));
                    f.put(COL_PATH, plain(cu.isNull(2) ? null : cu.getString(2)));
                    return f;
                } finally {
                    if (cu != null) cu.close();
                }
            }
        };
    }

    /** 存储值解密为明文；null 或空串原样返回。 */
    private static String plain(String s) {
        return s != null && s.length() != 0 ? GmCrypt.dec(s) : s;
    }

    /**
     * Copies in 16384-byte blocks and succeeds only when both lengths match afterwards; streams
     * are closed before the length check, and any Throwable deletes dst and returns false.
     */
    private static boolean copyVerified(File src, File dst) {
        java.io.InputStream in = null;
        java.io.OutputStream out = null;
        try {
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) return false;
            in = new java.io.FileInputStream(src);
            out = new java.io.FileOutputStream(dst);
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            out.close(); out = null;
            in.close(); in = null;
            return dst.length() == src.length();
        } catch (Throwable t) {
            android.util.Log.w("KnowledgeDB", "复制知识库失败", t);
            dst.delete();
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** 钱包内部实现：文档入库（一文件一行）与维护，基于上面的静态方法。 */
    private static final class Store implements KnowledgeBridge.Store {
        /** 菜单所说的文档类型（PDF / Word / Excel / PPT / TXT / MD）。 */
        private static final List<String> DOC_TYPES =
                Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "md");

        /**
         * Returns 1 when a row was added, 2 when a row with the same SHA-256 already exists, and 0
         * for a non-file, an extension outside DOC_TYPES, a read error or a failed insert. The
         * file is read into memory once and those bytes are used for both the hash and the text
         * extraction.
         */
        @Override public int importResult(Context ctx, File file) {
            // extension() lower-cases its result, so Report.PDF passes, while archive.tar.gz
            // yields gz and is skipped.
            if (!file.isFile() || !DOC_TYPES.contains(extension(file))) return 0;
            byte[] bytes;
            try { bytes = readAll(file); } catch (IOException e) { return 0; }
            String hash = sha256Hex(bytes);
            SQLiteDatabase db = open(ctx);
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE " + COL_HASH + "=? LIMIT 1", new String[]{hash});
                // Duplicates are found by content, so the same bytes under another name or path
                // return 2 and add nothing. This connection is closed before addFile opens its
                // own.
                if (c.moveToFirst()) return 2;
            } finally { if (c != null) c.close(); db.close(); }
            // pdf, doc, xls and ppt reach here with a null body from body(), so their rows carry
            // no Contents.
            return addFile(ctx, file.getName(), null, extension(file), body(file, bytes),
                    file.getAbsolutePath(), readableSize(file.length()), hash) ? 1 : 0;
        }

        /**
         * counts[0] holds files added, counts[1] duplicates, and counts[2] everything else,
         * including failures and unsupported files; subfolders are walked recursively.
         */
        @Override public int[] importDir(Context ctx, File dir) {
            int[] counts = new int[3];
            walk(ctx, dir, counts);
            return counts;
        }

        private void walk(Context ctx, File dir, int[] counts) {
            File[] files = dir.listFiles();
            // listFiles returns null for a path that is not a folder or cannot be read, and then
            // nothing is counted.
            if (files == null) return;
            // Sorting gives a fixed order, so of two files with equal content the first in that
            // order is added and the second is counted as a duplicate.
            Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) { walk(ctx, f, counts); continue; }
                int r;
                try { r = importResult(ctx, f); } catch (Throwable t) {
                    android.util.Log.w("KnowledgeDB", "入库失败: " + f, t); r = 0;
                }
                // Maps result 1 to slot 0, 2 to slot 1, and anything else, including 0 from a
                // caught Throwable, to slot 2.
                counts[r == 1 ? 0 : r == 2 ? 1 : 2]++;
            }
        }

        /**
         * Re-extracts text from the file at absPath and writes it to every row whose Path equals
         * that string exactly, then reindexes those rows. It returns false for an unreadable file,
         * empty text or no matching row; since extraction goes by extension, a pdf path always
         * returns false.
         */
        @Override public boolean fixBody(Context ctx, String absPath) {
            File file = new File(absPath);
            String body;
            try { body = body(file, readAll(file)); } catch (IOException e) { return false; }
            if (body == null || body.trim().isEmpty()) return false;
            SQLiteDatabase db = open(ctx);
            try {
                List<Long> ids = new ArrayList<>();
                Cursor c = db.rawQuery("SELECT rowid FROM " + TABLE + " WHERE " + COL_PATH + "=?", new String[]{absPath});
                // Rowids are gathered and the cursor closed before the transaction starts, because
                // each one is needed for its index rebuild.
                try { while (c.moveToNext()) ids.add(c.getLong(0)); } finally { c.close(); }
                if (ids.isEmpty()) return false;
                db.beginTransaction();
                try {
                    android.content.ContentValues cv = new android.content.ContentValues();
                    cv.put(COL_CONTENTS, body);
                    // The update and the index rebuilds share one transaction, so a failure in
                    // SearchIndexer.rebuild also rolls back the new Contents.
                    db.update(TABLE, cv, COL_PATH + "=?", new String[]{absPath});
                    Map<String, String> f = new HashMap<>();
                    f.put(COL_NAME, file.getName());
                    f.put(COL_CONTENTS, body);
                    f.put(COL_PATH, absPath);
                    for (long id : ids) SearchIndexer.rebuild(db, TABLE, id, f);
                    db.setTransactionSuccessful();
                    return true;
                } finally { db.endTransaction(); }
            } finally { db.close(); }
        }

        /**
         * Returns the table's row count after the rebuild, not the number of index entries.
         */
        @Override public int rebuildIndex(Context ctx) {
            SQLiteDatabase db = open(ctx);
            try {
                KnowledgeDB.rebuildIndex(db);
                return count(db, "SELECT count(*) FROM " + TABLE);
            } finally { db.close(); }
        }

        /**
         * Per-type counts keep first-seen order through LinkedHashMap, and NULL styles group under
         * "?"; e.g. styles pdf, txt, pdf list pdf 2 before txt 1, and an empty table reports 0
         * rows with the placeholder for types.
         */
        @Override public String stats(Context ctx) {
            SQLiteDatabase db = open(ctx);
            Cursor c = null;
            try {
                int rows = count(db, "SELECT count(*) FROM " + TABLE);
                int withBody = count(db, "SELECT count(*) FROM " + TABLE
                        + " WHERE " + COL_CONTENTS + " IS NOT NULL AND " + COL_CONTENTS + "<>''");
                Map<String, Integer> byType = new LinkedHashMap<>();
                c = db.rawQuery("SELECT " + COL_STYLE + " FROM " + TABLE, null);
                while (c.moveToNext()) {
                    String style = c.isNull(0) ? "?" : c.getString(0);
                    byType.put(style, byType.containsKey(style) ? byType.get(style) + 1 : 1);
                }
                StringBuilder types = new StringBuilder();
                for (Map.Entry<String, Integer> e : byType.entrySet()) {
                    types.append(types.length() == 0 ? "" : "，").append(e.getKey()).append(' ').append(e.getValue());
                }
                return "条目：" + rows + " 个（含正文 " + withBody + " 个）\n"
                        + "类型：" + (types.length() == 0 ? "无" : types);
            } finally { if (c != null) c.close(); db.close(); }
        }

        /**
         * Returns the number of rows deleted from the main table; index rows are removed in the
         * same transaction, so no index entry outlives its row.
         */
        @Override public int clearAll(Context ctx) {
            SQLiteDatabase db = open(ctx);
            try {
                db.beginTransaction();
                try {
                    int rows = db.delete(TABLE, null, null);
                    db.delete(SearchIndexer.TABLE, null, null);
                    db.setTransactionSuccessful();
                    return rows;
                } finally { db.endTransaction(); }
            } finally { db.close(); }
        }

        /**
         * Returns 0 when the query yields no row.
         */
        private static int count(SQLiteDatabase db, String sql) {
            Cursor c = db.rawQuery(sql, null);
            try { return c.moveToFirst() ? c.getInt(0) : 0; } finally { c.close(); }
        }

        /**
         * Text after the last dot, lower-cased with Locale.ROOT so the result does not shift with
         * device language; e.g. a.B.DOCX gives docx, and README gives an empty string, which is
         * not in DOC_TYPES.
         */
        private static String extension(File f) {
            String n = f.getName();
            int dot = n.lastIndexOf('.');
            return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
        }

        /** TXT / MD 按 UTF-8；docx / xlsx / pptx 取其 XML 部件的文本；其余类型暂无正文（null）。 */
        private static String body(File f, byte[] bytes) {
            String ext = extension(f);
            if (ext.equals("txt") || ext.equals("md")) return new String(bytes, StandardCharsets.UTF_8);
            if (!ext.equals("docx") && !ext.equals("xlsx") && !ext.equals("pptx")) return null;
            StringBuilder sb = new StringBuilder();
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
                for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                    // Every .xml entry in the archive is read, not just one main part, and its
                    // text nodes are joined with single spaces; whitespace-only nodes are skipped.
                    if (!e.getName().endsWith(".xml")) continue;
                    XmlPullParser p = Xml.newPullParser();
                    // The parser reads straight from the zip stream, which ends at the current
                    // entry, so END_DOCUMENT comes before the next entry; a null encoding lets the
                    // parser detect it.
                    p.setInput(zip, null);
                    for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                        if (ev == XmlPullParser.TEXT && !p.isWhitespace()) sb.append(p.getText()).append(' ');
                    }
                }
            } catch (Exception e) {
                // Any zip or parse error drops the text gathered so far, so the row is stored with
                // no Contents.
                android.util.Log.w("KnowledgeDB", "正文抽取失败: " + f, e);
                return null;
            }
            return sb.toString().trim();
        }

        /**
         * The whole file is held in memory, so memory use grows with file size.
         */
        private static byte[] readAll(File f) throws IOException {
            try (InputStream in = new FileInputStream(f)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                return out.toByteArray();
            }
        }

        /**
         * SHA-256 must be present on every Java platform, so the catch only turns the checked
         * exception into an unchecked one.
         */
        private static String sha256Hex(byte[] bytes) {
            try {
                return GmCrypt.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Divides by 1024 until the value is below 1024 or TB is reached, printing one decimal;
         * e.g. 1023 gives 1023 B, 1536 gives 1.5 KB, and 5242880 gives 5.0 MB.
         */
        private static String readableSize(long n) {
            if (n < 1024) return n + " B";
            String[] units = {"KB", "MB", "GB", "TB"};
            double v = n / 1024.0;
            int u = 0;
            while (v >= 1024 && u < units.length - 1) { v /= 1024; u++; }
            return String.format(Locale.ROOT, "%.1f %s", v, units[u]);
        }
    }
}
