/*
 * Stores wearable health readings (heart rate, steps, sleep, blood oxygen, blood pressure, stress,
 * HRV, temperature) in a SQLCipher database through HeartRateDbHelper, and reads them back as
 * records and JSON. Every write puts the device mac and each measured value through GmCrypt before
 * storage; measured_at stays a plain millisecond integer, which is why every filter, sort and
 * delete keys on it. Reads decode each row with GmCrypt and fall back to 0 when a value cannot be
 * decoded. The JSON methods build on the list and range queries: chart methods group range rows
 * into minute or day buckets, and the management and analysis methods join several lists.
 * GmCrypt.init in the constructor runs before any read or write.
 */
package com.garrilor.nfcreadandwritedemo.db;

import android.content.ContentValues;
import android.content.Context;

import cn.wildfirechat.remote.Dao.GmCrypt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 心率等健康记录的数据读写门面；各列按 GmCrypt 加密后存储，measured_at 以毫秒整数存储。
 */
public class HeartRateRepository {

    /**
     * Row cap for the plain list queries when the caller passes limit <= 0. The range queries that
     * feed the charts use 5000 instead.
     */
    private static final int DEFAULT_LIMIT = 500;
    /**
     * The one helper behind all database handles here. Each method opens its own readable or
     * writable handle from it and does not keep that handle between calls.
     */
    private final HeartRateDbHelper mHelper;

    public HeartRateRepository(Context context) {
        // 初始化加密辅助类
        GmCrypt.init(context);
        // The helper gets the application context, so it does not hold on to whatever
        // shorter-lived context the caller passed in.
        mHelper = new HeartRateDbHelper(context.getApplicationContext());
    }

    /**
     * 加密写入 mac 列及其等值查询 token（mac_tok）；null 按空串处理。
     * 加密失败返回 false（调用方跳过整行写入）。
     */
    private static boolean putMac(ContentValues cv, String plain, String where) {
        // A null mac is turned into "" for both the stored value and the token. So null and ""
        // give the same mac_tok, and the duplicate check treats them as one device.
        String v = GmCrypt.enc(plain == null ? "" : plain);
        String tok = GmCrypt.eqToken("mac", plain == null ? "" : plain);
        // Both outputs must succeed. If either is null, the rejection is reported under the
        // caller's label, and nothing has been put into cv yet, so the caller can drop the whole
        // ContentValues.
        if (v == null || tok == null) { GmCrypt.onWriteRejected(where); return false; }
        cv.put("mac", v);
        cv.put("mac_tok", tok);
        return true;
    }

    /** 加密字符串列（不写 token）；加密失败返回 false（调用方跳过整行写入）。 */
    private static boolean putStr(ContentValues cv, String col, String plain, String where) {
        // Unlike putMac, plain is passed to GmCrypt.enc unchanged, with no null-to-empty mapping
        // and no token.
        String v = GmCrypt.enc(plain);
        if (v == null) { GmCrypt.onWriteRejected(where); return false; }
        cv.put(col, v);
        return true;
    }
    /** 加密整型列；加密失败返回 false（调用方跳过整行写入）。 */
    private static boolean putInt(ContentValues cv, String col, int num, String where) {
        // The number is stored as the string GmCrypt returns, not as an SQL integer. So SQL here
        // never compares or sorts these columns; range work is done on measured_at, and value
        // filtering happens in Java after decoding.
        String v = GmCrypt.encInt(num);
        if (v == null) { GmCrypt.onWriteRejected(where); return false; }
        cv.put(col, v);
        return true;
    }
    /** 加密浮点列；加密失败返回 false（调用方跳过整行写入）。 */
    private static boolean putDbl(ContentValues cv, String col, double num, String where) {
        // Same pattern as putInt, for fractional values; insertTemperature passes its float in,
        // where it is widened to double.
        String v = GmCrypt.encDouble(num);
        if (v == null) { GmCrypt.onWriteRejected(where); return false; }
        cv.put(col, v);
        return true;
    }

    /**
     * 集中去重判重：同设备 + 同毫秒时间戳只落一条。
     * 先用 mac_tok=? + measured_at=? 判新 schema 命中；若未命中再对同 measured_at 的
     * legacy 行（mac_tok IS NULL）解密 mac 比对。
     * 只解密同 measured_at 的少量候选行，不全表枚举。
     *
     * @param db  调用方已拿到的可写句柄（避免重复 getWritableDatabase）
     * @param tbl 目标表
     * @param macTok 当前写入行的 {@code mac_tok} 值
     * @param measuredAt 测量时间（ms）
     * @return 命中返回 id；未命中返回 -1
     */
    private static long findExistingId(SQLiteDatabase db, String tbl, String macTok, long measuredAt) {
        // measured_at is bound as a string argument. The comparison still matches the integer
        // column because SQLite applies the column's numeric affinity to the bound text.
        String ts = String.valueOf(measuredAt);
        // 1) 新 schema 命中：mac_tok + measured_at
        Cursor c = db.query(tbl, new String[]{"id"}, "mac_tok = ? AND measured_at = ?",
                new String[]{macTok, ts}, null, null, null, "1");
        try {
            // The first query is capped at one row. Any match with the same token and timestamp is
            // enough to call the write a duplicate.
            if (c.moveToFirst()) { return c.getLong(0); }
        } finally { c.close(); }
        // 2) legacy 兼容：mac_tok IS NULL 但 measured_at 同 → 解密 mac 比对
        Cursor legacy = db.query(tbl, new String[]{"id", "mac"},
                "mac_tok IS NULL AND measured_at = ?",
                new String[]{ts}, null, null, null, null);
        // Rows with a NULL mac_tok have no token to match in SQL. Only rows sharing this exact
        // measured_at are fetched, so the number of GmCrypt.dec calls stays small.
        try {
            while (legacy.moveToNext()) {
                // A row whose mac cannot be decoded gives null and is skipped, not treated as a
                // match.
                String dec = GmCrypt.dec(legacy.getString(1));
                // The token is rebuilt from the decoded mac and compared with the incoming one.
                // The comparison is done in token form, so the caller never needs the plain mac
                // here.
                if (dec != null && macTok.equals(GmCrypt.eqToken("mac", dec))) {
                    return legacy.getLong(0);
                }
            }
        } finally { legacy.close(); }
        // The -1 means "no match". It never clashes with a real id, because the callers only treat
        // dup >= 0 as a hit.
        return -1;
    }

    /**
     * Writes one row with no duplicate check. Returns the new row id, or -1 if encoding failed or
     * SQLiteDatabase.insert reported an error, so callers cannot tell the two apart.
     */
    public long insertHeartRate(String mac, int heartRate, long measuredAt) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (!putMac(cv, mac, "insertHeartRate")) return -1;
        if (!putInt(cv, "heart_rate", heartRate, "insertHeartRate")) return -1;
        cv.put("measured_at", measuredAt);
        // Only heart_rate rows carry a synced flag. Every new row starts unsynced, so
        // queryUnsynced and countUnsynced pick it up until markSynced flips it to 1.
        cv.put("synced", 0);
        return db.insert("heart_rate", null, cv);
    }

    public long insertHeartRate(String mac, int heartRate) {
        // Uses the wall clock at call time as measured_at, so two calls within the same
        // millisecond get the same timestamp.
        return insertHeartRate(mac, heartRate, System.currentTimeMillis());
    }

    /**
     * 幂等写心率：同设备 + 同 measuredAt 只落一条（见 {@link #findExistingId}）。
     */
    public long insertHeartRateIfNotExists(String mac, int heartRate, long measuredAt) {
        // Every value is encoded before the database is opened or searched, so an encoding failure
        // returns -1 without running any query.
        String macEnc = GmCrypt.enc(mac == null ? "" : mac);
        String macTok = GmCrypt.eqToken("mac", mac == null ? "" : mac);
        String heartRateEnc = GmCrypt.encInt(heartRate);
        if (macEnc == null || macTok == null || heartRateEnc == null) {
            GmCrypt.onWriteRejected("insertHeartRateIfNotExists");
            return -1;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // The same writable handle is used for the check and the insert. The two steps are not
        // wrapped in a transaction.
        long dup = findExistingId(db, "heart_rate", macTok, measuredAt);
        // On a hit the existing id comes back and the stored heart rate is left as it was, even if
        // the new heartRate differs. Example: writing 72 then 80 at the same mac and millisecond
        // keeps 72 and returns the first id both times.
        if (dup >= 0) return dup;
        ContentValues cv = new ContentValues();
        cv.put("mac", macEnc);
        cv.put("mac_tok", macTok);
        cv.put("heart_rate", heartRateEnc);
        cv.put("measured_at", measuredAt);
        cv.put("synced", 0);
        // Puts the values encoded above straight into cv instead of calling putMac or putInt
        // again, so the token used in the check is the same one stored.
        return db.insert("heart_rate", null, cv);
    }

    /** 返回未同步的心率记录，按 measured_at 升序。 */
    public List<HrRecord> queryUnsynced(int limit) {
        List<HrRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Oldest first, so an upload loop that sends a batch and then calls markSynced on those
        // ids works through the backlog in time order. Example: limit 0 returns up to 500 rows.
        Cursor c = db.query("heart_rate", null,
                "synced = 0", null, null, null,
                "measured_at ASC",
                String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                result.add(cursorToHr(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /** 当前未同步的心率记录总数。 */
    public int countUnsynced() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Counts across the whole table with no limit. It can therefore be larger than the size of
        // any single queryUnsynced batch.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM heart_rate WHERE synced = 0", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void markSynced(List<Long> ids) {
        // A null or empty list returns before any SQL runs, so "IN ()" is never built.
        if (ids == null || ids.isEmpty()) return;
        // Builds a comma-separated id list. For example, ids [3, 7, 9] give "3,7,9", and the
        // statement becomes UPDATE heart_rate SET synced = 1 WHERE id IN (3,7,9).
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(ids.get(i));
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Ids with no matching row are simply not updated; the statement reports nothing back to
        // the caller.
        db.execSQL("UPDATE heart_rate SET synced = 1 WHERE id IN (" + sb + ")");
    }

    public List<HrRecord> queryHeartRates(int limit) {
        List<HrRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Newest first, unlike the range query. The management and analysis JSON methods therefore
        // list the most recent readings at the top.
        Cursor c = db.query("heart_rate", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                result.add(cursorToHr(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countHeartRate() {
        return countTable("heart_rate");
    }

    /**
     * 时间区间内的心率记录（用于折线图，聚合在 {@link #toHrChartJson} 中完成）。
     *
     * @param fromMs 含
     * @param toMs 不含
     */
    public List<HrRecord> queryHeartRatesBetween(long fromMs, long toMs, int limit) {
        List<HrRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Half-open range [fromMs, toMs). A reading exactly at toMs falls into the next range, so
        // back-to-back ranges never count a row twice.
        Cursor c = db.query("heart_rate", null,
                "measured_at >= ? AND measured_at < ?",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)},
                null, null, "measured_at ASC",
                String.valueOf(limit > 0 ? limit : 5000));
        try {
            while (c.moveToNext()) {
                result.add(cursorToHr(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Shared by every heart-rate query. It looks columns up by name, so it works with the
     * full-column (null projection) cursors used here and throws if a column is missing.
     */
    private HrRecord cursorToHr(Cursor c) {
        HrRecord r = new HrRecord();
        r.id = c.getLong(c.getColumnIndexOrThrow("id"));
        // mac is whatever GmCrypt.dec returns, with no default supplied, unlike the numeric
        // columns.
        r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
        // A heart rate that cannot be decoded becomes 0. The chart aggregators then drop it
        // through their hr <= 0 filter.
        r.heartRate = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("heart_rate")), 0);
        r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
        // Only a stored 1 counts as synced; any other value reads as false.
        r.synced = c.getInt(c.getColumnIndexOrThrow("synced")) == 1;
        return r;
    }

    // ==================== 步数记录 ====================

    public long insertStep(String mac, int steps, int calories, int distance, long measuredAt) {
        // Step, sleep and the other plain insert methods also write mac_tok through putMac, even
        // though they do no duplicate check themselves.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (!putMac(cv, mac, "insertStep")) return -1;
        if (!putInt(cv, "steps", steps, "insertStep")) return -1;
        if (!putInt(cv, "calories", calories, "insertStep")) return -1;
        if (!putInt(cv, "distance", distance, "insertStep")) return -1;
        cv.put("measured_at", measuredAt);
        // step_record gets no synced column value here; only heart_rate takes part in the
        // unsynced/markSynced flow.
        return db.insert("step_record", null, cv);
    }

    public long insertStep(String mac, int steps, int calories, int distance) {
        return insertStep(mac, steps, calories, distance, System.currentTimeMillis());
    }

    public List<StepRecord> querySteps(int limit) {
        List<StepRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Each StepRecord is built inline. An undecodable steps, calories or distance value reads
        // as 0 on its own, without dropping the row.
        Cursor c = db.query("step_record", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                StepRecord r = new StepRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.steps = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("steps")), 0);
                r.calories = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("calories")), 0);
                r.distance = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("distance")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countStep() {
        return countTable("step_record");
    }

    // ==================== 睡眠记录 ====================

    public long insertSleep(String mac, int totalTime, int restfulTime, int lightTime, int soberTime, int remTime, long measuredAt) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Each of the six puts can fail on its own. The first failure returns -1, and the later
        // fields are never encoded.
        if (!putMac(cv, mac, "insertSleep")) return -1;
        if (!putInt(cv, "total_time", totalTime, "insertSleep")) return -1;
        if (!putInt(cv, "restful_time", restfulTime, "insertSleep")) return -1;
        if (!putInt(cv, "light_time", lightTime, "insertSleep")) return -1;
        if (!putInt(cv, "sober_time", soberTime, "insertSleep")) return -1;
        if (!putInt(cv, "rem_time", remTime, "insertSleep")) return -1;
        cv.put("measured_at", measuredAt);
        return db.insert("sleep_record", null, cv);
    }

    public long insertSleep(String mac, int totalTime, int restfulTime, int lightTime, int soberTime, int remTime) {
        return insertSleep(mac, totalTime, restfulTime, lightTime, soberTime, remTime, System.currentTimeMillis());
    }

    public List<SleepRecord> querySleeps(int limit) {
        List<SleepRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Sleep rows are newest first by measured_at, so one sleep summary per row is ordered by
        // when it was recorded.
        Cursor c = db.query("sleep_record", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                SleepRecord r = new SleepRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.totalTime = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("total_time")), 0);
                r.restfulTime = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("restful_time")), 0);
                r.lightTime = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("light_time")), 0);
                r.soberTime = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("sober_time")), 0);
                r.remTime = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("rem_time")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countSleep() {
        return countTable("sleep_record");
    }

    // ==================== 血氧记录 ====================

    public long insertBloodOxygen(String mac, int spo2, long measuredAt) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (!putMac(cv, mac, "insertBloodOxygen")) return -1;
        if (!putInt(cv, "spo2", spo2, "insertBloodOxygen")) return -1;
        cv.put("measured_at", measuredAt);
        return db.insert("blood_oxygen_record", null, cv);
    }

    public long insertBloodOxygen(String mac, int spo2) {
        return insertBloodOxygen(mac, spo2, System.currentTimeMillis());
    }

    /**
     * 幂等版本：按 mac_tok + measured_at 判重，命中则返回已有 id，不写入。
     */
    public long insertBloodOxygenIfNotExists(String mac, int spo2, long measuredAt) {
        // Same flow as insertHeartRateIfNotExists: encode everything first, then search
        // blood_oxygen_record by token and millisecond, and keep the existing row on a hit.
        String macEnc = GmCrypt.enc(mac == null ? "" : mac);
        String macTok = GmCrypt.eqToken("mac", mac == null ? "" : mac);
        String spo2Enc = GmCrypt.encInt(spo2);
        if (macEnc == null || macTok == null || spo2Enc == null) {
            GmCrypt.onWriteRejected("insertBloodOxygenIfNotExists");
            return -1;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        long dup = findExistingId(db, "blood_oxygen_record", macTok, measuredAt);
        // A hit returns the stored id and leaves the earlier spo2 value in place.
        if (dup >= 0) return dup;
        ContentValues cv = new ContentValues();
        cv.put("mac", macEnc);
        cv.put("mac_tok", macTok);
        cv.put("spo2", spo2Enc);
        cv.put("measured_at", measuredAt);
        return db.insert("blood_oxygen_record", null, cv);
    }

    public List<BoRecord> queryBloodOxygens(int limit) {
        List<BoRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Undecodable spo2 reads as 0. aggregateBoByMinute later drops it, since it only keeps
        // 1..100.
        Cursor c = db.query("blood_oxygen_record", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                BoRecord r = new BoRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.spo2 = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("spo2")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countBloodOxygen() {
        return countTable("blood_oxygen_record");
    }

    /**
     * 时间区间内的血氧记录（用于折线图按每分钟聚合）。
     *
     * @param fromMs 含
     * @param toMs   不含
     */
    public List<BoRecord> queryBloodOxygensBetween(long fromMs, long toMs, int limit) {
        List<BoRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // Same half-open [fromMs, toMs) window and 5000-row fallback as the heart-rate range
        // query, in ascending order for bucket building.
        Cursor c = db.query("blood_oxygen_record", null,
                "measured_at >= ? AND measured_at < ?",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)},
                null, null, "measured_at ASC",
                String.valueOf(limit > 0 ? limit : 5000));
        try {
            while (c.moveToNext()) {
                BoRecord r = new BoRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.spo2 = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("spo2")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * 按每分钟聚合血氧记录，返回与心率图表风格一致的 JSON（buckets: t/avg/min/max/count）。
     * 无数据时在 buckets 给空数组；前端可据此显示空态。
     */
    public JSONObject toBoChartJson(long fromMs, long toMs) {
        JSONObject out = new JSONObject();
        try {
            // from, to and bucket are written before the query runs. If anything later throws, the
            // caller still gets these keys but no buckets key.
            out.put("from", fromMs);
            out.put("to", toMs);
            out.put("bucket", "minute");
            // The row cap is fixed at 5000. A window with more readings is cut to its earliest
            // 5000, so later minutes in that window get no buckets.
            List<BoRecord> rows = queryBloodOxygensBetween(fromMs, toMs, 5000);
            JSONArray buckets = aggregateBoByMinute(rows);
            out.put("buckets", buckets);
        } catch (Exception e) {
            android.util.Log.e("HeartRateRepository", "toBoChartJson 失败: " + e, e);
        }
        return out;
    }

    private JSONArray aggregateBoByMinute(List<BoRecord> rows) {
        Map<Long, long[]> map = new LinkedHashMap<>();
        for (BoRecord r : rows) {
            if (r == null) continue;
            int v = r.spo2;
            // Zero is dropped here, so a row whose spo2 failed to decode (read as 0) never lowers
            // a bucket's minimum.
            if (v <= 0 || v > 100) continue; // 过滤明显不合理值
            // Integer division rounds down to the start of the minute. For example, 125_000 ms
            // gives 125_000 / 60_000 = 2, times 60_000 = 120_000.
            long bucketT = r.measuredAt / 60_000L * 60_000L;
            long[] agg = map.get(bucketT);
            if (agg == null) {
                // min starts at Integer.MAX_VALUE and max at 0, so the first value always replaces
                // both. Each array holds min, max, sum, count.
                agg = new long[]{Integer.MAX_VALUE, 0, 0, 0}; // min, max, sum, count
                map.put(bucketT, agg);
            }
            if (v < agg[0]) agg[0] = v;
            if (v > agg[1]) agg[1] = v;
            agg[2] += v;
            agg[3] += 1;
        }
        // Reuses the single-value bucket serializer that the heart-rate and stress charts also
        // use, so all three charts share the t/avg/min/max/count shape.
        return toBucketJsonArray(map);
    }

    /**
     * Plain holder filled by the blood-oxygen queries. mac and spo2 are already decoded;
     * measuredAt is milliseconds.
     */
    public static class BoRecord {
        public long id;
        public String mac;
        public int spo2;
        public long measuredAt;
    }

    // ==================== 血压记录 ====================

    public long insertBloodPressure(String mac, int sbp, int dbp, long measuredAt) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Systolic and diastolic are stored as separate encoded columns. Either one failing aborts
        // the insert with -1.
        if (!putMac(cv, mac, "insertBloodPressure")) return -1;
        if (!putInt(cv, "sbp", sbp, "insertBloodPressure")) return -1;
        if (!putInt(cv, "dbp", dbp, "insertBloodPressure")) return -1;
        cv.put("measured_at", measuredAt);
        return db.insert("blood_pressure_record", null, cv);
    }

    public long insertBloodPressure(String mac, int sbp, int dbp) {
        return insertBloodPressure(mac, sbp, dbp, System.currentTimeMillis());
    }

    public List<BpRecord> queryBloodPressures(int limit) {
        List<BpRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query("blood_pressure_record", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                BpRecord r = new BpRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.sbp = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("sbp")), 0);
                r.dbp = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("dbp")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countBloodPressure() {
        return countTable("blood_pressure_record");
    }

    /**
     * 时间区间内的血压记录（用于折线图按每分钟聚合）。
     *
     * @param fromMs 含
     * @param toMs   不含
     */
    public List<BpRecord> queryBloodPressuresBetween(long fromMs, long toMs, int limit) {
        List<BpRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query("blood_pressure_record", null,
                "measured_at >= ? AND measured_at < ?",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)},
                null, null, "measured_at ASC",
                String.valueOf(limit > 0 ? limit : 5000));
        try {
            while (c.moveToNext()) {
                BpRecord r = new BpRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.sbp = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("sbp")), 0);
                r.dbp = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("dbp")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * 按每分钟聚合血压记录（avgSbp/avgDbp/avgMap/minSbp/maxSbp/minDbp/maxDbp/count）。
     */
    public JSONObject toBpChartJson(long fromMs, long toMs) {
        JSONObject out = new JSONObject();
        try {
            out.put("from", fromMs);
            out.put("to", toMs);
            out.put("bucket", "minute");
            List<BpRecord> rows = queryBloodPressuresBetween(fromMs, toMs, 5000);
            JSONArray buckets = aggregateBpByMinute(rows);
            out.put("buckets", buckets);
        } catch (Exception e) {
            android.util.Log.e("HeartRateRepository", "toBpChartJson 失败: " + e, e);
        }
        return out;
    }

    private JSONArray aggregateBpByMinute(List<BpRecord> rows) {
        Map<Long, long[]> map = new LinkedHashMap<>();
        for (BpRecord r : rows) {
            if (r == null) continue;
            int sbp = r.sbp, dbp = r.dbp;
            // 过滤明显不合理值：sbp/dbp 必须都 >0、sbp>=dbp
            if (sbp <= 0 || dbp <= 0 || sbp < dbp) continue;
            long bucketT = r.measuredAt / 60_000L * 60_000L;
            long[] agg = map.get(bucketT);
            if (agg == null) {
                // minSbp, maxSbp, sumSbp, count, minDbp, maxDbp, sumDbp
                agg = new long[]{Integer.MAX_VALUE, 0, 0, 0, Integer.MAX_VALUE, 0, 0};
                map.put(bucketT, agg);
            }
            if (sbp < agg[0]) agg[0] = sbp;
            if (sbp > agg[1]) agg[1] = sbp;
            agg[2] += sbp;
            // Diastolic min and max use Math.min and Math.max instead of the if-tests used for
            // systolic; the effect is the same.
            agg[4] = Math.min(agg[4], dbp);
            agg[5] = Math.max(agg[5], dbp);
            agg[6] += dbp;
            agg[3] += 1;
        }
        return toBpBucketJsonArray(map);
    }

    /**
     * Turns each minute bucket into rounded averages and the raw extremes. Buckets arrive in the
     * map's insertion order, which is ascending time when the rows came in ascending order.
     */
    private JSONArray toBpBucketJsonArray(Map<Long, long[]> map) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Long, long[]> e : map.entrySet()) {
            long[] agg = e.getValue();
            if (agg == null || agg[3] == 0) continue;
            long minSbp = agg[0] == Integer.MAX_VALUE ? 0 : agg[0];
            long maxSbp = agg[1];
            // Averages are rounded half up after floating-point division. Example: systolic sum
            // 241 over count 2 gives 120.5, which rounds to 121.
            long avgSbp = Math.round((double) agg[2] / agg[3]);
            long minDbp = agg[4] == Integer.MAX_VALUE ? 0 : agg[4];
            long maxDbp = agg[5];
            long avgDbp = Math.round((double) agg[6] / agg[3]);
            // avgMap is the mean of all systolic and diastolic values together. Example: sbp 120
            // and 130 with dbp 80 and 90 give (250 + 170) / (2 × 2.0) = 105.
            long avgMap = Math.round((agg[2] + agg[6]) / (agg[3] * 2.0));
            // Keys are auto-boxed longs put in by the aggregator, so the null branch falls back to
            // t = 0.
            long t = e.getKey() == null ? 0 : e.getKey();
            try {
                JSONObject o = new JSONObject();
                o.put("t", t);
                o.put("avgSbp", avgSbp);
                o.put("avgDbp", avgDbp);
                o.put("avgMap", avgMap);
                o.put("minSbp", minSbp);
                o.put("maxSbp", maxSbp);
                o.put("minDbp", minDbp);
                o.put("maxDbp", maxDbp);
                o.put("count", agg[3]);
                arr.put(o);
            } catch (Exception ex) {
                // A bucket that fails to serialize is logged and left out; the rest of the array
                // is still returned.
                android.util.Log.w("HeartRateRepository", "跳过 bp bucket: " + ex);
            }
        }
        return arr;
    }

    public static class BpRecord {
        public long id;
        public String mac;
        public int sbp;
        public int dbp;
        public long measuredAt;
    }

    // ==================== 压力 ====================

    public long insertStress(String mac, int stress, long measuredAt) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // Same encode-then-insert pattern as the other single-value tables, with no duplicate
        // check.
        if (!putMac(cv, mac, "insertStress")) return -1;
        if (!putInt(cv, "stress", stress, "insertStress")) return -1;
        cv.put("measured_at", measuredAt);
        return db.insert("stress_record", null, cv);
    }

    public long insertStress(String mac, int stress) {
        return insertStress(mac, stress, System.currentTimeMillis());
    }

    public List<StressRecord> queryStresses(int limit) {
        List<StressRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query("stress_record", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                StressRecord r = new StressRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.stress = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("stress")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countStress() {
        return countTable("stress_record");
    }

    /**
     * 时间区间内的压力记录（用于折线图按每分钟聚合）。
     *
     * @param fromMs 含
     * @param toMs   不含
     */
    public List<StressRecord> queryStressesBetween(long fromMs, long toMs, int limit) {
        List<StressRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query("stress_record", null,
                "measured_at >= ? AND measured_at < ?",
                new String[]{String.valueOf(fromMs), String.valueOf(toMs)},
                null, null, "measured_at ASC",
                String.valueOf(limit > 0 ? limit : 5000));
        try {
            while (c.moveToNext()) {
                StressRecord r = new StressRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.stress = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("stress")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * 按每分钟聚合压力记录，返回与心率图表风格一致的 JSON（buckets: t/avg/min/max/count）。
     * 无数据时在 buckets 给空数组；前端可据此显示空态。
     */
    public JSONObject toStressChartJson(long fromMs, long toMs) {
        JSONObject out = new JSONObject();
        try {
            out.put("from", fromMs);
            out.put("to", toMs);
            out.put("bucket", "minute");
            List<StressRecord> rows = queryStressesBetween(fromMs, toMs, 5000);
            JSONArray buckets = aggregateStressByMinute(rows);
            out.put("buckets", buckets);
        } catch (Exception e) {
            android.util.Log.e("HeartRateRepository", "toStressChartJson 失败: " + e, e);
        }
        return out;
    }

    private JSONArray aggregateStressByMinute(List<StressRecord> rows) {
        Map<Long, long[]> map = new LinkedHashMap<>();
        for (StressRecord r : rows) {
            if (r == null) continue;
            int v = r.stress;
            // Unlike blood oxygen, a stress of 0 is kept, so an undecodable value (read as 0) does
            // enter the bucket and can pull down min and avg.
            if (v < 0 || v > 100) continue;
            long bucketT = r.measuredAt / 60_000L * 60_000L;
            long[] agg = map.get(bucketT);
            if (agg == null) {
                // Same min, max, sum, count layout as the blood-oxygen and heart-rate buckets,
                // which lets toBucketJsonArray serialize all of them.
                agg = new long[]{Integer.MAX_VALUE, 0, 0, 0};
                map.put(bucketT, agg);
            }
            if (v < agg[0]) agg[0] = v;
            if (v > agg[1]) agg[1] = v;
            agg[2] += v;
            agg[3] += 1;
        }
        return toBucketJsonArray(map);
    }

    /**
     * Plain holder for decoded stress rows; filled by both the list and range queries.
     */
    public static class StressRecord {
        public long id;
        public String mac;
        public int stress;
        public long measuredAt;
    }

    // ==================== HRV ====================

    public long insertHrv(String mac, int hrv, long measuredAt) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        // HRV rows take part only in list, count and JSON export; no chart aggregation is built
        // for them here.
        if (!putMac(cv, mac, "insertHrv")) return -1;
        if (!putInt(cv, "hrv", hrv, "insertHrv")) return -1;
        cv.put("measured_at", measuredAt);
        return db.insert("hrv_record", null, cv);
    }

    public long insertHrv(String mac, int hrv) {
        return insertHrv(mac, hrv, System.currentTimeMillis());
    }

    public List<HrvRecord> queryHrvs(int limit) {
        List<HrvRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query("hrv_record", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                HrvRecord r = new HrvRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                r.hrv = GmCrypt.decInt(c.getString(c.getColumnIndexOrThrow("hrv")), 0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countHrv() {
        return countTable("hrv_record");
    }

    public static class HrvRecord {
        public long id;
        public String mac;
        public int hrv;
        public long measuredAt;
    }

    // ==================== 温度 ====================

    public long insertTemperature(String mac, float temperature, long measuredAt) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        if (!putMac(cv, mac, "insertTemperature")) return -1;
        // The float is widened to double on the way into putDbl.
        if (!putDbl(cv, "temperature", temperature, "insertTemperature")) return -1;
        cv.put("measured_at", measuredAt);
        return db.insert("temperature_record", null, cv);
    }

    public long insertTemperature(String mac, float temperature) {
        return insertTemperature(mac, temperature, System.currentTimeMillis());
    }

    public List<TempRecord> queryTemperatures(int limit) {
        List<TempRecord> result = new ArrayList<>();
        SQLiteDatabase db = mHelper.getReadableDatabase();
        Cursor c = db.query("temperature_record", null, null, null, null, null,
                "measured_at DESC", String.valueOf(limit > 0 ? limit : DEFAULT_LIMIT));
        try {
            while (c.moveToNext()) {
                TempRecord r = new TempRecord();
                r.id = c.getLong(c.getColumnIndexOrThrow("id"));
                r.mac = GmCrypt.dec(c.getString(c.getColumnIndexOrThrow("mac")));
                // Decoded as a double with a 0.0 fallback, then narrowed back to float, so the
                // value round-trips through double precision.
                r.temperature = (float) GmCrypt.decDouble(
                        c.getString(c.getColumnIndexOrThrow("temperature")), 0.0);
                r.measuredAt = c.getLong(c.getColumnIndexOrThrow("measured_at"));
                result.add(r);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public int countTemperature() {
        return countTable("temperature_record");
    }

    public static class TempRecord {
        public long id;
        public String mac;
        public float temperature;
        public long measuredAt;
    }

    // ==================== 统计 ====================

    private int countTable(String table) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        // The table name is joined straight into the SQL text. Callers here pass only fixed
        // literal names.
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** 删除指定表的所有记录。 */
    public int deleteAll(String table) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Returns the number of deleted rows, as reported by SQLiteDatabase.delete with a null
        // where clause.
        return db.delete(table, null, null);
    }

    /** 删除 measured_at 早于给定时间戳的记录。 */
    public int deleteOlderThan(String table, long timestamp) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        // Strictly earlier: a row whose measured_at equals timestamp is kept.
        return db.delete(table, "measured_at < ?", new String[]{String.valueOf(timestamp)});
    }

    // ==================== Web 管理用数据导出 ====================

    /** 将心率记录列表转为 JSONArray（含 id/mac/heart_rate/measured_at）。 */
    public JSONArray toHrJsonArray(List<HrRecord> records) {
        JSONArray arr = new JSONArray();
        // A null list gives an empty array instead of throwing.
        if (records == null) return arr;
        for (HrRecord r : records) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id);
                o.put("mac", r.mac);
                o.put("heart_rate", r.heartRate);
                o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            // The object is added even if a put threw part-way, so a record can show up with only
            // its earlier keys.
            arr.put(o);
        }
        return arr;
    }

    /**
     * Web 管理端一次性拉取全部数据（8 个数据源）。
     * 返回结构：{ heartRate:[], step:[], sleep:[], bloodOxygen:[], bloodPressure:[], stress:[], hrv:[], temperature:[], count:{...} }
     */
    public JSONObject toManagementJson(int limit) {
        JSONObject out = new JSONObject();
        try {
            // Each section does its own query with the same limit. Example: limit 0 gives up to
            // 500 rows per data type.
            out.put("heartRate", toHrJsonArray(queryHeartRates(limit)));
            out.put("step", toStepJsonArray(querySteps(limit)));
            out.put("sleep", toSleepJsonArray(querySleeps(limit)));
            out.put("bloodOxygen", toBoJsonArray(queryBloodOxygens(limit)));
            out.put("bloodPressure", toBpJsonArray(queryBloodPressures(limit)));
            out.put("stress", toStressJsonArray(queryStresses(limit)));
            out.put("hrv", toHrvJsonArray(queryHrvs(limit)));
            out.put("temperature", toTempJsonArray(queryTemperatures(limit)));
            // Counts come from full-table COUNT(*), so they can exceed the list lengths above when
            // a table holds more rows than the limit.
            JSONObject cnt = new JSONObject();
            cnt.put("heartRate", countHeartRate());
            cnt.put("step", countStep());
            cnt.put("sleep", countSleep());
            cnt.put("bloodOxygen", countBloodOxygen());
            cnt.put("bloodPressure", countBloodPressure());
            cnt.put("stress", countStress());
            cnt.put("hrv", countHrv());
            cnt.put("temperature", countTemperature());
            out.put("count", cnt);
        } catch (Exception ignored) {}
        return out;
    }

    /** 趋势分析用数据（心率、血氧、压力、睡眠、HRV、温度）。 */
    public JSONObject toAnalysisJson(int limit) {
        JSONObject out = new JSONObject();
        try {
            out.put("heartRate", toHrJsonArray(queryHeartRates(limit)));
            out.put("bloodOxygen", toBoJsonArray(queryBloodOxygens(limit)));
            out.put("stress", toStressJsonArray(queryStresses(limit)));
            // Sleep is capped at 30 rows when the limit is positive. Example: limit 0 gives min(0,
            // 30) = 0, which querySleeps turns into 500.
            out.put("sleep", toSleepJsonArray(querySleeps(Math.min(limit, 30))));
            out.put("hrv", toHrvJsonArray(queryHrvs(limit)));
            out.put("temperature", toTempJsonArray(queryTemperatures(limit)));
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Same shape as toHrJsonArray: one object per record, keyed with the column names, even if a
     * put fails part-way.
     */
    private JSONArray toBoJsonArray(List<BoRecord> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (BoRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id); o.put("mac", r.mac); o.put("spo2", r.spo2); o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    private JSONArray toBpJsonArray(List<BpRecord> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (BpRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id); o.put("mac", r.mac); o.put("sbp", r.sbp); o.put("dbp", r.dbp); o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    private JSONArray toStressJsonArray(List<StressRecord> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (StressRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id); o.put("mac", r.mac); o.put("stress", r.stress); o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    private JSONArray toHrvJsonArray(List<HrvRecord> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (HrvRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id); o.put("mac", r.mac); o.put("hrv", r.hrv); o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    private JSONArray toTempJsonArray(List<TempRecord> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (TempRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id); o.put("mac", r.mac); o.put("temperature", r.temperature); o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    /**
     * 心率折线图：按时间桶返回 { range, from, to, bucket, buckets:[ { t, avg, min, max, count },... ] }。
     * <ul>
     *   <li>range=day：按每分钟桶展示</li>
     *   <li>range=week：按日历日期聚合，每个桶为当天 00:00</li>
     * </ul>
     *
     * @param range "day" | "week"
     * @param fromMs 本周/本日区间开始（含）
     * @param toMs   区间结束（不含）
     */
    public JSONObject toHrChartJson(String range, long fromMs, long toMs) {
        JSONObject out = new JSONObject();
        try {
            // A null range is reported as "day". Any value other than "week" (case-insensitive) is
            // also charted per minute.
            out.put("range", range == null ? "day" : range);
            out.put("from", fromMs);
            out.put("to", toMs);
            // The bucket label follows the same week test used to pick the aggregator below, so
            // the label and the grouping always agree.
            out.put("bucket", "week".equalsIgnoreCase(range) ? "day" : "minute");
            List<HrRecord> rows;
            try {
                // A failed range query is logged and replaced by an empty list. The chart then
                // carries buckets: [] instead of losing the key.
                rows = queryHeartRatesBetween(fromMs, toMs, 5000);
            } catch (Exception e) {
                android.util.Log.w("HeartRateRepository", "queryHeartRatesBetween 失败: " + e);
                rows = new ArrayList<>();
            }
            JSONArray buckets;
            // Only week groups by calendar day. Day, null and any unknown range use minute buckets
            // over the same rows.
            if ("week".equalsIgnoreCase(range)) {
                buckets = aggregateByDay(rows);
            } else {
                buckets = aggregateByMinute(rows);
            }
            out.put("buckets", buckets);
        } catch (Exception e) {
            android.util.Log.e("HeartRateRepository", "toHrChartJson 失败: " + e, e);
        }
        return out;
    }

    private JSONArray aggregateByDay(List<HrRecord> rows) {
        Map<Long, long[]> map = new LinkedHashMap<>();
        for (HrRecord r : rows) {
            if (r == null) continue;
            int hr = r.heartRate;
            // Readings outside 1..220 are left out of both the day and minute aggregation, which
            // also drops rows whose heart rate decoded to 0.
            if (hr <= 0 || hr > 220) continue;
            // Day buckets follow the device's default time zone through Calendar. A reading at
            // 23:59 and one at 00:01 local time land in different buckets.
            long bucketT = startOfDay(r.measuredAt);
            long[] agg = map.get(bucketT);
            if (agg == null) {
                agg = new long[]{Integer.MAX_VALUE, 0, 0, 0}; // min, max, sum, count
                map.put(bucketT, agg);
            }
            if (hr < agg[0]) agg[0] = hr;
            if (hr > agg[1]) agg[1] = hr;
            agg[2] += hr;
            agg[3] += 1;
        }
        return toBucketJsonArray(map);
    }

    private JSONArray aggregateByMinute(List<HrRecord> rows) {
        Map<Long, long[]> map = new LinkedHashMap<>();
        for (HrRecord r : rows) {
            if (r == null) continue;
            int hr = r.heartRate;
            if (hr <= 0 || hr > 220) continue;
            // Goes through startOfMinute instead of dividing inline, so a non-positive timestamp
            // is bucketed at 0.
            long bucketT = startOfMinute(r.measuredAt);
            long[] agg = map.get(bucketT);
            if (agg == null) {
                agg = new long[]{Integer.MAX_VALUE, 0, 0, 0};
                map.put(bucketT, agg);
            }
            if (hr < agg[0]) agg[0] = hr;
            if (hr > agg[1]) agg[1] = hr;
            agg[2] += hr;
            agg[3] += 1;
        }
        return toBucketJsonArray(map);
    }

    /**
     * Shared by the heart-rate, blood-oxygen and stress aggregators, which all fill a min, max,
     * sum, count array per bucket key.
     */
    private JSONArray toBucketJsonArray(Map<Long, long[]> map) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Long, long[]> e : map.entrySet()) {
            long[] agg = e.getValue();
            if (agg == null || agg[3] == 0) continue;
            // Integer.MAX_VALUE only remains if no value was added; it is reported as 0 instead of
            // leaking the placeholder.
            long min = agg[0] == Integer.MAX_VALUE ? 0 : agg[0];
            long max = agg[1];
            // Rounded mean. Example: 72 + 75 + 76 = 223 over count 3 gives 74.33, which rounds to
            // 74.
            long avg = Math.round((double) agg[2] / agg[3]);
            long count = agg[3];
            long t = e.getKey() == null ? 0 : e.getKey();
            try {
                JSONObject o = new JSONObject();
                o.put("t", t);
                o.put("avg", avg);
                o.put("min", min);
                o.put("max", max);
                o.put("count", count);
                arr.put(o);
            } catch (Exception ex) {
                android.util.Log.w("HeartRateRepository", "跳过 bucket, t=" + t + " avg=" + avg + ": " + ex);
            }
        }
        return arr;
    }

    /**
     * Non-positive timestamps map to 0 without touching Calendar, in line with startOfMinute.
     */
    private static long startOfDay(long ts) {
        if (ts <= 0) return 0;
        // Calendar.getInstance uses the default locale and time zone, so the same timestamp can
        // fall on a different day on another device setting.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(ts);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /** 对齐毫秒到分钟起始（供折线图 bucket 聚合）。 */
    private static long startOfMinute(long ts) {
        if (ts <= 0) return 0;
        // Example: 3_661_500 / 60_000 = 61, times 60_000 = 3_660_000, the start of that minute.
        return ts / 60_000L * 60_000L;
    }

    /**
     * JSON keys mirror the step_record column names, not the camelCase field names.
     */
    private JSONArray toStepJsonArray(List<StepRecord> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (StepRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id); o.put("mac", r.mac); o.put("steps", r.steps);
                o.put("calories", r.calories); o.put("distance", r.distance);
                o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    /**
     * Writes all five sleep durations under their column names, alongside id, mac and measured_at.
     */
    private JSONArray toSleepJsonArray(List<SleepRecord> list) {
        JSONArray arr = new JSONArray();
        if (list == null) return arr;
        for (SleepRecord r : list) {
            JSONObject o = new JSONObject();
            try {
                o.put("id", r.id); o.put("mac", r.mac); o.put("total_time", r.totalTime);
                o.put("restful_time", r.restfulTime); o.put("light_time", r.lightTime);
                o.put("sober_time", r.soberTime); o.put("rem_time", r.remTime);
                o.put("measured_at", r.measuredAt);
            } catch (Exception ignored) {}
            arr.put(o);
        }
        return arr;
    }

    // ==================== 数据类 ====================

    public static class HrRecord {
        /**
         * Holder filled by cursorToHr. mac and heartRate are decoded values, and measuredAt is
         * epoch milliseconds.
         */
        public long id;
        public String mac;
        public int heartRate;
        public long measuredAt;
        /**
         * True only when the stored flag is 1; toHrJsonArray does not export it.
         */
        public boolean synced;
    }

    /**
     * Filled inline by querySteps; each count is the decoded value, or 0 if decoding failed.
     */
    public static class StepRecord {
        public long id;
        public String mac;
        public int steps;
        public int calories;
        public int distance;
        public long measuredAt;
    }

    /**
     * Filled inline by querySleeps; each duration is decoded independently and defaults to 0.
     */
    public static class SleepRecord {
        public long id;
        public String mac;
        public int totalTime;
        public int restfulTime;
        public int lightTime;
        public int soberTime;
        public int remTime;
        public long measuredAt;
    }

}
