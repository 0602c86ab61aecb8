/*
 * Answers read-only queries over the device's personal stores: the account profile, health
 * metrics, pre-purchase plans, browse and purchase moments, knowledge files, document prices and
 * carbon-reduction records. Each query is returned as a JSONObject that holds a source tag, the
 * data or aggregates, paging fields where a list is paged, and a Chinese summary line. Each public
 * method builds its own repository objects or opens its own database from the shared Context.
 * Handles that a method opens directly are closed in finally blocks. Most results report
 * GmCrypt.isReady() as key_ready, and encrypted moment fields whose decryption returns null are
 * skipped rather than returned as stored text. The static limitOf, offsetOf, fromOf and toOf
 * helpers turn a possibly null argument object into clamped paging values and time bounds.
 */
package cn.brimetec.chat.app.main.skill;

import android.content.Context;

import cn.wildfirechat.remote.Dao.AccountDB;
import cn.wildfirechat.remote.Dao.CarbonDB;
import cn.wildfirechat.remote.Dao.DocPriceDB;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.KnowledgeDB;
import cn.wildfirechat.remote.Dao.PrePurchaseDB;
import cn.wildfirechat.remote.Dao.PurchaseDB;
import cn.wildfirechat.remote.Dao.SearchIndexer;
import cn.wildfirechat.remote.Dao.TimeCapsuleDB;

import com.garrilor.nfcreadandwritedemo.db.HeartRateRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The only instance state is the Context, and every query constructs fresh repository or database
 * objects from it, so no data is cached between calls on the same instance.
 */
final class PersonalDataGateway {
    private static final String TAG = "PersonalDataGateway";

    /**
     * Upper bound for a single page. limitOf clamps any requested limit into 1..MAX_LIMIT, and
     * DEFAULT_LIMIT applies when no limit is given.
     */
    private static final int MAX_LIMIT = 500;
    private static final int DEFAULT_LIMIT = 200;
    /**
     * Minimum row cap for list scans in moments.
     */
    private static final int MAX_SCAN = 2000;

    /** 1 颗成年树木一年约固碳的 kg CO₂e（用于环保类直观对照） */
    private static final double TREE_KG_PER_YEAR = 18.3;

    /**
     * Passed to every repository constructor and to KnowledgeDB.open and DocPriceDB, so all stores
     * are resolved against this one Context.
     */
    private final Context ctx;

    PersonalDataGateway(Context ctx) { this.ctx = ctx; }

    // ==== 参数解析 ====

    static int limitOf(JSONObject args) {
        // A missing args object or missing limit defaults to DEFAULT_LIMIT. Any value is clamped to
        // 1..MAX_LIMIT, so 0 becomes 1 and 9999 becomes 500.
        int v = args == null ? DEFAULT_LIMIT : args.optInt("limit", DEFAULT_LIMIT);
        return Math.max(1, Math.min(MAX_LIMIT, v));
    }

    /**
     * A null args object or a missing key gives 0, and negative values clamp to 0. There is no
     * upper bound, so a very large offset simply yields an empty page where callers slice with
     * Math.min(offset, size).
     */
    static int offsetOf(JSONObject args) {
        int v = args == null ? 0 : args.optInt("offset", 0);
        return Math.max(0, v);
    }

    /**
     * Both return 0 when absent. Every consumer in this class tests from > 0 and to > 0, so 0 or
     * any negative value means that side of the range is open.
     */
    static long fromOf(JSONObject args) { return args == null ? 0 : args.optLong("from", 0); }
    static long toOf(JSONObject args) { return args == null ? 0 : args.optLong("to", 0); }

    // ==== 1) 健康画像（账户基本健康信息 + 最新健康指标）====

    JSONObject healthProfile() throws Exception {
        // Combines the account row with the latest health snapshot into one profile. A failure
        // anywhere in the account read is caught and stored as profile_error, and the method
        // carries on with whatever profile fields were already put, so the metrics part is still
        // returned.
        JSONObject out = new JSONObject();
        out.put("source", "health.db + accountrecord.db");
        // Reads the key state once for the output. The summary below asks GmCrypt.isReady() again
        // to choose between the metrics text and the key warning.
        out.put("key_ready", GmCrypt.isReady());

        JSONObject profile = new JSONObject();
        try {
            AccountDB adb = new AccountDB(ctx);
            Map<String, String> acc = adb.getAccount();
            put(profile, "name", acc.get("name"));
            put(profile, "age", acc.get("age"));
            put(profile, "gender", acc.get("gender"));
            put(profile, "height", acc.get("height"));
            put(profile, "weight", acc.get("weight"));
            put(profile, "bloodType", acc.get("bloodType"));
            put(profile, "allergies", acc.get("allergies"));
            put(profile, "chronicDiseases", acc.get("chronicDiseases"));
            put(profile, "notes", acc.get("notes"));
            // 电话类字段脱敏
            put(profile, "phone", PersonalSkillSuite.maskPhone(acc.get("phone")));
            put(profile, "emergencyContact", PersonalSkillSuite.maskPhone(acc.get("emergencyContact")));
        } catch (Throwable t) {
            // Throwables without a message fall back to a fixed Chinese text, so profile_error is
            // a non-null string whenever it is written.
            out.put("profile_error", t.getMessage() == null ? "账户库读取失败" : t.getMessage());
        }

        // Reads only the newest row of each health table. The same latestMetrics call is also used
        // by healthMetrics.
        HeartRateRepository repo = new HeartRateRepository(ctx);
        JSONObject metrics = latestMetrics(repo);

        out.put("profile", profile);
        out.put("metrics", metrics);

        // Builds the summary from whichever parts are present. For example, with no name, age "30"
        // and chronic "高血压", the result starts "30岁，慢病：高血压". The separator before the age is
        // skipped because nothing precedes it.
        StringBuilder s = new StringBuilder();
        String name = PersonalSkillSuite.opt(profile, "name", "");
        if (!name.isEmpty()) s.append(name);
        String age = PersonalSkillSuite.opt(profile, "age", "");
        if (!age.isEmpty()) s.append(s.length() > 0 ? "，" : "").append(age).append("岁");
        String chronic = PersonalSkillSuite.opt(profile, "chronicDiseases", "");
        if (!chronic.isEmpty()) s.append("，慢病：").append(chronic);
        // When the key is not ready, the warning replaces the metrics text whatever metrics holds.
        // The metrics text is added only when at least one metric kind was found.
        if (!GmCrypt.isReady()) {
            s.append("；本机 SM4 数据密钥未就绪，健康指标无法解密");
        } else if (metrics.length() > 0) {
            s.append(s.length() > 0 ? "；" : "").append("最新指标：").append(metricsBrief(metrics));
        }
        // If no part was appended, for example an empty profile with the key ready and no metrics,
        // a fixed "no data" sentence is used instead of an empty summary.
        out.put("summary", s.length() == 0 ? "暂无健康画像数据" : s.toString());
        return out;
    }

    // ==== 2) 健康指标（health.db 最新一组 + 各表记录数）====

    JSONObject healthMetrics() throws Exception {
        // Returns the same latest-row snapshot as healthProfile, plus the row count of each of the
        // eight health tables taken from HeartRateRepository. It has no account lookup and no
        // try/catch, so repository failures propagate to the caller.
        JSONObject out = new JSONObject();
        out.put("source", "health.db");
        out.put("key_ready", GmCrypt.isReady());

        HeartRateRepository repo = new HeartRateRepository(ctx);
        JSONObject metrics = latestMetrics(repo);

        JSONObject counts = new JSONObject();
        put(counts, "heart_rate", repo.countHeartRate());
        put(counts, "step_record", repo.countStep());
        put(counts, "sleep_record", repo.countSleep());
        put(counts, "blood_oxygen_record", repo.countBloodOxygen());
        put(counts, "blood_pressure_record", repo.countBloodPressure());
        put(counts, "stress_record", repo.countStress());
        put(counts, "hrv_record", repo.countHrv());
        put(counts, "temperature_record", repo.countTemperature());

        out.put("metrics", metrics);
        out.put("counts", counts);
        // The summary depends only on key state and on whether any metric kind was found. Table
        // counts are reported but are not used in the text.
        if (!GmCrypt.isReady()) {
            out.put("summary", "本机 SM4 数据密钥未就绪，health.db 中的加密指标无法解密");
        } else {
            out.put("summary", metrics.length() == 0 ? "health.db 暂无健康指标记录"
                    : "最新健康指标：" + metricsBrief(metrics));
        }
        return out;
    }

    // ==== 3) 健康趋势（近 N 天 均值/最值/合计）====

    JSONObject healthTrend(int days) throws Exception {
        // Clamps the window to 1..365 days, so 0 becomes 1 and 1000 becomes 365. The long literal
        // keeps d * 86400000 in long arithmetic; for d = 365 the product is 31,536,000,000 ms,
        // which is beyond int range.
        int d = Math.max(1, Math.min(365, days));
        long now = System.currentTimeMillis();
        long cutoff = now - d * 86400000L;

        HeartRateRepository repo = new HeartRateRepository(ctx);
        // One accumulator per metric keeps the count, sum, min and max. Steps are summed
        // separately because the trend reports a total and a mean instead of min and max.
        Acc hr = new Acc(), spo2 = new Acc(), sbp = new Acc(), dbp = new Acc();
        Acc stress = new Acc(), hrv = new Acc(), temp = new Acc(), sleep = new Acc();
        long stepSum = 0; int stepCount = 0;

        // Heart rate, SpO2, blood pressure and stress are fetched by time range [cutoff, now],
        // capped at 5000 rows each. Null rows and heart-rate or SpO2 values of 0 or below are
        // excluded from the statistics.
        for (HeartRateRepository.HrRecord r : repo.queryHeartRatesBetween(cutoff, now, 5000)) {
            if (r != null && r.heartRate > 0) hr.add(r.heartRate);
        }
        for (HeartRateRepository.BoRecord r : repo.queryBloodOxygensBetween(cutoff, now, 5000)) {
            if (r != null && r.spo2 > 0) spo2.add(r.spo2);
        }
        for (HeartRateRepository.BpRecord r : repo.queryBloodPressuresBetween(cutoff, now, 5000)) {
            // A pressure row counts only when both systolic and diastolic are positive, so the sbp
            // and dbp accumulators always end with the same count.
            if (r != null && r.sbp > 0 && r.dbp > 0) {
                sbp.add(r.sbp);
                dbp.add(r.dbp);
            }
        }
        for (HeartRateRepository.StressRecord r : repo.queryStressesBetween(cutoff, now, 5000)) {
            // Stress uses >= 0 rather than > 0, so a stress reading of 0 is included in the
            // average while negative values are not.
            if (r != null && r.stress >= 0) stress.add(r.stress);
        }
        // HRV, temperature, steps and sleep are fetched without a time range, up to 2000 rows
        // each, and then filtered in memory by measuredAt >= cutoff. Only rows within those 2000
        // can contribute.
        for (HeartRateRepository.HrvRecord r : repo.queryHrvs(2000)) {
            if (r != null && r.measuredAt >= cutoff && r.hrv > 0) hrv.add(r.hrv);
        }
        for (HeartRateRepository.TempRecord r : repo.queryTemperatures(2000)) {
            if (r != null && r.measuredAt >= cutoff && r.temperature > 0) temp.add(r.temperature);
        }
        for (HeartRateRepository.StepRecord r : repo.querySteps(2000)) {
            if (r != null && r.measuredAt >= cutoff) {
                // Negative step values are clamped to 0 before summing, but the row still
                // increases stepCount, so it lowers the mean. For example, rows of 6000, -5 and
                // 3000 give sum 9000 and a mean of 3000.
                stepSum += Math.max(0, r.steps); stepCount++;
            }
        }
        for (HeartRateRepository.SleepRecord r : repo.querySleeps(2000)) {
            if (r != null && r.measuredAt >= cutoff && r.totalTime > 0) sleep.add(r.totalTime);
        }

        JSONObject out = new JSONObject();
        out.put("source", "health.db");
        out.put("key_ready", GmCrypt.isReady());
        out.put("days", d);
        out.put("heartRate", hr.json());
        out.put("bloodOxygen", spo2.json());
        out.put("bloodPressure", new JSONObject().put("sbp", sbp.json()).put("dbp", dbp.json()));
        out.put("stress", stress.json());
        out.put("hrv", hrv.json());
        out.put("temperature", temp.json());
        out.put("steps", new JSONObject().put("sum", stepSum)
                .put("avg", stepCount == 0 ? 0 : Math.round((double) stepSum / stepCount)));
        out.put("sleepMinutes", sleep.json());

        // When the key is ready, the summary quotes the heart-rate mean with its row count, the
        // SpO2 mean and the step total. With no heart-rate rows fmtNum prints the mean as "0".
        out.put("summary", GmCrypt.isReady()
                ? "近 " + d + " 天：心率均值 " + fmtNum(hr.avg()) + " bpm（" + hr.n
                + " 条），血氧均值 " + fmtNum(spo2.avg()) + "%，步数合计 " + stepSum + " 步"
                : "本机 SM4 数据密钥未就绪，无法统计健康趋势");
        return out;
    }

    /** 查询与摘要共用的「当前指标」快照（只读 health.db）。 */
    private JSONObject latestMetrics(HeartRateRepository repo) throws Exception {
        // Each table is queried with a limit of 1 and its first row is used. A table with no rows
        // leaves its key out, so m.length() is the number of metric kinds that have data, which
        // callers test against zero.
        JSONObject m = new JSONObject();
        List<HeartRateRepository.HrRecord> hr = repo.queryHeartRates(1);
        if (!hr.isEmpty()) {
            JSONObject o = new JSONObject();
            o.put("value", hr.get(0).heartRate); o.put("unit", "bpm");
            o.put("measured_at", hr.get(0).measuredAt);
            m.put("heartRate", o);
        }
        List<HeartRateRepository.StepRecord> step = repo.querySteps(1);
        if (!step.isEmpty()) {
            JSONObject o = new JSONObject();
            o.put("steps", step.get(0).steps);
            o.put("calories", step.get(0).calories);
            o.put("distance", step.get(0).distance);
            o.put("measured_at", step.get(0).measuredAt);
            m.put("step", o);
        }
        List<HeartRateRepository.SleepRecord> sleep = repo.querySleeps(1);
        if (!sleep.isEmpty()) {
            JSONObject o = new JSONObject();
            o.put("total_time", sleep.get(0).totalTime);
            o.put("restful_time", sleep.get(0).restfulTime);
            o.put("light_time", sleep.get(0).lightTime);
            o.put("sober_time", sleep.get(0).soberTime);
            o.put("rem_time", sleep.get(0).remTime);
            o.put("measured_at", sleep.get(0).measuredAt);
            m.put("sleep", o);
        }
        List<HeartRateRepository.BoRecord> bo = repo.queryBloodOxygens(1);
        if (!bo.isEmpty()) {
            JSONObject o = new JSONObject();
            o.put("value", bo.get(0).spo2); o.put("unit", "%");
            o.put("measured_at", bo.get(0).measuredAt);
            m.put("bloodOxygen", o);
        }
        List<HeartRateRepository.BpRecord> bp = repo.queryBloodPressures(1);
        if (!bp.isEmpty()) {
            JSONObject o = new JSONObject();
            o.put("sbp", bp.get(0).sbp); o.put("dbp", bp.get(0).dbp);
            o.put("unit", "mmHg"); o.put("measured_at", bp.get(0).measuredAt);
            m.put("bloodPressure", o);
        }
        List<HeartRateRepository.StressRecord> stress = repo.queryStresses(1);
        if (!stress.isEmpty()) {
            JSONObject o = new JSONObject();
            o.put("value", stress.get(0).stress); o.put("unit", "0-100");
            o.put("measured_at", stress.get(0).measuredAt);
            m.put("stress", o);
        }
        List<HeartRateRepository.HrvRecord> hrv = repo.queryHrvs(1);
        if (!hrv.isEmpty()) {
            JSONObject o = new JSONObject();
            o.put("value", hrv.get(0).hrv); o.put("unit", "ms");
            o.put("measured_at", hrv.get(0).measuredAt);
            m.put("hrv", o);
        }
        List<HeartRateRepository.TempRecord> temp = repo.queryTemperatures(1);
        if (!temp.isEmpty()) {
            JSONObject o = new JSONObject();
            // The float is converted through its string form so that, for example, 36.6f is
            // written as 36.6 instead of the widened 36.599998474121094.
            o.put("value", Double.parseDouble(Float.toString(temp.get(0).temperature))); o.put("unit", "℃");
            o.put("measured_at", temp.get(0).measuredAt);
            m.put("temperature", o);
        }
        return m;
    }

    /**
     * Lists five metrics in a fixed order: heart rate, systolic pressure, SpO2, stress, then
     * temperature. Steps, sleep, HRV and diastolic pressure are left out. For example, heart rate
     * 72 and temperature 36.6 give "心率 72 bpm，体温 36.6℃".
     */
    private String metricsBrief(JSONObject m) {
        StringBuilder sb = new StringBuilder();
        appendMetric(sb, m, "heartRate", "value", " bpm", "心率");
        appendMetric(sb, m, "bloodPressure", "sbp", " mmHg", "收缩压");
        appendMetric(sb, m, "bloodOxygen", "value", "%", "血氧");
        appendMetric(sb, m, "stress", "value", "", "压力");
        appendMetric(sb, m, "temperature", "value", "℃", "体温");
        return sb.length() == 0 ? "暂无可用指标" : sb.toString();
    }

    private void appendMetric(StringBuilder sb, JSONObject m, String key, String field,
                              String unit, String label) {
        // A missing metric object, or a missing or JSON-null field, is skipped without output. The
        // "，" separator is therefore added only between entries that are actually written.
        JSONObject o = m.optJSONObject(key);
        if (o == null) return;
        Object v = o.opt(field);
        if (v == null || v == JSONObject.NULL) return;
        if (sb.length() > 0) sb.append("，");
        sb.append(label).append(" ").append(v).append(unit);
    }

    // ==== 4) 预购记录 ====

    JSONObject prePurchaseList(String action, String keyword, String category, boolean upcomingOnly,
                               int limit, int offset, long from, long to) throws Exception {
        // Has two paths. The upcoming and category views load every row and then filter, sort,
        // aggregate and page in memory. Plain list and search push keyword ids, a category token,
        // the time range, limit and offset down into PrePurchaseDB queries and return no
        // aggregates.
        PrePurchaseDB db = new PrePurchaseDB(ctx);
        final String kw = keyword == null ? "" : keyword.trim();
        final String cat = category == null ? "" : category.trim();

        // 分类过滤依赖本地密钥生成的等值 token；密钥未就绪时显式拒绝。
        if (!cat.isEmpty() && !GmCrypt.isReady()) {
            JSONObject out = new JSONObject();
            out.put("ok", false);
            out.put("source", "prepurchaserecord.db");
            out.put("error", "分类过滤需要本地密钥就绪，当前不可用");
            out.put("summary", "分类过滤暂不可用（本地密钥未就绪）");
            return out;
        }

        // The in-memory path runs whenever upcomingOnly is set, even for another action, so the
        // upcoming flag takes precedence over the SQL path.
        if (upcomingOnly || "category".equals(action)) {
            // 临近 / 分类视图：全量拉取后内存过滤 + 聚合
            Set<Long> kwIds = null;
            if (!kw.isEmpty()) {
                // Keyword hits are held in a HashSet so each per-row membership test below is a
                // constant-time lookup rather than a list scan.
                kwIds = new HashSet<>(db.searchPrePurchases(kw));
                if (kwIds.isEmpty()) return emptyResult("prepurchaserecord.db", "未找到与「" + kw + "」匹配的预购记录");
            }
            List<PrePurchaseDB.PrePurchase> all = db.getAllPrePurchases();
            long now = System.currentTimeMillis();
            List<PrePurchaseDB.PrePurchase> rows = new ArrayList<>();
            for (PrePurchaseDB.PrePurchase p : all) {
                if (p == null) continue;
                if (kwIds != null && !kwIds.contains(p.id)) continue;
                // The category filter here compares the trimmed argument with the plaintext
                // category exactly. A row with a null category never matches a non-empty filter.
                if (!cat.isEmpty() && !cat.equals(p.category == null ? "" : p.category)) continue;
                if (from > 0 && p.timestamp < from) continue;
                if (to > 0 && p.timestamp > to) continue;
                // Only rows whose expected time has already passed are dropped. Rows with no
                // expected time (0 or below) are kept as still upcoming.
                if (upcomingOnly && p.expectedTime > 0 && p.expectedTime < now) continue;
                rows.add(p);
            }
            if (upcomingOnly) {
                // Sorts ascending by expected time, with unset times mapped to Long.MAX_VALUE so
                // they go last. For example, expected times 0, 500 and 200 are ordered 200, 500,
                // 0.
                Collections.sort(rows, new Comparator<PrePurchaseDB.PrePurchase>() {
                    @Override public int compare(PrePurchaseDB.PrePurchase a, PrePurchaseDB.PrePurchase b) {
                        long x = a.expectedTime <= 0 ? Long.MAX_VALUE : a.expectedTime;
                        long y = b.expectedTime <= 0 ? Long.MAX_VALUE : b.expectedTime;
                        return x < y ? -1 : (x > y ? 1 : 0);
                    }
                });
            } else {
                // The category view lists the newest recorded timestamp first. Comparisons use <
                // and > rather than subtraction, so large long differences cannot overflow.
                Collections.sort(rows, new Comparator<PrePurchaseDB.PrePurchase>() {
                    @Override public int compare(PrePurchaseDB.PrePurchase a, PrePurchaseDB.PrePurchase b) {
                        return a.timestamp < b.timestamp ? 1 : (a.timestamp > b.timestamp ? -1 : 0);
                    }
                });
            }
            // The total and per-category sums cover every filtered row, not just the returned
            // page. This is how totalExpected and byCategory can describe more rows than records
            // holds.
            double total = 0;
            Map<String, Integer> byCatCount = new HashMap<>();
            Map<String, Double> byCatAmount = new HashMap<>();
            for (PrePurchaseDB.PrePurchase p : rows) {
                total += p.expectedPrice;
                // Null or empty categories are grouped under "未分类" for both the count and the
                // amount, so the two maps always share the same keys.
                String c = (p.category == null || p.category.isEmpty()) ? "未分类" : p.category;
                Integer n = byCatCount.get(c); byCatCount.put(c, n == null ? 1 : n + 1);
                Double s = byCatAmount.get(c); byCatAmount.put(c, (s == null ? 0 : s) + p.expectedPrice);
            }
            JSONArray arr = new JSONArray();
            // Paging is done by slicing the list. For example, 12 rows with offset 10 and limit 5
            // give pageFrom 10 and pageTo 12, so 2 records are returned with hasMore false. An
            // offset of 20 gives an empty page.
            int pageFrom = Math.min(offset, rows.size());
            int pageTo = Math.min(rows.size(), pageFrom + limit);
            for (int i = pageFrom; i < pageTo; i++) {
                PrePurchaseDB.PrePurchase p = rows.get(i);
                JSONObject o = new JSONObject();
                o.put("id", p.id);
                put(o, "productName", p.productName); put(o, "expectedPrice", p.expectedPrice);
                put(o, "shop", p.shop); put(o, "brand", p.brand); put(o, "webLink", p.webLink);
                put(o, "expectedTime", p.expectedTime); put(o, "expectedTimeText", fmtTime(p.expectedTime));
                put(o, "timestamp", p.timestamp); put(o, "notes", p.notes); put(o, "category", p.category);
                arr.put(o);
            }
            JSONObject out = new JSONObject();
            out.put("source", "prepurchaserecord.db"); out.put("key_ready", GmCrypt.isReady());
            out.put("count", rows.size()); out.put("pageCount", arr.length());
            out.put("limit", limit); out.put("offset", offset);
            out.put("hasMore", pageTo < rows.size());
            out.put("totalExpected", round(total));
            out.put("byCategory", categoryJson(byCatCount, byCatAmount));
            out.put("records", arr);
            StringBuilder s = new StringBuilder();
            s.append(upcomingOnly ? "临近预购 " : "预购记录 ").append(rows.size())
                    .append(" 条，预计合计 ").append(round(total)).append(" 元");
            if (!rows.isEmpty()) {
                s.append("；最近：");
                // The summary names up to three rows in sorted order, so they are the soonest
                // expected items in the upcoming view and the newest entries in the category view.
                for (int i = 0; i < Math.min(3, rows.size()); i++) {
                    PrePurchaseDB.PrePurchase p = rows.get(i);
                    if (i > 0) s.append("、");
                    s.append(p.productName == null ? "未命名" : p.productName);
                    if (p.expectedPrice > 0) s.append("（").append(round(p.expectedPrice)).append(" 元）");
                    if (p.expectedTime > 0) s.append(" ").append(fmtDate(p.expectedTime));
                }
            }
            out.put("summary", s.toString());
            return out;
        }

        // 搜索 / 列表：直接用仓储 SQL 分页
        List<Long> kwIds = null;
        // A null kwIds means no keyword filter. An empty hit list has already returned, so the
        // repository receives either null or a non-empty id list.
        if (!kw.isEmpty()) {
            kwIds = db.searchPrePurchases(kw);
            if (kwIds.isEmpty()) return emptyResult("prepurchaserecord.db", "未找到与「" + kw + "」匹配的预购记录");
        }
        String catTok = "";
        if (!cat.isEmpty()) {
            // The category is turned into an equality token so the repository can match stored
            // values without the plaintext. A null or empty token stops the query with an error
            // instead of running it unfiltered.
            catTok = GmCrypt.eqToken("category", cat);
            if (catTok == null || catTok.isEmpty()) {
                JSONObject out = new JSONObject();
                out.put("ok", false);
                out.put("source", "prepurchaserecord.db");
                out.put("error", "分类过滤条件生成失败");
                out.put("summary", "分类过滤不可用，请重试");
                return out;
            }
        }
        // The count and the page use the same filters, so count is the full match total while
        // records holds at most limit rows.
        int total = db.countPrePurchases(kwIds, catTok, from, to);
        List<PrePurchaseDB.PrePurchase> page = db.pagePrePurchases(kwIds, catTok, from, to, limit, offset);
        JSONArray arr = new JSONArray();
        for (PrePurchaseDB.PrePurchase p : page) {
            arr.put(prePurchaseJson(p));
        }
        JSONObject out = new JSONObject();
        out.put("source", "prepurchaserecord.db"); out.put("key_ready", GmCrypt.isReady());
        out.put("count", total); out.put("pageCount", arr.length());
        out.put("limit", limit); out.put("offset", offset);
        // For example, 10 rows on the page at offset 20 with a total of 35 gives 30 < 35, so
        // hasMore is true.
        out.put("hasMore", arr.length() + offset < total);
        out.put("records", arr);
        out.put("summary", (kw.isEmpty() ? "预购记录 " : "检索「" + kw + "」匹配 ") + total
                + " 条（本页 " + arr.length() + " 条）");
        return out;
    }

    /**
     * Produces one object per category with its count and its amount rounded to cents. Entries
     * come out in HashMap iteration order, and an entry whose put throws is dropped instead of
     * failing the result.
     */
    private JSONArray categoryJson(Map<String, Integer> count, Map<String, Double> amount) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            JSONObject o = new JSONObject();
            try {
                o.put("category", e.getKey()); o.put("count", e.getValue());
                // The amount map is filled in the same loop as the count map, but a missing key
                // still falls back to 0 rather than unboxing null.
                o.put("amount", round(amount.get(e.getKey()) == null ? 0 : amount.get(e.getKey())));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr;
    }

    /**
     * Same shape as categoryJson, keyed by currency. A missing sum falls back to 0, and the
     * entries are not sorted.
     */
    private JSONArray currencyJson(Map<String, Integer> count, Map<String, Double> amount) {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, Integer> e : count.entrySet()) {
            JSONObject o = new JSONObject();
            try {
                o.put("currency", e.getKey());
                o.put("count", e.getValue());
                Double sum = amount.get(e.getKey());
                o.put("amount", round(sum == null ? 0 : sum));
                arr.put(o);
            } catch (Exception ignored) {}
        }
        return arr;
    }

    // ==== 5) 浏览 / 消费（内存解密 + 客户端过滤）====

    JSONObject moments(boolean purchase, String action, String keyword, int limit, int offset,
                    long from, long to) throws Exception {
        // Serves both browse records (watch database) and purchase records (purchase database)
        // from the memorableMoments table. It optionally narrows rows by keyword through
        // SearchIndexer, scans newest first, decrypts each row, then pages and aggregates it. The
        // database is closed in the outer finally.
        WalletDbHolder holder = purchase ? openPurchase() : openWatch();
        SQLiteDatabase db = holder.db;
        String source = purchase ? "purchaserecord.db" : "watchrecord.db";
        try {
            String kw = keyword == null ? "" : keyword.trim();
            String act = action == null ? "" : action;

            // 偏好 / 兴趣 / 消费概览需扫全量做聚合，其余查询按 SQL LIMIT 截断扫描
            boolean aggregateOnly = "preference".equals(act) || "interest".equals(act)
                    || (purchase && "summary".equals(act));

            // A null kwIds means no keyword filter, while an empty hit list returns early. Only
            // the null case leaves the IN clause out of the query.
            List<Long> kwIds = null;
            if (!kw.isEmpty()) {
                // 关键词走 SearchIndexer 检索；无命中直接返回空
                kwIds = SearchIndexer.search(db, kw, new SearchIndexer.RowLoader() {
                    @Override public Map<String, String> load(long docId) {
                        return loadMomentFields(db, docId);
                    }
                });
                if (kwIds.isEmpty()) {
                    return emptyResult(source, "未找到与「" + kw + "」匹配的" + (purchase ? "消费" : "浏览") + "记录");
                }
            }

            // Columns 0 to 5 are common to both stores, and columns 6 to 10 exist only in the
            // purchase query. The cursor reads below use these fixed positions, so the column
            // order must not change.
            StringBuilder sql = new StringBuilder(
                    "SELECT rowid, webLink, caption, timestamp, shop, brand");
            if (purchase) sql.append(", amount, quantity, currency, order_status, order_id");
            sql.append(" FROM memorableMoments");
            List<String> conds = new ArrayList<>();
            List<String> argList = new ArrayList<>();
            // Builds one ? placeholder per hit id and adds the id strings to argList in the same
            // order, so the bound arguments line up with the placeholders.
            if (kwIds != null) {
                StringBuilder in = new StringBuilder();
                for (int i = 0; i < kwIds.size(); i++) {
                    if (i > 0) in.append(',');
                    in.append('?'); argList.add(String.valueOf(kwIds.get(i)));
                }
                conds.add("rowid IN (" + in + ")");
            }
            // Range arguments are appended after the id arguments, matching the order in which
            // conditions are joined into the WHERE clause.
            if (from > 0) { conds.add("timestamp>=?"); argList.add(String.valueOf(from)); }
            if (to > 0) { conds.add("timestamp<=?"); argList.add(String.valueOf(to)); }
            if (!conds.isEmpty()) {
                sql.append(" WHERE ");
                for (int i = 0; i < conds.size(); i++) {
                    if (i > 0) sql.append(" AND ");
                    sql.append(conds.get(i));
                }
            }
            sql.append(" ORDER BY timestamp DESC");
            if (!aggregateOnly) {
                // List views cap the scan at max(2000, offset + limit). For example, offset 1990
                // and limit 50 give LIMIT 2040. Aggregate views have no LIMIT, so they read every
                // matching row.
                sql.append(" LIMIT ").append(Math.max(MAX_SCAN, offset + limit));
            }
            // rawQuery receives null rather than an empty array when the query has no
            // placeholders.
            String[] args = argList.isEmpty() ? null : argList.toArray(new String[0]);

            JSONArray arr = new JSONArray();
            Map<String, Integer> brands = new HashMap<>();
            Map<String, Integer> shops = new HashMap<>();
            List<String> titles = new ArrayList<>();
            double amountTotal = 0;
            int amountCount = 0;
            Map<String, Integer> currencyCount = new HashMap<>();
            Map<String, Double> currencyTotal = new HashMap<>();
            int matchedTotal = 0;
            int rawScanned = 0;
            Cursor c = db.rawQuery(sql.toString(), args);
            try {
                while (c.moveToNext()) {
                    rawScanned++;
                    long rowid = c.getLong(0);
                    String web = c.isNull(1) ? null : c.getString(1);
                    String caption = c.isNull(2) ? null : c.getString(2);
                    long ts = c.getLong(3);
                    String shop = c.isNull(4) ? null : c.getString(4);
                    String brand = c.isNull(5) ? null : c.getString(5);
                    String webP = GmCrypt.dec(web);
                    String capP = GmCrypt.dec(caption);
                    String shopP = GmCrypt.dec(shop);
                    String brandP = GmCrypt.dec(brand);

                    // A row with any field that fails to decrypt is skipped before matchedTotal is
                    // increased, so it counts neither toward the offset nor toward totals and
                    // aggregates.
                    if (decryptFailed(web, webP) || decryptFailed(caption, capP)
                            || decryptFailed(shop, shopP) || decryptFailed(brand, brandP)) {
                        continue; // 解密失败（密钥未就绪）：跳过该行，避免把密文当正文返回
                    }

                    Double amount = null;
                    Integer quantity = null;
                    String currencyP = null;
                    String orderStatusP = null;
                    String orderIdP = null;
                    if (purchase) {
                        // Each purchase field is decrypted on its own. A missing, undecryptable or
                        // unparsable value becomes null, so the row is still listed, just without
                        // that field.
                        amount = decAmount(c.isNull(6) ? null : c.getString(6));
                        quantity = decQuantity(c.isNull(7) ? null : c.getString(7));
                        currencyP = decText(c.isNull(8) ? null : c.getString(8));
                        orderStatusP = decText(c.isNull(9) ? null : c.getString(9));
                        orderIdP = decText(c.isNull(10) ? null : c.getString(10));
                    }

                    // Counts decrypted rows in scan order (newest first). The page window and the
                    // aggregate totals are both measured against this counter.
                    matchedTotal++;

                    // A row is written only after offset rows have passed and while the page has
                    // room. For example, offset 10 and limit 5 take matched rows 11 through 15.
                    // Aggregate views build no records at all.
                    if (!aggregateOnly && matchedTotal > offset && arr.length() < limit) {
                        JSONObject o = new JSONObject();
                        o.put("rowid", rowid);
                        put(o, "webLink", webP); put(o, "caption", capP);
                        put(o, "timestamp", ts); put(o, "timeText", fmtTime(ts));
                        put(o, "shop", shopP); put(o, "brand", brandP);
                        if (purchase) {
                            put(o, "amount", amount); put(o, "quantity", quantity);
                            put(o, "currency", currencyP);
                            put(o, "orderStatus", orderStatusP);
                            put(o, "orderId", orderIdP);
                        }
                        arr.put(o);
                    }

                    // 统计（消费维度另算总花费与币种；品牌、店铺与最近标题两者都记）
                    if (purchase && amount != null) {
                        // Only rows whose amount was parsed add to the total and the average. A
                        // blank or missing currency is grouped as "未标注" in both the per-currency
                        // count and the per-currency sum.
                        amountTotal += amount; amountCount++;
                        String cur = (currencyP == null || currencyP.trim().isEmpty())
                                ? "未标注" : currencyP.trim();
                        count(currencyCount, cur);
                        Double s = currencyTotal.get(cur);
                        currencyTotal.put(cur, (s == null ? 0 : s) + amount);
                    }
                    // Brand and shop counts cover every decrypted row that was scanned, not only
                    // the page, so in list views they are limited by the scan LIMIT rather than by
                    // limit.
                    count(brands, brandP);
                    count(shops, shopP);
                    // Keeps the first three non-empty captions in scan order, which are the newest
                    // matching rows.
                    if (capP != null && !capP.isEmpty() && titles.size() < 3) titles.add(capP);
                }
            } finally {
                c.close();
            }

            // 总数：聚合视图用解密后匹配条数，列表视图用 SQL count
            int rawTotal = countMoments(db, kwIds, from, to);
            // Aggregate views report the decrypted match count. List views report the SQL count,
            // so rows that failed to decrypt are still counted there.
            int total = aggregateOnly ? matchedTotal : rawTotal;
            // List views report more rows when the LIMIT cut the scan short, for example a SQL
            // total of 3000 against 2000 scanned, or when decrypted matches go beyond offset plus
            // the page size.
            boolean hasMore = !aggregateOnly && (rawTotal > rawScanned
                    || matchedTotal > arr.length() + offset);

            JSONObject out = new JSONObject();
            out.put("source", source); out.put("key_ready", GmCrypt.isReady());
            out.put("count", total); out.put("pageCount", arr.length());
            out.put("limit", limit); out.put("offset", offset);
            out.put("hasMore", hasMore);
            // "scanned" warns that brand, shop and amount statistics cover only the rows read
            // under the LIMIT. Aggregate views, and list views that read every row, report "all".
            out.put("aggregate_scope", (aggregateOnly || rawScanned >= rawTotal) ? "all" : "scanned");
            JSONArray topBrands = top(brands, 5);
            JSONArray topShops = top(shops, 5);
            out.put("topBrands", topBrands);
            out.put("topShops", topShops);
            // Aggregate views leave out the records key entirely instead of sending an empty
            // array.
            if (!aggregateOnly) out.put("records", arr);

            String amountText = null;
            if (purchase) {
                if (amountCount > 0) {
                    // The average divides by the number of rows with an amount, not by all rows.
                    // For example, 300 spread over 3 priced rows out of 5 gives 100.
                    double avg = amountTotal / amountCount;
                    out.put("amount_available", true);
                    out.put("amountCount", amountCount);
                    out.put("totalAmount", round(amountTotal));
                    out.put("avgAmount", round(avg));
                    out.put("currencyCount", currencyCount.size());
                    out.put("currencies", currencyJson(currencyCount, currencyTotal));
                    amountText = "其中 " + amountCount + " 笔有金额，总花费 " + fmtNum(amountTotal)
                            + "，客单价 " + fmtNum(avg) + currencySuffix(currencyCount);
                } else {
                    out.put("amount_available", false);
                    out.put("amount_note", "消费记录未包含金额字段，无法统计总花费与客单价");
                    amountText = "金额缺失，无法统计总花费与客单价";
                }
            }

            String summary;
            StringBuilder s = new StringBuilder();
            // "preference" and "interest" produce the same text, worded for either browse or
            // purchase. "summary" is special only for purchases, and any other action, including
            // an empty one, gets the list-style summary.
            if ("preference".equals(act) || "interest".equals(act)) {
                // 偏好 / 兴趣：汇总高频品牌与店铺
                s.append(purchase ? "消费偏好" : "兴趣偏好").append("：");
                if (topBrands.length() == 0 && topShops.length() == 0) {
                    s.append("暂无品牌/店铺数据");
                } else {
                    if (topBrands.length() > 0) {
                        s.append("常").append(purchase ? "购" : "看").append("品牌 ");
                        appendItems(s, topBrands);
                    }
                    if (topShops.length() > 0) {
                        if (topBrands.length() > 0) s.append("；");
                        s.append("常去店铺 ");
                        appendItems(s, topShops);
                    }
                }
                // In these aggregate branches total is the decrypted match count, so the "based on
                // N records" figure leaves out rows that failed to decrypt.
                s.append("（基于 ").append(total).append(" 条").append(purchase ? "消费" : "浏览").append("记录）");
                summary = s.toString();
            } else if (purchase && "summary".equals(act)) {
                s.append("消费概览：共 ").append(total).append(" 笔");
                if (amountText != null) s.append("，").append(amountText);
                if (topBrands.length() > 0) { s.append("；高频品牌 "); appendItems(s, topBrands); }
                summary = s.toString();
            } else {
                s.append(purchase ? "消费记录 " : "浏览足迹 ").append(total).append(" 条");
                if (amountText != null) s.append("，").append(amountText);
                if (topBrands.length() > 0) { s.append("；高频品牌 "); appendItems(s, topBrands); }
                if (!titles.isEmpty()) {
                    s.append("；最近：");
                    for (int i = 0; i < titles.size(); i++) { if (i > 0) s.append("、"); s.append(titles.get(i)); }
                }
                summary = s.toString();
            }
            out.put("summary", summary); out.put("action", act);
            return out;
        } finally {
            // Runs on every exit, including the early return when a keyword has no hits. Close
            // errors are ignored so they cannot replace the result or the original exception.
            try { db.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Wraps a readable handle from the purchase store. moments closes holder.db itself rather than
     * through the PurchaseDB helper.
     */
    private WalletDbHolder openPurchase() {
        PurchaseDB db = new PurchaseDB(ctx);
        return new WalletDbHolder(db.getReadableDatabase());
    }

    /**
     * Same as openPurchase, but for the browse store that TimeCapsuleDB opens.
     */
    private WalletDbHolder openWatch() {
        TimeCapsuleDB db = new TimeCapsuleDB(ctx);
        return new WalletDbHolder(db.getReadableDatabase());
    }

    /** 关键词检索的回表加载：按 docId 取字段并解密，供 {@link SearchIndexer} 判断关键词命中。 */
    private Map<String, String> loadMomentFields(SQLiteDatabase db, long docId) {
        // Returns null when the row does not exist or when any of the four fields fails to
        // decrypt, so SearchIndexer gets no plaintext for that document. Successful loads map each
        // column name to its decrypted value.
        Cursor c = db.rawQuery("SELECT webLink, caption, shop, brand FROM memorableMoments WHERE rowid=?",
                new String[]{String.valueOf(docId)});
        try {
            if (!c.moveToFirst()) return null;
            Map<String, String> fields = new HashMap<>();
            String[] cols = {"webLink", "caption", "shop", "brand"};
            for (int i = 0; i < cols.length; i++) {
                String stored = c.isNull(i) ? null : c.getString(i);
                String plain = GmCrypt.dec(stored);
                if (decryptFailed(stored, plain)) return null; // 密钥未就绪：视为不可检索
                fields.put(cols[i], plain);
            }
            return fields;
        } finally {
            c.close();
        }
    }

    // ==== 6) 知识 / 文件（SQLCipher 加密的 FileName.db）====

    JSONObject knowledgeList(String keyword, int limit, int offset) throws Exception {
        // Any Throwable, including a failure to open the database, is turned into an ok=false
        // result instead of being thrown. The db variable is set to null after the early close so
        // the finally block does not close it twice.
        SQLiteDatabase db = null;
        try {
            db = KnowledgeDB.open(ctx);
            String kw = keyword == null ? "" : keyword.trim();
            List<Long> kwIds = null;
            if (!kw.isEmpty()) {
                // KnowledgeDB.search supplies the rowids for a keyword. An empty result returns a
                // complete empty page whose fields match a normal response.
                kwIds = KnowledgeDB.search(db, kw);
                if (kwIds.isEmpty()) {
                    JSONObject out = new JSONObject();
                    out.put("ok", true);
                    out.put("source", "FileName.db（dbsave，SQLCipher + 盲索引）");
                    out.put("sqlcipher", true);
                    out.put("indexed", true);
                    out.put("count", 0); out.put("pageCount", 0);
                    out.put("limit", limit); out.put("offset", offset);
                    out.put("hasMore", false); out.put("records", new JSONArray());
                    out.put("summary", "未找到与「" + kw + "」匹配的知识/文件");
                    return out;
                }
            }
            StringBuilder sql = new StringBuilder(
                    "SELECT ID,FileName,FileStyle,Path,Size,HASH,Contents FROM FileName");
            String[] args = null;
            if (kwIds != null) {
                StringBuilder in = new StringBuilder();
                String[] a = new String[kwIds.size()];
                for (int i = 0; i < kwIds.size(); i++) {
                    if (i > 0) in.append(',');
                    in.append('?');
                    a[i] = String.valueOf(kwIds.get(i));
                }
                sql.append(" WHERE rowid IN (").append(in).append(')');
                args = a;
            }
            // limit and offset are ints, so they are appended directly into the SQL text. Newest
            // IDs come first.
            sql.append(" ORDER BY ID DESC LIMIT ").append(limit).append(" OFFSET ").append(offset);
            JSONArray arr = new JSONArray();
            Cursor c = null;
            try {
                c = db.rawQuery(sql.toString(), args);
                while (c.moveToNext()) {
                    JSONObject o = new JSONObject();
                    // A null ID is written as 0. The other columns are stored as strings, with
                    // nulls passed to put as null.
                    o.put("id", c.isNull(0) ? 0 : c.getLong(0));
                    put(o, "fileName", c.isNull(1) ? null : c.getString(1));
                    put(o, "fileStyle", c.isNull(2) ? null : c.getString(2));
                    put(o, "path", c.isNull(3) ? null : c.getString(3));
                    put(o, "size", c.isNull(4) ? null : c.getString(4));
                    put(o, "hash", c.isNull(5) ? null : c.getString(5));
                    String cont = c.isNull(6) ? null : c.getString(6);
                    // 列表只返回内容前 200 字符预览
                    if (cont != null && cont.length() > 200) cont = cont.substring(0, 200);
                    put(o, "contents", cont);
                    arr.put(o);
                }
            } finally {
                if (c != null) c.close();
            }
            // With a keyword the total is the number of hit ids, and without one it is a full
            // table count. knowledgeCount returns 0 on failure, which would make hasMore false.
            int total = kwIds != null ? kwIds.size() : knowledgeCount(db);
            // The database is closed here once every read is done, before the JSON is built.
            try { db.close(); } catch (Throwable ignored) {}
            db = null;

            JSONObject out = new JSONObject();
            out.put("source", "FileName.db（dbsave，SQLCipher + 盲索引）");
            out.put("sqlcipher", true); out.put("indexed", true);
            out.put("count", total); out.put("pageCount", arr.length());
            out.put("limit", limit); out.put("offset", offset);
            out.put("hasMore", arr.length() + offset < total);
            out.put("records", arr);
            StringBuilder s = new StringBuilder("知识/文件 ").append(total).append(" 个");
            // The summary adds up to three file names from this page. For example, 12 files give
            // "知识/文件 12 个；a.txt、b.pdf".
            for (int i = 0; i < Math.min(3, arr.length()); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) s.append(i == 0 ? "；" : "、").append(PersonalSkillSuite.opt(o, "fileName", ""));
            }
            out.put("summary", s.toString());
            return out;
        } catch (Throwable e) {
            JSONObject out = new JSONObject();
            out.put("ok", false);
            out.put("source", "FileName.db（dbsave）");
            out.put("error", e.getMessage() == null ? "文件库读取失败" : e.getMessage());
            out.put("summary", "文件库读取失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage()));
            return out;
        } finally {
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Looks up one file by id when id > 0, and otherwise by trimmed hash, taking the highest ID
     * among rows with that hash. At least one of the two is required. Unlike knowledgeList, it
     * returns the full contents without a preview cut.
     */
    JSONObject knowledgeDetail(long id, String hash) throws Exception {
        String h = hash == null ? "" : hash.trim();
        if (id <= 0 && h.isEmpty()) {
            JSONObject out = new JSONObject();
            out.put("ok", false);
            out.put("source", "FileName.db（dbsave）");
            out.put("error", "请提供 id 或 hash");
            out.put("summary", "请提供文件 id 或 hash");
            return out;
        }
        SQLiteDatabase db = null;
        try {
            db = KnowledgeDB.open(ctx);
            Cursor c = null;
            try {
                String cols = "SELECT ID,FileName,FileStyle,Path,Size,HASH,Contents FROM FileName";
                // The id takes precedence. The hash is used only when id is 0 or below.
                if (id > 0) c = db.rawQuery(cols + " WHERE ID=?", new String[]{String.valueOf(id)});
                else c = db.rawQuery(cols + " WHERE HASH=? ORDER BY ID DESC LIMIT 1",
                        new String[]{h});
                if (!c.moveToFirst()) {
                    JSONObject out = new JSONObject();
                    out.put("ok", false);
                    out.put("source", "FileName.db（dbsave）");
                    out.put("error", "未找到对应文件");
                    out.put("summary", id > 0 ? "未找到 id=" + id + " 的文件" : "未找到 hash=" + h + " 的文件");
                    return out;
                }
                JSONObject o = new JSONObject();
                o.put("id", c.isNull(0) ? 0 : c.getLong(0));
                put(o, "fileName", c.isNull(1) ? null : c.getString(1));
                put(o, "fileStyle", c.isNull(2) ? null : c.getString(2));
                put(o, "path", c.isNull(3) ? null : c.getString(3));
                put(o, "size", c.isNull(4) ? null : c.getString(4));
                put(o, "hash", c.isNull(5) ? null : c.getString(5));
                put(o, "contents", c.isNull(6) ? null : c.getString(6));
                JSONObject out = new JSONObject();
                out.put("ok", true);
                out.put("source", "FileName.db（dbsave，SQLCipher）");
                out.put("sqlcipher", true); out.put("indexed", true);
                out.put("record", o);
                String name = PersonalSkillSuite.opt(o, "fileName", "");
                String style = PersonalSkillSuite.opt(o, "fileStyle", "");
                String path = o.isNull("path") ? "" : o.optString("path", "");
                out.put("summary", "文件：" + name + (style.isEmpty() ? "" : "（" + style + "）")
                        + (path.isEmpty() ? "" : "，路径 " + path));
                return out;
            } finally {
                if (c != null) c.close();
            }
        } catch (Throwable e) {
            JSONObject out = new JSONObject();
            out.put("ok", false);
            out.put("source", "FileName.db（dbsave）");
            out.put("error", e.getMessage() == null ? "文件详情读取失败" : e.getMessage());
            out.put("summary", "文件详情读取失败：" + (e.getMessage() == null ? "未知错误" : e.getMessage()));
            return out;
        } finally {
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
    }

    /** 文档定价查询：按 hash 取使用价，按内容取所有价。 */
    JSONObject knowledgePrice(String hash, String contents) throws Exception {
        JSONObject out = new JSONObject();
        out.put("source", "WenDang.db（dbsave，SQLCipher）");
        out.put("sqlcipher", true);
        // Both prices default to 0. If the usePrice lookup throws, the allPrice lookup is not
        // attempted and stays 0, but the hash and both prices are still written after the error
        // fields.
        int usePrice = 0, allPrice = 0;
        try {
            if (hash != null && !hash.trim().isEmpty()) {
                usePrice = DocPriceDB.usePrice(ctx, hash.trim());
            }
            if (contents != null && !contents.trim().isEmpty()) {
                allPrice = DocPriceDB.allPrice(ctx, contents.trim());
            }
        } catch (Throwable e) {
            String msg = e.getMessage() == null ? "定价库读取失败" : e.getMessage();
            out.put("ok", false);
            out.put("error", msg);
            out.put("summary", "定价库读取失败：" + msg);
        }
        put(out, "hash", hash);
        out.put("usePrice", usePrice);
        out.put("allPrice", allPrice);
        // When a lookup failed, the error summary written in the catch is kept. Otherwise the
        // summary quotes both prices and notes when no hash was supplied.
        if (!out.has("error"))
            out.put("summary", "使用价 " + usePrice + "，所有价 " + allPrice
                    + (hash == null || hash.isEmpty() ? "（未提供 hash，使用价按 0 计）" : ""));
        return out;
    }

    // ==== 7) 碳减排（carbonrecord.db）====

    private static String carbonSceneKey(String scene) {
        // Maps free text to walk, bike, bus or home by substring, testing in that order, so "walk
        // to bus" becomes "walk". Unmatched text is returned trimmed and lower-cased and must
        // equal a stored type exactly to match.
        if (scene == null) return "";
        String s = scene.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        if (s.contains("walk") || s.contains("步行") || s.contains("走路")) return "walk";
        if (s.contains("bike") || s.contains("骑行") || s.contains("单车")
                || s.contains("自行车")) return "bike";
        if (s.contains("bus") || s.contains("公交") || s.contains("地铁")
                || s.contains("出行")) return "bus";
        if (s.contains("home") || s.contains("家庭") || s.contains("节能")
                || s.contains("居家")) return "home";
        return s;
    }

    /**
     * Gives a display label for the four known keys. Null or empty gives "其他", and any other type
     * is returned unchanged, so "other" is shown as "other".
     */
    static String carbonSceneLabel(String type) {
        if (type == null || type.isEmpty()) return "其他";
        switch (type) {
            case "walk": return "步行";
            case "bike": return "骑行";
            case "bus": return "公交出行";
            case "home": return "家庭节能";
            default: return type;
        }
    }

    /**
     * Filters every carbon row once, by scene key and time range, then sends the same row list to
     * the chosen view. A null or unknown action falls through to the summary.
     */
    JSONObject carbon(String action, String scene, int days, int limit, int offset,
                      long from, long to) throws Exception {
        String act = action == null ? "summary" : action;
        String sc = carbonSceneKey(scene);
        CarbonDB db = new CarbonDB(ctx);
        List<CarbonDB.Carbon> rows = new ArrayList<>();
        // Rows keep the order getAll returns, and the records and summary views present
        // rows.get(0) as the latest entry, so they depend on that order.
        for (CarbonDB.Carbon c : db.getAll()) {
            if (c == null) continue;
            if (!sc.isEmpty() && !sc.equals(c.type)) continue;
            if (from > 0 && c.timestamp < from) continue;
            if (to > 0 && c.timestamp > to) continue;
            rows.add(c);
        }
        if ("records".equals(act)) return carbonRecords(rows, sc, limit, offset);
        if ("trend".equals(act)) return carbonTrend(rows, sc, days);
        if ("scene".equals(act)) return carbonScenes(rows, sc);
        return carbonSummary(rows, sc);
    }

    /**
     * Pages the filtered rows by slicing, the same way as the pre-purchase in-memory view. The
     * carbon total covers all filtered rows, not just the page.
     */
    private JSONObject carbonRecords(List<CarbonDB.Carbon> rows, String scene, int limit,
                                     int offset) throws Exception {
        int total = rows.size();
        int pageFrom = Math.min(offset, total);
        int pageTo = Math.min(total, pageFrom + limit);
        double carbonSum = 0;
        for (CarbonDB.Carbon c : rows) carbonSum += c.carbon;
        JSONArray arr = new JSONArray();
        for (int i = pageFrom; i < pageTo; i++) {
            CarbonDB.Carbon c = rows.get(i);
            JSONObject o = new JSONObject();
            o.put("id", c.id);
            o.put("scene", c.type);
            o.put("sceneLabel", carbonSceneLabel(c.type));
            o.put("steps", c.steps);
            o.put("distance", round(c.distance));
            o.put("calories", round(c.calories));
            o.put("carbon", round(c.carbon));
            o.put("day", c.recordDay);
            o.put("timestamp", c.timestamp);
            arr.put(o);
        }
        JSONObject out = new JSONObject();
        out.put("source", "carbonrecord.db");
        out.put("key_ready", GmCrypt.isReady());
        out.put("count", total);
        out.put("pageCount", arr.length());
        out.put("limit", limit);
        out.put("offset", offset);
        out.put("hasMore", pageTo < total);
        out.put("totalCarbon", round(carbonSum));
        put(out, "scene", scene);
        out.put("records", arr);
        StringBuilder s = new StringBuilder("碳减排记录 ").append(total).append(" 条，合计 ")
                .append(fmtNum(carbonSum)).append(" kg CO₂e");
        if (!rows.isEmpty()) {
            CarbonDB.Carbon latest = rows.get(0);
            s.append("；最近：").append(latest.recordDay).append(" ")
                    .append(carbonSceneLabel(latest.type)).append(" ")
                    .append(fmtNum(latest.carbon)).append(" kg");
        }
        out.put("summary", s.toString());
        return out;
    }

    /**
     * Sums carbon, distance, calories and clamped steps over all rows. Active days are the
     * distinct non-null recordDay strings, so several rows on one day count once.
     */
    private JSONObject carbonSummary(List<CarbonDB.Carbon> rows, String scene) throws Exception {
        double carbon = 0, distance = 0, calories = 0;
        long steps = 0;
        Set<String> days = new HashSet<>();
        for (CarbonDB.Carbon c : rows) {
            if (c == null) continue;
            carbon += c.carbon;
            distance += c.distance;
            calories += c.calories;
            steps += Math.max(0, c.steps);
            if (c.recordDay != null) days.add(c.recordDay);
        }
        JSONArray byScene = sceneStats(rows, carbon);
        JSONObject out = new JSONObject();
        out.put("source", "carbonrecord.db");
        out.put("key_ready", GmCrypt.isReady());
        out.put("count", rows.size());
        out.put("activeDays", days.size());
        out.put("totalCarbon", round(carbon));
        out.put("totalSteps", steps);
        out.put("totalDistance", round(distance));
        out.put("totalCalories", round(calories));
        // For example, 36.6 kg over 3 active days gives an average of 12.2 per day and 36.6 / 18.3
        // = 2.0 trees. With no days the average is 0 rather than a division by zero.
        out.put("avgPerDay", round(days.isEmpty() ? 0 : carbon / days.size()));
        out.put("treeEquivalent", round(carbon / TREE_KG_PER_YEAR));
        put(out, "scene", scene);
        out.put("byScene", byScene);
        if (!rows.isEmpty()) out.put("latestDay", rows.get(0).recordDay);

        StringBuilder s = new StringBuilder();
        if (rows.isEmpty()) {
            s.append("碳减排库暂无记录");
        } else {
            s.append("碳减排合计 ").append(fmtNum(carbon)).append(" kg CO₂e，覆盖 ")
                    .append(days.size()).append(" 天，日均 ")
                    .append(fmtNum(days.isEmpty() ? 0 : carbon / days.size())).append(" kg；")
                    .append("约等于 ").append(fmtNum(carbon / TREE_KG_PER_YEAR)).append(" 棵树一年的固碳量");
            // sceneStats is sorted by carbon in descending order, so the first entry is the
            // largest contributor and its share is quoted.
            if (byScene.length() > 0) {
                JSONObject top = byScene.optJSONObject(0);
                if (top != null) {
                    s.append("；主要来自").append(PersonalSkillSuite.opt(top, "sceneLabel", ""))
                            .append("（占 ").append(fmtNum(top.optDouble("share", 0))).append("%）");
                }
            }
        }
        out.put("summary", s.toString());
        return out;
    }

    /**
     * Missing or non-positive days default to 7, then clamp to 1..365. Rows before the cutoff or
     * without a recordDay are dropped. The TreeMap sorts days by string order, and slots 0, 1 and
     * 2 hold carbon, steps and distance.
     */
    private JSONObject carbonTrend(List<CarbonDB.Carbon> rows, String scene, int days)
            throws Exception {
        int d = Math.max(1, Math.min(365, days <= 0 ? 7 : days));
        long cutoff = System.currentTimeMillis() - d * 86400000L;
        Map<String, double[]> daily = new TreeMap<>();
        double total = 0;
        for (CarbonDB.Carbon c : rows) {
            if (c == null || c.timestamp < cutoff || c.recordDay == null) continue;
            double[] a = daily.get(c.recordDay);
            if (a == null) {
                a = new double[3];
                daily.put(c.recordDay, a);
            }
            a[0] += c.carbon;
            a[1] += Math.max(0, c.steps);
            a[2] += c.distance;
            total += c.carbon;
        }
        JSONArray arr = new JSONArray();
        String bestDay = "";
        double bestCarbon = 0;
        for (Map.Entry<String, double[]> e : daily.entrySet()) {
            double[] a = e.getValue();
            JSONObject o = new JSONObject();
            o.put("day", e.getKey());
            o.put("carbon", round(a[0]));
            o.put("steps", (long) a[1]);
            o.put("distance", round(a[2]));
            arr.put(o);
            // A day becomes best only when its carbon is strictly above the current best, which
            // starts at 0. The earlier day wins ties, and if every day is 0 or below, bestDay
            // stays empty and is left out.
            if (a[0] > bestCarbon) {
                bestCarbon = a[0];
                bestDay = e.getKey();
            }
        }
        JSONObject out = new JSONObject();
        out.put("source", "carbonrecord.db");
        out.put("key_ready", GmCrypt.isReady());
        out.put("days", d);
        out.put("activeDays", daily.size());
        out.put("totalCarbon", round(total));
        // The average divides by the window length, not by active days. For example, 14 kg in a
        // 7-day window gives 2.0 even if only two days had records.
        out.put("avgPerDay", round(total / d));
        put(out, "scene", scene);
        out.put("daily", arr);
        if (!bestDay.isEmpty()) {
            JSONObject best = new JSONObject();
            best.put("day", bestDay);
            best.put("carbon", round(bestCarbon));
            out.put("bestDay", best);
        }
        out.put("summary", daily.isEmpty() ? "近 " + d + " 天无碳减排记录"
                : "近 " + d + " 天碳减排 " + fmtNum(total) + " kg CO₂e，有记录 " + daily.size()
                + " 天，日均 " + fmtNum(total / d) + " kg"
                + (bestDay.isEmpty() ? "" : "，最高 " + bestDay + " " + fmtNum(bestCarbon) + " kg"));
        return out;
    }

    /**
     * Sums carbon over non-null rows so that sceneStats can work out each scene's percentage. The
     * summary lists at most the four largest scenes.
     */
    private JSONObject carbonScenes(List<CarbonDB.Carbon> rows, String scene) throws Exception {
        double carbon = 0;
        for (CarbonDB.Carbon c : rows) if (c != null) carbon += c.carbon;
        JSONArray arr = sceneStats(rows, carbon);
        JSONObject out = new JSONObject();
        out.put("source", "carbonrecord.db");
        out.put("key_ready", GmCrypt.isReady());
        out.put("count", rows.size());
        out.put("totalCarbon", round(carbon));
        put(out, "scene", scene);
        out.put("scenes", arr);
        if (arr.length() == 0) {
            out.put("summary", "碳减排库暂无场景数据");
        } else {
            StringBuilder s = new StringBuilder("碳减排场景构成：");
            for (int i = 0; i < Math.min(4, arr.length()); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                if (i > 0) s.append("、");
                s.append(PersonalSkillSuite.opt(o, "sceneLabel", "")).append(" ")
                        .append(fmtNum(o.optDouble("carbon", 0))).append(" kg（")
                        .append(fmtNum(o.optDouble("share", 0))).append("%）");
            }
            out.put("summary", s.toString());
        }
        return out;
    }

    /**
     * Groups rows by type, putting null or empty types under "other". Slots 0 to 4 hold carbon,
     * clamped steps, distance, calories and the row count, and the count is stored as a double and
     * cast back on output.
     */
    private JSONArray sceneStats(List<CarbonDB.Carbon> rows, double totalCarbon) throws Exception {
        Map<String, double[]> agg = new HashMap<>();
        for (CarbonDB.Carbon c : rows) {
            if (c == null) continue;
            String t = (c.type == null || c.type.isEmpty()) ? "other" : c.type;
            double[] a = agg.get(t);
            if (a == null) {
                a = new double[5];
                agg.put(t, a);
            }
            a[0] += c.carbon;
            a[1] += Math.max(0, c.steps);
            a[2] += c.distance;
            a[3] += c.calories;
            a[4] += 1;
        }
        List<JSONObject> list = new ArrayList<>();
        for (Map.Entry<String, double[]> e : agg.entrySet()) {
            double[] a = e.getValue();
            JSONObject o = new JSONObject();
            o.put("scene", e.getKey());
            o.put("sceneLabel", carbonSceneLabel(e.getKey()));
            o.put("count", (int) a[4]);
            o.put("carbon", round(a[0]));
            o.put("steps", (long) a[1]);
            o.put("distance", round(a[2]));
            o.put("calories", round(a[3]));
            // The share is a percentage of the given total. For example, 30 out of 120 gives 25.0,
            // and a total of 0 gives 0 instead of dividing by zero.
            o.put("share", totalCarbon > 0 ? round(a[0] * 100.0 / totalCarbon) : 0);
            list.add(o);
        }
        // Sorts by the rounded carbon value in descending order. Ties keep the HashMap order
        // because Collections.sort is stable.
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject a, JSONObject b) {
                double x = a.optDouble("carbon", 0);
                double y = b.optDouble("carbon", 0);
                return x < y ? 1 : (x > y ? -1 : 0);
            }
        });
        JSONArray arr = new JSONArray();
        for (JSONObject o : list) arr.put(o);
        return arr;
    }

    // ==== COUNT 辅助 ====

    private static int countMoments(SQLiteDatabase db, List<Long> kwIds,
                                    long from, long to) {
        // Mirrors the WHERE clause built in moments, so the count covers the same rows the scan
        // reads. Any query failure returns 0 instead of throwing.
        StringBuilder sql = new StringBuilder("SELECT count(*) FROM memorableMoments");
        List<String> conds = new ArrayList<>();
        List<String> args = new ArrayList<>();
        if (kwIds != null) {
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < kwIds.size(); i++) {
                if (i > 0) in.append(',');
                in.append('?');
                args.add(String.valueOf(kwIds.get(i)));
            }
            conds.add("rowid IN (" + in + ")");
        }
        if (from > 0) { conds.add("timestamp>=?"); args.add(String.valueOf(from)); }
        if (to > 0) { conds.add("timestamp<=?"); args.add(String.valueOf(to)); }
        if (!conds.isEmpty()) {
            sql.append(" WHERE ");
            for (int i = 0; i < conds.size(); i++) {
                if (i > 0) sql.append(" AND ");
                sql.append(conds.get(i));
            }
        }
        Cursor c = null;
        try {
            c = db.rawQuery(sql.toString(),
                    args.isEmpty() ? null : args.toArray(new String[0]));
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable t) {
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    // ==== 通用工具 ====

    private static int knowledgeCount(SQLiteDatabase db) {
        // Counts every row in the file table. Any query failure returns 0 instead of throwing.
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT count(*) FROM FileName", null);
            return c.moveToFirst() ? c.getInt(0) : 0;
        } catch (Throwable t) {
            return 0;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Used for keyword searches with no hits. Unlike the normal results, it carries only source,
     * key_ready, count, records and summary, with no paging fields.
     */
    private JSONObject emptyResult(String source, String summary) throws Exception {
        JSONObject out = new JSONObject();
        out.put("source", source);
        out.put("key_ready", GmCrypt.isReady());
        out.put("count", 0);
        out.put("records", new JSONArray());
        out.put("summary", summary);
        return out;
    }

    /** 密文存在但解密失败 = 密钥未就绪，绝不把密文原样当正文返回。 */
    private static boolean decryptFailed(String stored, String plain) {
        // Null or empty stored values are not treated as failures, so absent fields pass through
        // as null without dropping the row.
        return stored != null && stored.length() > 0 && plain == null;
    }

    /**
     * Returns null for an absent value, for a decryption that yields null or empty text, and for
     * text that is not a number.
     */
    private static Double decAmount(String stored) {
        if (stored == null || stored.length() == 0) return null;
        String plain = GmCrypt.dec(stored);
        if (plain == null || plain.length() == 0) return null;
        try { return Double.valueOf(plain); } catch (Throwable t) { return null; }
    }

    private static Integer decQuantity(String stored) {
        if (stored == null || stored.length() == 0) return null;
        String plain = GmCrypt.dec(stored);
        if (plain == null || plain.length() == 0) return null;
        // The value is parsed as a double and then truncated toward zero, so a stored "2.9"
        // becomes 2 and "-1.5" becomes -1.
        try { return (int) Double.parseDouble(plain); } catch (Throwable t) { return null; }
    }

    /**
     * Returns the result of GmCrypt.dec unchanged, so a failed decryption comes back as null and
     * is not reported as an error.
     */
    private static String decText(String stored) {
        if (stored == null || stored.length() == 0) return null;
        return GmCrypt.dec(stored);
    }

    /**
     * Keys are trimmed and blank keys are ignored, so " Shop " and "Shop" share one counter and
     * empty brands or shops never appear in the rankings.
     */
    private static void count(Map<String, Integer> map, String key) {
        if (key == null || key.trim().isEmpty()) return;
        String k = key.trim();
        Integer n = map.get(k);
        map.put(k, n == null ? 1 : n + 1);
    }

    /**
     * Sorts entries by count, highest first, and keeps the first limit of them. Ties keep HashMap
     * iteration order. An entry whose put throws is dropped.
     */
    private static JSONArray top(Map<String, Integer> map, int limit) {
        List<Map.Entry<String, Integer>> list = new ArrayList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, Integer>>() {
            @Override public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b) {
                return b.getValue().compareTo(a.getValue());
            }
        });
        JSONArray arr = new JSONArray();
        for (int i = 0; i < Math.min(limit, list.size()); i++) {
            Map.Entry<String, Integer> e = list.get(i);
            JSONObject o = new JSONObject();
            try { o.put("name", e.getKey()); o.put("count", e.getValue()); arr.put(o); }
            catch (Exception ignored) {}
        }
        return arr;
    }

    /**
     * Writes the same fields, in the same order, as the objects built inline in the upcoming and
     * category view, so both pre-purchase paths return records of one shape.
     */
    private static JSONObject prePurchaseJson(PrePurchaseDB.PrePurchase p) throws Exception {
        JSONObject o = new JSONObject();
        o.put("id", p.id);
        put(o, "productName", p.productName);
        put(o, "expectedPrice", p.expectedPrice);
        put(o, "shop", p.shop);
        put(o, "brand", p.brand);
        put(o, "webLink", p.webLink);
        put(o, "expectedTime", p.expectedTime);
        put(o, "expectedTimeText", fmtTime(p.expectedTime));
        put(o, "timestamp", p.timestamp);
        put(o, "notes", p.notes);
        put(o, "category", p.category);
        return o;
    }

    /**
     * With one currency the code is appended after the average, for example " CNY", unless it is
     * the "未标注" placeholder. With several currencies a distribution such as "；币种分布：CNY 3 笔、USD 1
     * 笔" is appended instead, in HashMap order.
     */
    private static String currencySuffix(Map<String, Integer> currencyCount) {
        if (currencyCount == null || currencyCount.isEmpty()) return "";
        if (currencyCount.size() == 1) {
            String cur = currencyCount.keySet().iterator().next();
            return "未标注".equals(cur) ? "" : " " + cur;
        }
        StringBuilder sb = new StringBuilder("；币种分布：");
        int k = 0;
        for (Map.Entry<String, Integer> e : currencyCount.entrySet()) {
            if (k++ > 0) sb.append("、");
            sb.append(e.getKey()).append(" ").append(e.getValue()).append(" 笔");
        }
        return sb.toString();
    }

    /**
     * Appends at most three "name(count)" items, for example "A(5)、B(3)". A missing count prints
     * as 0 through optInt.
     */
    private static void appendItems(StringBuilder s, JSONArray arr) {
        if (arr == null) return;
        for (int i = 0; i < Math.min(3, arr.length()); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            if (i > 0) s.append("、");
            s.append(PersonalSkillSuite.opt(o, "name", "")).append("(")
                    .append(o.optInt("count")).append(")");
        }
    }

    /**
     * Every nullable value in this class is written through PersonalSkillSuite.put, so its
     * handling of null applies in one place.
     */
    private static void put(JSONObject o, String key, Object value) {
        PersonalSkillSuite.put(o, key, value);
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. It uses
     * the device's default time zone, and timestamps of 0 or below give an empty string.
     */
    private static String fmtTime(long ts) {
        if (ts <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    private static String fmtDate(long ts) {
        if (ts <= 0) return "";
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(ts));
    }

    /**
     * Rounds to two decimals with Math.round, for example 3.14159 becomes 314.159, which rounds to
     * 314, giving 3.14.
     */
    private static double round(double v) { return Math.round(v * 100) / 100.0; }

    /**
     * Zero is printed as "0" rather than "0.0". Other values use the rounded double's toString, so
     * 12 prints as "12.0".
     */
    private static String fmtNum(double v) {
        return v == 0 ? "0" : String.valueOf(round(v));
    }

    /**
     * A column that is absent (getColumnIndex below 0) or SQL NULL reads as 0. strCol below gives
     * null in the same two cases.
     */
    private static long longCol(android.database.Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i < 0 || c.isNull(i) ? 0 : c.getLong(i);
    }

    private static String strCol(android.database.Cursor c, String name) {
        int i = c.getColumnIndex(name);
        return i < 0 || c.isNull(i) ? null : c.getString(i);
    }

    /**
     * Running count, sum, min and max. min and max start at the opposite extremes so the first
     * accepted value sets both. NaN and infinite inputs are ignored, and an empty accumulator
     * writes only count 0.
     */
    private static final class Acc {
        int n;
        double sum;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        void add(double v) {
            if (Double.isNaN(v) || Double.isInfinite(v)) return;
            sum += v; n++;
            if (v < min) min = v;
            if (v > max) max = v;
        }
        double avg() { return n == 0 ? 0 : sum / n; }
        JSONObject json() {
            JSONObject o = new JSONObject();
            try {
                if (n == 0) { o.put("count", 0); return o; }
                o.put("count", n); o.put("avg", round(avg()));
                o.put("min", round(min)); o.put("max", round(max));
            } catch (Exception ignored) {}
            return o;
        }
    }

    /** 持有只读库句柄并便于 finally 里关闭。 */
    private static final class WalletDbHolder {
        /**
         * The single database handle that moments closes in its outer finally.
         */
        final SQLiteDatabase db;
        WalletDbHolder(SQLiteDatabase db) { this.db = db; }
    }
}
