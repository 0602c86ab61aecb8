/*
 * Stores purchase records in a SQLCipher-keyed SQLite file. Each text field, plus amount and
 * quantity, is encrypted through GmCrypt before writing and decrypted on read, while the timestamp
 * stays a plain integer. On each write, the plaintext of link, title, shop and brand is handed to
 * SearchIndexer, which keeps keyed token hashes in a second table of the same file. Keyword search
 * gets candidates from that table, then reads each row back and decrypts it to confirm the match.
 * The constructor runs the three init calls, and every open then asks SqlCipherSupport for the
 * passphrase; each public method opens and closes its own connection.
 */
package cn.wildfirechat.remote.Dao;

import android.content.Context;

import cn.wildfirechat.remote.Service.MemorableMoment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteOpenHelper;

//购买追踪
public class PurchaseDB extends SQLiteOpenHelper implements WalletDb {
    private static final String DB_NAME = "purchaserecord.db";
    /**
     * Version 3 is the schema with the five purchase-detail columns, which onUpgrade adds to older
     * files.
     */
    private static final int DB_VERSION = 3;
    private static final String TABLE_RECORDS = "memorableMoments";
    private static final String COLUMN_URL = "webLink";
    private static final String COLUMN_THUMB = "snapshotUrl";
    private static final String COLUMN_TITLE = "caption";
    private static final String COLUMN_TIME = "timestamp";
    private static final String COLUMN_SHOP = "shop";
    private static final String COLUMN_COMPANY = "brand";
    private static final String COLUMN_AMOUNT = "amount";
    private static final String COLUMN_QUANTITY = "quantity";
    private static final String COLUMN_CURRENCY = "currency";
    private static final String COLUMN_ORDER_STATUS = "order_status";
    private static final String COLUMN_ORDER_ID = "order_id";

    /**
     * Column order matters because getAllMemorableMoments reads the first six columns by position
     * (0 link through 5 brand), and ALTER TABLE on older files appends the last five after them.
     * Amount and quantity hold GmCrypt strings, so they are read back with getString.
     */
    private static final String CREATE_TABLE = "CREATE TABLE "+TABLE_RECORDS + " "+
            "("+COLUMN_URL+" TEXT,"+
            COLUMN_THUMB+" TEXT,"+
            COLUMN_TITLE+" TEXT,"+
            COLUMN_TIME+" INTEGER,"+
            COLUMN_SHOP+" TEXT,"+
            COLUMN_COMPANY+" TEXT,"+
            COLUMN_AMOUNT+" REAL,"+
            COLUMN_QUANTITY+" INTEGER,"+
            COLUMN_CURRENCY+" TEXT,"+
            COLUMN_ORDER_STATUS+" TEXT,"+
            COLUMN_ORDER_ID+" TEXT)";

    public static final String INDEX_TABLE = TABLE_RECORDS;
    /**
     * These are the same four columns that addMemorableMoment indexes and loadIndexRow reads back
     * for the search check.
     */
    public static final String[] INDEX_COLUMNS = {COLUMN_URL, COLUMN_TITLE, COLUMN_SHOP, COLUMN_COMPANY};

    private final android.content.Context mContext;
    private final String mPath;

    /**
     * The helper is given the same path kept in mPath, so the getters prepare the passphrase for
     * the file the helper opens.
     */
    public PurchaseDB(Context context) {
        super(context, DbPaths.file(DB_NAME), null, DB_VERSION);
        mContext = context.getApplicationContext();
        mPath = DbPaths.file(DB_NAME);
        GmCrypt.init(context);
        SqlCipherSupport.init(context);
        SearchIndexer.init(context);
    }

    /**
     * Both getters fetch the passphrase for mPath on every call and pass it to SQLCipher's keyed
     * overload, so callers in this class never handle the key.
     */
    @Override
    public net.sqlcipher.database.SQLiteDatabase getWritableDatabase() {
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getWritableDatabase(pass);
    }

    @Override
    public net.sqlcipher.database.SQLiteDatabase getReadableDatabase() {
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getReadableDatabase(pass);
    }

    /**
     * A new file gets the record table and the search index table together.
     */
    @Override
    public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        SearchIndexer.createTable(db);
    }

    @Override
    public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
        // 补建检索索引表；版本<3 的旧表补齐金额/数量/币种/订单列
        SearchIndexer.createTable(db);
        if (oldVersion < 3) {
            addColumn(db, COLUMN_AMOUNT, "REAL");
            addColumn(db, COLUMN_QUANTITY, "INTEGER");
            addColumn(db, COLUMN_CURRENCY, "TEXT");
            addColumn(db, COLUMN_ORDER_STATUS, "TEXT");
            addColumn(db, COLUMN_ORDER_ID, "TEXT");
        }
    }

    /**
     * Any Throwable is swallowed, so one failing ALTER does not abort the upgrade or stop the
     * later columns from being added.
     */
    private static void addColumn(net.sqlcipher.database.SQLiteDatabase db, String column, String type) {
        try {
            db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + column + " " + type);
        } catch (Throwable ignore) {
            // 列已存在等场景忽略
        }
    }

    private static boolean hasText(String value) {
        return value != null && value.length() > 0;
    }

    public void addMemorableMoment(String webLink, String snapshotUrl, String title, long timestamp, String company, String shop) {
        addMemorableMoment(webLink, snapshotUrl, title, timestamp, company, shop, null, null, null, null, null);
    }

    /**
     * Every field is encrypted before anything is written, and the whole row is rejected if any
     * encryption fails. The five base text fields must yield ciphertext, while the optional ones
     * count as failed only when a value was given: a null currency with no ciphertext is stored as
     * NULL, but "CNY" with no ciphertext rejects the row.
     */
    public void addMemorableMoment(String webLink, String snapshotUrl, String title, long timestamp, String company, String shop,
                                   Double amount, Integer quantity, String currency, String orderStatus, String orderId) {
        net.sqlcipher.database.SQLiteDatabase db = getWritableDatabase();
        android.content.ContentValues values = new android.content.ContentValues();
        String webLinkEnc = GmCrypt.enc(webLink);
        String snapshotEnc = GmCrypt.enc(snapshotUrl);
        String titleEnc = GmCrypt.enc(title);
        String shopEnc = GmCrypt.enc(shop);
        String companyEnc = GmCrypt.enc(company);
        // A null amount or quantity skips encryption, so the column stays NULL and the reader
        // leaves the value unset.
        String amountEnc = amount == null ? null : GmCrypt.encDouble(amount);
        String quantityEnc = quantity == null ? null : GmCrypt.encInt(quantity);
        String currencyEnc = GmCrypt.enc(currency);
        String orderStatusEnc = GmCrypt.enc(orderStatus);
        String orderIdEnc = GmCrypt.enc(orderId);
        if (webLinkEnc == null || snapshotEnc == null || titleEnc == null || shopEnc == null || companyEnc == null
                || (amount != null && amountEnc == null) || (quantity != null && quantityEnc == null)
                || (hasText(currency) && currencyEnc == null)
                || (hasText(orderStatus) && orderStatusEnc == null)
                || (hasText(orderId) && orderIdEnc == null)) {
            GmCrypt.onWriteRejected("PurchaseDB.addMemorableMoment");
            db.close();
            return; // 加密失败则拒绝写入
        }
        values.put(COLUMN_URL, webLinkEnc);
        values.put(COLUMN_THUMB, snapshotEnc);
        values.put(COLUMN_TITLE, titleEnc);
        values.put(COLUMN_TIME, timestamp);
        values.put(COLUMN_SHOP, shopEnc);
        values.put(COLUMN_COMPANY,companyEnc);
        values.put(COLUMN_AMOUNT, amountEnc);
        values.put(COLUMN_QUANTITY, quantityEnc);
        values.put(COLUMN_CURRENCY, currencyEnc);
        values.put(COLUMN_ORDER_STATUS, orderStatusEnc);
        values.put(COLUMN_ORDER_ID, orderIdEnc);
        // 以明文字段重建该行的端侧关键词哈希索引
        Map<String, String> indexFields = new HashMap<>();
        // The index is fed plaintext, not ciphertext, and only these four fields become
        // searchable; currency, status and order id are not indexed.
        indexFields.put(COLUMN_URL, webLink);
        indexFields.put(COLUMN_TITLE, title);
        indexFields.put(COLUMN_SHOP, shop);
        indexFields.put(COLUMN_COMPANY, company);
        // Insert and index rebuild share one transaction, so an exception from rebuild also rolls
        // back the inserted row.
        db.beginTransaction();
        try {
            long id = db.insert(TABLE_RECORDS, null, values);
            // insert returns the new rowid, which becomes doc_id in the index. If it returns -1,
            // no index is built and the empty transaction still commits.
            if (id != -1L) SearchIndexer.rebuild(db, TABLE_RECORDS, id, indexFields);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    /**
     * 关键词搜索：基于端侧 HMAC-SM3 关键词哈希索引命中候选，再解密校验。
     * 返回命中行的 rowid 列表(按相关度降序)。
     */
    public List<Long> searchMemorableMoments(String keyword) {
        // The loader reads through this same open connection, so every candidate is decrypted and
        // checked inside search before the finally block closes the database.
        net.sqlcipher.database.SQLiteDatabase db = getReadableDatabase();
        try {
            return SearchIndexer.search(db, keyword, new SearchIndexer.RowLoader() {
                @Override
                public Map<String, String> load(long rowId) {
                    return loadIndexRow(db, rowId);
                }
            });
        } finally {
            db.close();
        }
    }

    /**
     * Decrypts one row's four indexed columns into a map keyed like the index fields. It returns
     * null if the row is gone or any non-empty stored value fails to decrypt, and search then
     * drops that candidate.
     */
    private Map<String, String> loadIndexRow(net.sqlcipher.database.SQLiteDatabase db, long rowId) {
        net.sqlcipher.Cursor c = db.rawQuery(
                "SELECT " + COLUMN_URL + "," + COLUMN_TITLE + "," + COLUMN_SHOP + "," + COLUMN_COMPANY
                        + " FROM " + TABLE_RECORDS + " WHERE rowid=?",
                new String[]{String.valueOf(rowId)});
        try {
            if (!c.moveToFirst()) return null;
            Map<String, String> row = new HashMap<>();
            String[] cols = {COLUMN_URL, COLUMN_TITLE, COLUMN_SHOP, COLUMN_COMPANY};
            for (int i = 0; i < cols.length; i++) {
                String raw = c.getString(i);
                String dec = GmCrypt.dec(raw);
                if (raw != null && raw.length() > 0 && dec == null) return null; // 此行无法解密校验
                row.put(cols[i], dec);
            }
            return row;
        } finally {
            c.close();
        }
    }

    /**
     * Does a full scan, reading the first six columns by position and the five later ones by name.
     * A later column is read only when it exists and is non-NULL, so rows from the six-field
     * overload leave those properties unset. A failed amount decryption yields NaN.
     */
    public List<MemorableMoment> getAllMemorableMoments() {
        net.sqlcipher.database.SQLiteDatabase db = getReadableDatabase();
        List<MemorableMoment> records = new ArrayList<>();
        net.sqlcipher.Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_RECORDS, null);
        if (cursor.moveToFirst()) {
            do {
                MemorableMoment record = new MemorableMoment();
                record.setWebLink(GmCrypt.dec(cursor.getString(0)));
                record.setSnapshotUrl(GmCrypt.dec(cursor.getString(1)));
                record.setCaption(GmCrypt.dec(cursor.getString(2)));
                record.setTimestamp(cursor.getLong(3));
                record.setShop(GmCrypt.dec(cursor.getString(4)));
                record.setBrand(GmCrypt.dec(cursor.getString(5)));
                int amountIndex = cursor.getColumnIndex(COLUMN_AMOUNT);
                if (amountIndex >= 0 && !cursor.isNull(amountIndex))
                    record.setAmount(GmCrypt.decDouble(cursor.getString(amountIndex), Double.NaN));
                int quantityIndex = cursor.getColumnIndex(COLUMN_QUANTITY);
                if (quantityIndex >= 0 && !cursor.isNull(quantityIndex)) {
                    // Quantity is decoded through decDouble and truncated to int, so 3.0 becomes
                    // 3; a NaN fallback sets it to null.
                    double qty = GmCrypt.decDouble(cursor.getString(quantityIndex), Double.NaN);
                    record.setQuantity(Double.isNaN(qty) ? null : ((int) qty));
                }
                int currencyIndex = cursor.getColumnIndex(COLUMN_CURRENCY);
                if (currencyIndex >= 0 && !cursor.isNull(currencyIndex))
                    record.setCurrency(GmCrypt.dec(cursor.getString(currencyIndex)));
                int statusIndex = cursor.getColumnIndex(COLUMN_ORDER_STATUS);
                if (statusIndex >= 0 && !cursor.isNull(statusIndex))
                    record.setOrderStatus(GmCrypt.dec(cursor.getString(statusIndex)));
                int orderIdIndex = cursor.getColumnIndex(COLUMN_ORDER_ID);
                if (orderIdIndex >= 0 && !cursor.isNull(orderIdIndex))
                    record.setOrderId(GmCrypt.dec(cursor.getString(orderIdIndex)));
                records.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return records;
    }

}
