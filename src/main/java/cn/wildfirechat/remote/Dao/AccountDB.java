/*
 * Keeps one account profile in a SQLCipher database whose table allows only row 1, storing each
 * field as GmCrypt ciphertext. Every public method first makes sure the table, the index table and
 * the detailNotes column exist. Writes run ensureRow, an update of row 1 and a SearchIndexer
 * rebuild for document 1 inside one transaction. Searches give SearchIndexer a loader that
 * decrypts that same row.
 */
package cn.wildfirechat.remote.Dao;

import android.content.ContentValues;

import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AccountDB extends SQLiteOpenHelper implements WalletDb {

    public static final String TABLE_ACCOUNT = "account";

    /**
     * The index is keyed by this table name plus document id 1, the only id this class ever
     * indexes.
     */
    public static final String INDEX_TABLE   = TABLE_ACCOUNT;

    // 字段名常量
    public static final String COL_ID        = "id";
    public static final String COL_USERNAME  = "username";
    public static final String COL_ROLE      = "role";
    public static final String COL_NAME      = "name";
    public static final String COL_AGE       = "age";
    public static final String COL_GENDER    = "gender";
    public static final String COL_HEIGHT    = "height";
    public static final String COL_WEIGHT    = "weight";
    public static final String COL_PHONE     = "phone";
    public static final String COL_ALLERGIES = "allergies";
    public static final String COL_EMERGENCY = "emergencyContact";
    public static final String COL_BLOOD     = "bloodType";
    public static final String COL_NOTES     = "notes";
    public static final String COL_CHRONIC   = "chronicDiseases";
    // JSON 文本，与其他资料字段一样走 GmCrypt 存盘
    public static final String COL_DETAIL_NOTES = "detailNotes";

    private static final String DB_NAME    = "accountrecord.db";
    private static final int    DB_VERSION = 5;
    private static final String TAG = "AccountDB";

    private final android.content.Context mContext;
    private final String mPath;

    public AccountDB(android.content.Context context) {
        super(context, DbPaths.file(DB_NAME), null, DB_VERSION);
        mContext = context.getApplicationContext();
        mPath = DbPaths.file(DB_NAME);
        GmCrypt.init(context);
        SqlCipherSupport.init(context);
        SearchIndexer.init(context);
    }

    @Override public SQLiteDatabase getWritableDatabase() {
        // Every open, read or write, asks SqlCipherSupport for the passphrase and opens through
        // the SQLCipher overload that takes it.
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getWritableDatabase(pass);
    }

    @Override public SQLiteDatabase getReadableDatabase() {
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getReadableDatabase(pass);
    }

    /**
     * CHECK (id = 1) lets the table hold at most one row; inserting id 2 fails the constraint.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + " ("
                    + COL_ID       + " INTEGER PRIMARY KEY CHECK (" + COL_ID + " = 1), "
                    + COL_USERNAME  + " TEXT, "
                    + COL_ROLE      + " TEXT, "
                    + COL_NAME      + " TEXT, "
                    + COL_AGE       + " TEXT, "
                    + COL_GENDER    + " TEXT, "
                    + COL_HEIGHT    + " TEXT, "
                    + COL_WEIGHT    + " TEXT, "
                    + COL_PHONE     + " TEXT, "
                    + COL_EMERGENCY + " TEXT, "
                    + COL_BLOOD     + " TEXT, "
                    + COL_ALLERGIES + " TEXT, "
                    + COL_CHRONIC   + " TEXT, "
                    + COL_NOTES     + " TEXT, "
                    + COL_DETAIL_NOTES + " TEXT)";

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        SearchIndexer.createTable(db);
    }

    /**
     * Each step is idempotent, so an upgrade from any earlier version ends with the same schema;
     * users is dropped only for files older than version 3.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE);
        SearchIndexer.createTable(db);
        if (oldVersion < 3) {
            db.execSQL("DROP TABLE IF EXISTS users");
        }
        if (!hasColumn(db, TABLE_ACCOUNT, COL_DETAIL_NOTES)) {
            db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + COL_DETAIL_NOTES + " TEXT");
        }
    }

    private boolean hasColumn(SQLiteDatabase db, String table, String column) {
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        boolean has = false;
        while (c.moveToNext()) {
            if (column.equals(c.getString(c.getColumnIndex("name")))) { has = true; break; }
        }
        c.close();
        return has;
    }

    /**
     * Repeats the upgrade's schema steps on every access, so a file that skipped onUpgrade still
     * gets the table, the index table and detailNotes; a failed ALTER is only logged.
     */
    private void ensureTable(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        SearchIndexer.createTable(db);
        if (!hasColumn(db, TABLE_ACCOUNT, COL_DETAIL_NOTES)) {
            try { db.execSQL("ALTER TABLE " + TABLE_ACCOUNT + " ADD COLUMN " + COL_DETAIL_NOTES + " TEXT"); }
            catch (Exception e) { android.util.Log.w(TAG, "补齐 detailNotes 列失败: " + e.getMessage()); }
        }
    }

    /**
     * Writes only UPDATE row 1, so this inserts an empty row 1 when it is absent; without it the
     * update would change zero rows and the save would report false.
     */
    private void ensureRow(SQLiteDatabase db) {
        ensureTable(db);
        Cursor c = db.rawQuery(
                "SELECT " + COL_ID + " FROM " + TABLE_ACCOUNT + " WHERE " + COL_ID + "=1", null);
        boolean exists = c.moveToFirst();
        c.close();
        if (!exists) {
            ContentValues v = new ContentValues();
            v.put(COL_ID, 1);
            db.insert(TABLE_ACCOUNT, null, v);
        }
    }

    /**
     * Fields the profile form may write; username, role and detailNotes are left out, so
     * saveProfile never touches them.
     */
    public static final String[] PROFILE_COLS =
            {COL_NAME, COL_AGE, COL_GENDER, COL_HEIGHT, COL_WEIGHT, COL_PHONE, COL_EMERGENCY, COL_BLOOD, COL_ALLERGIES, COL_CHRONIC, COL_NOTES};

    private static final String[] INDEX_COLS =
            {COL_NAME, COL_AGE, COL_GENDER, COL_HEIGHT, COL_WEIGHT, COL_PHONE, COL_EMERGENCY, COL_BLOOD, COL_ALLERGIES, COL_CHRONIC, COL_NOTES, COL_DETAIL_NOTES};
    public static final String[] INDEX_COLUMNS =
            INDEX_COLS;

    /** 填写资料（密文落盘）。跳过 username/role，仅写 PROFILE_COLS。 */
    public boolean saveProfile(Map<String, String> v) {
        // Only keys present with a non-null value are written, so other columns keep their stored
        // values; {name: A, age: null} updates name alone. One failed encryption rejects the whole
        // save.
        SQLiteDatabase db = getWritableDatabase();
        ensureRow(db);

        ContentValues cv = new ContentValues();
        for (String col : PROFILE_COLS) {
            if (v.containsKey(col) && v.get(col) != null) {
                String enc = GmCrypt.enc(v.get(col));
                if (enc == null) {
                    GmCrypt.onWriteRejected("AccountDB.saveProfile");
                    db.close();
                    return false;
                }
                cv.put(col, enc);
            }
        }
        // Nothing to write: returns true without touching the row or the index.
        if (cv.size() == 0) { db.close(); return true; }
        boolean ok;
        db.beginTransaction();
        try {
            // update reports the rows changed, so ok is true exactly when row 1 was found.
            ok = db.update(TABLE_ACCOUNT, cv, COL_ID + "=1", null) > 0;
            try {
                // A failed index rebuild is logged and the transaction still commits, so the
                // profile change is kept even if the index is out of date.
                rebuildAccountIndex(db);
            } catch (Exception e) { android.util.Log.w(TAG, "重建账号索引失败: " + e.getMessage()); }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        db.close();
        return ok;
    }

    /**
     * detailNotes 写入入口。
     * 把调用方给的 JSON 文本加密后存入 {@link #COL_DETAIL_NOTES}，并同步重建搜索索引。
     * 加密失败时触发 onWriteRejected 并返回 false。
     */
    public boolean saveDetailNotes(String jsonArrayText) {
        // Null is stored as the ciphertext of an empty string, not as SQL NULL; encryption runs
        // before the database is opened, so a rejection opens nothing.
        String enc = GmCrypt.enc(jsonArrayText == null ? "" : jsonArrayText);
        if (enc == null) { GmCrypt.onWriteRejected("AccountDB.saveDetailNotes"); return false; }
        SQLiteDatabase db = getWritableDatabase();
        ensureRow(db);
        ContentValues cv = new ContentValues();
        cv.put(COL_DETAIL_NOTES, enc);
        boolean ok;
        db.beginTransaction();
        try {
            ok = db.update(TABLE_ACCOUNT, cv, COL_ID + "=1", null) > 0;
            try {
                rebuildAccountIndex(db);
            } catch (Exception e) { android.util.Log.w(TAG, "重建账号索引失败: " + e.getMessage()); }
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
        db.close();
        return ok;
    }

    /** 重建索引；读不到当前行时删除索引。 */
    private void rebuildAccountIndex(SQLiteDatabase db) {
        // A missing row or an undecryptable field yields null, and the index entry for document 1
        // is then removed instead of rebuilt.
        Map<String, String> row = readIndexRow(db);
        if (row == null) SearchIndexer.delete(db, INDEX_TABLE, 1L);
        else             SearchIndexer.rebuild(db, INDEX_TABLE, 1L, row);
    }

    /** 从 DB 读出当前账号的可索引字段并解密；与 {@link #INDEX_COLUMNS} 同序。取不到或解密失败返回 null。 */
    private java.util.Map<String, String> readIndexRow(SQLiteDatabase db) {
        // Columns are selected in INDEX_COLS order so cursor position i matches INDEX_COLS[i].
        StringBuilder cols = new StringBuilder();
        for (int i = 0; i < INDEX_COLS.length; i++) {
            if (i > 0) cols.append(',');
            cols.append(INDEX_COLS[i]);
        }
        Cursor c = db.rawQuery("SELECT " + cols + " FROM " + TABLE_ACCOUNT + " WHERE " + COL_ID + "=1", null);
        try {
            if (!c.moveToFirst()) return null;
            java.util.Map<String, String> row = new java.util.HashMap<>();
            for (int i = 0; i < INDEX_COLS.length; i++) {
                String enc = c.getString(i);
                String dec = GmCrypt.dec(enc);
                // NULL or empty cells are kept as whatever dec returns for them, but one non-empty
                // cell that decrypts to null discards the whole row.
                if (enc != null && enc.length() > 0 && dec == null) return null;
                row.put(INDEX_COLS[i], dec);
            }
            return row;
        } finally { c.close(); }
    }

    public java.util.List<Long> searchAccount(String keyword) {
        SQLiteDatabase db = getReadableDatabase();
        ensureTable(db);
        try {
            return SearchIndexer.search(db, keyword, new SearchIndexer.RowLoader() {
                @Override public java.util.Map<String, String> load(long docId) {
                    // Only document 1 exists, so any other id loads as null; db stays open until
                    // search returns.
                    return docId == 1L ? readIndexRow(db) : null;
                }
            });
        } finally { db.close(); }
    }

    /**
     * Returns every column except id, including username, role and detailNotes; SQL NULL becomes
     * an empty string and other cells go through GmCrypt.dec. With no row the map is empty.
     */
    public Map<String, String> getAccount() {
        Map<String, String> result = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        ensureTable(db);
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_ACCOUNT + " WHERE " + COL_ID + "=1", null);
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                String col = c.getColumnName(i);
                if (COL_ID.equals(col)) continue;
                result.put(col, c.isNull(i) ? "" : GmCrypt.dec(c.getString(i)));
            }
        }
        c.close();
        db.close();
        return result;
    }
}
