/*
 * Opens and migrates an SQLCipher-encrypted health database of eight per-device measurement
 * tables. Each table has an id, mac, mac_tok, a measured_at time and its own value columns. The
 * constructor gets the file location from prepareDbPath, which may first copy an existing database
 * into the DbPaths location, and then initialises GmCrypt and SqlCipherSupport. Both no-argument
 * getters ask SqlCipherSupport for a passphrase for that path and open the encrypted connection
 * with it. onCreate builds the full current schema, while onUpgrade adds only the tables, indexes
 * and column that an older version lacks.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.Context;

import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.SqlCipherSupport;
import cn.wildfirechat.remote.Dao.WalletDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 心率 + 健康数据 SQLite 数据表（SQLCipher 加密库）。
 * 包含：心率记录、步数记录、睡眠记录、血氧记录、血压记录、压力记录、HRV、体温等。
 *
 * <p>每张表都有 mac 与 mac_tok 两列；measured_at 用于排序/索引/查询。
 */
public class HeartRateDbHelper extends SQLiteOpenHelper implements WalletDb {

    /**
     * Used both for the DbPaths target file and to look up the legacy and internal source files in
     * prepareDbPath.
     */
    public static final String DB_NAME = "health.db";
    /**
     * A stored version below this triggers onUpgrade; its steps are gated by oldVersion, so a
     * version-1 database runs all three.
     */
    public static final int DB_VERSION = 4;

    // ── 心率表 ────────────────────────────────────────────────────
    public static final String TABLE_HEART_RATE = "heart_rate";
    /**
     * These column names are shared by all eight tables, except COL_HEART_RATE and COL_SYNCED,
     * which appear only in heart_rate.
     */
    public static final String COL_ID = "id";
    public static final String COL_MAC = "mac";
    public static final String COL_MAC_TOK = "mac_tok";
    public static final String COL_HEART_RATE = "heart_rate";
    public static final String COL_MEASURED_AT = "measured_at";
    /**
     * Defaults to 0 when an insert omits it, and it is indexed by idx_hr_synced.
     */
    public static final String COL_SYNCED = "synced";

    // ── 步数表（v2 新增）──────────────────────────────────────────
    public static final String TABLE_STEP_RECORD = "step_record";

    // ── 睡眠表（v2 新增）──────────────────────────────────────────
    public static final String TABLE_SLEEP_RECORD = "sleep_record";

    // ── 血氧表（v3 新增）──────────────────────────────────────────
    public static final String TABLE_BLOOD_OXYGEN = "blood_oxygen_record";

    // ── 血压表（v3 新增）──────────────────────────────────────────
    public static final String TABLE_BLOOD_PRESSURE = "blood_pressure_record";

    // ── 压力表（v3 新增）──────────────────────────────────────────
    public static final String TABLE_STRESS = "stress_record";

    // ── HRV 表（v3 新增）──────────────────────────────────────────
    public static final String TABLE_HRV = "hrv_record";

    // ── 体温表（v3 新增）──────────────────────────────────────────
    public static final String TABLE_TEMPERATURE = "temperature_record";

    // ── 建表语句 ──────────────────────────────────────────────────
    private static final String SQL_CREATE_HEART_RATE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HEART_RATE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + COL_HEART_RATE + " INTEGER, "
            + COL_MEASURED_AT + " INTEGER, "
            + COL_SYNCED + " INTEGER DEFAULT 0)";

    /**
     * IF NOT EXISTS lets onUpgrade run the same statements as onCreate without failing on a table
     * that is already there.
     */
    private static final String SQL_CREATE_STEP =
            "CREATE TABLE IF NOT EXISTS " + TABLE_STEP_RECORD + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + "steps INTEGER, "
            + "calories INTEGER, "
            + "distance INTEGER, "
            + COL_MEASURED_AT + " INTEGER)";

    private static final String SQL_CREATE_SLEEP =
            "CREATE TABLE IF NOT EXISTS " + TABLE_SLEEP_RECORD + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + "total_time INTEGER, "
            + "restful_time INTEGER, "
            + "light_time INTEGER, "
            + "sober_time INTEGER, "
            + "rem_time INTEGER, "
            + COL_MEASURED_AT + " INTEGER)";

    private static final String SQL_CREATE_BLOOD_OXYGEN =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BLOOD_OXYGEN + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + "spo2 INTEGER, "
            + COL_MEASURED_AT + " INTEGER)";

    private static final String SQL_CREATE_BLOOD_PRESSURE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_BLOOD_PRESSURE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + "sbp INTEGER, "
            + "dbp INTEGER, "
            + COL_MEASURED_AT + " INTEGER)";

    private static final String SQL_CREATE_STRESS =
            "CREATE TABLE IF NOT EXISTS " + TABLE_STRESS + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + "stress INTEGER, "
            + COL_MEASURED_AT + " INTEGER)";

    private static final String SQL_CREATE_HRV =
            "CREATE TABLE IF NOT EXISTS " + TABLE_HRV + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + "hrv INTEGER, "
            + COL_MEASURED_AT + " INTEGER)";

    /**
     * temperature is the only REAL value column; every other value column is INTEGER.
     */
    private static final String SQL_CREATE_TEMPERATURE =
            "CREATE TABLE IF NOT EXISTS " + TABLE_TEMPERATURE + " ("
            + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_MAC + " TEXT, "
            + COL_MAC_TOK + " TEXT, "
            + "temperature REAL, "
            + COL_MEASURED_AT + " INTEGER)";

    /**
     * This path is handed to SqlCipherSupport each time a connection is opened.
     */
    private final String mPath;
    private final Context mContext;

    /**
     * super receives the prepareDbPath result, so SQLiteOpenHelper opens exactly that file.
     */
    public HeartRateDbHelper(Context context) {
        super(context, prepareDbPath(context), null, DB_VERSION);
        mContext = context.getApplicationContext();
        // This second call finds the target present once the first copy succeeded, and then
        // returns the target path without copying.
        mPath = prepareDbPath(context);
        // Both helpers are initialised here in the constructor, before either database getter can
        // call SqlCipherSupport.
        GmCrypt.init(context);
        SqlCipherSupport.init(context);
    }

    /** 获取可写加密连接，口令由 SqlCipherSupport 准备。 */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // The passphrase is fetched on every call. The password overload opens the encrypted file,
        // and SQLiteOpenHelper runs onCreate or onUpgrade on that connection when needed.
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getWritableDatabase(pass);
    }

    /** 获取可读加密连接，口令由 SqlCipherSupport 准备。 */
    @Override
    public SQLiteDatabase getReadableDatabase() {
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getReadableDatabase(pass);
    }

    /** 返回数据库路径；目标文件不存在时从旧位置复制一份过来。 */
    public static String prepareDbPath(Context context) {
        String path = DbPaths.file(DB_NAME);
        try {
            File targetFile = new File(path);
            // Copying happens only when the target is missing. An existing target is returned as
            // is, even if source files also exist.
            if (!targetFile.exists()) {
                File sourceLegacy = new File(DbPaths.DIR, "../" + DB_NAME);
                File sourceInternal = context.getDatabasePath(DB_NAME);
                File sourceFile = null;
                // The legacy file, one directory above DbPaths.DIR, takes precedence over the
                // app's default database location.
                if (sourceLegacy.exists()) {
                    sourceFile = sourceLegacy;
                } else if (sourceInternal != null && sourceInternal.exists()) {
                    sourceFile = sourceInternal;
                }
                if (sourceFile != null) {
                    try (FileInputStream in = new FileInputStream(sourceFile);
                         FileOutputStream out = new FileOutputStream(targetFile)) {
                        byte[] buffer = new byte[8192];
                        int count;
                        // read returns -1 at end of stream, so the greater-than-zero test ends the
                        // loop at EOF.
                        while ((count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                        }
                        out.flush();
                    } catch (Throwable ignored) {
                    }
                    // Only the legacy source is removed, and only when byte lengths match. The
                    // internal-path copy is always kept. A failed copy comes out short and is
                    // removed, and the source is opened where it is until a later copy succeeds.
                    if (targetFile.length() != sourceFile.length()) {
                        // For example, a 1048576-byte legacy file whose copy stopped at 65536
                        // bytes gives unequal lengths, so the partial target is deleted and the
                        // source path is returned.
                        targetFile.delete();
                        return sourceFile.getAbsolutePath();
                    }
                    // sourceFile is the same File object as sourceLegacy only when the legacy
                    // branch chose it, so the internal source never reaches delete.
                    if (sourceFile.equals(sourceLegacy)) {
                        sourceFile.delete();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Any other failure above is ignored and the target path is returned.
        return path;
    }

    /**
     * Runs only for a brand-new file. It creates all eight tables and eleven indexes at the
     * current schema directly instead of replaying onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_HEART_RATE);
        db.execSQL(SQL_CREATE_STEP);
        db.execSQL(SQL_CREATE_SLEEP);
        db.execSQL(SQL_CREATE_BLOOD_OXYGEN);
        db.execSQL(SQL_CREATE_BLOOD_PRESSURE);
        db.execSQL(SQL_CREATE_STRESS);
        db.execSQL(SQL_CREATE_HRV);
        db.execSQL(SQL_CREATE_TEMPERATURE);

        // 索引
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_measured_at ON " + TABLE_HEART_RATE
                + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_synced ON " + TABLE_HEART_RATE
                + "(" + COL_SYNCED + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_step_measured_at ON " + TABLE_STEP_RECORD
                + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_sleep_measured_at ON " + TABLE_SLEEP_RECORD
                + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bo_measured_at ON " + TABLE_BLOOD_OXYGEN
                + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bp_measured_at ON " + TABLE_BLOOD_PRESSURE
                + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_stress_measured_at ON " + TABLE_STRESS
                + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_measured_at ON " + TABLE_HRV
                + "(" + COL_MEASURED_AT + ")");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_temp_measured_at ON " + TABLE_TEMPERATURE
                + "(" + COL_MEASURED_AT + ")");
        // mac_tok 索引
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_mac_tok ON " + TABLE_HEART_RATE
                + "(" + COL_MAC_TOK + ")");
        // Only heart_rate and blood_oxygen_record get a mac_tok index. The version-4 upgrade
        // creates the same two, so new and upgraded databases end with matching indexes.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_bo_mac_tok ON " + TABLE_BLOOD_OXYGEN
                + "(" + COL_MAC_TOK + ")");
    }

    /**
     * The blocks are cumulative rather than else-if, so upgrading from 1 to 4 runs all three in
     * order. heart_rate and its indexes are never created here, so they must already exist in any
     * database being upgraded.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            db.execSQL(SQL_CREATE_STEP);
            db.execSQL(SQL_CREATE_SLEEP);
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_step_measured_at ON "
                    + TABLE_STEP_RECORD + "(" + COL_MEASURED_AT + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_sleep_measured_at ON "
                    + TABLE_SLEEP_RECORD + "(" + COL_MEASURED_AT + ")");
        }
        if (oldVersion < 3) {
            db.execSQL(SQL_CREATE_BLOOD_OXYGEN);
            db.execSQL(SQL_CREATE_BLOOD_PRESSURE);
            db.execSQL(SQL_CREATE_STRESS);
            db.execSQL(SQL_CREATE_HRV);
            db.execSQL(SQL_CREATE_TEMPERATURE);
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_bo_measured_at ON "
                    + TABLE_BLOOD_OXYGEN + "(" + COL_MEASURED_AT + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_bp_measured_at ON "
                    + TABLE_BLOOD_PRESSURE + "(" + COL_MEASURED_AT + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_stress_measured_at ON "
                    + TABLE_STRESS + "(" + COL_MEASURED_AT + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hrv_measured_at ON "
                    + TABLE_HRV + "(" + COL_MEASURED_AT + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_temp_measured_at ON "
                    + TABLE_TEMPERATURE + "(" + COL_MEASURED_AT + ")");
        }
        // Tables just created by the blocks above already have mac_tok from the current CREATE
        // statements, so their ALTER throws and is ignored. For example, going from 1 to 4,
        // step_record's ALTER fails, while a heart_rate without the column gains it.
        if (oldVersion < 4) {
            // v4: 各表添加 mac_tok 列
            addMacTokenColumn(db, TABLE_HEART_RATE);
            addMacTokenColumn(db, TABLE_STEP_RECORD);
            addMacTokenColumn(db, TABLE_SLEEP_RECORD);
            addMacTokenColumn(db, TABLE_BLOOD_OXYGEN);
            addMacTokenColumn(db, TABLE_BLOOD_PRESSURE);
            addMacTokenColumn(db, TABLE_STRESS);
            addMacTokenColumn(db, TABLE_HRV);
            addMacTokenColumn(db, TABLE_TEMPERATURE);
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_hr_mac_tok ON " + TABLE_HEART_RATE
                    + "(" + COL_MAC_TOK + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_bo_mac_tok ON " + TABLE_BLOOD_OXYGEN
                    + "(" + COL_MAC_TOK + ")");
        }
    }

    /**
     * Every Throwable is swallowed, including one for a missing table, so the upgrade continues
     * with the next table.
     */
    private static void addMacTokenColumn(SQLiteDatabase db, String table) {
        try {
            db.execSQL("ALTER TABLE " + table + " ADD COLUMN mac_tok TEXT");
        } catch (Throwable ignored) {
            // 列已存在等情况下忽略
        }
    }
}
