/*
 * Keeps two price tables in an SQLCipher database file and serves lookups and writes to other
 * components through DocPriceBridge. install() places a private Store adapter in
 * DocPriceBridge.store, and each Store call forwards to a static method here. Every static query
 * or write calls open() itself and closes the connection before returning, so no connection is
 * held between calls. open() finds the file through path(), which moves an older copy from
 * external storage on first use, then unlocks it with the key from SqlCipherSupport and ensures
 * both tables and their unique indexes.
 */
package cn.wildfirechat.remote.Dao;

import android.content.Context;
import android.os.Environment;

import com.belsatra.filedialog.DocPriceBridge;

import java.io.File;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 文档定价库（WenDang.db，双表 ShiYongprice / SuoYouPrice）—— 宿主侧实现。
 *
 * 组件只通过 {@link DocPriceBridge}/{@link DocPriceBridge.Store} 访问。
 *
 * install(): 把实现注入 {@link DocPriceBridge#store}，组件才能查询/写入定价。
 */
public final class DocPriceDB {

    public static final String DB_NAME = "WenDang.db";
    /**
     * Older of the two legacy locations; path() tries it only when LEGACY_PATH is not a file.
     */
    private static final String LEGACY_PATH_OLD =
            "/00MetaDataWallet/文档数权/文档数据库/WenDang.db";
    private static final String LEGACY_PATH =
            "/00MetaDataWallet/我的文档/文档数据库/WenDang.db";

    public static final String TABLE_USE = "ShiYongprice";
    public static final String TABLE_ALL = "SuoYouPrice";

    /**
     * ID grows with each insert, so ORDER BY ID DESC in the readers picks the most recently added
     * row for a key.
     */
    private static final String CREATE_USE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_USE +
            " (ID INTEGER PRIMARY KEY AUTOINCREMENT,FileName Text,Hash Text,ShiYongprice Int)";
    private static final String CREATE_ALL =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ALL +
            " (ID INTEGER PRIMARY KEY AUTOINCREMENT,Contents Text,SuoYouprice Int)";

    /**
     * volatile so the unlocked first check in install() sees a flag set by another thread; the
     * second check inside the synchronized block makes sure only one Store is ever created when
     * two threads race.
     */
    private static volatile boolean sInstalled;

    private DocPriceDB() {}

    /** 注入 DocPriceBridge.store，让组件能查询/写入定价。只生效一次。 */
    public static void install() {
        if (sInstalled) return;
        synchronized (DocPriceDB.class) {
            if (sInstalled) return;
            // The store is assigned before the flag, so a thread that reads sInstalled as true
            // also sees the assigned store.
            DocPriceBridge.store = new Store();
            sInstalled = true;
        }
    }

    /**
     * ctx is not read here. If neither legacy file exists, the dbsave target path is returned
     * anyway, and openOrCreateDatabase in open() creates an empty database there.
     */
    public static String path(Context ctx) {
        String target = DbPaths.file(DB_NAME);
        File f = new File(target);
        // Once the target exists, no legacy location is checked again.
        if (f.exists()) return target;
        // 首次访问时把历史库从多个旧位置迁入 dbsave，并删除 legacy。
        File legacy = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + LEGACY_PATH);
        if (!legacy.isFile()) {
            legacy = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + LEGACY_PATH_OLD);
        }
        if (legacy.isFile()) {
            // The legacy file is deleted only after the copy's size matches. On failure the part
            // copy is removed and the legacy file is opened where it is until a later move works.
            if (copyVerified(legacy, f)) {
                // The target now exists, so later calls return at the first check without touching
                // the legacy locations.
                legacy.delete();
                android.util.Log.i("DocPriceDB", "已把历史定价库迁移到 dbsave: " + target);
            } else {
                android.util.Log.w("DocPriceDB", "历史定价库复制失败，保留原文件: " + legacy);
                f.delete();
                // The caller then works directly on the legacy file, so this session's writes land
                // there and are carried along by the next successful move.
                return legacy.getAbsolutePath();
            }
        }
        return target;
    }

    /**
     * Callers own the returned connection and must close it; every static method here does so in a
     * finally block. Both CREATE statements use IF NOT EXISTS, so reopening an existing file
     * leaves its data unchanged.
     */
    public static SQLiteDatabase open(Context ctx) {
        String p = path(ctx);
        String key = SqlCipherSupport.prepareOrThrow(ctx, p);
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(p), key, null);
        db.execSQL(CREATE_USE);
        db.execSQL(CREATE_ALL);
        // 唯一索引（幂等）。旧库若已存在重复 Hash/Contents 会创建失败，吞掉异常即可（不影响读写）。
        try { db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_use_hash ON " + TABLE_USE + "(Hash)"); }
        catch (Throwable t) { android.util.Log.w("DocPriceDB", "使用价唯一索引创建失败（历史重复数据）", t); }
        try { db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_all_contents ON " + TABLE_ALL + "(Contents)"); }
        catch (Throwable t) { android.util.Log.w("DocPriceDB", "所有价唯一索引创建失败（历史重复数据）", t); }
        return db;
    }

    // ======================== 查询 / 写入（供 DocPriceBridge.Store 转发） ========================

    /** 按 Hash 取使用价（不存在返回 0；多条取最新）。 */
    public static int usePrice(Context ctx, String hash) {
        // A null or blank hash returns 0 before any file is opened, so 0 means both "no price" and
        // "no key". The hash is trimmed, so " ab " finds a row stored as "ab".
        if (hash == null || hash.trim().isEmpty()) return 0;
        SQLiteDatabase db = open(ctx);
        Cursor c = null;
        try {
            // 多条 Hash 相同时取最新一条。
            c = db.rawQuery("SELECT ShiYongprice FROM " + TABLE_USE + " WHERE Hash=? ORDER BY ID DESC LIMIT 1",
                    new String[]{hash.trim()});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally { if (c != null) c.close(); db.close(); }
    }

    /** 按 Contents 取所有价（不存在返回 0；多条取最新）。 */
    public static int allPrice(Context ctx, String contents) {
        // Same rules as usePrice: a null or blank key returns 0 without opening the database, and
        // the key is trimmed before matching.
        if (contents == null || contents.trim().isEmpty()) return 0;
        SQLiteDatabase db = open(ctx);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT SuoYouprice FROM " + TABLE_ALL + " WHERE Contents=? ORDER BY ID DESC LIMIT 1",
                    new String[]{contents.trim()});
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally { if (c != null) c.close(); db.close(); }
    }

    /** 写入使用价（按 Hash 去重替换）。 */
    public static boolean addUsePrice(Context ctx, String hash, int price, String fileName) {
        // The delete and the insert share one transaction, so the delete also clears older
        // duplicate rows on databases where the unique index could not be built; after a
        // successful call, usePrice returns this price.
        SQLiteDatabase db = open(ctx);
        try {
            db.beginTransaction();
            try {
                db.delete(TABLE_USE, "Hash=?", new String[]{hash});
                android.content.ContentValues v = new android.content.ContentValues();
                v.put("Hash", hash);
                v.put("ShiYongprice", price);
                v.put("FileName", fileName);
                long id = db.insert(TABLE_USE, null, v);
                db.setTransactionSuccessful();
                // insert returns -1 when SQLite rejects the row; that becomes false, which Store
                // passes on unchanged.
                return id != -1;
            } finally { db.endTransaction(); }
        } finally { db.close(); }
    }

    /** 写入所有价（按 Contents 去重替换）。 */
    public static boolean addAllPrice(Context ctx, String contents, int price) {
        SQLiteDatabase db = open(ctx);
        try {
            db.beginTransaction();
            try {
                // Removes every row with this Contents first, so after a successful insert
                // allPrice returns the new price.
                db.delete(TABLE_ALL, "Contents=?", new String[]{contents});
                android.content.ContentValues v = new android.content.ContentValues();
                v.put("Contents", contents);
                v.put("SuoYouprice", price);
                long id = db.insert(TABLE_ALL, null, v);
                db.setTransactionSuccessful();
                return id != -1;
            } finally { db.endTransaction(); }
        } finally { db.close(); }
    }

    // ======================== 内部 ========================

    private static boolean copyVerified(File src, File dst) {
        java.io.InputStream in = null;
        java.io.OutputStream out = null;
        try {
            File parent = dst.getParentFile();
            // A missing parent folder that cannot be created fails the copy before any stream is
            // opened.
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
            android.util.Log.w("DocPriceDB", "复制定价库失败", t);
            dst.delete();
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    /** 钱包内部实现：委托给上面的静态方法。 */
    private static final class Store implements DocPriceBridge.Store {
        @Override public int usePrice(Context ctx, String hash) {
            try { return DocPriceDB.usePrice(ctx, hash); } catch (Throwable t) {
                android.util.Log.w("DocPriceDB", "读取使用价失败", t); return 0;
            }
        }
        @Override public int allPrice(Context ctx, String contents) {
            try { return DocPriceDB.allPrice(ctx, contents); } catch (Throwable t) {
                android.util.Log.w("DocPriceDB", "读取所有价失败", t); return 0;
            }
        }
        @Override public boolean addUsePrice(Context ctx, String hash, int price, String fileName) {
            try { return DocPriceDB.addUsePrice(ctx, hash, price, fileName); } catch (Throwable t) {
                android.util.Log.w("DocPriceDB", "写入使用价失败", t); return false;
            }
        }
        @Override public boolean addAllPrice(Context ctx, String contents, int price) {
            try { return DocPriceDB.addAllPrice(ctx, contents, price); } catch (Throwable t) {
                android.util.Log.w("DocPriceDB", "写入所有价失败", t); return false;
            }
        }
    }
}
