/*
 * Robolectric tests for the other encrypted stores: account profile, purchases, planned purchases,
 * knowledge files, document prices, and the watch records behind the shared search index. Each
 * test calls fresh first, so the first row gets id 1 and lists start empty. Searches return row
 * ids. The watch search passes loadMoment to SearchIndexer.search, so candidate rows can be
 * checked again against their decrypted fields. The document-price test moves an old database file
 * into the DbPaths location through DocPriceDB.install, and from then on works only through
 * DocPriceBridge.store.
 */
package cn.wildfirechat.remote.Dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import cn.brimetec.chat.app.main.StartupThreads;
import cn.wildfirechat.remote.Service.MemorableMoment;

import com.belsatra.filedialog.DocPriceBridge;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WalletStoresTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        StartupThreads.await();
        ctx = RuntimeEnvironment.getApplication();
    }

    /** DbPaths.DIR is fixed for the JVM, so a file left by an earlier test goes first. */
    static void fresh(String dbName) {
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(DbPaths.file(dbName)));
    }

    /** Reads a watch row back as the consume-behaviour gateway does (the four indexed fields, decrypted). */
    public static Map<String, String> loadMoment(SQLiteDatabase db, long rowId) {
        // Looks the row up by rowid and returns null when no row matches.
        Cursor c = db.rawQuery("SELECT webLink, caption, shop, brand FROM memorableMoments WHERE rowid=?",
                new String[]{String.valueOf(rowId)});
        try {
            if (!c.moveToFirst()) return null;
            Map<String, String> m = new HashMap<>();
            // The loop bound of 4 matches the four columns in the SELECT; each key is the column
            // name and each value is the decrypted text.
            for (int i = 0; i < 4; i++) m.put(c.getColumnName(i), GmCrypt.dec(c.getString(i)));
            return m;
        } finally {
            c.close();
        }
    }

    private static List<Long> searchWatch(SQLiteDatabase db, String keyword) {
        // The lambda lets SearchIndexer load each candidate row's decrypted fields by its id.
        return SearchIndexer.search(db, keyword, id -> loadMoment(db, id));
    }

    @Test
    public void accountProfileDecryptsAndIsSearchable() {
        fresh("accountrecord.db");
        AccountDB db = new AccountDB(ctx);
        Map<String, String> p = new HashMap<>();
        p.put(AccountDB.COL_NAME, "张三");
        p.put(AccountDB.COL_ALLERGIES, "Penicillin");
        p.put(AccountDB.COL_NOTES, "周末喜欢打篮球");
        assertTrue(db.saveProfile(p));
        // The detail notes are saved by a separate call, yet getAccount returns them together with
        // the profile under COL_DETAIL_NOTES.
        assertTrue(db.saveDetailNotes("[{\"k\":\"血压\"}]"));

        Map<String, String> a = db.getAccount();
        assertEquals("张三", a.get(AccountDB.COL_NAME));
        assertEquals("Penicillin", a.get(AccountDB.COL_ALLERGIES));
        assertEquals("周末喜欢打篮球", a.get(AccountDB.COL_NOTES));
        assertEquals("[{\"k\":\"血压\"}]", a.get(AccountDB.COL_DETAIL_NOTES));
        Cursor raw = db.getReadableDatabase().rawQuery("SELECT name FROM account", null);
        assertTrue(raw.moveToFirst() && GmCrypt.isEncrypted(raw.getString(0)));
        raw.close();

        // The only account row has id 1. The lower-case "penic" still finds "Penicillin", so
        // matching ignores case and accepts part of a word.
        assertEquals(Collections.singletonList(1L), db.searchAccount("篮球"));
        assertEquals(Collections.singletonList(1L), db.searchAccount("penic"));
        assertTrue(db.searchAccount("足球").isEmpty());
    }

    @Test
    public void purchasesAreSearchedAndListedDecrypted() {
        fresh("purchaserecord.db");
        PurchaseDB db = new PurchaseDB(ctx);
        db.addMemorableMoment("https://shop.example/1", "snap1", "无线蓝牙耳机", 1000L, "索尼", "京东",
                199.5, 2, "CNY", "已付款", "A1");
        // The second purchase leaves quantity, order status and order id as null, and they must
        // read back as null.
        db.addMemorableMoment("https://shop.example/2", "snap2", "纯棉T恤", 2000L, "优衣库", "天猫",
                59.0, null, "CNY", null, null);

        // Each search matches one field, the caption or the brand, and returns only the row that
        // holds it.
        assertEquals(Collections.singletonList(1L), db.searchMemorableMoments("蓝牙耳机"));
        assertEquals(Collections.singletonList(2L), db.searchMemorableMoments("优衣库"));

        // The list returns the purchase stamped 1000 first, with each field decrypted.
        List<MemorableMoment> all = db.getAllMemorableMoments();
        assertEquals(2, all.size());
        MemorableMoment m = all.get(0);
        assertEquals("无线蓝牙耳机", m.getCaption());
        assertEquals("https://shop.example/1", m.getWebLink());
        assertEquals("索尼", m.getBrand());
        assertEquals("京东", m.getShop());
        assertEquals(1000L, m.getTimestamp());
        assertEquals(199.5, m.getAmount(), 1e-9);
        assertEquals(Integer.valueOf(2), m.getQuantity());
        assertEquals("已付款", m.getOrderStatus());
        MemorableMoment t = all.get(1);
        assertEquals("纯棉T恤", t.getCaption());
        assertEquals(59.0, t.getAmount(), 1e-9);
        assertNull(t.getQuantity());
        assertNull(t.getOrderId());
    }

    @Test
    public void prePurchasesAddUpdateDeletePageAndSearch() {
        fresh("prepurchaserecord.db");
        PrePurchaseDB db = new PrePurchaseDB(ctx);
        long a = db.addPrePurchase("耳机", 299, "京东", "索尼", "https://a", "sa", 5000L, 1000L, "等降价", "数码");
        long b = db.addPrePurchase("外套", 499, "天猫", "优衣库", "https://b", "sb", 6000L, 2000L, "冬天穿", "服饰");
        long c = db.addPrePurchase("键盘", 399, "京东", "罗技", "https://c", "sc", 7000L, 3000L, "机械轴", "数码");
        // Updating id a changes one row. Id 99 does not exist, so that update changes nothing and
        // returns 0.
        assertEquals(1, db.updatePrePurchase(a, "降噪耳机", 279, "京东", "索尼", "https://a", "sa", 5500L, "等降价", "数码"));
        assertEquals(0, db.updatePrePurchase(99, "x", 1, "x", "x", "x", "x", 1L, "x", "数码"));

        // The category filter takes the equality token from GmCrypt.eqToken, not the plain
        // category text.
        String digital = GmCrypt.eqToken(PrePurchaseDB.COL_CATEGORY, "数码");
        // The 500 to 2500 window applies to timestamps. Row a (1000) is inside it, c (3000) is
        // outside, and b (2000) has another category. That leaves only a, with its updated name,
        // price and expected time but its original timestamp.
        List<PrePurchaseDB.PrePurchase> page = db.pagePrePurchases(null, digital, 500, 2500, 10, 0);
        assertEquals(1, page.size());
        assertEquals("降噪耳机", page.get(0).productName);
        assertEquals(279, page.get(0).expectedPrice, 1e-9);
        assertEquals(5500L, page.get(0).expectedTime);
        assertEquals(1000L, page.get(0).timestamp);
        assertEquals(1, db.countPrePurchases(null, digital, 500, 2500));
        // When both bounds are 0 no time window applies, so both digital rows are counted.
        assertEquals(2, db.countPrePurchases(null, digital, 0, 0));
        // Pages come newest first: c (3000) before a (1000).
        assertEquals(Arrays.asList(c, a), ids(db.pagePrePurchases(null, digital, 0, 0, 10, 0)));
        // An id list limits the page to those ids; b fails the category filter, so only c remains.
        assertEquals(Collections.singletonList(c), ids(db.pagePrePurchases(Arrays.asList(b, c), digital, 0, 0, 10, 0)));

        assertEquals(Collections.singletonList(a), db.searchPrePurchases("降噪"));
        // After the delete the index no longer finds that row. The remaining rows come back newest
        // first: b, then a.
        assertEquals(1, db.deletePrePurchase(c));
        assertTrue(db.searchPrePurchases("键盘").isEmpty());
        List<PrePurchaseDB.PrePurchase> all = db.getAllPrePurchases();
        assertEquals(Arrays.asList(b, a), ids(all));
        assertEquals("服饰", all.get(0).category);
        assertEquals("冬天穿", all.get(0).notes);
    }

    private static List<Long> ids(List<PrePurchaseDB.PrePurchase> list) {
        Long[] out = new Long[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i).id;
        return Arrays.asList(out);
    }

    @Test
    public void knowledgeFilesSearchRebuildAndDump() throws Exception {
        fresh(KnowledgeDB.DB_NAME);
        assertTrue(KnowledgeDB.addFile(ctx, "合同.pdf", Arrays.asList("房屋", "租赁"), "pdf",
                "房屋租赁合同 lease agreement", "/docs/合同.pdf", "12KB", "h1"));
        assertTrue(KnowledgeDB.addFile(ctx, "notes.txt", null, "txt",
                "会议纪要 meeting notes", "/docs/notes.txt", "1KB", null));
        // KnowledgeDB.open returns a database that the caller must close, which the finally block
        // does.
        SQLiteDatabase db = KnowledgeDB.open(ctx);
        try {
            // Both words in one field, in another order than stored: only the index finds this.
            assertEquals(Collections.singletonList(1L), KnowledgeDB.search(db, "agreement lease"));
            // One Chinese character gives no index token; the LIKE fallback finds it.
            assertEquals(Collections.singletonList(2L), KnowledgeDB.search(db, "纪"));
            assertTrue(KnowledgeDB.search(db, "  ").isEmpty());

            // Emptying search_index by hand and then calling rebuildIndex must restore the token
            // match.
            db.execSQL("DELETE FROM search_index");
            KnowledgeDB.rebuildIndex(db);
            assertEquals(Collections.singletonList(1L), KnowledgeDB.search(db, "agreement lease"));

            // The second argument caps the number of rows, and rows come newest first, so a limit
            // of 1 returns only notes.txt (id 2).
            JSONArray dump = KnowledgeDB.dump(db, 1);
            assertEquals(1, dump.length());
            assertEquals("notes.txt", dump.getJSONObject(0).getString("FileName"));
            // A null hash is dumped as 无, and null keywords give an empty Divide0.
            assertEquals("无", dump.getJSONObject(0).getString("HASH"));
            assertEquals("", dump.getJSONObject(0).getString("Divide0"));
            // With room for both rows the older file comes second, and its second keyword is in
            // Divide1.
            assertEquals("租赁", KnowledgeDB.dump(db, 5).getJSONObject(1).getString("Divide1"));
        } finally {
            db.close();
        }
    }

    @Test
    public void documentPricesGoThroughTheBridgeAndTheOldFileMovesIn() {
        fresh(DocPriceDB.DB_NAME);
        File legacy = new File(Environment.getExternalStorageDirectory(), "00MetaDataWallet/我的文档/文档数据库/WenDang.db");
        legacy.getParentFile().mkdirs();
        // Removes any legacy file left by an earlier run, then builds one with the old
        // ShiYongprice schema and a price of 12.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(legacy);
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(legacy, null);
        old.execSQL("CREATE TABLE ShiYongprice (ID INTEGER PRIMARY KEY AUTOINCREMENT,FileName Text,Hash Text,ShiYongprice Int)");
        old.execSQL("INSERT INTO ShiYongprice (FileName, Hash, ShiYongprice) VALUES ('旧.doc', 'old', 12)");
        old.close();

        // install must take over the legacy file: its price is readable, the old path is gone, and
        // the file now exists under DbPaths.
        DocPriceDB.install();
        DocPriceBridge.Store s = DocPriceBridge.store;
        assertEquals(12, s.usePrice(ctx, "old"));
        assertFalse(legacy.exists());
        assertTrue(new File(DbPaths.file(DocPriceDB.DB_NAME)).isFile());

        assertTrue(s.addUsePrice(ctx, "h2", 5, "a.pdf"));
        // The second price for the same hash replaces the first, so usePrice reads 8; a hash never
        // added reads 0.
        assertTrue(s.addUsePrice(ctx, "h2", 8, "a.pdf"));
        assertEquals(8, s.usePrice(ctx, "h2"));
        assertEquals(0, s.usePrice(ctx, "none"));
        // The whole-content price is keyed by the text itself, so any other text reads 0.
        assertTrue(s.addAllPrice(ctx, "全文内容", 30));
        assertEquals(30, s.allPrice(ctx, "全文内容"));
        assertEquals(0, s.allPrice(ctx, "别的内容"));
    }

    @Test
    public void searchIndexRules() {
        fresh("watchrecord.db");
        TimeCapsuleDB tc = new TimeCapsuleDB(ctx);
        tc.addMemorableMoment("https://v.example/1", "s1", "无线耳机", 1000L, "Sony", "京东");
        tc.addMemorableMoment("https://v.example/2", "s2", "无线键盘", 2000L, "罗技", "京东");
        // The readable database is closed in the finally block after the searches.
        SQLiteDatabase db = tc.getReadableDatabase();
        try {
            // A word found in no row, blank input and null input all return an empty list.
            assertTrue(searchWatch(db, "冰箱").isEmpty());
            assertTrue(searchWatch(db, "   ").isEmpty());
            assertTrue(searchWatch(db, null).isEmpty());
            // Every term must sit in one field: 耳机 is in the caption, 京东 in the shop.
            assertTrue(searchWatch(db, "耳机 京东").isEmpty());
            // Full-width and upper case fold to what was indexed.
            assertEquals(Collections.singletonList(1L), searchWatch(db, "ＳＯＮＹ"));
            // Equal hit counts go newest first; the recheck drops a row lacking the whole term.
            assertEquals(Arrays.asList(2L, 1L), searchWatch(db, "无线"));
            assertEquals(Collections.singletonList(1L), searchWatch(db, "无线耳机"));
        } finally {
            db.close();
        }
    }
}
