/*
 * Stores one activity record per type per day in a SQLCipher database, encrypting steps, distance,
 * calories, carbon, mac and optional coordinates with GmCrypt. type, recordDay and timestamp stay
 * plain so the UNIQUE constraint and the ordering can use them. upsert derives recordDay from the
 * timestamp and relies on that constraint with CONFLICT_REPLACE, keeping earlier coordinates when
 * none are given. getAll decrypts every row with 0 as the fallback.
 */
package cn.wildfirechat.remote.Dao;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class CarbonDB extends SQLiteOpenHelper implements WalletDb {

    public static final String TABLE_RECORDS = "carbonRecord";
    public static final String COL_ID        = "id";
    public static final String COL_TYPE      = "type";
    public static final String COL_STEPS     = "steps";
    public static final String COL_DISTANCE  = "distance";
    public static final String COL_CALORIES  = "calories";
    public static final String COL_CARBON    = "carbon";
    public static final String COL_RECORD_DAY= "recordDay";
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_MAC       = "mac";
    public static final String COL_MAC_TOK   = "mac_tok";
    public static final String COL_LAT       = "lat";
    public static final String COL_LNG       = "lng";

    /** 每步平均 0.7 米 —— 估算步行距离。 */
    public static final double STEP_METERS       = 0.7;
    /** 减碳系数：0.2 kg CO₂/km。 */
    public static final double WALK_KG_PER_KM    = 0.2;

    private static final String DB_NAME    = "carbonrecord.db";
    private static final int    DB_VERSION = 3;

    private final android.content.Context mContext;
    private final String mPath;

    public CarbonDB(android.content.Context context) {
        super(context, DbPaths.file(DB_NAME), null, DB_VERSION);
        mContext = context.getApplicationContext();
        mPath = DbPaths.file(DB_NAME);
        GmCrypt.init(context);
        SqlCipherSupport.init(context);
    }

    @Override public SQLiteDatabase getWritableDatabase() {
        // Both getters fetch the passphrase from SqlCipherSupport and open through SQLCipher's
        // passphrase overload.
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getWritableDatabase(pass);
    }

    @Override public SQLiteDatabase getReadableDatabase() {
        String pass = SqlCipherSupport.prepareOrThrow(mContext, mPath);
        return super.getReadableDatabase(pass);
    }

    /**
     * The numeric columns receive GmCrypt's String output, so getAll reads them with getString and
     * decodes them. UNIQUE(type, recordDay) is what turns CONFLICT_REPLACE inserts into per-day
     * upserts.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_RECORDS + " ("
            + COL_ID        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_TYPE      + " TEXT, "
            + COL_STEPS     + " INTEGER, "
            + COL_DISTANCE  + " REAL, "
            + COL_CALORIES  + " REAL, "
            + COL_CARBON    + " REAL, "
            + COL_RECORD_DAY+ " TEXT, "
            + COL_TIMESTAMP + " INTEGER, "
            + COL_MAC       + " TEXT, "
            + COL_MAC_TOK   + " TEXT, "
            + COL_LAT       + " TEXT, "
            + COL_LNG       + " TEXT, "
            + "UNIQUE(" + COL_TYPE + ", " + COL_RECORD_DAY + ")"
            + ")";

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Each ALTER is guarded on its own and its error ignored, so a column that already exists does
     * not stop the rest; a version 1 file gains mac_tok, lat and lng.
     */
    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion < 2) {
            try { db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COL_MAC_TOK + " TEXT"); }
            catch (Throwable ignored) {}
        }
        if (oldVersion < 3) {
            try { db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COL_LAT + " TEXT"); }
            catch (Throwable ignored) {}
            try { db.execSQL("ALTER TABLE " + TABLE_RECORDS + " ADD COLUMN " + COL_LNG + " TEXT"); }
            catch (Throwable ignored) {}
        }
    }

    // 按日期生成 recordDay 键（yyyy-MM-dd）
    public static String dayKey(long ts) {
        // Formats in the default time zone, so the day boundary is local midnight; e.g. timestamp
        // 0 gives 1970-01-01 under UTC+8.
        return new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA)
                .format(new java.util.Date(ts));
    }

    /**
     * 根据步数/距离估算碳当量（kg）。两者都缺时返回 0。
     */
    public static double calcWalkCarbon(double distanceMeters, int steps) {
        // A positive distance wins; otherwise steps × 0.7 m is used. Example: 0 m and 10000 steps
        // give 7 km, so 0.2 × 7 = 1.4 kg; 3000 m gives 0.6 kg whatever the steps.
        double km = distanceMeters > 0 ? distanceMeters / 1000.0 : steps * STEP_METERS / 1000.0;
        return WALK_KG_PER_KM * km;
    }

    /** 写入步行记录。
     *  DB 约束 UNIQUE(type, recordDay)，同一天同 type UPSERT 覆盖。 */
    public long upsertWalk(long timestamp, String mac,
                           int steps, double distanceMeters, double calories) {
        // Passing 0, 0 means no coordinates, so the day's stored position is kept.
        return upsertWalk(timestamp, mac, steps, distanceMeters, calories, 0, 0);
    }

    public long upsertWalk(long timestamp, String mac,
                           int steps, double distanceMeters, double calories,
                           double lat, double lng) {
        double carbon = calcWalkCarbon(distanceMeters, steps);
        return upsert("walk", timestamp, mac, steps, distanceMeters, calories, carbon,
                lat, lng);
    }

    /** 通用 UPSERT。 */
    public long upsert(String type, long timestamp, String mac,
                       int steps, double distanceMeters, double calories,
                       double carbon) {
        return upsert(type, timestamp, mac, steps, distanceMeters, calories, carbon, 0, 0);
    }

    public long upsert(String type, long timestamp, String mac,
                       int steps, double distanceMeters, double calories,
                       double carbon, double lat, double lng) {
        // The database is opened before encrypting, so every early return must close it.
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(COL_TYPE, type);
        String stepsEnc      = GmCrypt.encInt(steps);
        String distanceEnc   = GmCrypt.encDouble(distanceMeters);
        String caloriesEnc   = GmCrypt.encDouble(calories);
        String carbonEnc     = GmCrypt.encDouble(carbon);
        String macSafe       = mac == null ? "" : mac;
        String macEnc        = GmCrypt.enc(macSafe);
        String macTok        = GmCrypt.eqToken("mac", macSafe);
        String latEnc        = null;
        String lngEnc        = null;
        // Exactly 0, 0 counts as no coordinates; only a pair with either part non-zero is
        // encrypted.
        if (lat != 0 || lng != 0) {
            latEnc = GmCrypt.encDouble(lat);
            lngEnc = GmCrypt.encDouble(lng);
        }
        // Any failed encryption of a required field rejects the whole write with -1 and stores
        // nothing.
        if (stepsEnc == null || distanceEnc == null || caloriesEnc == null
                || carbonEnc == null || macEnc == null || macTok == null) {
            GmCrypt.onWriteRejected("CarbonDB.upsert");
            db.close();
            return -1;
        }
        // 非零坐标任一加密失败 → 丢弃本次坐标，避免只写入一半
        if ((latEnc == null || lngEnc == null) && (lat != 0 || lng != 0)) {
            // Both coordinates are dropped together so a row never gets one new coordinate beside
            // one old or null one.
            latEnc = null;
            lngEnc = null;
        }
        // 未传坐标或坐标加密失败 → 保留同天已有坐标，避免覆盖为 null
        if (latEnc == null) {
            // Copies the stored lat and lng ciphertext for this type and day unchanged; when there
            // is no such row or the query fails, both are written as NULL.
            try {
                Cursor oc = db.rawQuery("SELECT " + COL_LAT + ", " + COL_LNG + " FROM " + TABLE_RECORDS
                                + " WHERE " + COL_TYPE + "=? AND " + COL_RECORD_DAY + "=? LIMIT 1",
                        new String[]{type, dayKey(timestamp)});
                if (oc.moveToNext()) {
                    latEnc = oc.getString(0);
                    lngEnc = oc.getString(1);
                }
                oc.close();
            } catch (Throwable ignored) {}
        }
        v.put(COL_STEPS,   stepsEnc);
        v.put(COL_DISTANCE, distanceEnc);
        v.put(COL_CALORIES, caloriesEnc);
        v.put(COL_CARBON,  carbonEnc);
        // recordDay comes from the timestamp, so two writes of the same type on the same local day
        // collide; e.g. at 09:00 and 21:00, the second write replaces the first.
        v.put(COL_RECORD_DAY, dayKey(timestamp));
        v.put(COL_TIMESTAMP,  timestamp);
        v.put(COL_MAC, macEnc);
        v.put(COL_MAC_TOK, macTok);
        if (latEnc == null) v.putNull(COL_LAT); else v.put(COL_LAT, latEnc);
        if (lngEnc == null) v.putNull(COL_LNG); else v.put(COL_LNG, lngEnc);
        // CONFLICT_REPLACE deletes the row that clashes on type and day and inserts a new one with
        // a new AUTOINCREMENT id; the return is that id, or -1 on failure.
        long id = db.insertWithOnConflict(TABLE_RECORDS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
        return id;
    }

    /**
     * Returns the number of rows removed, 0 when no row has that id.
     */
    public int deleteById(long id) {
        SQLiteDatabase db = getWritableDatabase();
        int n = db.delete(TABLE_RECORDS, COL_ID + "=?", new String[]{ String.valueOf(id) });
        db.close();
        return n;
    }

    public List<Carbon> getAll() {
        SQLiteDatabase db = getReadableDatabase();
        List<Carbon> list = new ArrayList<>();
        // yyyy-MM-dd sorts as text in date order, so the newest day comes first; with one row per
        // type per day, the timestamp order only separates types.
        Cursor c = db.rawQuery("SELECT * FROM " + TABLE_RECORDS +
                " ORDER BY " + COL_RECORD_DAY + " DESC, " + COL_TIMESTAMP + " DESC", null);
        while (c.moveToNext()) {
            Carbon r = new Carbon();
            r.id        = c.getLong(c.getColumnIndexOrThrow(COL_ID));
            r.type      = c.getString(c.getColumnIndexOrThrow(COL_TYPE));
            // The second argument is the fallback passed to GmCrypt, so a value that cannot be
            // decoded reads as 0.
            r.steps     = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow(COL_STEPS)), 0);
            r.distance  = GmCrypt.decDouble(c.getString(c.getColumnIndexOrThrow(COL_DISTANCE)), 0);
            r.calories  = GmCrypt.decDouble(c.getString(c.getColumnIndexOrThrow(COL_CALORIES)), 0);
            r.carbon    = GmCrypt.decDouble(c.getString(c.getColumnIndexOrThrow(COL_CARBON)),  0);
            r.recordDay = c.getString(c.getColumnIndexOrThrow(COL_RECORD_DAY));
            r.timestamp = c.getLong(c.getColumnIndexOrThrow(COL_TIMESTAMP));
            r.mac       = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow(COL_MAC)));
            // getColumnIndex returns -1 for a missing column, and a NULL or undecodable coordinate
            // falls back to 0, so 0 means no stored position.
            int iLat = c.getColumnIndex(COL_LAT);
            int iLng = c.getColumnIndex(COL_LNG);
            r.lat = iLat >= 0 ? GmCrypt.decDouble(c.getString(iLat), 0) : 0;
            r.lng = iLng >= 0 ? GmCrypt.decDouble(c.getString(iLng), 0) : 0;
            list.add(r);
        }
        c.close();
        db.close();
        return list;
    }

    /**
     * Decrypted view of one row; lat and lng of 0 mean no position was stored.
     */
    public static class Carbon {
        public long   id;
        public String type;
        public int    steps;
        public double distance;
        public double calories;
        public double carbon;
        public String recordDay;
        public long   timestamp;
        public String mac;
        public double lat;
        public double lng;
    }
}
