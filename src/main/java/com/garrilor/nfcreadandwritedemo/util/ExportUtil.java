/*
 * Reads stored health records from HeartRateRepository and turns them into CSV text, either for
 * one metric or for all metrics merged, limited to a time window. It then writes the text with a
 * byte-order mark into a timestamped file in the app cache directory and opens a share chooser for
 * it through FileProvider. The only public method, exportAndShare, runs these steps in order:
 * normalize the arguments, computeRange, buildCsv, writeCacheCsv, then shareFile. The time bounds
 * travel as a half-open pair [from, to), and {0, 0} means no time limit. Each step signals failure
 * with null or false, which ends the chain at once.
 */
package com.garrilor.nfcreadandwritedemo.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.garrilor.nfcreadandwritedemo.db.HeartRateRepository;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 各类健康数据导出为 CSV 并通过系统分享面板导出。
 *
 * <p>写入应用私有 cache 目录，再通过 {@link FileProvider} 分享。</p>
 *
 * <h3>参数约定</h3>
 * <ul>
 *   <li>{@code metric} 取值：{@code heart_rate} / {@code spo2} / {@code stress} /
 *     {@code sleep} / {@code steps} / {@code all}；其它值按 {@code all} 处理。</li>
 *   <li>{@code range} 取值：{@code all} / {@code day} / {@code week}。</li>
 * </ul>
 *
 * <p>CSV 格式：第一行为表头，后续行为数据；多指标合并导出时新增首列 {@code metric}。</p>
 */
public final class ExportUtil {

    private static final String TAG = "ExportUtil";
    /** UTF-8 BOM。 */
    private static final byte[] UTF8_BOM = new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};

    /**
     * The private constructor means the class is only used through its static methods.
     */
    private ExportUtil() {}

    /** 导出指定指标 + 范围，写入 cache 文件并弹出系统分享面板。 */
    public static boolean exportAndShare(Context ctx, String metric, String range) {
        // A null context returns false without logging anything.
        if (ctx == null) return false;
        // Null becomes "all". Lowercasing with Locale.US keeps the case mapping free of the device
        // locale, so "HEART_RATE" still matches the "heart_rate" case. Any unrecognized value
        // later falls into the merged default branch, but the file name still uses the normalized
        // text as given.
        String metricNorm = metric == null ? "all" : metric.trim().toLowerCase(Locale.US);
        // computeRange only recognizes "all" and "week". Any other value, such as "month", gets
        // the one-day window.
        String rangeNorm = range == null ? "all" : range.trim().toLowerCase(Locale.US);
        long[] bounds = computeRange(rangeNorm);

        // A null result means no data row was produced, so no file is written and nothing is
        // shared.
        String csv = buildCsv(ctx, metricNorm, bounds[0], bounds[1]);
        if (csv == null || csv.isEmpty()) {
            Log.w(TAG, "导出失败：CSV 为空 metric=" + metricNorm + " range=" + rangeNorm);
            return false;
        }
        File file = writeCacheCsv(ctx, metricNorm, csv);
        if (file == null) return false;
        // The result only says whether the chooser was launched, not whether the user actually
        // shared the file.
        return shareFile(ctx, file);
    }

    // ---------------------------------------------------------------------
    // CSV building
    // ---------------------------------------------------------------------
    private static String buildCsv(Context ctx, String metric, long from, long to) {
        // A new repository is built for each export, from the application context, so no Activity
        // is held.
        HeartRateRepository repo = new HeartRateRepository(ctx.getApplicationContext());
        StringBuilder sb = new StringBuilder();
        // This formatter is created for each call and handed to every append helper. It renders
        // measuredAt milliseconds in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        switch (metric) {
            case "heart_rate": {
                sb.append("id,mac,heart_rate,measured_at\n");
                // Every repository query is capped at 5000 rows. An unbounded range uses the plain
                // query, and a bounded range uses the database-side between query.
                List<HeartRateRepository.HrRecord> list = isAllRange(from, to)
                        ? repo.queryHeartRates(5000)
                        : repo.queryHeartRatesBetween(from, to, 5000);
                // An empty or null list returns null straight away, so a CSV with only a header
                // never reaches the file step.
                if (list == null || list.isEmpty()) return null;
                for (HeartRateRepository.HrRecord r : list) {
                    sb.append(r.id).append(',').append(safe(r.mac)).append(',')
                            .append(r.heartRate).append(',').append(sdf.format(new Date(r.measuredAt))).append('\n');
                }
                break;
            }
            case "spo2": {
                sb.append("id,mac,spo2,measured_at\n");
                List<HeartRateRepository.BoRecord> list = isAllRange(from, to)
                        ? repo.queryBloodOxygens(5000)
                        : repo.queryBloodOxygensBetween(from, to, 5000);
                if (list == null || list.isEmpty()) return null;
                for (HeartRateRepository.BoRecord r : list) {
                    sb.append(r.id).append(',').append(safe(r.mac)).append(',')
                            .append(r.spo2).append(',').append(sdf.format(new Date(r.measuredAt))).append('\n');
                }
                break;
            }
            case "stress": {
                sb.append("id,mac,stress,measured_at\n");
                List<HeartRateRepository.StressRecord> list = isAllRange(from, to)
                        ? repo.queryStresses(5000)
                        : repo.queryStressesBetween(from, to, 5000);
                if (list == null || list.isEmpty()) return null;
                for (HeartRateRepository.StressRecord r : list) {
                    sb.append(r.id).append(',').append(safe(r.mac)).append(',')
                            .append(r.stress).append(',').append(sdf.format(new Date(r.measuredAt))).append('\n');
                }
                break;
            }
            case "sleep": {
                sb.append("id,mac,total_time,restful_time,light_time,sober_time,rem_time,measured_at\n");
                // Sleep has no between query here. The up-to-5000 rows the repository returns are
                // filtered in memory, so rows outside that capped set are never seen, even if they
                // fall in range.
                List<HeartRateRepository.SleepRecord> list = repo.querySleeps(5000);
                if (list == null || list.isEmpty()) return null;
                for (HeartRateRepository.SleepRecord r : list) {
                    // The window is half-open. A record stamped exactly at to, which is the next
                    // local midnight, is excluded, and one stamped exactly at from is kept.
                    if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
                    sb.append(r.id).append(',').append(safe(r.mac)).append(',')
                            .append(r.totalTime).append(',').append(r.restfulTime).append(',')
                            .append(r.lightTime).append(',').append(r.soberTime).append(',')
                            .append(r.remTime).append(',').append(sdf.format(new Date(r.measuredAt))).append('\n');
                }
                break;
            }
            case "steps": {
                sb.append("id,mac,steps,calories,distance,measured_at\n");
                List<HeartRateRepository.StepRecord> list = repo.querySteps(5000);
                if (list == null || list.isEmpty()) return null;
                for (HeartRateRepository.StepRecord r : list) {
                    if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
                    sb.append(r.id).append(',').append(safe(r.mac)).append(',')
                            .append(r.steps).append(',').append(r.calories).append(',')
                            .append(r.distance).append(',')
                            .append(sdf.format(new Date(r.measuredAt))).append('\n');
                }
                break;
            }
            // "all" and every unknown metric share this branch. It is the only path that exports
            // blood pressure, HRV and temperature, which have no single-metric case.
            case "all":
            default: {
                // 合并导出全部指标；只有表头时视为空
                sb.append("metric,id,mac,value,extra,measured_at\n");
                // The call order fixes the file layout. Rows are grouped by metric in this order
                // and are not interleaved by time.
                appendHrRows(sb, repo, from, to, sdf);
                appendBoRows(sb, repo, from, to, sdf);
                appendStressRows(sb, repo, from, to, sdf);
                appendBpRows(sb, repo, from, to, sdf);
                appendHrvRows(sb, repo, from, to, sdf);
                appendTempRows(sb, repo, from, to, sdf);
                appendSleepRows(sb, repo, from, to, sdf);
                appendStepRows(sb, repo, from, to, sdf);
                if (sb.length() <= "metric,id,mac,value,extra,measured_at\n".length()) return null;
                break;
            }
        }
        // Sleep and steps filter in memory, so a range can leave the header alone: no rows.
        if (sb.indexOf("\n") == sb.length() - 1) return null;
        return sb.toString();
    }

    /**
     * In the merged six-column layout, the reading goes in value, and ",," leaves extra empty. A
     * null list adds nothing and does not fail the export.
     */
    private static void appendHrRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.HrRecord> list = isAllRange(from, to)
                ? repo.queryHeartRates(5000)
                : repo.queryHeartRatesBetween(from, to, 5000);
        if (list == null) return;
        for (HeartRateRepository.HrRecord r : list) {
            sb.append("heart_rate,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.heartRate).append(",,").append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendBoRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.BoRecord> list = isAllRange(from, to)
                ? repo.queryBloodOxygens(5000)
                : repo.queryBloodOxygensBetween(from, to, 5000);
        if (list == null) return;
        for (HeartRateRepository.BoRecord r : list) {
            sb.append("spo2,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.spo2).append(",,").append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendStressRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.StressRecord> list = isAllRange(from, to)
                ? repo.queryStresses(5000)
                : repo.queryStressesBetween(from, to, 5000);
        if (list == null) return;
        for (HeartRateRepository.StressRecord r : list) {
            sb.append("stress,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.stress).append(",,").append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendBpRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.BpRecord> list = isAllRange(from, to)
                ? repo.queryBloodPressures(5000)
                : repo.queryBloodPressuresBetween(from, to, 5000);
        if (list == null) return;
        for (HeartRateRepository.BpRecord r : list) {
            // Systolic and diastolic share the single value column as "sbp/dbp", for example
            // 120/80. The slash avoids adding a column.
            sb.append("blood_pressure,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.sbp).append('/').append(r.dbp).append(",,")
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendHrvRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        // HRV is filtered in memory from the capped list, the same way as sleep and steps, because
        // no between query is used.
        List<HeartRateRepository.HrvRecord> list = repo.queryHrvs(5000);
        if (list == null) return;
        for (HeartRateRepository.HrvRecord r : list) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            sb.append("hrv,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.hrv).append(",,").append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendTempRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.TempRecord> list = repo.queryTemperatures(5000);
        if (list == null) return;
        for (HeartRateRepository.TempRecord r : list) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            sb.append("temperature,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.temperature).append(",,").append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendSleepRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.SleepRecord> list = repo.querySleeps(5000);
        if (list == null) return;
        for (HeartRateRepository.SleepRecord r : list) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            // Sleep puts the total time in value and packs the four phases into extra as
            // semicolon-separated key=value pairs, so the row stays at six columns.
            sb.append("sleep,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.totalTime).append(',')
                    .append("restful=").append(r.restfulTime).append(";light=").append(r.lightTime)
                    .append(";sober=").append(r.soberTime).append(";rem=").append(r.remTime).append(',')
                    .append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    private static void appendStepRows(StringBuilder sb, HeartRateRepository repo, long from, long to, SimpleDateFormat sdf) {
        List<HeartRateRepository.StepRecord> list = repo.querySteps(5000);
        if (list == null) return;
        for (HeartRateRepository.StepRecord r : list) {
            if (!isAllRange(from, to) && (r.measuredAt < from || r.measuredAt >= to)) continue;
            // Steps go in value, and calories and distance are packed into extra as "cal=…;dist=…"
            // to keep six columns.
            sb.append("steps,").append(r.id).append(',').append(safe(r.mac)).append(',')
                    .append(r.steps).append(',')
                    .append("cal=").append(r.calories).append(";dist=").append(r.distance)
                    .append(',').append(sdf.format(new Date(r.measuredAt))).append('\n');
        }
    }

    /** all 返回 {0, 0}；week 为截至明日 00:00 的近 7 天；其它为今日 00:00 起 24 小时。 */
    private static long[] computeRange(String range) {
        // {0, 0} is the sentinel that isAllRange reads as no time bound.
        if (range == null || "all".equalsIgnoreCase(range)) {
            return new long[]{0L, 0L};
        }
        // Calendar.getInstance uses the default time zone, so the midnights below are local
        // midnights.
        java.util.Calendar calNow = java.util.Calendar.getInstance();
        if ("week".equalsIgnoreCase(range)) {
            java.util.Calendar end = (java.util.Calendar) calNow.clone();
            end.set(Calendar.HOUR_OF_DAY, 0); end.set(Calendar.MINUTE, 0);
            end.set(Calendar.SECOND, 0); end.set(Calendar.MILLISECOND, 0);
            // end is the next local midnight, and start is seven calendar days earlier. That
            // covers today plus the six days before it. For example, at Wednesday 15:00, the
            // window runs from the previous Thursday 00:00 to Thursday 00:00.
            end.add(Calendar.DAY_OF_MONTH, 1);
            java.util.Calendar start = (java.util.Calendar) end.clone();
            start.add(Calendar.DAY_OF_MONTH, -7);
            return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
        }
        // day
        calNow.set(Calendar.HOUR_OF_DAY, 0);
        calNow.set(Calendar.MINUTE, 0);
        calNow.set(Calendar.SECOND, 0);
        calNow.set(Calendar.MILLISECOND, 0);
        long from = calNow.getTimeInMillis();
        // The day window adds a fixed 24 × 3600 × 1000 = 86,400,000 ms to today's local midnight.
        long to = from + 24L * 3600L * 1000L;
        return new long[]{from, to};
    }

    private static boolean isAllRange(long from, long to) {
        // Real bounds are always positive epoch milliseconds, so only the {0, 0} sentinel matches
        // here.
        return from <= 0L && to <= 0L;
    }

    private static String safe(String s) {
        // A null MAC becomes an empty field, and commas become spaces so a value cannot split a
        // column. No quoting is done, so this is the only escaping.
        return s == null ? "" : s.replace(',', ' ');
    }

    // ---------------------------------------------------------------------
    // File I/O & share
    // ---------------------------------------------------------------------
    private static File writeCacheCsv(Context ctx, String metric, String csv) {
        // The name has one-second resolution, for example export_steps_yyyyMMdd_HHmmss.csv. A
        // second export of the same metric within the same second gets the same name, and
        // FileOutputStream overwrites the earlier contents.
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = "export_" + metric + "_" + ts + ".csv";
        File file = new File(ctx.getCacheDir(), name);
        FileOutputStream fos = null;
        Writer writer = null;
        try {
            fos = new FileOutputStream(file);
            // The three BOM bytes go straight to the raw stream, before the writer exists, so they
            // come ahead of the UTF-8 encoded text and are not encoded again.
            fos.write(UTF8_BOM);
            writer = new OutputStreamWriter(fos, StandardCharsets.UTF_8);
            writer.write(csv);
            // The flush pushes the writer's buffered, encoded output into the file before the file
            // is returned. Closing happens in finally.
            writer.flush();
            return file;
        } catch (Exception e) {
            Log.e(TAG, "写 CSV 失败: " + e.getMessage(), e);
            return null;
        } finally {
            // Closing the writer also closes fos, so the second close has nothing left to do.
            if (writer != null) try { writer.close(); } catch (Exception ignore) {}
            if (fos != null) try { fos.close(); } catch (Exception ignore) {}
        }
    }

    private static boolean shareFile(Context ctx, File file) {
        try {
            // getUriForFile throws if no FileProvider with this authority is configured for the
            // cache directory. The catch below turns that into false.
            String authority = ctx.getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(ctx, authority, file);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/csv");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets whichever app receives the share open the content URI without
            // storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // ctx may not be an Activity, and starting an activity from a non-Activity context
            // needs NEW_TASK. That is why the chooser intent, which is what actually gets started,
            // carries the flag as well.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(Intent.createChooser(intent, "导出健康数据").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "分享 CSV 失败: " + e.getMessage(), e);
            return false;
        }
    }
}
