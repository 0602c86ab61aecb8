/*
 * Keeps a SQLCipher-encrypted store of wearable health records: device, vitals, sleep, sport,
 * location, alarm and setting tables. Most measured values are written as GmCrypt ciphertext in
 * TEXT columns. Writes go through per-table helpers that derive recv_time and a local yyyy-MM-dd
 * record_day from a seconds timestamp, and a row that collides on its table's unique index is
 * replaced. genTestData makes sure the test device exists, wipes the data tables, fills them with
 * seeded random rows in one transaction and then returns buildOverview. buildOverview and
 * buildReport read back over a window that starts at local midnight days − 1 days ago, decrypt
 * each value and fold it into time buckets or running statistics, returning JSON with an ok flag
 * or an error object.
 */
package cn.wildfirechat.remote.Dao;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 健康数据档案库 health_v2.db（SQLCipher 整库加密，数值与文本字段另经 {@link GmCrypt} 加密后入库）。
 *
 * 入口：{@link #genTestData}（生成测试数据）/ {@link #clearAll}（清空档案）/
 * {@link #buildOverview}（图表总览视图）/ {@link #buildReport}（健康分析报告）。
 * 所有方法按独立连接即开即关，不持有连接。
 */
public class HealthV2DB extends SQLiteOpenHelper implements WalletDb {

    private static final String TAG = "HealthV2DB";
    private static final String DB_NAME = "health_v2.db";
    /**
     * Passed to SQLiteOpenHelper together with the file path; the helper calls onCreate only when
     * the database file has no schema yet.
     */
    private static final int DB_VERSION = 1;

    /**
     * Table names shared by SCHEMA, the insert helpers, clearAll, clearOlderThan and every read
     * query in this class.
     */
    public static final String T_DEVICE      = "device";
    public static final String T_STATUS      = "device_status_log";
    public static final String T_INBOX       = "feature_inbox";
    public static final String T_STEP        = "step_daily";
    public static final String T_HR          = "heart_rate";
    public static final String T_BP          = "blood_pressure";
    public static final String T_SPO2        = "blood_oxygen";
    public static final String T_TEMP        = "body_temp";
    public static final String T_SLEEP       = "sleep_session";
    public static final String T_SLEEP_STAGE = "sleep_stage";
    public static final String T_SPORT       = "sport_session";
    public static final String T_POS         = "position_track";
    public static final String T_METRIC      = "body_metric";
    public static final String T_PPG         = "ppg_wave";
    public static final String T_ALARM       = "device_alarm";
    public static final String T_WEAR        = "wear_daily";
    public static final String T_ALARM_SETTING = "alarm_setting";
    public static final String T_CMD          = "device_cmd_log";
    public static final String T_FT           = "device_ft_item";

    // body_metric.metric 指标编号 —— 概览与报告按此分类汇总
    public static final int METRIC_HRV     = 15;   // 心率变异性
    public static final int METRIC_RESP    = 20;   // 呼吸率
    public static final int METRIC_STRESS  = 25;   // 压力
    public static final int METRIC_LIPID   = 26;   // 血脂（TC）
    public static final int METRIC_FATIGUE = 29;   // 疲劳度
    public static final int METRIC_URIC    = 18;   // 尿酸
    public static final int METRIC_GLUCOSE = 19;   // 血糖
    public static final int METRIC_MOOD    = 37;   // 情绪

    /**
     * DDL that onCreate runs in array order. Values passed through GmCrypt (step counts, bpm,
     * pressures, temperatures, coordinates, addresses, JSON blobs) live in TEXT columns, while
     * flags, levels, codes and second timestamps stay plain INTEGER so SQL can filter and sort on
     * them. Each UNIQUE index is the key that insertWithOnConflict with CONFLICT_REPLACE matches
     * on; for example, a second heart_rate row with the same dev_id, kind and upd replaces the
     * first. The device lookup matches on the *_tok columns, not on the encrypted ones.
     */
    private static final String[] SCHEMA = new String[]{
            // ---------- 设备 ----------
            "CREATE TABLE IF NOT EXISTS " + T_DEVICE + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "dev_uuid TEXT,dev_uuid_tok TEXT NOT NULL,imei TEXT,imei_tok TEXT," +
                    "code TEXT,code_tok TEXT,mac TEXT,mac_tok TEXT,pid TEXT," +
                    "dev_type INTEGER,sn TEXT,ver TEXT,title TEXT," +
                    "owner_uid TEXT,bind_time INTEGER,unbind_time INTEGER," +
                    "created_at INTEGER,updated_at INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_device_uuid ON " + T_DEVICE + "(dev_uuid_tok)",
            "CREATE INDEX IF NOT EXISTS idx_device_code ON " + T_DEVICE + "(code_tok)",

            // ---------- 设备状态 ----------
            "CREATE TABLE IF NOT EXISTS " + T_STATUS + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "online INTEGER,battery TEXT,upd INTEGER NOT NULL,recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_status ON " + T_STATUS + "(dev_id,upd)",

            // ---------- 特性收件箱 ----------
            "CREATE TABLE IF NOT EXISTS " + T_INBOX + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "feature INTEGER NOT NULL,kind INTEGER NOT NULL DEFAULT 0," +
                    "value TEXT,upd INTEGER NOT NULL,recv_time INTEGER NOT NULL," +
                    "source INTEGER NOT NULL DEFAULT 0,synced INTEGER NOT NULL DEFAULT 0,error TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_inbox ON " + T_INBOX + "(dev_id,feature,kind,upd)",

            // ---------- 步数日 ----------
            "CREATE TABLE IF NOT EXISTS " + T_STEP + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL,record_day TEXT NOT NULL," +
                    "steps TEXT,calories TEXT,distance TEXT,goal TEXT,achieved INTEGER," +
                    "upd INTEGER,recv_time INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_step ON " + T_STEP + "(dev_id,record_day)",

            // ---------- 心率 ----------
            "CREATE TABLE IF NOT EXISTS " + T_HR + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "bpm TEXT,kind INTEGER NOT NULL DEFAULT 0,upd INTEGER NOT NULL," +
                    "recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_hr ON " + T_HR + "(dev_id,kind,upd)",
            "CREATE INDEX IF NOT EXISTS idx_hr_day ON " + T_HR + "(dev_id,record_day)",

            // ---------- 血压 ----------
            "CREATE TABLE IF NOT EXISTS " + T_BP + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "systolic TEXT,diastolic TEXT,level INTEGER,upd INTEGER NOT NULL," +
                    "recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_bp ON " + T_BP + "(dev_id,upd)",

            // ---------- 血氧 ----------
            "CREATE TABLE IF NOT EXISTS " + T_SPO2 + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "spo2 TEXT,level INTEGER,upd INTEGER NOT NULL,recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_spo2 ON " + T_SPO2 + "(dev_id,upd)",

            // ---------- 体温 ----------
            "CREATE TABLE IF NOT EXISTS " + T_TEMP + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "body_temp TEXT,ambient_temp TEXT,wrist_temp TEXT,level INTEGER," +
                    "upd INTEGER NOT NULL,recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_temp ON " + T_TEMP + "(dev_id,upd)",

            // ---------- 睡眠会话 ----------
            "CREATE TABLE IF NOT EXISTS " + T_SLEEP + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "start_ts INTEGER NOT NULL,end_ts INTEGER NOT NULL," +
                    "deep INTEGER,light INTEGER,wake INTEGER,rem INTEGER,score TEXT," +
                    "record_day TEXT,upd INTEGER,recv_time INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_sleep ON " + T_SLEEP + "(dev_id,end_ts)",

            // ---------- 睡眠分期 ----------
            "CREATE TABLE IF NOT EXISTS " + T_SLEEP_STAGE + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,session_id INTEGER NOT NULL," +
                    "stage INTEGER NOT NULL,start_ts INTEGER NOT NULL,duration INTEGER NOT NULL)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_stage ON " + T_SLEEP_STAGE + "(session_id,start_ts)",

            // ---------- 运动 ----------
            "CREATE TABLE IF NOT EXISTS " + T_SPORT + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "sport_type INTEGER,start_ts INTEGER NOT NULL,end_ts INTEGER,steps TEXT," +
                    "distance TEXT,calories TEXT,avg_hr TEXT,max_hr TEXT," +
                    "record_day TEXT,upd INTEGER,recv_time INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_sport ON " + T_SPORT + "(dev_id,start_ts)",

            // ---------- 定位轨迹 ----------
            "CREATE TABLE IF NOT EXISTS " + T_POS + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "lng TEXT,lat TEXT,address TEXT,inside_fence INTEGER," +
                    "upd INTEGER NOT NULL,recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_pos ON " + T_POS + "(dev_id,upd)",

            // ---------- 通用体征/指标（HRV、呼吸、压力、血脂、疲劳度、尿酸、血糖、情绪 等）----------
            "CREATE TABLE IF NOT EXISTS " + T_METRIC + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "metric INTEGER NOT NULL,v1 TEXT,v2 TEXT,v3 TEXT,v4 TEXT,level INTEGER," +
                    "upd INTEGER NOT NULL,recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_metric ON " + T_METRIC + "(dev_id,metric,upd)",
            "CREATE INDEX IF NOT EXISTS idx_metric_day ON " + T_METRIC + "(dev_id,metric,record_day)",

            // ---------- 脉搏波（加密样本串）----------
            "CREATE TABLE IF NOT EXISTS " + T_PPG + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL,feature INTEGER NOT NULL," +
                    "samples TEXT,sample_count INTEGER,upd INTEGER NOT NULL,recv_time INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_ppg ON " + T_PPG + "(dev_id,feature,upd)",

            // ---------- 设备报警 ----------
            "CREATE TABLE IF NOT EXISTS " + T_ALARM + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL,feature INTEGER NOT NULL," +
                    "level INTEGER,title TEXT,description TEXT,handled INTEGER NOT NULL DEFAULT 0," +
                    "upd INTEGER NOT NULL,recv_time INTEGER,record_day TEXT)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_alarm ON " + T_ALARM + "(dev_id,feature,upd)",

            // ---------- 每日佩戴 ----------
            "CREATE TABLE IF NOT EXISTS " + T_WEAR + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL,record_day TEXT NOT NULL," +
                    "wear_minutes INTEGER,is_complete INTEGER,reward_points INTEGER,upd INTEGER," +
                    "recv_time INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_wear ON " + T_WEAR + "(dev_id,record_day)",

            // ---------- 采集/告警设置 ----------
            "CREATE TABLE IF NOT EXISTS " + T_ALARM_SETTING + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL,feature INTEGER NOT NULL," +
                    "measure_freq INTEGER,sun_json TEXT,moon_json TEXT,synced INTEGER DEFAULT 0,upd_time INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_alarm_setting ON " + T_ALARM_SETTING + "(dev_id,feature)",

            // ---------- 指令日志 ----------
            "CREATE TABLE IF NOT EXISTS " + T_CMD + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL," +
                    "cmd_type TEXT NOT NULL,feature INTEGER,payload TEXT,result_code INTEGER," +
                    "message TEXT,send_time INTEGER,done_time INTEGER,retry INTEGER NOT NULL DEFAULT 0)",

            // ---------- 特性项缓存 ----------
            "CREATE TABLE IF NOT EXISTS " + T_FT + " (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT,dev_id INTEGER NOT NULL,ft INTEGER NOT NULL," +
                    "uuid TEXT NOT NULL,dto_json TEXT,enable INTEGER,title TEXT,updated_at INTEGER)",
            "CREATE UNIQUE INDEX IF NOT EXISTS uk_ft ON " + T_FT + "(dev_id,ft,uuid)"
    };

    /**
     * Application context handed to SqlCipherSupport.prepareOrThrow on every open.
     */
    private final Context mContext;
    /**
     * Same DbPaths.file(DB_NAME) path that the superclass receives; it is passed with the context
     * when the key is prepared.
     */
    private final String mPath;

    /**
     * The superclass constructor does not open the file, so key preparation and onCreate first
     * happen on the first getWritableDatabase or getReadableDatabase call.
     */
    public HealthV2DB(Context context) {
        super(context, DbPaths.file(DB_NAME), null, DB_VERSION);
        mContext = context.getApplicationContext();
        mPath = DbPaths.file(DB_NAME);
        // 初始化字段加密与 SQLCipher 支持，保证 SqlCipherSupport.prepareOrThrow 可用
        GmCrypt.init(context);
        SqlCipherSupport.init(context);
    }

    /** 以 SqlCipherSupport 提供的密钥打开加密库。 */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        // Every read and write path in this class goes through these two overrides, so each open
        // re-runs SqlCipherSupport.prepareOrThrow. Nothing here catches what it throws. For
        // example, genTestData calls ensureDevice, clearAll and its own getWritableDatabase
        // outside its try block, so such an exception leaves genTestData instead of becoming an
        // error JSON.
        return super.getWritableDatabase(SqlCipherSupport.prepareOrThrow(mContext, mPath));
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Same key path for reads; buildOverview and the report builders open one readable
        // connection per series or count and close it right after.
        return super.getReadableDatabase(SqlCipherSupport.prepareOrThrow(mContext, mPath));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table's CREATE comes before its indexes in SCHEMA, and IF NOT EXISTS makes a
        // repeated run harmless.
        for (String sql : SCHEMA) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ==================================================================
    // 公用：日期键 / 插入
    // ==================================================================

    private static String dayKey(long sec) {
        // Local calendar day of a seconds timestamp in the default time zone, so a reading at
        // 23:30 local time keys to that local day. A fresh formatter per call avoids sharing a
        // SimpleDateFormat, which is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(sec * 1000L));
    }

    /**
     * Floors a seconds timestamp to local midnight in the default time zone; the Locale argument
     * does not change the zone. This is the anchor for the generated test days and for the
     * overview and report windows.
     */
    private static long dayStartSec(long sec) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(sec * 1000L);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000L;
    }

    /** 创建/定位测试设备，返回本地 id；若已存在（uuid 去重）返回既有 id。 */
    public long ensureDevice() {
        // Fixed test identity. The lookup goes through the dev_uuid equality token, so repeated
        // calls find the same row and only a miss inserts. The result is the existing id, the new
        // rowid, or −1 when insertWithOnConflict fails; genTestData treats any value ≤ 0 as
        // failure.
        final String uuid = "TEST-DEVICE-001", code = "TEST-DEVICE";
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor c = db.rawQuery("SELECT id FROM " + T_DEVICE + " WHERE dev_uuid_tok=?",
                    new String[]{GmCrypt.eqToken("dev_uuid", uuid)});
            // The cursor is closed on both branches before leaving, because the finally block
            // closes only the database.
            if (c.moveToNext()) {
                long id = c.getLong(0);
                c.close();
                return id;
            }
            c.close();
            ContentValues v = new ContentValues();
            long now = System.currentTimeMillis();
            v.put("dev_uuid", GmCrypt.enc(uuid));
            // uk_device_uuid is built on this token column, so the token, not the ciphertext in
            // dev_uuid, is what keeps the device unique.
            v.put("dev_uuid_tok", GmCrypt.eqToken("dev_uuid", uuid));
            v.put("code", GmCrypt.enc(code));
            v.put("code_tok", GmCrypt.eqToken("code", code));
            v.put("title", GmCrypt.enc("测试设备"));
            v.put("dev_type", 1);
            // bind_time and the audit times are milliseconds, unlike the seconds stored in every
            // upd column.
            v.put("bind_time", now);
            v.put("created_at", now);
            v.put("updated_at", now);
            return db.insertWithOnConflict(T_DEVICE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } finally {
            db.close();
        }
    }

    /** 通用插入（冲突时替换）。返回 rowid，失败返回 -1。 */
    private long insert(String table, ContentValues v) {
        // Each call opens and closes its own connection, so a loop of public inserts pays one open
        // per row; genTestData uses the *Inline variants on one transaction instead. An exception
        // from the insert itself is logged and turned into −1, which the void callers discard.
        SQLiteDatabase db = getWritableDatabase();
        try {
            return db.insertWithOnConflict(table, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Throwable e) {
            Log.w(TAG, "insert " + table + " 失败: " + e.getMessage());
            return -1;
        } finally {
            db.close();
        }
    }

    // ---- 各表便利插入（value 直接以 int/double/string 传入，内部加密）----

    public void insertHeartRate(long devId, int bpm, int kind, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        // bpm is encrypted, while kind stays plain because it is part of uk_hr (dev_id, kind,
        // upd).
        v.put("bpm", GmCrypt.encInt(bpm));
        v.put("kind", kind);
        v.put("upd", upd);
        // upd is seconds; recv_time is the same instant in milliseconds and record_day is its
        // local day, e.g. upd 1700000000 gives recv_time 1700000000000.
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_HR, v);
    }

    /**
     * Both pressures are encrypted separately; a second reading with the same dev_id and upd
     * replaces this row through uk_bp.
     */
    public void insertBloodPressure(long devId, int systolic, int diastolic, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("systolic", GmCrypt.encInt(systolic));
        v.put("diastolic", GmCrypt.encInt(diastolic));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_BP, v);
    }

    /**
     * The level column is left NULL here; spo2Report classifies from the decrypted value itself.
     */
    public void insertSpo2(long devId, int spo2, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("spo2", GmCrypt.encInt(spo2));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_SPO2, v);
    }

    /**
     * All three temperatures go through encDouble, but only body_temp is read back, by seriesValue
     * and tempReport.
     */
    public void insertBodyTemp(long devId, double body, double ambient, double wrist, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("body_temp", GmCrypt.encDouble(body));
        v.put("ambient_temp", GmCrypt.encDouble(ambient));
        v.put("wrist_temp", GmCrypt.encDouble(wrist));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_TEMP, v);
    }

    /**
     * One row per device and record_day (uk_step), so a later call for the same day replaces that
     * day's totals.
     */
    public void insertStepDay(long devId, int steps, long daySec, int goal) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("record_day", dayKey(daySec));
        v.put("steps", GmCrypt.encInt(steps));
        // Derived figures: calories = steps × 0.04 and distance = steps × 0.7, e.g. 10000 steps →
        // 400.0 and 7000.0.
        v.put("calories", GmCrypt.encDouble(steps * 0.04));
        v.put("distance", GmCrypt.encDouble(steps * 0.7));
        v.put("goal", GmCrypt.encInt(goal));
        // achieved is stored plain so stepsReport can read it without decrypting; 8000 steps
        // against a goal of 8000 counts as achieved.
        v.put("achieved", steps >= goal ? 1 : 0);
        // upd is fixed at daySec + 72000 s (20 hours), which is 20:00 when daySec is local
        // midnight; the overview and report windows filter on this column, not on record_day.
        v.put("upd", daySec + 72000L);
        v.put("recv_time", System.currentTimeMillis());
        insert(T_STEP, v);
    }

    /** 插入一段睡眠会话 + 分期（起止时间为秒；分期段按序累加时长）。 */
    public long insertSleep(long devId, long startSec, long endSec,
                             int deepSec, int lightSec, int wakeSec, int remSec, int score) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("start_ts", startSec);
        v.put("end_ts", endSec);
        v.put("deep", GmCrypt.encInt(deepSec));
        v.put("light", GmCrypt.encInt(lightSec));
        v.put("wake", GmCrypt.encInt(wakeSec));
        v.put("rem", GmCrypt.encInt(remSec));
        v.put("score", GmCrypt.encInt(score));
        v.put("record_day", dayKey(endSec));
        v.put("upd", endSec);
        v.put("recv_time", System.currentTimeMillis());
        // The session row is written first because each stage row stores its rowid as session_id;
        // if the insert fails (−1), no stages are written.
        long sid = insert(T_SLEEP, v);
        if (sid > 0) {
            int[] stages = {3, 2, 6, 4};          // 深睡/浅睡/REM/清醒 的分期编码
            int[] durs = {deepSec, lightSec, remSec, wakeSec};
            // Stages are laid back to back from startSec in the order deep, light, REM, wake. With
            // deep 5400, light 14400, REM 3600 and wake 900, the stages start at 0, 5400, 19800
            // and 23400 seconds after startSec.
            long cursor = startSec;
            for (int i = 0; i < stages.length; i++) {
                // A zero or negative duration produces no stage row and does not advance the
                // cursor, so the next stage starts where the previous written one ended.
                if (durs[i] <= 0) continue;
                ContentValues sv = new ContentValues();
                sv.put("session_id", sid);
                sv.put("stage", stages[i]);
                sv.put("start_ts", cursor);
                sv.put("duration", durs[i]);
                insert(T_SLEEP_STAGE, sv);
                cursor += durs[i];
            }
        }
        return sid;
    }

    public void insertSport(long devId, int sportType, long startSec, long endSec,
                             int steps, int avgHr, int maxHr) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("sport_type", sportType);
        v.put("start_ts", startSec);
        v.put("end_ts", endSec);
        v.put("steps", GmCrypt.encInt(steps));
        // Sport uses other factors than step_daily: distance = steps × 0.8 and calories = steps ×
        // 0.05, e.g. 3000 steps → 2400.0 and 150.0.
        v.put("distance", GmCrypt.encDouble(steps * 0.8));
        v.put("calories", GmCrypt.encDouble(steps * 0.05));
        v.put("avg_hr", GmCrypt.encInt(avgHr));
        v.put("max_hr", GmCrypt.encInt(maxHr));
        // record_day follows the start time while upd is the end time, so a session crossing
        // midnight is filed under the day it began.
        v.put("record_day", dayKey(startSec));
        v.put("upd", endSec);
        v.put("recv_time", System.currentTimeMillis());
        insert(T_SPORT, v);
    }

    public void insertPosition(long devId, double lng, double lat, String address, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("lng", GmCrypt.encDouble(lng));
        v.put("lat", GmCrypt.encDouble(lat));
        v.put("address", GmCrypt.enc(address));
        // This helper writes inside_fence as 1 regardless of the coordinates.
        v.put("inside_fence", 1);
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_POS, v);
    }

    public void insertMetric(long devId, int metric, String v1, String v2, String v3, String v4, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("metric", metric);
        v.put("v1", GmCrypt.enc(v1));
        // v1 is encrypted on every call; v2 to v4 are set only when non-null, so their columns
        // stay NULL otherwise. The readers in this class look only at v1.
        if (v2 != null) v.put("v2", GmCrypt.enc(v2));
        if (v3 != null) v.put("v3", GmCrypt.enc(v3));
        if (v4 != null) v.put("v4", GmCrypt.enc(v4));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_METRIC, v);
    }

    public void insertWear(long devId, long daySec, int wearMinutes, int complete, int points) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("record_day", dayKey(daySec));
        v.put("wear_minutes", wearMinutes);
        v.put("is_complete", complete);
        v.put("reward_points", points);
        // Wear rows use upd = daySec + 82800 s (23:00 on a midnight daySec). Minutes, completion
        // and points stay plain integers, which is why seriesPlainInt can read wear_minutes
        // without GmCrypt.
        v.put("upd", daySec + 82800L);
        v.put("recv_time", System.currentTimeMillis());
        insert(T_WEAR, v);
    }

    public void insertStatus(long devId, int online, int battery, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("online", online);
        // battery is encrypted while online stays a plain flag.
        v.put("battery", GmCrypt.encInt(battery));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_STATUS, v);
    }

    public void insertAlarm(long devId, int feature, int level, String title, String desc, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("feature", feature);
        v.put("level", level);
        v.put("title", GmCrypt.enc(title));
        v.put("description", GmCrypt.enc(desc));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        insert(T_ALARM, v);
    }

    public void insertPpg(long devId, int feature, String samples, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("feature", feature);
        v.put("samples", GmCrypt.enc(samples));
        // sample_count is the number of comma-separated fields, e.g. "10,20,30" → 3; the samples
        // themselves are stored only as ciphertext.
        v.put("sample_count", samples.split(",").length);
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        insert(T_PPG, v);
    }

    public void insertInbox(long devId, int feature, int kind, String valueOrJson,
                             long upd, int source) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("feature", feature);
        v.put("kind", kind);
        v.put("value", GmCrypt.enc(valueOrJson));
        v.put("upd", upd);
        v.put("recv_time", System.currentTimeMillis());
        v.put("source", source);
        // Rows from this helper are marked synced = 1 and stamped with the current wall-clock
        // milliseconds rather than upd × 1000.
        v.put("synced", 1);
        insert(T_INBOX, v);
    }

    /** 生成完整测试数据。返回总览 JSON，附 rows/costMs。 */
    public JSONObject genTestData(int days) {
        // t0 feeds costMs, which is measured after buildOverview and so includes that read as well
        // as the writes.
        long t0 = System.currentTimeMillis();
        long devId = ensureDevice();
        // A non-positive id means the device row could not be written; the generated rows need its
        // id, so the method stops with an error JSON.
        if (devId <= 0) return error("设备档案写入失败（密钥可能未解锁）");
        // Runs before the transaction on its own connection. It empties every data table but
        // leaves device in place, so devId stays valid.
        clearAll();
        // A fixed seed gives the same sequence of random values for the same days on every run,
        // while the timestamps still move with the current day.
        Random r = new Random(20261207L);
        long nowSec = System.currentTimeMillis() / 1000L;
        long today0 = dayStartSec(nowSec);
        int rows = 0;

        // Every *Inline helper below writes through this one connection inside a single
        // transaction, so an exception anywhere rolls back every generated row.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (int di = 0; di < days; di++) {
                // Day di counts backwards from today's local midnight: di = 0 is today, di = 1
                // yesterday, and so on.
                long day0 = today0 - di * 86400L;
                String addr = "北京市朝阳区建国路 " + (88 + di) + " 号";
                // 心率：每小时 1 条，带日夜节律曲线
                for (int h = 0; h < 24; h++) {
                    // Daily curve: 62 + 10·sin((h − 6)π/12) is 52 at 00:00, 62 at 06:00 and 72 at
                    // 12:00; a random 0–9 is added before rounding.
                    double base = 62 + 10 * Math.sin((h - 6) * Math.PI / 12.0);
                    int bpm = (int) Math.round(base + r.nextInt(10));
                    // Readings sit at half past each hour (h·3600 + 1800), giving 24 rows per day
                    // with distinct upd values.
                    insertHeartRateInline(db, devId, bpm, 0, day0 + h * 3600L + 1800L);
                    rows++;
                }
                // 血氧：每 3 小时 1 条
                for (int h = 0; h < 24; h += 3) {
                    // Eight readings per day at a quarter past hours 0, 3, …, 21, with values 95
                    // to 99.
                    insertSpo2Inline(db, devId, 95 + r.nextInt(5), day0 + h * 3600L + 900L);
                    rows++;
                }
                // 血压：每天 3 条（清晨/午后/夜）
                for (int h : new int[]{8, 14, 21}) {
                    // Systolic 112–132 and diastolic 70–86 at 08:00, 14:00 and 21:00.
                    insertBpInline(db, devId, 112 + r.nextInt(21), 70 + r.nextInt(17),
                            day0 + h * 3600L);
                    rows++;
                }
                // 体温：每 5 小时 1 条
                for (int h = 6; h <= 21; h += 5) {
                    // Hours 6, 11, 16 and 21 give four rows; body 36.2–36.8, ambient 22–28, wrist
                    // 33.0–35.0.
                    insertTempInline(db, devId, 36.2 + r.nextInt(7) / 10.0,
                            22 + r.nextInt(7), 33.0 + r.nextInt(21) / 10.0, day0 + h * 3600L);
                    rows++;
                }
                // 通用指标日内多条：呼吸/压力/HRV/情绪
                for (int h = 6; h <= 21; h += 3) {
                    // Six slots (06:00 to 21:00 every 3 hours), each holding four metrics offset
                    // by 0, 60, 120 and 180 seconds. Value ranges: respiration 14–20, stress
                    // 20–70, HRV 30–70, mood 60–90.
                    insertMetricInline(db, devId, METRIC_RESP, String.valueOf(14 + r.nextInt(7)),
                            null, null, null, day0 + h * 3600L);
                    insertMetricInline(db, devId, METRIC_STRESS, String.valueOf(20 + r.nextInt(51)),
                            null, null, null, day0 + h * 3600L + 60);
                    insertMetricInline(db, devId, METRIC_HRV, String.valueOf(30 + r.nextInt(41)),
                            null, null, null, day0 + h * 3600L + 120);
                    insertMetricInline(db, devId, METRIC_MOOD, String.valueOf(60 + r.nextInt(31)),
                            null, null, null, day0 + h * 3600L + 180);
                    // 24 intraday metric rows per day (6 slots × 4 metrics).
                    rows += 4;
                }
                // 日级体征/化验
                insertMetricInline(db, devId, METRIC_FATIGUE, String.valueOf(20 + r.nextInt(41)),
                        null, null, null, day0 + 72000L);
                // Two glucose readings per day, at 07:00 (5.2–6.1) and 09:00 (6.8–8.7), with v2
                // tags "-30" and "60". The daily overview bucket averages the two v1 values.
                insertMetricInline(db, devId, METRIC_GLUCOSE, fmt(5.2 + r.nextInt(10) / 10.0),
                        "-30", null, null, day0 + 25200L);
                insertMetricInline(db, devId, METRIC_GLUCOSE, fmt(6.8 + r.nextInt(20) / 10.0),
                        "60", null, null, day0 + 32400L);
                insertMetricInline(db, devId, METRIC_URIC, String.valueOf(280 + r.nextInt(101)),
                        null, null, null, day0 + 28800L);
                // The lipid row stores four formatted values; only v1 (3.5–5.1) is charted and
                // reported.
                insertMetricInline(db, devId, METRIC_LIPID, fmt(3.5 + r.nextInt(17) / 10.0),
                        fmt(0.8 + r.nextInt(12) / 10.0), fmt(1.8 + r.nextInt(14) / 10.0),
                        fmt(1.0 + r.nextInt(8) / 10.0), day0 + 28800L + 60);
                // Five day-level metric rows: fatigue, two glucose, uric acid and lipid.
                rows += 5;
                // 步数日
                int steps = 4000 + r.nextInt(9001);
                // Steps range from 4000 to 13000 against a goal of 8000, so achieved is 1 exactly
                // when steps ≥ 8000.
                insertStepInline(db, devId, steps, day0, 8000);
                // 佩戴日
                insertWearInline(db, devId, day0, 400 + r.nextInt(321), 1, 100);
                // 睡眠（前夜 20:00→当日 07:00）
                long sStart = day0 - 14400;
                // Sleep runs from 20:00 the previous evening (day0 − 14400) to 07:00. The stage
                // durations add up to 24300–34196 s, about 6.75–9.5 h, and seriesSleep reports
                // that sum, not the 11-hour window. Score is 70–95.
                insertSleepInline(db, devId, sStart, day0 + 25200,
                        5400 + r.nextInt(3600), 14400 + r.nextInt(3600),
                        900 + r.nextInt(900), 3600 + r.nextInt(1800),
                        70 + r.nextInt(26));
                // 运动（每天 1 次 30-60 分钟）
                long sp0 = day0 + 64800; // 18:00
                // One sport session at 18:00 lasting 1800–3599 s, which seriesSport shows as 30 to
                // 60 minutes.
                insertSportInline(db, devId, 1, sp0, sp0 + 1800 + r.nextInt(1800),
                        2000 + r.nextInt(3001), 110 + r.nextInt(21), 140 + r.nextInt(21));
                // 定位
                insertPosInline(db, devId, 116.3 + r.nextDouble() * 0.2,
                        39.8 + r.nextDouble() * 0.2, addr, day0 + 32400);
                // 状态
                insertStatusInline(db, devId, 1, 40 + r.nextInt(61), day0 + 28800);
                // 收件箱（source=2）
                insertInboxInline(db, devId, 1, 0, String.valueOf(4000 + r.nextInt(9001)),
                        day0 + 72000, 2);
                // Three inbox rows per day with source 2. Features 2 and 8 share upd day0 + 43200
                // but stay distinct because feature is part of uk_inbox.
                insertInboxInline(db, devId, 2, 0, String.valueOf(60 + r.nextInt(40)),
                        day0 + 43200, 2);
                insertInboxInline(db, devId, 8, 0, String.valueOf(95 + r.nextInt(5)),
                        day0 + 43200, 2);
                // Nine per-day rows are counted here: step, wear, sleep session, sport, position,
                // status and three inbox. Sleep stages and the one-off rows after the loop are not
                // counted, so rows ends as 77 × days.
                rows += 9;
            }
            // 报警
            insertAlarmInline(db, devId, 0x11, 1, "睡眠质量欠佳", "昨夜深睡占比偏低", nowSec - 93600);
            // The alarm, PPG, setting, command and feature-item rows that follow are written once
            // per call, timed relative to nowSec rather than to a generated day.
            insertAlarmInline(db, devId, 0x10000001, 2, "心律不齐", "检测到间歇性心律不齐", nowSec - 18000);
            // 脉搏波
            insertPpgInline(db, devId, 0x10000000, "134367,359593,1140013,1420619", nowSec - 10800);
            insertPpgInline(db, devId, 0x10000001, "134367,359593,1140013", nowSec - 7200);
            // 设置项
            insertAlarmSettingInline(db, devId, 0x02, 1800,
                    "{\"Enabled\":true,\"AutoMeasure\":true,\"MeasureInterval\":1800000,\"Alarms\":[{\"Priority\":1,\"Target\":1,\"Enabled\":true,\"HighThres\":\"170\",\"LowThres\":\"50\"}]}",
                    "{\"Enabled\":false,\"AutoMeasure\":false,\"MeasureInterval\":0,\"Alarms\":[]}");
            // simpleAlarm supplies both JSON blobs with only the high threshold filled in.
            insertAlarmSettingInline(db, devId, 0x04, 3600, simpleAlarm("160/100"), simpleAlarm("150/95"));
            insertAlarmSettingInline(db, devId, 0x08, 1800, simpleAlarm("90"), simpleAlarm("88"));
            insertAlarmSettingInline(db, devId, 0x20, 1800, simpleAlarm("37.5"), simpleAlarm("37.8"));
            // 指令日志
            insertCmdInline(db, devId, "feature_set", 0x02,
                    "{\"DevID\":\"TEST-DEVICE-001\",\"Feature\":2}", 0);
            // 特性项缓存（闹钟 / 围栏 / 联系人）
            insertFtInline(db, devId, 0x40L, "ft-alarm-1",
                    "{\"Category\":0,\"Trigger\":\"07:30\",\"Title\":\"起床闹钟\"}", 1);
            insertFtInline(db, devId, 0x81L, "ft-fence-1",
                    "{\"Title\":\"家庭围栏\",\"ShapeForm\":{\"Radius\":500}}", 1);
            // This ft constant is above the int range, which is why insertFtInline takes a long.
            insertFtInline(db, devId, 0x1_0000_0000L, "ft-contact-1",
                    "{\"Nickname\":\"家人\",\"Phone\":\"138****0000\"}", 1);
            // Without this call, the endTransaction in finally rolls the work back, which is what
            // happens on the catch path.
            db.setTransactionSuccessful();
        } catch (Throwable e) {
            Log.e(TAG, "生成测试数据失败", e);
            return error("生成测试数据失败：" + e.getMessage());
        } finally {
            // endTransaction is wrapped so that a failure there still lets db.close run.
            try {
                db.endTransaction();
            } catch (Throwable ignored) {
            }
            db.close();
        }
        // The overview is read after the write connection is closed and uses the same days. When
        // days ≤ 0, the loop wrote no daily rows and buildOverview falls back to 7.
        JSONObject o = buildOverview(days);
        try {
            // rows and costMs are added to whatever buildOverview returned, including its error
            // object.
            o.put("rows", rows);
            o.put("costMs", System.currentTimeMillis() - t0);
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * One decimal with a dot separator, e.g. 5.2 + 0.3 → "5.5".
     */
    private static String fmt(double v) {
        return String.format(Locale.CHINA, "%.1f", v);
    }

    /**
     * The high value is spliced into the JSON text unescaped and LowThres is left empty, so the
     * argument must not contain quotes.
     */
    private static String simpleAlarm(String high) {
        return "{\"Enabled\":true,\"AutoMeasure\":false,\"MeasureInterval\":0,\"Alarms\":[{\"Priority\":1,\"Target\":1,\"Enabled\":true,\"HighThres\":\""
                + high + "\",\"LowThres\":\"\"}]}";
    }

    /**
     * Writes the same fields as insertHeartRate, but through the caller's connection and without
     * catching, so an exception reaches genTestData and its transaction rolls back.
     */
    private void insertHeartRateInline(SQLiteDatabase db, long devId, int bpm, int kind, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("bpm", GmCrypt.encInt(bpm));
        v.put("kind", kind);
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_HR, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertSpo2Inline(SQLiteDatabase db, long devId, int spo2, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("spo2", GmCrypt.encInt(spo2));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_SPO2, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertBpInline(SQLiteDatabase db, long devId, int sys, int dia, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("systolic", GmCrypt.encInt(sys));
        v.put("diastolic", GmCrypt.encInt(dia));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_BP, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertTempInline(SQLiteDatabase db, long devId, double body, double amb,
                                  double wrist, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("body_temp", GmCrypt.encDouble(body));
        v.put("ambient_temp", GmCrypt.encDouble(amb));
        v.put("wrist_temp", GmCrypt.encDouble(wrist));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_TEMP, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertMetricInline(SQLiteDatabase db, long devId, int metric, String v1,
                                    String v2, String v3, String v4, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("metric", metric);
        v.put("v1", GmCrypt.enc(v1));
        if (v2 != null) v.put("v2", GmCrypt.enc(v2));
        if (v3 != null) v.put("v3", GmCrypt.enc(v3));
        if (v4 != null) v.put("v4", GmCrypt.enc(v4));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_METRIC, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertStepInline(SQLiteDatabase db, long devId, int steps, long daySec, int goal) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("record_day", dayKey(daySec));
        v.put("steps", GmCrypt.encInt(steps));
        v.put("calories", GmCrypt.encDouble(steps * 0.04));
        v.put("distance", GmCrypt.encDouble(steps * 0.7));
        v.put("goal", GmCrypt.encInt(goal));
        v.put("achieved", steps >= goal ? 1 : 0);
        v.put("upd", daySec + 72000L);
        v.put("recv_time", System.currentTimeMillis());
        db.insertWithOnConflict(T_STEP, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertWearInline(SQLiteDatabase db, long devId, long daySec, int minutes,
                                  int complete, int points) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("record_day", dayKey(daySec));
        v.put("wear_minutes", minutes);
        v.put("is_complete", complete);
        v.put("reward_points", points);
        v.put("upd", daySec + 82800L);
        v.put("recv_time", System.currentTimeMillis());
        db.insertWithOnConflict(T_WEAR, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertSleepInline(SQLiteDatabase db, long devId, long startSec, long endSec,
                                   int deep, int light, int wake, int rem, int score) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("start_ts", startSec);
        v.put("end_ts", endSec);
        v.put("deep", GmCrypt.encInt(deep));
        v.put("light", GmCrypt.encInt(light));
        v.put("wake", GmCrypt.encInt(wake));
        v.put("rem", GmCrypt.encInt(rem));
        v.put("score", GmCrypt.encInt(score));
        v.put("record_day", dayKey(endSec));
        v.put("upd", endSec);
        v.put("recv_time", System.currentTimeMillis());
        // Same session-then-stages order as insertSleep; a non-positive rowid returns before any
        // stage is written.
        long sid = db.insertWithOnConflict(T_SLEEP, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        if (sid <= 0) return;
        int[] stages = {3, 2, 6, 4};
        int[] durs = {deep, light, rem, wake};
        long cursor = startSec;
        for (int i = 0; i < stages.length; i++) {
            if (durs[i] <= 0) continue;
            ContentValues sv = new ContentValues();
            sv.put("session_id", sid);
            sv.put("stage", stages[i]);
            sv.put("start_ts", cursor);
            sv.put("duration", durs[i]);
            db.insertWithOnConflict(T_SLEEP_STAGE, null, sv, SQLiteDatabase.CONFLICT_REPLACE);
            cursor += durs[i];
        }
    }

    private void insertSportInline(SQLiteDatabase db, long devId, int type, long startSec,
                                   long endSec, int steps, int avgHr, int maxHr) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("sport_type", type);
        v.put("start_ts", startSec);
        v.put("end_ts", endSec);
        v.put("steps", GmCrypt.encInt(steps));
        v.put("distance", GmCrypt.encDouble(steps * 0.8));
        v.put("calories", GmCrypt.encDouble(steps * 0.05));
        v.put("avg_hr", GmCrypt.encInt(avgHr));
        v.put("max_hr", GmCrypt.encInt(maxHr));
        v.put("record_day", dayKey(startSec));
        v.put("upd", endSec);
        v.put("recv_time", System.currentTimeMillis());
        db.insertWithOnConflict(T_SPORT, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertPosInline(SQLiteDatabase db, long devId, double lng, double lat,
                                 String addr, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("lng", GmCrypt.encDouble(lng));
        v.put("lat", GmCrypt.encDouble(lat));
        v.put("address", GmCrypt.enc(addr));
        v.put("inside_fence", 1);
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_POS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertStatusInline(SQLiteDatabase db, long devId, int online, int battery, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("online", online);
        v.put("battery", GmCrypt.encInt(battery));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_STATUS, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertInboxInline(SQLiteDatabase db, long devId, int feature, int kind,
                                   String valueOrJson, long upd, int source) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("feature", feature);
        v.put("kind", kind);
        v.put("value", GmCrypt.enc(valueOrJson));
        v.put("upd", upd);
        v.put("recv_time", System.currentTimeMillis());
        v.put("source", source);
        v.put("synced", 1);
        db.insertWithOnConflict(T_INBOX, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertAlarmInline(SQLiteDatabase db, long devId, int feature, int level,
                                   String title, String desc, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("feature", feature);
        v.put("level", level);
        v.put("title", GmCrypt.enc(title));
        v.put("description", GmCrypt.enc(desc));
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        v.put("record_day", dayKey(upd));
        db.insertWithOnConflict(T_ALARM, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertPpgInline(SQLiteDatabase db, long devId, int feature, String samples, long upd) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("feature", feature);
        v.put("samples", GmCrypt.enc(samples));
        v.put("sample_count", samples.split(",").length);
        v.put("upd", upd);
        v.put("recv_time", upd * 1000L);
        db.insertWithOnConflict(T_PPG, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertAlarmSettingInline(SQLiteDatabase db, long devId, int feature,
                                          int measureFreq, String sunJson, String moonJson) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("feature", feature);
        v.put("measure_freq", measureFreq);
        // Both JSON blobs are encrypted; uk_alarm_setting (dev_id, feature) keeps one row per
        // feature, and a rewrite replaces it.
        v.put("sun_json", GmCrypt.enc(sunJson));
        v.put("moon_json", GmCrypt.enc(moonJson));
        v.put("synced", 1);
        v.put("upd_time", System.currentTimeMillis());
        db.insertWithOnConflict(T_ALARM_SETTING, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertCmdInline(SQLiteDatabase db, long devId, String cmdType, int feature,
                                 String payloadJson, int resultCode) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("cmd_type", cmdType);
        v.put("feature", feature);
        v.put("payload", GmCrypt.enc(payloadJson));
        v.put("result_code", resultCode);
        v.put("send_time", System.currentTimeMillis());
        // device_cmd_log has no unique index, so the replace never triggers and each call adds a
        // row; done_time stays NULL.
        db.insertWithOnConflict(T_CMD, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void insertFtInline(SQLiteDatabase db, long devId, long ft, String uuid,
                                String dtoJson, int enable) {
        ContentValues v = new ContentValues();
        v.put("dev_id", devId);
        v.put("ft", ft);
        // uuid stays plain; it is part of uk_ft (dev_id, ft, uuid), which decides when a row is
        // replaced.
        v.put("uuid", uuid);
        v.put("dto_json", GmCrypt.enc(dtoJson));
        v.put("enable", enable);
        v.put("updated_at", System.currentTimeMillis());
        db.insertWithOnConflict(T_FT, null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    // ==================================================================
    // 清空档案
    // ==================================================================

    public int clearAll() {
        // Eighteen data tables are wiped. device is not in the list, so the device row and its id
        // survive a clear.
        String[] tables = {T_STATUS, T_INBOX, T_STEP, T_HR, T_BP, T_SPO2, T_TEMP, T_SLEEP,
                T_SLEEP_STAGE, T_SPORT, T_POS, T_METRIC, T_PPG, T_ALARM, T_WEAR, T_ALARM_SETTING,
                T_CMD, T_FT};
        int rows = 0;
        SQLiteDatabase db = getWritableDatabase();
        try {
            for (String t : tables) {
                // A where clause of "1=1" makes delete return the number of removed rows, which is
                // summed for the log line and the return value.
                rows += db.delete(t, "1=1", null);
            }
        } finally {
            db.close();
        }
        Log.i(TAG, "已清空健康档案数据 " + rows + " 行");
        return rows;
    }

    /** 删除 cutoffSec 之前的时间序列数据。 */
    public int clearOlderThan(long cutoffSec) {
        // Only these eight upd-keyed tables are trimmed; step, sleep, sport, wear, PPG, alarm,
        // setting, command and feature-item rows are kept. cutoffSec is compared against upd,
        // which is in seconds.
        String[][] specs = {
                {T_HR, "upd"}, {T_BP, "upd"}, {T_SPO2, "upd"}, {T_TEMP, "upd"},
                {T_POS, "upd"}, {T_METRIC, "upd"}, {T_STATUS, "upd"}, {T_INBOX, "upd"}
        };
        SQLiteDatabase db = getWritableDatabase();
        int rows = 0;
        try {
            for (String[] s : specs) {
                // The cutoff is bound as text, and SQLite converts it to a number for the INTEGER
                // upd column. For example, cutoff 1700000000 removes upd 1699999999 but keeps
                // 1700000000.
                rows += db.delete(s[0], s[1] + "<?", new String[]{String.valueOf(cutoffSec)});
            }
        } finally {
            db.close();
        }
        return rows;
    }

    // ==================================================================
    // 图表总览 —— 各表聚合为统一的序列结构
    // ==================================================================

    private static double round(double v, int digits) {
        // Half-up rounding to the given number of decimals through Math.round, e.g. round(36.25,
        // 1) → 363 / 10 → 36.3; digits 0 gives whole numbers.
        double p = Math.pow(10, digits);
        return Math.round(v * p) / p;
    }

    /**
     * Returns def for null, empty or unparsable input; seriesMetric passes NaN, so such rows are
     * skipped rather than averaged in as zero.
     */
    private static double parseDouble(String s, double def) {
        if (s == null || s.isEmpty()) return def;
        try {
            return Double.parseDouble(s);
        } catch (Throwable e) {
            return def;
        }
    }

    /**
     * Series are built in ascending time, so the last point is the newest bucket; an empty series
     * yields 0, which module then shows as latest.
     */
    private static double lastValue(JSONArray points) {
        if (points == null || points.length() == 0) return 0;
        JSONObject o = points.optJSONObject(points.length() - 1);
        return o == null ? 0 : o.optDouble("v", 0);
    }

    /** 按时间桶聚合的数值序列 [{t,v}]（t=毫秒）。 */
    private JSONArray seriesValue(String table, String valueCol, String timeCol, long fromSec, int bucketSec) {
        // Reads one column across all devices from fromSec on and drops rows that do not decrypt
        // to a number (NaN). Each timestamp is floored to a bucket counted from fromSec. With
        // bucket 21600 and t = fromSec + 50000, 50000 / 21600 = 2, so the bucket starts at fromSec
        // + 43200.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        TreeMap<Long, double[]> buckets = new TreeMap<>(); // 桶起点（秒）→ [sum, n]
        try {
            // Table and column names are concatenated into the SQL, so callers pass only this
            // class's constants; the start time is a bound argument.
            c = db.rawQuery("SELECT " + valueCol + "," + timeCol + " FROM " + table + " WHERE " + timeCol + ">=? ORDER BY " + timeCol,
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double v = GmCrypt.decDouble(c.getString(0), Double.NaN);
                long t = c.getLong(1);
                if (Double.isNaN(v)) continue;
                long b = fromSec + ((t - fromSec) / bucketSec) * bucketSec;
                double[] agg = buckets.get(b);
                if (agg == null) {
                    agg = new double[]{0, 0};
                    buckets.put(b, agg);
                }
                agg[0] += v;
                agg[1] += 1;
            }
        } catch (Throwable e) {
            Log.w(TAG, "seriesValue " + table + " 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        // On a query failure, what was collected so far (possibly nothing) is returned, not an
        // exception.
        return toPoints(buckets);
    }

    /** 血压双序列（systolic/diastolic 各自桶平均），返回 [收缩压序列, 舒张压序列]。 */
    private JSONArray[] seriesBp(long fromSec, int bucketSec) {
        // A reading is dropped from both series if either pressure fails to decrypt, so the
        // systolic and diastolic series always have the same bucket keys.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        TreeMap<Long, double[]> sbp = new TreeMap<>();
        TreeMap<Long, double[]> dbp = new TreeMap<>();
        try {
            c = db.rawQuery("SELECT systolic,diastolic,upd FROM " + T_BP + " WHERE upd>=? ORDER BY upd",
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double s = GmCrypt.decDouble(c.getString(0), Double.NaN);
                double d = GmCrypt.decDouble(c.getString(1), Double.NaN);
                long t = c.getLong(2);
                if (Double.isNaN(s) || Double.isNaN(d)) continue;
                long b = fromSec + ((t - fromSec) / bucketSec) * bucketSec;
                double[] sysAgg = sbp.get(b);
                if (sysAgg == null) { sysAgg = new double[]{0, 0}; sbp.put(b, sysAgg); }
                sysAgg[0] += s; sysAgg[1] += 1;
                double[] diaAgg = dbp.get(b);
                if (diaAgg == null) { diaAgg = new double[]{0, 0}; dbp.put(b, diaAgg); }
                diaAgg[0] += d; diaAgg[1] += 1;
            }
        } catch (Throwable e) {
            Log.w(TAG, "seriesBp 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return new JSONArray[]{toPoints(sbp), toPoints(dbp)};
    }

    /**
     * Turns bucket sums into [{t, v}] with t in milliseconds and v = sum / count to one decimal,
     * e.g. sum 145 over count 2 → 72.5; Math.max keeps a zero count from dividing by zero.
     */
    private JSONArray toPoints(TreeMap<Long, double[]> map) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<Long, double[]> e : map.entrySet()) {
            try {
                JSONObject p = new JSONObject();
                p.put("t", e.getKey() * 1000L);
                p.put("v", round(e.getValue()[0] / Math.max(1.0, e.getValue()[1]), 1));
                arr.put(p);
            } catch (Exception ignored) {
            }
        }
        return arr;
    }

    /** 睡眠时长序列（小时，按 end_ts 落点）。 */
    private JSONArray seriesSleep(long fromSec) {
        // No bucketing: one point per session, keyed by end_ts. The value is hours summed from the
        // four stage durations, not end − start, and a missing duration decrypts to 0.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        JSONArray arr = new JSONArray();
        TreeMap<Long, Double> map = new TreeMap<>();
        try {
            c = db.rawQuery("SELECT deep,light,wake,rem,end_ts FROM " + T_SLEEP + " WHERE end_ts>=? ORDER BY end_ts",
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double deep = GmCrypt.decDouble(c.getString(0), 0);
                double light = GmCrypt.decDouble(c.getString(1), 0);
                double wake = GmCrypt.decDouble(c.getString(2), 0);
                double rem = GmCrypt.decDouble(c.getString(3), 0);
                long end = c.getLong(4);
                // A later row with the same end_ts, which uk_sleep allows only for another device,
                // replaces the earlier one in this map.
                map.put(end, (deep + light + wake + rem) / 3600.0);
            }
        } catch (Throwable e) {
            Log.w(TAG, "seriesSleep 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        for (Map.Entry<Long, Double> e : map.entrySet()) {
            try {
                JSONObject p = new JSONObject();
                p.put("t", e.getKey() * 1000L);
                p.put("v", round(e.getValue(), 1));
                arr.put(p);
            } catch (Exception ignored) {
            }
        }
        return arr;
    }

    /**
     * One point per session at its start time, with value (end − start) / 60 rounded to whole
     * minutes, e.g. 2700 s → 45. Sessions are not grouped by day, so two on one day give two
     * points.
     */
    private JSONArray seriesSport(long fromSec) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        JSONArray arr = new JSONArray();
        try {
            c = db.rawQuery("SELECT start_ts,end_ts FROM " + T_SPORT + " WHERE start_ts>=? ORDER BY start_ts",
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                long start = c.getLong(0);
                long end = c.getLong(1);
                JSONObject p = new JSONObject();
                p.put("t", start * 1000L);
                p.put("v", round((end - start) / 60.0, 0)); // 分钟
                arr.put(p);
            }
        } catch (Throwable e) {
            Log.w(TAG, "seriesSport 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return arr;
    }

    /** 按时间桶取“明文整数”列平均（wear_minutes 等未加密整数列）。 */
    private JSONArray seriesPlainInt(String table, String valueCol, String timeCol, long fromSec, int bucketSec) {
        // Same flooring as seriesValue, but it reads an unencrypted integer column with getDouble
        // and rounds bucket means to whole numbers, e.g. 430 and 461 in one bucket → 445.5 → 446.
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        TreeMap<Long, double[]> buckets = new TreeMap<>();
        JSONArray arr = new JSONArray();
        try {
            c = db.rawQuery("SELECT " + valueCol + "," + timeCol + " FROM " + table
                            + " WHERE " + timeCol + ">=? ORDER BY " + timeCol,
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double v = c.getDouble(0);
                long t = c.getLong(1);
                long b = fromSec + ((t - fromSec) / bucketSec) * bucketSec;
                double[] agg = buckets.get(b);
                if (agg == null) { agg = new double[]{0, 0}; buckets.put(b, agg); }
                agg[0] += v; agg[1] += 1;
            }
        } catch (Throwable e) {
            Log.w(TAG, "seriesPlainInt " + table + " 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        for (Map.Entry<Long, double[]> e : buckets.entrySet()) {
            try {
                JSONObject p = new JSONObject();
                p.put("t", e.getKey() * 1000L);
                p.put("v", round(e.getValue()[0] / Math.max(1.0, e.getValue()[1]), 0));
                arr.put(p);
            } catch (Exception ignored) {}
        }
        return arr;
    }

    /**
     * Same bucketing as seriesValue for a single metric code. v1 is decrypted to text and then
     * parsed, so a non-numeric v1 is skipped.
     */
    private JSONArray seriesMetric(int metric, long fromSec, int bucketSec) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        TreeMap<Long, double[]> buckets = new TreeMap<>();
        JSONArray arr = new JSONArray();
        try {
            c = db.rawQuery("SELECT v1,upd FROM " + T_METRIC + " WHERE metric=? AND upd>=? ORDER BY upd",
                    new String[]{String.valueOf(metric), String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double v = parseDouble(GmCrypt.dec(c.getString(0)), Double.NaN);
                long t = c.getLong(1);
                if (Double.isNaN(v)) continue;
                long b = fromSec + ((t - fromSec) / bucketSec) * bucketSec;
                double[] agg = buckets.get(b);
                if (agg == null) {
                    agg = new double[]{0, 0};
                    buckets.put(b, agg);
                }
                agg[0] += v;
                agg[1] += 1;
            }
        } catch (Throwable e) {
            Log.w(TAG, "seriesMetric " + metric + " 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        for (Map.Entry<Long, double[]> e : buckets.entrySet()) {
            try {
                JSONObject p = new JSONObject();
                p.put("t", e.getKey() * 1000L);
                p.put("v", round(e.getValue()[0] / Math.max(1.0, e.getValue()[1]), 1));
                arr.put(p);
            } catch (Exception ignored) {
            }
        }
        return arr;
    }

    /**
     * Counts every row of the metric across all time, not just the window that the series covers;
     * returns 0 on any failure.
     */
    private int countMetric(int metric) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + T_METRIC + " WHERE metric=?",
                    new String[]{String.valueOf(metric)});
            return c.moveToNext() ? c.getInt(0) : 0;
        } catch (Throwable e) {
            return 0;
        } finally {
            if (c != null) c.close();
            db.close();
        }
    }

    /**
     * Whole-table count with no window or device filter, so a module's count can exceed the number
     * of points it charts; returns 0 when the query fails.
     */
    private int count(String table) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
            return c.moveToNext() ? c.getInt(0) : 0;
        } catch (Throwable e) {
            return 0;
        } finally {
            if (c != null) c.close();
            db.close();
        }
    }

    /**
     * Newest position by upd, decrypted; an empty string when the table is empty or the read
     * fails.
     */
    private String lastAddress() {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT address,upd FROM " + T_POS + " ORDER BY upd DESC LIMIT 1", null);
            if (c.moveToNext()) return GmCrypt.dec(c.getString(0));
        } catch (Throwable e) {
            return "";
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return "";
    }

    /**
     * 构建图表模式总览视图 JSON。days=时间范围天数，<=0 取 7。
     * 模块：hr（心率）/ hrv / spo2 / bp / resp / stress / fatigue / mood / temp / glucose / lipid /
     * uric / steps / sleep / sport / wear / pos / alarm / ppg。
     */
    public JSONObject buildOverview(int days) {
        // The window starts at local midnight days − 1 days back, so days = 7 covers today plus
        // the six previous days.
        if (days <= 0) days = 7;
        JSONObject root = new JSONObject();
        JSONArray modules = new JSONArray();
        long nowSec = System.currentTimeMillis() / 1000L;
        long fromSec = dayStartSec(nowSec) - (days - 1) * 86400L;
        final int bucket = 6 * 3600; // 6 小时桶
        final int dayBucket = 86400;

        try {
            JSONObject dev = new JSONObject();
            // Device block from the first device row, decrypted; it stays empty when no device
            // exists. This connection is closed before the series helpers open their own.
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT dev_uuid,code FROM " + T_DEVICE + " LIMIT 1", null);
                if (c.moveToNext()) {
                    dev.put("uuid", GmCrypt.dec(c.getString(0)));
                    dev.put("code", GmCrypt.dec(c.getString(1)));
                }
            } finally {
                if (c != null) c.close();
                db.close();
            }
            root.put("ok", true);
            root.put("days", days);
            root.put("device", dev);
            root.put("generatedAt", System.currentTimeMillis());

            // —— 心率 ——
            JSONArray hr = seriesValue(T_HR, "bpm", "upd", fromSec, bucket);
            // Intraday signals use the 6-hour bucket; count comes from the whole table and latest
            // from the newest bucket mean.
            modules.put(module("hr", "心率", "bpm", count(T_HR), lastValue(hr), hr, null));

            // —— HRV ——
            JSONArray hrv = seriesMetric(METRIC_HRV, fromSec, bucket);
            modules.put(module("hrv", "心率变异性", "ms", countMetric(METRIC_HRV), lastValue(hrv), hrv, null));

            // —— 血氧 ——
            JSONArray spo2 = seriesValue(T_SPO2, "spo2", "upd", fromSec, bucket);
            modules.put(module("spo2", "血氧", "%", count(T_SPO2), lastValue(spo2), spo2, null));

            // —— 血压（双序列）——
            JSONArray[] bp = seriesBp(fromSec, bucket);
            // Blood pressure is drawn as two entries in lines; its points stay empty and latest
            // carries only the systolic mean.
            JSONArray lines = new JSONArray();
            lines.put(line("收缩压", "#ef4444", bp[0]));
            lines.put(line("舒张压", "#3b82f6", bp[1]));
            JSONObject bpMod = module("bp", "血压", "mmHg", count(T_BP), lastValue(bp[0]), new JSONArray(), lines);
            // latestText joins the newest bucket means, e.g. 118.4 and 76.6 → "118/77".
            bpMod.put("latestText", Math.round(lastValue(bp[0])) + "/" + Math.round(lastValue(bp[1])));
            modules.put(bpMod);

            // —— 呼吸 ——
            JSONArray resp = seriesMetric(METRIC_RESP, fromSec, bucket);
            modules.put(module("resp", "呼吸率", "次/分", countMetric(METRIC_RESP), lastValue(resp), resp, null));

            // —— 压力 ——
            JSONArray stress = seriesMetric(METRIC_STRESS, fromSec, bucket);
            modules.put(module("stress", "压力", "", countMetric(METRIC_STRESS), lastValue(stress), stress, null));

            // —— 疲劳度 ——
            JSONArray fatigue = seriesMetric(METRIC_FATIGUE, fromSec, dayBucket);
            // Day-level signals (fatigue, temperature, glucose, lipid, uric acid, steps and wear)
            // use 86400-second buckets, so each point is one day's mean.
            modules.put(module("fatigue", "疲劳度", "", countMetric(METRIC_FATIGUE), lastValue(fatigue), fatigue, null));

            // —— 情绪 ——
            JSONArray mood = seriesMetric(METRIC_MOOD, fromSec, bucket);
            modules.put(module("mood", "情绪", "", countMetric(METRIC_MOOD), lastValue(mood), mood, null));

            // —— 体温 ——
            JSONArray temp = seriesValue(T_TEMP, "body_temp", "upd", fromSec, dayBucket);
            modules.put(module("temp", "体温", "°C", count(T_TEMP), lastValue(temp), temp, null));

            // —— 血糖 ——
            JSONArray glucose = seriesMetric(METRIC_GLUCOSE, fromSec, dayBucket);
            modules.put(module("glucose", "血糖", "mmol/L", countMetric(METRIC_GLUCOSE), lastValue(glucose), glucose, null));

            // —— 血脂 ——
            JSONArray lipid = seriesMetric(METRIC_LIPID, fromSec, dayBucket);
            modules.put(module("lipid", "血脂(TC)", "mmol/L", countMetric(METRIC_LIPID), lastValue(lipid), lipid, null));

            // —— 尿酸 ——
            JSONArray uric = seriesMetric(METRIC_URIC, fromSec, dayBucket);
            modules.put(module("uric", "尿酸", "\u03bcmol/L", countMetric(METRIC_URIC), lastValue(uric), uric, null));

            // —— 步数（日序列）——
            JSONArray steps = seriesValue(T_STEP, "steps", "upd", fromSec, dayBucket);
            // Steps are bucketed by upd, which the writers set to 20:00 of the record day, so each
            // day's row lands in that day's bucket.
            modules.put(module("steps", "步数", "步", count(T_STEP), lastValue(steps), steps, null));

            // —— 睡眠 ——
            JSONArray sleep = seriesSleep(fromSec);
            modules.put(module("sleep", "睡眠", "小时", count(T_SLEEP), lastValue(sleep), sleep, null));

            // —— 运动 ——
            JSONArray sport = seriesSport(fromSec);
            modules.put(module("sport", "运动", "分钟", count(T_SPORT), lastValue(sport), sport, null));

            // —— 佩戴（日佩戴时长分钟，明文整数列，不经解密）——
            JSONArray wear = seriesPlainInt(T_WEAR, "wear_minutes", "upd", fromSec, dayBucket);
            modules.put(module("wear", "佩戴", "分钟", count(T_WEAR), lastValue(wear), wear, null));

            // —— 定位（无时间序列，显示最新地址）——
            JSONObject pos = module("pos", "定位", "", count(T_POS), 0, new JSONArray(), null);
            pos.put("latestText", lastAddress());
            modules.put(pos);

            // —— 报警 / 脉搏波（计数卡）——
            modules.put(module("alarm", "报警", "", count(T_ALARM), 0, new JSONArray(), null));
            modules.put(module("ppg", "脉搏波", "", count(T_PPG), 0, new JSONArray(), null));

            // After the modules, totalRows adds the counts of fourteen tables; device,
            // sleep_stage, alarm_setting, device_cmd_log and device_ft_item are left out, and each
            // count opens its own connection.
            root.put("modules", modules);

            // —— 各数据表条数合计 ——
            root.put("totalRows",
                    count(T_INBOX) + count(T_HR) + count(T_BP) + count(T_SPO2) + count(T_TEMP)
                            + count(T_STEP) + count(T_SLEEP) + count(T_SPORT) + count(T_POS)
                            + count(T_METRIC) + count(T_PPG) + count(T_ALARM) + count(T_WEAR)
                            + count(T_STATUS));
        } catch (Throwable e) {
            Log.e(TAG, "buildOverview 失败", e);
            // Only an exception that escapes this block, such as a failed device read, replaces
            // the whole result; series helpers log their own failures and return empty or partial
            // arrays.
            return error("读取健康档案失败：" + e.getMessage());
        }
        return root;
    }

    /** 构建一个模块 JSON。 */
    private JSONObject module(String key, String name, String unit, int count, double latest,
                              JSONArray points, JSONArray lines) {
        // Shape of one overview module; points defaults to an empty array, and lines appears only
        // for multi-line charts such as blood pressure.
        JSONObject o = new JSONObject();
        try {
            o.put("key", key);
            o.put("name", name);
            o.put("unit", unit);
            o.put("count", count);
            o.put("latest", latest);
            o.put("points", points == null ? new JSONArray() : points);
            if (lines != null) o.put("lines", lines);
        } catch (Exception ignored) {
        }
        return o;
    }

    private JSONObject line(String name, String color, JSONArray points) {
        JSONObject o = new JSONObject();
        try {
            o.put("name", name);
            o.put("color", color);
            o.put("points", points == null ? new JSONArray() : points);
        } catch (Exception ignored) {
        }
        return o;
    }

    // ==================================================================
    // 健康分析报告（结构化聚合）
    // ==================================================================

    /** 单个指标的统计累加器（含日/夜均值）。 */
    private static class Stat {
        /**
         * Counts and sums are kept separately for all, daytime and night readings, so every mean
         * comes out of one pass over the cursor.
         */
        int n, nDay, nNight;
        double sum, sumDay, sumNight;
        /**
         * Sentinels make the first value both min and max; json reports 0 instead when n is still
         * 0.
         */
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;

        /**
         * NaN is ignored, so callers may pass an undecrypted value unchecked; a value of 72 at
         * 13:00 raises n, nDay, sum and sumDay.
         */
        void add(double v, long sec) {
            if (Double.isNaN(v)) return;
            sum += v; n++;
            if (isDay(sec)) { sumDay += v; nDay++; } else { sumNight += v; nNight++; }
            if (v < min) min = v;
            if (v > max) max = v;
        }

        /**
         * Each mean is 0 when its count is 0, which the JSON does not tell apart from a real zero
         * average.
         */
        double avg() { return n == 0 ? 0 : round(sum / n, 1); }
        double dayAvg() { return nDay == 0 ? 0 : round(sumDay / nDay, 1); }
        double nightAvg() { return nNight == 0 ? 0 : round(sumNight / nNight, 1); }

        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                o.put("count", n);
                o.put("min", n == 0 ? 0 : round(min, 1));
                o.put("max", n == 0 ? 0 : round(max, 1));
                o.put("avg", avg());
                o.put("dayAvg", dayAvg());
                o.put("nightAvg", nightAvg());
            } catch (Exception ignored) {
            }
            return o;
        }
    }

    /**
     * Day is 06:00 up to 21:59 local time; 22:00 and 05:59 both count as night.
     */
    private static boolean isDay(long sec) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(sec * 1000L);
        int h = c.get(Calendar.HOUR_OF_DAY);
        return h >= 6 && h < 22;
    }

    /**
     * Minutes since local midnight, e.g. 07:15 → 435.
     */
    private static int minuteOfDay(long sec) {
        Calendar c = Calendar.getInstance(Locale.CHINA);
        c.setTimeInMillis(sec * 1000L);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private static String fmtMinute(int minutes) {
        // The double modulo wraps any integer into 0..1439, e.g. −30 → 1410 → "23:30" and 1500 →
        // 60 → "01:00".
        int m = ((minutes % 1440) + 1440) % 1440;
        return String.format(Locale.CHINA, "%02d:%02d", m / 60, m % 60);
    }

    /**
     * Counts of readings classed normal, low and high by a report.
     */
    private static JSONObject catJson(int normal, int low, int high) {
        JSONObject o = new JSONObject();
        try { o.put("normal", normal); o.put("low", low); o.put("high", high); }
        catch (Exception ignored) {}
        return o;
    }

    /**
     * Tier counts in order: tier 1, tier 2, tier 3.
     */
    private static JSONArray alert3(int l1, int l2, int l3) {
        JSONArray a = new JSONArray();
        a.put(l1); a.put(l2); a.put(l3);
        return a;
    }

    /** 报警四维：[昼低,昼高,夜低,夜高] × 三级。 */
    private static JSONObject alertsJson(int[][] a) {
        // Maps a 4×3 array to fixed keys: row 0 dayLow, 1 dayHigh, 2 nightLow, 3 nightHigh, each a
        // three-element tier array.
        JSONObject o = new JSONObject();
        try {
            o.put("dayLow", alert3(a[0][0], a[0][1], a[0][2]));
            o.put("dayHigh", alert3(a[1][0], a[1][1], a[1][2]));
            o.put("nightLow", alert3(a[2][0], a[2][1], a[2][2]));
            o.put("nightHigh", alert3(a[3][0], a[3][1], a[3][2]));
        } catch (Exception ignored) {}
        return o;
    }

    /** 心率：低于 60 计为偏低，高于 100 计为偏高，按日夜与三级计入告警。 */
    private JSONObject hrReport(long fromSec) {
        Stat st = new Stat();
        int cNormal = 0, cLow = 0, cHigh = 0;
        int[][] alerts = new int[4][3]; // [昼低,昼高,夜低,夜高] × [1,2,3]
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT bpm,upd FROM " + T_HR + " WHERE upd>=? ORDER BY upd",
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double v = GmCrypt.decDouble(c.getString(0), Double.NaN);
                long upd = c.getLong(1);
                if (Double.isNaN(v)) continue;
                st.add(v, upd);
                boolean day = isDay(upd);
                // Low tiers: below 60 is tier 1, below 50 tier 2, below 45 tier 3, e.g. 48 → index
                // 1. High tiers: above 100, 120 and 140, e.g. 130 → index 1. Exactly 60 or 100 is
                // normal.
                if (v < 60) {
                    cLow++;
                    int[] a = alerts[day ? 0 : 2];
                    a[v < 50 ? (v < 45 ? 2 : 1) : 0]++;
                } else if (v > 100) {
                    cHigh++;
                    int[] a = alerts[day ? 1 : 3];
                    a[v > 120 ? (v > 140 ? 2 : 1) : 0]++;
                } else {
                    cNormal++;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "hrReport 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        // The Stat fields form the base object, and cat and alerts are added to it.
        JSONObject o = st.json();
        try {
            o.put("cat", catJson(cNormal, cLow, cHigh));
            o.put("alerts", alertsJson(alerts));
        } catch (Exception ignored) {}
        return o;
    }

    /** 血压：收缩压低于 90 或舒张压低于 60 属低血压、收缩压 140 以上或舒张压 90 以上属高血压。 */
    private JSONObject bpReport(long fromSec) {
        Stat sbp = new Stat();
        Stat dbp = new Stat();
        int cNormal = 0, cLow = 0, cHigh = 0;
        int[][] alerts = new int[4][3]; // [昼低,昼高,夜低,夜高] × [1,2,3]
        double pulseSum = 0;
        int pulseN = 0;
        double latestS = 0, latestD = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT systolic,diastolic,upd FROM " + T_BP + " WHERE upd>=? ORDER BY upd",
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double s = GmCrypt.decDouble(c.getString(0), Double.NaN);
                double d = GmCrypt.decDouble(c.getString(1), Double.NaN);
                long upd = c.getLong(2);
                if (Double.isNaN(s) || Double.isNaN(d)) continue;
                sbp.add(s, upd);
                dbp.add(d, upd);
                // Pulse pressure s − d averaged over the kept readings, e.g. 120/80 and 130/85 →
                // (40 + 45) / 2 = 42.5.
                pulseSum += s - d;
                pulseN++;
                // Rows arrive in upd order, so these end as the newest kept reading; both stay 0
                // when nothing is kept.
                latestS = s;
                latestD = d;
                boolean day = isDay(upd);
                if (s < 90 || d < 60) { // 单项越界即低血压
                    cLow++;
                    int[] a = alerts[day ? 0 : 2];
                    // The low tier is picked from systolic only, so 100/55 is low at index 0.
                    // Because the low test runs first, 150/55 is also counted as low.
                    a[s < 80 ? (s < 70 ? 2 : 1) : 0]++;
                } else if (s >= 140 || d >= 90) { // 任一项越上限即高血压
                    cHigh++;
                    int[] a = alerts[day ? 1 : 3];
                    // The high tier also follows systolic: 130/95 is high at index 0, 165/100 at
                    // index 1 and 185/110 at index 2.
                    a[s >= 160 ? (s >= 180 ? 2 : 1) : 0]++;
                } else {
                    cNormal++;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "bpReport 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        JSONObject o = new JSONObject();
        try {
            o.put("sbp", sbp.json());
            o.put("dbp", dbp.json());
            o.put("pulseAvg", pulseN == 0 ? 0 : round(pulseSum / pulseN, 1));
            o.put("latestSbp", Math.round(latestS));
            o.put("latestDbp", Math.round(latestD));
            o.put("cat", catJson(cNormal, cLow, cHigh));
            o.put("alerts", alertsJson(alerts));
        } catch (Exception ignored) {}
        return o;
    }

    /** 血氧：低于 95 计为偏低，高于 98 计为偏高。 */
    private JSONObject spo2Report(long fromSec) {
        Stat st = new Stat();
        int cNormal = 0, cLow = 0, cHigh = 0;
        int[][] alerts = new int[4][3];
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT spo2,upd FROM " + T_SPO2 + " WHERE upd>=? ORDER BY upd",
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double v = GmCrypt.decDouble(c.getString(0), Double.NaN);
                long upd = c.getLong(1);
                if (Double.isNaN(v)) continue;
                st.add(v, upd);
                boolean day = isDay(upd);
                // Below 95 is low, with tiers at 90 and 85, e.g. 88 → index 1. Above 98 is high,
                // so 99 counts as high at index 0. 95 to 98 is normal.
                if (v < 95) {
                    cLow++;
                    int[] a = alerts[day ? 0 : 2];
                    a[v < 90 ? (v < 85 ? 2 : 1) : 0]++;
                } else if (v > 98) {
                    cHigh++;
                    int[] a = alerts[day ? 1 : 3];
                    a[v > 99 ? (v > 100 ? 2 : 1) : 0]++;
                } else {
                    cNormal++;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "spo2Report 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        JSONObject o = st.json();
        try {
            o.put("cat", catJson(cNormal, cLow, cHigh));
            o.put("alerts", alertsJson(alerts));
        } catch (Exception ignored) {}
        return o;
    }

    /** 体温：低于 36 计为偏低，高于 37.2 计为偏高，按日夜与三级计入告警。 */
    private JSONObject tempReport(long fromSec) {
        Stat st = new Stat();
        int cNormal = 0, cLow = 0, cHigh = 0;
        int[][] alerts = new int[4][3]; // [昼低,昼高,夜低,夜高] × [1,2,3]
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT body_temp,upd FROM " + T_TEMP + " WHERE upd>=? ORDER BY upd",
                    new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double v = GmCrypt.decDouble(c.getString(0), Double.NaN);
                long upd = c.getLong(1);
                if (Double.isNaN(v)) continue;
                st.add(v, upd);
                boolean day = isDay(upd);
                // Below 36 is low, with tiers at 35.5 and 35 (e.g. 35.7 → index 0). Above 37.2 is
                // high, with tiers at 38 and 39 (e.g. 38.5 → index 1). Exactly 36 or 37.2 is
                // normal.
                if (v < 36) {
                    cLow++;
                    int[] a = alerts[day ? 0 : 2];
                    a[v < 35.5 ? (v < 35 ? 2 : 1) : 0]++;
                } else if (v > 37.2) {
                    cHigh++;
                    int[] a = alerts[day ? 1 : 3];
                    a[v > 38 ? (v > 39 ? 2 : 1) : 0]++;
                } else {
                    cNormal++;
                }
            }
        } catch (Throwable e) {
            Log.w(TAG, "tempReport 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        JSONObject o = st.json();
        try {
            o.put("cat", catJson(cNormal, cLow, cHigh));
            o.put("alerts", alertsJson(alerts));
        } catch (Exception ignored) {}
        return o;
    }

    /** 通用指标（HRV/呼吸/压力/疲劳/情绪/血糖/血脂/尿酸）：min/max/avg + 日夜均值 + 最新值。 */
    private JSONObject metricReport(int metric, long fromSec) {
        // No thresholds or categories here: only the Stat figures plus the last value in the
        // window.
        Stat st = new Stat();
        double latest = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT v1,upd FROM " + T_METRIC + " WHERE metric=? AND upd>=? ORDER BY upd",
                    new String[]{String.valueOf(metric), String.valueOf(fromSec)});
            while (c.moveToNext()) {
                double v = GmCrypt.decDouble(c.getString(0), Double.NaN);
                if (Double.isNaN(v)) continue;
                st.add(v, c.getLong(1));
                // Rows come in upd order, so latest ends as the newest numeric value; it stays 0
                // if none decrypted.
                latest = v;
            }
        } catch (Throwable e) {
            Log.w(TAG, "metricReport " + metric + " 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        JSONObject o = st.json();
        try {
            o.put("latest", round(latest, 1));
        } catch (Exception ignored) {
        }
        return o;
    }

    /** 步数每日：date/steps/kcal/distance/goal 明细 + 峰谷值 + 达标日（达标标记、≥goal 或 ≥8000）。 */
    private JSONObject stepsReport(long fromSec) {
        JSONArray perDay = new JSONArray();
        int n = 0, maxSteps = 0, minSteps = 0, achieveDays = 0;
        double maxKcal = 0, minKcal = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            // Filtered on upd but ordered by record_day, so perDay runs in calendar order.
            c = db.rawQuery("SELECT record_day,steps,calories,distance,goal,achieved FROM "
                    + T_STEP + " WHERE upd>=? ORDER BY record_day", new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                String day = c.getString(0);
                int steps = (int) Math.round(GmCrypt.decDouble(c.getString(1), 0));
                double kcal = GmCrypt.decDouble(c.getString(2), 0);
                double dist = GmCrypt.decDouble(c.getString(3), 0);
                int goal = (int) Math.round(GmCrypt.decDouble(c.getString(4), 0));
                int achieved = c.getInt(5);
                n++;
                // The n == 1 test seeds min and max from the first day, so an empty window reports
                // 0 for all four figures.
                if (n == 1 || steps > maxSteps) maxSteps = steps;
                if (n == 1 || steps < minSteps) minSteps = steps;
                if (n == 1 || kcal > maxKcal) maxKcal = kcal;
                if (n == 1 || kcal < minKcal) minKcal = kcal;
                // A day counts as achieved by the stored flag, by reaching a positive goal, or by
                // 8000 steps alone; 8500 steps against a goal of 10000 still counts.
                if (achieved == 1 || (goal > 0 && steps >= goal) || steps >= 8000) achieveDays++;
                JSONObject one = new JSONObject();
                one.put("day", day);
                one.put("steps", steps);
                one.put("kcal", Math.round(kcal));
                one.put("distance", Math.round(dist));
                one.put("goal", goal);
                perDay.put(one);
            }
        } catch (Throwable e) {
            Log.w(TAG, "stepsReport 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        JSONObject o = new JSONObject();
        try {
            o.put("perDay", perDay);
            o.put("days", n);
            o.put("maxSteps", maxSteps);
            o.put("minSteps", minSteps);
            o.put("maxKcal", Math.round(maxKcal));
            o.put("minKcal", Math.round(minKcal));
            o.put("achieveDays", achieveDays);
            // Share of achieved days to two decimals, e.g. 5 of 7 → 0.71.
            o.put("ratio", n == 0 ? 0 : round(achieveDays / (double) n, 2));
        } catch (Exception ignored) {
        }
        return o;
    }

    /** 睡眠：每夜 session 时长(小时) 明细 + 平均时长 + 深/浅/REM/醒平均分钟 + 就寝/起床时刻范围。 */
    private JSONObject sleepReport(long fromSec) {
        JSONArray perDay = new JSONArray();
        int n = 0;
        double deepSum = 0, lightSum = 0, remSum = 0, wakeSum = 0, sumH = 0, maxH = 0, minH = 0;
        int earliestBed = -1, latestBed = -1, earliestWake = -1, latestWake = -1;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT start_ts,end_ts,deep,light,wake,rem,record_day FROM "
                    + T_SLEEP + " WHERE end_ts>=? ORDER BY end_ts", new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                long start = c.getLong(0);
                long end = c.getLong(1);
                double deep = GmCrypt.decDouble(c.getString(2), 0);
                double light = GmCrypt.decDouble(c.getString(3), 0);
                double wake = GmCrypt.decDouble(c.getString(4), 0);
                double rem = GmCrypt.decDouble(c.getString(5), 0);
                String day = c.getString(6);
                // Hours are the sum of the stage durations, e.g. 5400 + 14400 + 900 + 3600 s =
                // 24300 s → 6.75 h, shown by round(…, 1) as 6.8.
                double hours = (deep + light + wake + rem) / 3600.0;
                n++;
                deepSum += deep; lightSum += light; remSum += rem; wakeSum += wake;
                sumH += hours;
                if (n == 1 || hours > maxH) maxH = hours;
                if (n == 1 || hours < minH) minH = hours;
                int bed = (minuteOfDay(start) - 18 * 60 + 1440) % 1440; // 以 18:00 为零点，便于跨午夜比较
                int wakeMin = minuteOfDay(end);
                // Shifted bed minutes compare across midnight: 23:30 → 330 and 01:00 → 420, so
                // 01:00 is the later bedtime. Wake times use plain minutes of the day.
                if (earliestBed < 0 || bed < earliestBed) earliestBed = bed;
                if (latestBed < 0 || bed > latestBed) latestBed = bed;
                if (earliestWake < 0 || wakeMin < earliestWake) earliestWake = wakeMin;
                if (latestWake < 0 || wakeMin > latestWake) latestWake = wakeMin;
                JSONObject one = new JSONObject();
                // A NULL record_day falls back to the local day of the session end.
                one.put("day", day == null ? dayKey(end) : day);
                one.put("hours", round(hours, 1));
                perDay.put(one);
            }
        } catch (Throwable e) {
            Log.w(TAG, "sleepReport 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        JSONObject o = new JSONObject();
        try {
            o.put("perDay", perDay);
            o.put("nights", n);
            o.put("avgHours", n == 0 ? 0 : round(sumH / n, 1));
            o.put("maxHours", round(maxH, 1));
            o.put("minHours", round(minH, 1));
            o.put("avgDeepMin", n == 0 ? 0 : Math.round(deepSum / n / 60.0));
            o.put("avgLightMin", n == 0 ? 0 : Math.round(lightSum / n / 60.0));
            o.put("avgRemMin", n == 0 ? 0 : Math.round(remSum / n / 60.0));
            o.put("avgWakeMin", n == 0 ? 0 : Math.round(wakeSum / n / 60.0));
            // The 18:00 shift is added back before formatting, e.g. 330 + 1080 = 1410 → "23:30";
            // with no nights, all four time fields are empty strings.
            o.put("earliestBed", earliestBed < 0 ? "" : fmtMinute(earliestBed + 18 * 60));
            o.put("latestBed", latestBed < 0 ? "" : fmtMinute(latestBed + 18 * 60));
            o.put("earliestWake", earliestWake < 0 ? "" : fmtMinute(earliestWake));
            o.put("latestWake", latestWake < 0 ? "" : fmtMinute(latestWake));
        } catch (Exception ignored) {
        }
        return o;
    }

    /** 运动：逐日时长（分钟）与次数 + 总次数 + 总时长。 */
    private JSONObject sportReport(long fromSec) {
        TreeMap<String, double[]> map = new TreeMap<>(); // day → [minutes, count]
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT start_ts,end_ts,record_day FROM " + T_SPORT
                    + " WHERE start_ts>=? ORDER BY start_ts", new String[]{String.valueOf(fromSec)});
            while (c.moveToNext()) {
                long start = c.getLong(0);
                long end = c.getLong(1);
                String day = c.getString(2);
                // A NULL or empty record_day falls back to the local day of the start, and a
                // negative duration counts as 0 minutes.
                if (day == null || day.length() == 0) day = dayKey(start);
                double minutes = Math.max(0, (end - start) / 60.0);
                double[] agg = map.get(day);
                if (agg == null) { agg = new double[]{0, 0}; map.put(day, agg); }
                agg[0] += minutes;
                agg[1] += 1;
            }
        } catch (Throwable e) {
            Log.w(TAG, "sportReport 失败: " + e.getMessage());
        } finally {
            if (c != null) c.close();
            db.close();
        }
        JSONArray perDay = new JSONArray();
        int sessions = 0;
        double totalMinutes = 0;
        // A TreeMap on yyyy-MM-dd strings iterates in calendar order; the session and minute
        // totals are summed from the same per-day entries.
        for (Map.Entry<String, double[]> e : map.entrySet()) {
            try {
                JSONObject one = new JSONObject();
                one.put("day", e.getKey());
                one.put("minutes", Math.round(e.getValue()[0]));
                one.put("sessions", (int) e.getValue()[1]);
                perDay.put(one);
                sessions += (int) e.getValue()[1];
                totalMinutes += e.getValue()[0];
            } catch (Exception ignored) {
            }
        }
        JSONObject o = new JSONObject();
        try {
            o.put("perDay", perDay);
            o.put("sessions", sessions);
            o.put("totalMinutes", Math.round(totalMinutes));
        } catch (Exception ignored) {
        }
        return o;
    }

    /** 构建健康分析报告 JSON。days=时间范围天数，<=0 取 30。 */
    public JSONObject buildReport(int days) {
        // The default window is 30 days, anchored at local midnight in the same way as
        // buildOverview.
        if (days <= 0) days = 30;
        JSONObject root = new JSONObject();
        long nowSec = System.currentTimeMillis() / 1000L;
        long fromSec = dayStartSec(nowSec) - (days - 1) * 86400L;
        try {
            root.put("ok", true);
            root.put("days", days);
            root.put("generatedAt", System.currentTimeMillis());
            // Each section opens its own connection and returns partial or zeroed statistics when
            // its read fails; only an exception escaping this block turns the whole report into an
            // error.
            root.put("hr", hrReport(fromSec));
            root.put("bp", bpReport(fromSec));
            root.put("spo2", spo2Report(fromSec));
            root.put("temp", tempReport(fromSec));
            root.put("hrv", metricReport(METRIC_HRV, fromSec));
            root.put("resp", metricReport(METRIC_RESP, fromSec));
            root.put("stress", metricReport(METRIC_STRESS, fromSec));
            root.put("fatigue", metricReport(METRIC_FATIGUE, fromSec));
            root.put("mood", metricReport(METRIC_MOOD, fromSec));
            root.put("glucose", metricReport(METRIC_GLUCOSE, fromSec));
            root.put("lipid", metricReport(METRIC_LIPID, fromSec));
            root.put("uric", metricReport(METRIC_URIC, fromSec));
            root.put("steps", stepsReport(fromSec));
            root.put("sleep", sleepReport(fromSec));
            root.put("sport", sportReport(fromSec));
        } catch (Throwable e) {
            Log.e(TAG, "buildReport 失败", e);
            return error("生成健康分析报告失败：" + e.getMessage());
        }
        return root;
    }

    /**
     * Shared failure shape {ok: false, error}; genTestData, buildOverview and buildReport return
     * it in place of their normal result.
     */
    private JSONObject error(String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("error", msg);
        } catch (Exception ignored) {
        }
        return o;
    }
}
