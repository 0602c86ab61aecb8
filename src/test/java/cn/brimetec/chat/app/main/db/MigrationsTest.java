/*
 * Exercises the three startup migrators and the wallet folder moves against real files in the
 * DbPaths folder, which stays the same for the whole JVM. Each test first waits for startup
 * threads, resets the shared-preference flags with flags, deletes its database files with fresh,
 * and seeds data in a state that only a migration repairs; it then starts the migrator and waits
 * for its thread before asserting. GmCrypt holds one global key, so legacyEnc swaps it only for a
 * single encryption and restores it right away.
 */
package cn.brimetec.chat.app.main.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import cn.brimetec.chat.app.main.MyApplication;
import cn.brimetec.chat.app.main.StartupThreads;
import cn.wildfirechat.remote.Dao.AccountDB;
import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.PrePurchaseDB;
import cn.wildfirechat.remote.Dao.WalletKeyManager;

import com.garrilor.nfcreadandwritedemo.db.HeartRateDbHelper;
import com.garrilor.nfcreadandwritedemo.db.HeartRateRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationsTest {
    /**
     * Fixed base time so rows get stable times; T + i gives each copied row its own measurement
     * time.
     */
    private static final long T = 1_700_000_000_000L;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Threads left by the application start or by an earlier test would otherwise write the
        // same files and preferences while this test runs.
        StartupThreads.await();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** The flags all three keep in "wallet_crypto" are cleared; migrated says whether re-encryption is done. */
    private void flags(boolean migrated) {
        // clear() wipes every flag in the shared file, so no migrator's flag from an earlier test
        // survives; only the re-encryption flag is then written, with the given value.
        ctx.getSharedPreferences(WalletDataMigrator.SP_NAME, Context.MODE_PRIVATE).edit().clear()
                .putBoolean(WalletDataMigrator.SP_KEY, migrated).commit();
    }

    /** DbPaths.DIR outlives a test in this JVM; the key does not. */
    private static String fresh(String path) {
        // deleteDatabase also removes the file's journal companions, so the test starts from no
        // database; the path is returned so the call can be chained.
        SQLiteDatabase.deleteDatabase(new File(path));
        return path;
    }

    private String legacyEnc(String plain) {
        // The key is global state, so the legacy key is swapped in for one encryption and the
        // current key put back, or later enc and dec calls in the test would use the wrong key.
        GmCrypt.updateKey(WalletDataMigrator.LEGACY_KEY);
        String s = GmCrypt.enc(plain);
        GmCrypt.updateKey(WalletKeyManager.getSm4Key(ctx));
        return s;
    }

    private static List<String> column(String path, String sql) {
        // The first column of each row is read as a string, so an INTEGER 7 comes back as "7"; the
        // database is closed even if the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) out.add(c.getString(0));
        } finally {
            db.close();
        }
        return out;
    }

    @Test
    public void reEncryptsLegacyKeyGmdAndUntaggedValuesOnce() throws Exception {
        String path = fresh(DbPaths.file("accountrecord.db"));
        // stored holds three forms: a value under the legacy key, the current ciphertext with its
        // first four characters replaced by "GMD:", and the current ciphertext cut at its last
        // colon so that its integrity tag is gone.
        String cur = GmCrypt.enc("GMD 形式"), untagged = GmCrypt.enc("无校验");
        String[] stored = {legacyEnc("旧密钥"), "GMD:" + cur.substring(4),
                untagged.substring(0, untagged.lastIndexOf(':'))};
        assertFalse(GmCrypt.isCurrentKey(stored[0]));
        assertFalse(GmCrypt.hasIntegrity(stored[2]));
        new AccountDB(ctx).getWritableDatabase().close(); // the store's tables, search_index among them
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Table t is not one of the store's tables; it checks that its text values are
        // re-encrypted too while the INTEGER column n keeps 7 in every row.
        db.execSQL("CREATE TABLE t (v TEXT, n INTEGER)");
        for (String s : stored) db.execSQL("INSERT INTO t VALUES (?, 7)", new Object[]{s});
        db.close();

        flags(false);
        WalletDataMigrator.startIfNeeded(ctx);
        StartupThreads.await();
        assertTrue(WalletDataMigrator.isMigrationCompleted(ctx));
        List<String> after = column(path, "SELECT v FROM t ORDER BY rowid");
        List<String> plain = Arrays.asList("旧密钥", "GMD 形式", "无校验");
        for (int i = 0; i < 3; i++) {
            String v = after.get(i);
            // Every value must end up under the current key, carry an integrity tag and lose the
            // GMD prefix, and still decrypt to its own plaintext in row order.
            assertTrue(v, GmCrypt.isCurrentKey(v) && GmCrypt.hasIntegrity(v) && !v.startsWith("GMD:"));
            assertEquals(plain.get(i), GmCrypt.dec(v));
        }
        assertEquals(Arrays.asList("7", "7", "7"), column(path, "SELECT n FROM t"));

        // A second run with the flag cleared again must leave the already-current values unchanged
        // byte for byte, which is the "once" the test name checks.
        flags(false);
        WalletDataMigrator.startIfNeeded(ctx);
        StartupThreads.await();
        assertEquals(after, column(path, "SELECT v FROM t ORDER BY rowid"));
        // Removed again so that later tests in the same JVM do not find table t in the account
        // file.
        fresh(path);
    }

    @Test
    public void backfillIndexesRowsTheIndexLacks() throws Exception {
        fresh(DbPaths.file("prepurchaserecord.db"));
        PrePurchaseDB pre = new PrePurchaseDB(ctx);
        long a = pre.addPrePurchase("山地自行车", 1999, "捷安特专卖店", "Giant", "", "", 0, T, "周末骑行", "运动");
        long b = pre.addPrePurchase("咖啡豆", 88, "星巴克", "Starbucks", "", "", 0, T + 1, "", "食品");
        net.sqlcipher.database.SQLiteDatabase w = pre.getWritableDatabase();
        // Emptying search_index leaves both records without index entries, so the search below
        // finds nothing before the backfill.
        w.execSQL("DELETE FROM search_index");
        w.close();
        assertTrue(pre.searchPrePurchases("自行车").isEmpty());

        // With re-encryption marked as done, only SearchIndexBackfiller is started, and its result
        // is read through PrePurchaseDB's own search.
        flags(true);
        SearchIndexBackfiller.startIfNeeded(ctx);
        StartupThreads.await();
        // Each keyword must find exactly its own record, one by product name and the other by shop
        // name, so both fields end up in the index.
        assertEquals(Collections.singletonList(a), pre.searchPrePurchases("自行车"));
        assertEquals(Collections.singletonList(b), pre.searchPrePurchases("星巴克"));
    }

    private static void setNull(net.sqlcipher.database.SQLiteDatabase db, String table, String col, long id,
                                String mac) {
        // Sets one column to NULL on the row with the given id; when mac is given, the row's mac
        // is overwritten in the same update.
        ContentValues cv = new ContentValues();
        cv.putNull(col);
        if (mac != null) cv.put("mac", mac);
        db.update(table, cv, "id=?", new String[]{String.valueOf(id)});
    }

    @Test
    public void fillsNullTokensSoCategoryFilterAndDedupMatch() throws Exception {
        fresh(DbPaths.file("prepurchaserecord.db"));
        String healthPath = fresh(HeartRateDbHelper.prepareDbPath(ctx));
        PrePurchaseDB pre = new PrePurchaseDB(ctx);
        long p = pre.addPrePurchase("登山鞋", 599, "迪卡侬", "Quechua", "", "", 0, T, "", "户外");
        HeartRateRepository hr = new HeartRateRepository(ctx);
        long h = hr.insertHeartRate("AA:BB", 72, T);
        long bad = hr.insertHeartRate("CC:DD", 60, T + 1);
        net.sqlcipher.database.SQLiteDatabase db = pre.getWritableDatabase();
        // With its category token nulled, the token-based filter misses the record, so the count
        // before migration is 0.
        setNull(db, PrePurchaseDB.TABLE_RECORDS, PrePurchaseDB.COL_CATEGORY_TOK, p, null);
        db.close();
        db = new HeartRateDbHelper(ctx).getWritableDatabase();
        setNull(db, "heart_rate", "mac_tok", h, null);
        // A mac no key at hand opens: the row keeps its null token and the flag stays unset.
        setNull(db, "heart_rate", "mac_tok", bad, legacyEnc("CC:DD"));
        db.close();
        // eqToken derives the equality token from a field name and a value; the migrator must
        // produce the same token for the filtered count to match afterwards.
        String catTok = GmCrypt.eqToken("category", "户外");
        assertEquals(0, pre.countPrePurchases(null, catTok, 0, 0));

        flags(true);
        EqTokenMigrator.startIfNeeded(ctx);
        StartupThreads.await();
        assertEquals(1, pre.countPrePurchases(null, catTok, 0, 0));
        assertEquals(p, pre.pagePrePurchases(null, catTok, 0, 0, 10, 0).get(0).id);
        // Rows are read in id order: h has its mac token back, bad still has null.
        assertEquals(Arrays.asList(GmCrypt.eqToken("mac", "AA:BB"), null),
                column(healthPath, "SELECT mac_tok FROM heart_rate ORDER BY id"));
        // With its token restored, the insert-if-absent lookup finds row h for the same mac, value
        // and time and returns its id, so the row count stays at 2.
        assertEquals(h, hr.insertHeartRateIfNotExists("AA:BB", 72, T));
        assertEquals(2, hr.countHeartRate());
        assertFalse(ctx.getSharedPreferences(WalletDataMigrator.SP_NAME, Context.MODE_PRIVATE)
                .getBoolean(EqTokenMigrator.SP_KEY, false));
    }

    /** More rows than one cursor window holds: every one gets its token. */
    @Test
    public void fillsTokensOfATableLargerThanACursorWindow() throws Exception {
        String path = fresh(HeartRateDbHelper.prepareDbPath(ctx));
        new HeartRateRepository(ctx).insertHeartRate("AA:BB", 72, T);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        // One transaction keeps the 19,999 inserts from each committing on its own.
        db.beginTransaction();
        // Row 1 loses its token, and the loop copies its mac into rows with times T+1 to T+19,999,
        // giving 20,000 rows without a token.
        db.execSQL("UPDATE heart_rate SET mac_tok=NULL");
        for (int i = 1; i < 20_000; i++) {
            db.execSQL("INSERT INTO heart_rate (mac, measured_at) SELECT mac, ? FROM heart_rate WHERE id=1",
                    new Object[]{T + i});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();

        // After the token pass, a single distinct mac_tok across all 20,000 rows shows that none
        // kept NULL or got a different token.
        flags(true);
        EqTokenMigrator.startIfNeeded(ctx);
        StartupThreads.await();
        assertEquals(Collections.singletonList(GmCrypt.eqToken("mac", "AA:BB")),
                column(path, "SELECT DISTINCT mac_tok FROM heart_rate"));
    }

    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void rm(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) rm(k);
        f.delete();
    }

    @Test
    public void startRenamesOrMergesOldWalletFolders() throws Exception {
        // External storage outlives a test, so both target folders are removed before the seed
        // files are written.
        File base = new File(Environment.getExternalStorageDirectory(), "00MetaDataWallet");
        File sandbox = new File(base, "数据沙箱"), label = new File(base, "数据标注");
        rm(sandbox);
        rm(label);
        // One old folder has no target yet, so it is renamed whole, nested file included; the
        // other meets a target that already has its own b.txt, so they merge: the target's b.txt
        // wins and c.txt moves over.
        write(new File(base, "乡村文创数权/sub/a.txt"), "a");
        write(new File(base, "地标数权/b.txt"), "old");
        write(new File(base, "地标数权/c.txt"), "c");
        write(new File(label, "b.txt"), "new");

        ((MyApplication) ctx).onCreate();
        // The repeated onCreate starts the moves; waiting for startup threads keeps them from
        // racing the file checks below.
        StartupThreads.await();
        assertFalse(new File(base, "乡村文创数权").exists());
        assertEquals("a", read(new File(sandbox, "sub/a.txt")));
        assertFalse(new File(base, "地标数权").exists());
        assertEquals("new", read(new File(label, "b.txt")));
        assertEquals("c", read(new File(label, "c.txt")));
        rm(sandbox);
        rm(label);
    }
}
