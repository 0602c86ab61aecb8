/*
 * Stores pre-purchase records in a SQLCipher database, encrypting the content fields with GmCrypt
 * before they are written and decrypting them on read, while id and timestamp stay plain. The add
 * and update methods encrypt every value first and refuse the write if any result is null. They
 * then change the row and its SearchIndexer entries in one transaction. Paging and counting share
 * buildPageWhere, which filters in SQL on plain ids, the category equality token and the plain
 * timestamp. Each record method opens its own database handle and closes it before returning.
 */
package cn.wildfirechat.remote.Dao;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class PrePurchaseDB extends SQLiteOpenHelper implements WalletDb {
    /** 预购记录实体，保存预购商品的基本信息和时间戳。 */
    public static class PrePurchase {
        public long id;
        public String productName;
        public double expectedPrice;
        public String shop;
        public String brand;
        public String webLink;
        public String snapshotUrl;
        public long expectedTime;
        /**
         * Stored unencrypted, so SQL can sort on it and range-filter it; updatePrePurchase never
         * rewrites it.
         */
        public long timestamp;
        public String notes;
        public String category;
    }

    private static final String DB_NAME = "prepurchaserecord.db";
    private static final int DB_VERSION = 4; // v4：新增 category 显式加密 token。
    public static final String TABLE_RECORDS = "prePurchase";
    /**
     * Same path handed to the superclass, kept so the passphrase step is given the database
     * location on every open.
     */
    private final String mPath;
    private final Context mContext;

    public PrePurchaseDB(Context context) {
        super(context, DbPaths.file(DB_NAME), null, DB_VERSION);
        mContext = context.getApplicationContext();
        mPath = DbPaths.file(DB_NAME);
        // Initialises the helpers that the other methods call, so they are ready before the first
        // database open.
        GmCrypt.init(context);
        SqlCipherSupport.init(context);
        SearchIndexer.init(context);
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Opens through sqlcipher's password overload with whatever
        // SqlCipherSupport.prepareOrThrow returns for this path; every method here gets its handle
        // from this method or getReadableDatabase, so all of them use that passphrase.
        return super.getWritableDatabase(SqlCipherSupport.prepareOrThrow(mContext, mPath));
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase(SqlCipherSupport.prepareOrThrow(mContext, mPath));
    }

    /**
     * Schema for fresh installs; it must stay in step with the columns onUpgrade adds to older
     * databases. expectedPrice and expectedTime actually receive the strings from encDouble and
     * encLong.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_RECORDS + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "productName TEXT, " +
                    "expectedPrice REAL, " +
                    "shop TEXT, " +
                    "brand TEXT, " +
                    "webLink TEXT, " +
                    "snapshotUrl TEXT, " +
                    "expectedTime INTEGER, " +
                    "timestamp INTEGER, " +
                    "notes TEXT, " +
                    "category TEXT, " +
                    "category_tok TEXT)"; // 新建库直接包含 v4 token 列。

    public static final String COL_ID = "id";
    public static final String COL_PRODUCT_NAME = "productName";
    public static final String COL_EXPECTED_PRICE = "expectedPrice";
    public static final String COL_SHOP = "shop";
    public static final String COL_BRAND = "brand";
    public static final String COL_WEB_LINK = "webLink";
    public static final String COL_SNAPSHOT_URL = "snapshotUrl";
    public static final String COL_EXPECTED_TIME = "expectedTime";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_NOTES = "notes";
    public static final String COL_CATEGORY = "category";
    public static final String COL_CATEGORY_TOK = "category_tok"; // 分类的等值查询 token，用于精确筛选。

    public static final String INDEX_TABLE = TABLE_RECORDS;
    /**
     * The six text columns fed to the search index; indexFields and loadIndexRow use the same six,
     * so a column added here must be added to both.
     */
    public static final String[] INDEX_COLUMNS = new String[]{
            COL_PRODUCT_NAME, COL_SHOP, COL_BRAND, COL_WEB_LINK, COL_NOTES, COL_CATEGORY };

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh database gets both the record table and the search table here; onUpgrade does
        // not run for it.
        db.execSQL(CREATE_TABLE);
        SearchIndexer.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SearchIndexer.createTable(db); // 旧库升级时补建搜索表。
        // Example: a version 1 database runs both ALTER statements, while a version 3 database
        // only adds the token column.
        if (oldVersion < 2) {
            db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COL_CATEGORY + " TEXT");
        }
        // Any failure to add category_tok is swallowed, so the upgrade still completes. Rows
        // written before v4 keep a null token until EqTokenMigrator fills it at the next start.
        if (oldVersion < 4) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COL_CATEGORY_TOK + " TEXT");
            } catch (Throwable ignored) {
                // 忽略加列失败；旧行 token 保持 null。
            }
        }
    }

    /** 添加预购记录，密文和搜索 tokens 同事务落盘。 */
    public long addPrePurchase(String productName, double expectedPrice, String shop, String brand, String webLink, String snapshotUrl, long expectedTime, long timestamp, String notes, String category) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every value is encrypted before anything is written; timestamp is left plain so queries
        // can order and range-filter on it.
        String pn = GmCrypt.enc(productName), ep = GmCrypt.encDouble(expectedPrice), sh = GmCrypt.enc(shop), bd = GmCrypt.enc(brand), wl = GmCrypt.enc(webLink), sn = GmCrypt.enc(snapshotUrl), et = GmCrypt.encLong(expectedTime), note = GmCrypt.enc(notes), cat = GmCrypt.enc(category);
        // The category also gets an equality token, which the page and count queries match with =
        // instead of decrypting rows.
        String catTok = GmCrypt.eqToken(COL_CATEGORY, category);
        // A null from any encryption or from eqToken rejects the whole record: nothing is written,
        // the handle is closed and -1 is returned.
        if (pn == null || ep == null || sh == null || bd == null || wl == null || sn == null || et == null || note == null || cat == null || catTok == null) {
            GmCrypt.onWriteRejected("PrePurchaseDB.addPrePurchase");
            db.close();
            return -1L;
        }
        values.put(COL_PRODUCT_NAME, pn);
        values.put(COL_EXPECTED_PRICE, ep);
        values.put(COL_SHOP, sh);
        values.put(COL_BRAND, bd);
        values.put(COL_WEB_LINK, wl);
        values.put(COL_SNAPSHOT_URL, sn);
        values.put(COL_EXPECTED_TIME, et);
        values.put(COL_TIMESTAMP, timestamp);
        values.put(COL_NOTES, note);
        values.put(COL_CATEGORY, cat);
        values.put(COL_CATEGORY_TOK, catTok);
        // The index is given the plaintext arguments, not the ciphertext, so SearchIndexer works
        // on readable values.
        Map<String, String> indexFields = indexFields(productName, shop, brand, webLink, notes, category);
        db.beginTransaction();
        long newId;
        try {
            newId = db.insert(TABLE_RECORDS, null, values);
            // The index rebuild runs only when the insert produced a row; if it throws,
            // setTransactionSuccessful is skipped and endTransaction rolls the insert back, so
            // record and index change together.
            if (newId != -1L) SearchIndexer.rebuild(db, TABLE_RECORDS, newId, indexFields);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        return newId;
    }

    /** 更新预购记录，字段变化后同步重建搜索 tokens。 */
    public int updatePrePurchase(long id, String productName, double expectedPrice, String shop, String brand, String webLink, String snapshotUrl, long expectedTime, String notes, String category) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        // Same all-or-nothing encryption check as addPrePurchase; timestamp is not among the
        // updated columns, so a record keeps its place in the newest-first order.
        String pn = GmCrypt.enc(productName), ep = GmCrypt.encDouble(expectedPrice), sh = GmCrypt.enc(shop), bd = GmCrypt.enc(brand), wl = GmCrypt.enc(webLink), sn = GmCrypt.enc(snapshotUrl), et = GmCrypt.encLong(expectedTime), note = GmCrypt.enc(notes), cat = GmCrypt.enc(category);
        String catTok = GmCrypt.eqToken(COL_CATEGORY, category);
        if (pn == null || ep == null || sh == null || bd == null || wl == null || sn == null || et == null || note == null || cat == null || catTok == null) {
            GmCrypt.onWriteRejected("PrePurchaseDB.updatePrePurchase");
            db.close();
            return -1;
        }
        values.put(COL_PRODUCT_NAME, pn);
        values.put(COL_EXPECTED_PRICE, ep);
        values.put(COL_SHOP, sh);
        values.put(COL_BRAND, bd);
        values.put(COL_WEB_LINK, wl);
        values.put(COL_SNAPSHOT_URL, sn);
        values.put(COL_EXPECTED_TIME, et);
        values.put(COL_NOTES, note);
        values.put(COL_CATEGORY, cat);
        values.put(COL_CATEGORY_TOK, catTok);
        Map<String, String> indexFields = indexFields(productName, shop, brand, webLink, notes, category);
        db.beginTransaction();
        int rows;
        try {
            // rows is 0 when no record has this id; the index is then left alone and 0 is
            // returned.
            rows = db.update(TABLE_RECORDS, values, COL_ID + "=?", new String[]{String.valueOf(id)});
            if (rows > 0) SearchIndexer.rebuild(db, TABLE_RECORDS, id, indexFields);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        return rows;
    }

    /** 删除预购记录，并删除对应搜索 tokens。 */
    public int deletePrePurchase(long id) {
        SQLiteDatabase db = getWritableDatabase();
        int result;
        db.beginTransaction();
        try {
            result = db.delete(TABLE_RECORDS, COL_ID + "=?", new String[]{String.valueOf(id)});
            // Runs whether or not a row was deleted, inside the same transaction as the delete.
            SearchIndexer.delete(db, TABLE_RECORDS, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
        return result;
    }

    /**
     * Maps each indexed column name to its plaintext value; null arguments become null entries,
     * which HashMap allows.
     */
    private static Map<String, String> indexFields(String productName, String shop,
                                                   String brand, String webLink,
                                                   String notes, String category) {
        Map<String, String> f = new HashMap<>();
        f.put(COL_PRODUCT_NAME, productName);
        f.put(COL_SHOP, shop);
        f.put(COL_BRAND, brand);
        f.put(COL_WEB_LINK, webLink);
        f.put(COL_NOTES, notes);
        f.put(COL_CATEGORY, category);
        return f;
    }

    /** 预购分页：在 SQL 侧应用可选 id 白名单、加密分类 token 和时间范围，再排序 LIMIT/OFFSET。 */
    public List<PrePurchase> pagePrePurchases(List<Long> allowedIds, String catTok,
                                              long startMillis, long endMillis,
                                              int limit, int offset) {
        // Example: allowedIds [3, 7], a token, startMillis 0, endMillis 500, limit 20 and offset
        // 40 build SELECT * FROM prePurchase WHERE id IN (?,?) AND category_tok=? AND timestamp<=?
        // ORDER BY timestamp DESC LIMIT 20 OFFSET 40, with args 3, 7, the token and 500.
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            List<String> where = new ArrayList<>();
            List<String> args = new ArrayList<>();
            buildPageWhere(allowedIds, catTok, startMillis, endMillis, where, args);
            StringBuilder sql = new StringBuilder("SELECT * FROM " + TABLE_RECORDS);
            for (int i = 0; i < where.size(); i++) {
                sql.append(i == 0 ? " WHERE " : " AND ").append(where.get(i));
            }
            // limit and offset are appended as int literals rather than bound arguments; ordering
            // on the plain timestamp gives newest-first pages.
            sql.append(" ORDER BY ").append(COL_TIMESTAMP).append(" DESC LIMIT ")
                    .append(limit).append(" OFFSET ").append(offset);
            cursor = db.rawQuery(sql.toString(), args.isEmpty() ? null : args.toArray(new String[0]));
            List<PrePurchase> list = new ArrayList<>();
            while (cursor.moveToNext()) list.add(readPrePurchase(cursor));
            return list;
        } finally {
            if (cursor != null) cursor.close();
            // The cursor closes before the handle, and both close even if reading a row throws.
            db.close();
        }
    }

    /** 预购计数：与 pagePrePurchases 同一份 WHERE 过滤。 */
    public int countPrePurchases(List<Long> allowedIds, String catTok,
                                 long startMillis, long endMillis) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            List<String> where = new ArrayList<>();
            List<String> args = new ArrayList<>();
            buildPageWhere(allowedIds, catTok, startMillis, endMillis, where, args);
            StringBuilder sql = new StringBuilder("SELECT count(*) FROM " + TABLE_RECORDS);
            for (int i = 0; i < where.size(); i++) {
                sql.append(i == 0 ? " WHERE " : " AND ").append(where.get(i));
            }
            cursor = db.rawQuery(sql.toString(), args.isEmpty() ? null : args.toArray(new String[0]));
            // A count(*) query yields one row; the 0 fallback covers a cursor with none.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
    }

    /**
     * Appends each condition and its arguments in the same order, which the ? placeholders rely on
     * once the callers join the clauses with AND. A null allowedIds means no id filter, while a
     * non-null list, even an empty one, adds the IN clause. A null or empty catTok leaves that
     * filter off. A start or end of 0 or less also leaves that bound off, so one-sided ranges work
     * and set bounds are inclusive.
     */
    private void buildPageWhere(List<Long> allowedIds, String catTok, long startMillis,
                                long endMillis, List<String> where, List<String> args) {
        if (allowedIds != null) {
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < allowedIds.size(); i++) {
                if (i > 0) in.append(',');
                in.append('?');
                args.add(String.valueOf(allowedIds.get(i)));
            }
            where.add(COL_ID + " IN (" + in + ")");
        }
        if (catTok != null && !catTok.isEmpty()) {
            where.add(COL_CATEGORY_TOK + "=?");
            args.add(catTok);
        }
        if (startMillis > 0) {
            where.add(COL_TIMESTAMP + ">=?");
            args.add(String.valueOf(startMillis));
        }
        if (endMillis > 0) {
            where.add(COL_TIMESTAMP + "<=?");
            args.add(String.valueOf(endMillis));
        }
    }

    /**
     * Decrypts each content column back into a PrePurchase and reads id and timestamp directly
     * because they are stored plain; 0 is passed as the default for the two numeric decryptions.
     */
    private PrePurchase readPrePurchase(Cursor c) {
        PrePurchase p = new PrePurchase();
        p.id = c.getLong(c.getColumnIndexOrThrow(COL_ID));
        p.productName = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_PRODUCT_NAME)));
        p.expectedPrice = GmCrypt.decDouble(c.getString(c.getColumnIndexOrThrow(COL_EXPECTED_PRICE)), 0);
        p.shop = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_SHOP)));
        p.brand = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_BRAND)));
        p.webLink = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_WEB_LINK)));
        p.snapshotUrl = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_SNAPSHOT_URL)));
        p.expectedTime = GmCrypt.decLong(c.getString(c.getColumnIndexOrThrow(COL_EXPECTED_TIME)), 0);
        p.timestamp = c.getLong(c.getColumnIndexOrThrow(COL_TIMESTAMP));
        p.notes = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_NOTES)));
        p.category = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_CATEGORY)));
        return p;
    }

    /** 返回库内全部预购记录，按时间倒序。 */
    public List<PrePurchase> getAllPrePurchases() {
        // Reads every row with the same column mapping as readPrePurchase; an empty table skips
        // the loop and returns an empty list.
        SQLiteDatabase db = getReadableDatabase();
        List<PrePurchase> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_RECORDS + " ORDER BY " + COL_TIMESTAMP + " DESC", null);
        if (cursor.moveToFirst()) {
            do {
                PrePurchase p = new PrePurchase();
                p.id = cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
                p.productName = GmCrypt.dec(cursor.getString(cursor.getColumnIndexOrThrow(COL_PRODUCT_NAME)));
                p.expectedPrice = GmCrypt.decDouble(cursor.getString(cursor.getColumnIndexOrThrow(COL_EXPECTED_PRICE)), 0);
                p.shop = GmCrypt.dec(cursor.getString(cursor.getColumnIndexOrThrow(COL_SHOP)));
                p.brand = GmCrypt.dec(cursor.getString(cursor.getColumnIndexOrThrow(COL_BRAND)));
                p.webLink = GmCrypt.dec(cursor.getString(cursor.getColumnIndexOrThrow(COL_WEB_LINK)));
                p.snapshotUrl = GmCrypt.dec(cursor.getString(cursor.getColumnIndexOrThrow(COL_SNAPSHOT_URL)));
                p.expectedTime = GmCrypt.decLong(cursor.getString(cursor.getColumnIndexOrThrow(COL_EXPECTED_TIME)), 0);
                p.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIMESTAMP));
                p.notes = GmCrypt.dec(cursor.getString(cursor.getColumnIndexOrThrow(COL_NOTES)));
                p.category = GmCrypt.dec(cursor.getString(cursor.getColumnIndexOrThrow(COL_CATEGORY)));
                list.add(p);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return list;
    }

    /** 按关键字搜索预购记录，返回匹配记录 id。 */
    public List<Long> searchPrePurchases(String keyword) {
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The loader captures db, which stays open until search returns because the close sits
            // in the finally after it.
            return SearchIndexer.search(db, keyword, new SearchIndexer.RowLoader() {
                @Override
                public Map<String, String> load(long docId) {
                    return loadIndexRow(db, docId);
                }
            });
        } finally {
            db.close();
        }
    }

    /**
     * Returns the six indexed columns decrypted and keyed by column name, or null when no row has
     * this id.
     */
    private Map<String, String> loadIndexRow(SQLiteDatabase db, long docId) {
        Cursor c = db.rawQuery("SELECT " + COL_PRODUCT_NAME + "," + COL_SHOP + ","
                        + COL_BRAND + "," + COL_WEB_LINK + "," + COL_NOTES + ","
                        + COL_CATEGORY + " FROM " + TABLE_RECORDS + " WHERE " + COL_ID + "=?",
                new String[]{String.valueOf(docId)});
        try {
            if (!c.moveToFirst()) return null;
            Map<String, String> m = new HashMap<>();
            String[] cols = {COL_PRODUCT_NAME, COL_SHOP, COL_BRAND, COL_WEB_LINK, COL_NOTES, COL_CATEGORY};
            for (int i = 0; i < cols.length; i++) {
                // Null or empty stored values are kept with whatever dec returns, so only a
                // non-empty value that fails to decrypt drops the row.
                String stored = c.getString(i);
                String plain = GmCrypt.dec(stored);
                // 有密文却解不开时放弃整行
                if (stored != null && stored.length() > 0 && plain == null) return null;
                m.put(cols[i], plain);
            }
            return m;
        } finally {
            // Closed on every path, including the early null returns.
            c.close();
        }
    }
}
