/*
 * Robolectric tests for the encrypted local stores: a carbon table that keeps one row per day, a
 * health database whose overview and report are computed from generated rows, a PIN backup that
 * brings the wallet seed back after another seed is installed, and the GmCrypt rules for tampered
 * and plain values. Each database test deletes its file first, so counts and ids start from an
 * empty store. The PIN test depends on GmCrypt.init being called again after the seed changes.
 */
package cn.wildfirechat.remote.Dao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import cn.brimetec.chat.app.main.StartupThreads;
import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.GregorianCalendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WalletStorageTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        StartupThreads.await();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** DbPaths.DIR is fixed for the JVM, so a file left by an earlier test (other seed) goes first. */
    private static void fresh(String dbName) {
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(DbPaths.file(dbName)));
    }

    @Test
    public void carbonUpsertKeepsOneRowPerDayDecryptedAndDeletes() {
        fresh("carbonrecord.db");
        CarbonDB db = new CarbonDB(ctx);
        // Calendar months start at 0, so month index 4 is the fifth month, which is what the
        // recordDay string checked below expects; the second write, one hour later, falls on the
        // same day.
        long noon = new GregorianCalendar(2024, 4, 1, 12, 0).getTimeInMillis();
        assertTrue(db.upsertWalk(noon, "AA:BB", 1000, 0, 40) > 0);
        // Both writes have the same day and the same MAC, so the second replaces the first instead
        // of adding a row; getAll must then show the second write's steps, distance and calories.
        assertTrue(db.upsertWalk(noon + 3_600_000L, "AA:BB", 5000, 3500, 200) > 0);

        List<CarbonDB.Carbon> all = db.getAll();
        assertEquals(1, all.size());
        CarbonDB.Carbon c = all.get(0);
        assertEquals(5000, c.steps);
        assertEquals(3500, c.distance, 1e-9);
        assertEquals(200, c.calories, 1e-9);
        assertEquals(0.7, c.carbon, 1e-9);
        assertEquals("AA:BB", c.mac);
        assertEquals("2024-05-01", c.recordDay);
        // Reads the column with raw SQL instead of through the DAO, to show that the stored value
        // is ciphertext even though getAll returned plain numbers.
        Cursor raw = db.getReadableDatabase().rawQuery("SELECT steps FROM carbonRecord", null);
        assertTrue(raw.moveToFirst());
        assertTrue(GmCrypt.isEncrypted(raw.getString(0)));
        raw.close();

        assertEquals(1, db.deleteById(c.id));
        assertTrue(db.getAll().isEmpty());
    }

    @Test
    public void healthArchiveOverviewAndReportComeFromGeneratedRows() throws Exception {
        fresh("health_v2.db");
        HealthV2DB db = new HealthV2DB(ctx);
        JSONObject gen = db.genTestData(7);
        assertTrue(gen.toString(), gen.getBoolean("ok"));
        assertTrue(gen.getInt("rows") > 0);

        JSONObject hr = module(db.buildOverview(7), "hr");
        // Seven days of generated data must give 7*24 = 168 heart-rate rows and 7*8 = 56 SpO2
        // rows, and the latest heart rate must fall inside the generated range.
        assertEquals(7 * 24, hr.getInt("count"));
        assertTrue(hr.getJSONArray("points").length() > 0);
        assertTrue(hr.getDouble("latest") >= 52 && hr.getDouble("latest") <= 81);
        assertEquals(7 * 8, module(db.buildOverview(7), "spo2").getInt("count"));

        // The report covers 30 days, more than the 7 generated, so it counts the same 168
        // heart-rate rows; the SpO2 average must stay inside the generated range.
        JSONObject report = db.buildReport(30);
        assertEquals(7 * 24, report.getJSONObject("hr").getInt("count"));
        double spo2Avg = report.getJSONObject("spo2").getDouble("avg");
        assertTrue(spo2Avg >= 95 && spo2Avg <= 99);

        // After clearAll the overview and the report must both return zero counts on the empty
        // tables.
        assertTrue(db.clearAll() > 0);
        assertEquals(0, module(db.buildOverview(7), "hr").getInt("count"));
        assertEquals(0, db.buildReport(30).getJSONObject("hr").getInt("count"));
    }

    /**
     * Returns the overview module whose key matches; the failure message includes the whole
     * overview, so a missing module is easy to see.
     */
    private static JSONObject module(JSONObject overview, String key) throws Exception {
        JSONArray modules = overview.getJSONArray("modules");
        for (int i = 0; i < modules.length(); i++) {
            if (key.equals(modules.getJSONObject(i).getString("key"))) {
                return modules.getJSONObject(i);
            }
        }
        throw new AssertionError("no module " + key + " in " + overview);
    }

    @Test
    public void pinBackupRestoresTheSeedAndRefusesAWrongPin() throws Exception {
        GmCrypt.init(ctx);
        byte[] seed = WalletKeyManager.getSeed(ctx);
        // Ciphertext made under the first seed; it is used later to show which seed is active.
        String stored = GmCrypt.enc("钱包");
        WalletPinManager.setupPin(ctx, "123456");
        // The backup file can be lost (or fail to be written): the PIN still verifies.
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "00MetaDataWallet/wallet/seed.pin").delete());
        assertTrue(WalletPinManager.verifyPin(ctx, "123456"));
        assertFalse(WalletPinManager.verifyPin(ctx, "654321"));

        // Another install: a new seed, then the restore from the backup.
        WalletKeyManager.installSeed(ctx, new byte[32]);
        // Re-initialising after the new seed is installed makes the old ciphertext unreadable, so
        // dec gives null.
        GmCrypt.init(ctx);
        assertNull(GmCrypt.dec(stored));
        try {
            WalletPinManager.unlockWithPin(ctx, "654321");
            fail("wrong PIN accepted");
        } catch (IllegalArgumentException expected) {
        }
        // A refused PIN must leave the newly installed seed in place.
        assertArrayEquals(new byte[32], WalletKeyManager.getSeed(ctx));
        WalletPinManager.unlockWithPin(ctx, "123456");
        assertArrayEquals(seed, WalletKeyManager.getSeed(ctx));
        // dec works right after the unlock with no further init call, so the test expects
        // unlockWithPin to switch GmCrypt back to the restored seed.
        assertEquals("钱包", GmCrypt.dec(stored));
    }

    /** The rules no store test reaches: a changed tag reads as nothing, plain values pass through. */
    @Test
    public void gmCryptRefusesATamperedTagAndPassesPlainValues() {
        GmCrypt.init(ctx);
        String c = GmCrypt.enc("数据");
        // Swaps the last character between 0 and 1, so the result differs from the original
        // whatever that character was.
        String badTag = c.substring(0, c.length() - 1) + (c.endsWith("0") ? "1" : "0");
        assertNull(GmCrypt.dec(badTag));
        assertEquals("plain text", GmCrypt.dec("plain text"));
        // A plain numeric string must not be mistaken for ciphertext.
        assertFalse(GmCrypt.isEncrypted("12.5"));
    }
}
