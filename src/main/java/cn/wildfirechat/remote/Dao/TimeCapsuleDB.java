/*
 * Stores browsing records in an SQLCipher database whose passphrase SqlCipherSupport derives for
 * this file name. addMemorableMoment encrypts each text field with GmCrypt, then inserts the row
 * and its SearchIndexer entry in one transaction. The constructor initializes GmCrypt,
 * SqlCipherSupport and SearchIndexer first, so their keys are ready before any write. Both
 * database getters pass the passphrase in, and throw when none can be had.
 */
package cn.wildfirechat.remote.Dao;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteOpenHelper;

//浏览足迹
public class TimeCapsuleDB extends SQLiteOpenHelper implements WalletDb {
    private static final String DB_NAME = "watchrecord.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_RECORDS = "memorableMoments";
    private static final String COLUMN_URL = "webLink";
    private static final String COLUMN_THUMB = "snapshotUrl";
    private static final String COLUMN_TITLE = "caption";
    private static final String COLUMN_TIME = "timestamp";
    private static final String COLUMN_SHOP = "shop";
    private static final String COLUMN_COMPANY = "brand";

    // timestamp 明文，供 SQL 过滤与排序；其余列为 GmCrypt 密文
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_RECORDS + " " +
            "(" + COLUMN_URL + " TEXT," +
            COLUMN_THUMB + " TEXT," +
            COLUMN_TITLE + " TEXT," +
            COLUMN_TIME + " INTEGER," +
            COLUMN_SHOP + " TEXT," +
            COLUMN_COMPANY + " TEXT)";

    /**
     * The four columns fed to the search index; the thumbnail column is stored but not indexed.
     */
    public static final String[] INDEX_COLUMNS = {COLUMN_URL, COLUMN_TITLE, COLUMN_SHOP, COLUMN_COMPANY};

    private final Context mContext;
    private final String mPath;

    public TimeCapsuleDB(Context context) {
        super(context, DbPaths.file(DB_NAME), null, DB_VERSION);
        mContext = context.getApplicationContext();
        // The same path given to the superclass, kept here because the passphrase depends on the
        // file name.
        mPath = DbPaths.file(DB_NAME);
        GmCrypt.init(context);
        SqlCipherSupport.init(context);
        SearchIndexer.init(context);
    }

    @Override
    public net.sqlcipher.database.SQLiteDatabase getWritableDatabase() {
        return super.getWritableDatabase(SqlCipherSupport.prepareOrThrow(mContext, mPath));
    }

    @Override
    public net.sqlcipher.database.SQLiteDatabase getReadableDatabase() {
        return super.getReadableDatabase(SqlCipherSupport.prepareOrThrow(mContext, mPath));
    }

    @Override
    public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        SearchIndexer.createTable(db);
    }

    @Override
    public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
        // With DB_VERSION at 1, this runs only after a future version bump; it adds the search
        // table and leaves the record table as it is.
        SearchIndexer.createTable(db);
    }

    /** 记一条浏览足迹：字段密文落盘，明文建关键词索引，同一事务。任一字段加密失败则拒绝写入。 */
    public void addMemorableMoment(String webLink, String snapshotUrl, String title, long timestamp, String company, String shop) {
        net.sqlcipher.database.SQLiteDatabase db = getWritableDatabase();
        String webLinkEnc = GmCrypt.enc(webLink);
        String snapshotEnc = GmCrypt.enc(snapshotUrl);
        String titleEnc = GmCrypt.enc(title);
        String shopEnc = GmCrypt.enc(shop);
        String companyEnc = GmCrypt.enc(company);
        // A null from enc, whether from no key, a failed cipher or a null argument, rejects the
        // whole record, so this method never stores a row with a plaintext text field.
        if (webLinkEnc == null || snapshotEnc == null || titleEnc == null || shopEnc == null || companyEnc == null) {
            GmCrypt.onWriteRejected("TimeCapsuleDB.addMemorableMoment");
            db.close();
            return;
        }
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(COLUMN_URL, webLinkEnc);
        values.put(COLUMN_THUMB, snapshotEnc);
        values.put(COLUMN_TITLE, titleEnc);
        values.put(COLUMN_TIME, timestamp);
        values.put(COLUMN_SHOP, shopEnc);
        values.put(COLUMN_COMPANY, companyEnc);
        // The index receives the plaintext, since ciphertext made with a random IV differs on
        // every write and could not be matched.
        Map<String, String> indexFields = new HashMap<>();
        indexFields.put(COLUMN_URL, webLink);
        indexFields.put(COLUMN_TITLE, title);
        indexFields.put(COLUMN_SHOP, shop);
        indexFields.put(COLUMN_COMPANY, company);
        db.beginTransaction();
        try {
            long id = db.insert(TABLE_RECORDS, null, values);
            // A failed insert returns -1 and skips the index rebuild; the empty transaction is
            // still committed.
            if (id != -1L) SearchIndexer.rebuild(db, TABLE_RECORDS, id, indexFields);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }
}
