/*
 * Calls PersonalSkillSuite.handle and handleByCode with JSON strings, as a caller would, and
 * checks the JSON answers of six domains over the rest, mcp and a2a protocols. Data goes in
 * through the app's own stores or a broadcast, after fresh has deleted the file the test reads,
 * because DbPaths keeps one folder for the whole JVM. A rest answer carries ok, action, data and a
 * summary text; mcp and a2a wrap the same answer in JSON-RPC results or errors. The token is reset
 * after each test so a required token never carries over to the next.
 */
package cn.brimetec.chat.app.main.skill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.brimetec.chat.app.main.StartupThreads;
import cn.wildfirechat.remote.Controller.MyBroadcastUtil;
import cn.wildfirechat.remote.Dao.AccountDB;
import cn.wildfirechat.remote.Dao.CarbonDB;
import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.DocPriceDB;
import cn.wildfirechat.remote.Dao.KnowledgeDB;
import cn.wildfirechat.remote.Dao.PrePurchaseDB;
import cn.wildfirechat.remote.Dao.PurchaseDB;
import cn.wildfirechat.remote.Service.MemorableMoment;

import com.garrilor.nfcreadandwritedemo.db.HeartRateDbHelper;
import com.garrilor.nfcreadandwritedemo.db.HeartRateRepository;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The suite as a caller uses it: MyApplication has run init, data goes in through the stores. */
@RunWith(RobolectricTestRunner.class)
public class PersonalSkillSuiteTest {
    /**
     * Durations in milliseconds that place records around now; now - 40 * DAY, for example, falls
     * outside a 7-day trend.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;
    private Context ctx;
    private long now;

    @Before
    public void setUp() throws Exception {
        StartupThreads.await();
        ctx = RuntimeEnvironment.getApplication();
        // Read once per test so that every offset within it shares one reference point.
        now = System.currentTimeMillis();
    }

    @After
    public void tearDown() {
        // A token left set would make every later request that carries none fail.
        PersonalSkillSuite.setToken(null);
    }

    /** DbPaths.DIR is fixed for the JVM, so a file left by an earlier test goes first. */
    private static void fresh(String dbName) {
        // Uses the platform deleteDatabase on the DbPaths location, which also removes the file's
        // journal companions.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(DbPaths.file(dbName)));
    }

    private static JSONObject rest(String domain, String body) throws Exception {
        // handle takes domain, protocol and body and returns the answer as a JSON string; rest is
        // the plain protocol.
        return new JSONObject(PersonalSkillSuite.handle(domain, "rest", body));
    }

    private static JSONObject rpc(String domain, String protocol, String body) throws Exception {
        return new JSONObject(PersonalSkillSuite.handle(domain, protocol, body));
    }

    /**
     * The snapshot URL is derived from the link so that every moment has distinct, non-empty
     * fields.
     */
    private static MemorableMoment moment(String link, String caption, long ts, String brand, String shop) {
        MemorableMoment m = new MemorableMoment();
        m.setWebLink(link);
        m.setSnapshotUrl(link + "/snap.png");
        m.setCaption(caption);
        m.setTimestamp(ts);
        m.setBrand(brand);
        m.setShop(shop);
        return m;
    }

    @Test
    public void healthProfileMetricsAndTrend() throws Exception {
        fresh("accountrecord.db");
        // The health database has its own path outside DbPaths, so it is deleted separately.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(HeartRateDbHelper.prepareDbPath(ctx)));
        Map<String, String> p = new HashMap<>();
        p.put(AccountDB.COL_NAME, "张三");
        p.put(AccountDB.COL_AGE, "35");
        p.put(AccountDB.COL_CHRONIC, "高血压");
        p.put(AccountDB.COL_PHONE, "13812345678");
        assertTrue(new AccountDB(ctx).saveProfile(p));
        HeartRateRepository repo = new HeartRateRepository(ctx);
        // Two heart rates an hour apart: the later one, 80, is the profile value, and their mean,
        // (60 + 80) / 2 = 70, is the trend average.
        repo.insertHeartRate("M1", 60, now - 2 * HOUR);
        repo.insertHeartRate("M1", 80, now - HOUR);
        repo.insertBloodPressure("M1", 121, 79, now - HOUR);
        repo.insertBloodOxygen("M1", 97, now - HOUR);
        repo.insertTemperature("M1", 37.1f, now - HOUR);
        repo.insertStep("M1", 5000, 200, 3500, now - HOUR);
        // A step record 40 days back counts among the step rows (2) but not in the 7-day trend
        // sum.
        repo.insertStep("M1", 3000, 100, 2000, now - 40 * DAY);

        JSONObject profile = rest("health", "{}");
        assertTrue(profile.toString(), profile.getBoolean("ok"));
        assertEquals("profile", profile.getString("action"));
        JSONObject data = profile.getJSONObject("data");
        assertEquals("张三", data.getJSONObject("profile").getString("name"));
        // The phone is masked to its first three and last four digits, with four stars between.
        assertEquals("138****5678", data.getJSONObject("profile").getString("phone"));
        assertEquals(80, data.getJSONObject("metrics").getJSONObject("heartRate").getInt("value"));
        // The summary joins name, age and chronic condition with the newest heart rate, systolic
        // pressure, oxygen and temperature; diastolic pressure and steps are left out.
        assertEquals("张三，35岁，慢病：高血压；最新指标：心率 80 bpm，收缩压 121 mmHg，血氧 97%，体温 37.1℃",
                profile.getString("summary"));

        // With input text and no action, the action is chosen from the text; asking for the latest
        // blood pressure gives metrics.
        JSONObject metrics = rest("health", "{\"input\":\"最新血压\"}");
        assertEquals("metrics", metrics.getString("action"));
        JSONObject counts = metrics.getJSONObject("data").getJSONObject("counts");
        // counts are row counts per table, the old step record included.
        assertEquals(2, counts.getInt("heart_rate"));
        assertEquals(2, counts.getInt("step_record"));
        assertEquals(5000, metrics.getJSONObject("data").getJSONObject("metrics").getJSONObject("step").getInt("steps"));
        assertTrue(metrics.getString("summary").startsWith("最新健康指标：心率 80 bpm"));

        // days sets the trend window, so only records from the last 7 days count.
        JSONObject trend = rest("health", "{\"input\":\"健康趋势\",\"days\":7}");
        assertEquals("trend", trend.getString("action"));
        JSONObject t = trend.getJSONObject("data");
        assertEquals(70, t.getJSONObject("heartRate").getDouble("avg"), 1e-9);
        assertEquals(2, t.getJSONObject("heartRate").getInt("count"));
        // The 40-day-old step record lies outside the window.
        assertEquals(5000, t.getJSONObject("steps").getLong("sum"));
        // Averages are printed with one decimal, e.g. 70.0, and the step sum holds only the recent
        // record.
        assertEquals("近 7 天：心率均值 70.0 bpm（2 条），血氧均值 97.0%，步数合计 5000 步", trend.getString("summary"));
    }

    @Test
    public void prePurchaseListUpcomingCategoryAndSearch() throws Exception {
        fresh("prepurchaserecord.db");
        PrePurchaseDB db = new PrePurchaseDB(ctx);
        // The now-relative value is the plan time the upcoming view uses; 1000, 2000 and 3000 set
        // the record order for the list.
        db.addPrePurchase("耳机", 299, "京东", "索尼", "https://a", "sa", now + 2 * DAY, 1000L, "等降价", "数码");
        db.addPrePurchase("外套", 499, "天猫", "优衣库", "https://b", "sb", now - DAY, 2000L, "冬天穿", "服饰");
        db.addPrePurchase("键盘", 399, "京东", "罗技", "https://c", "sc", now + DAY, 3000L, "机械轴", "数码");

        JSONObject list = rest("prepurchase", "{}");
        assertEquals("list", list.getString("action"));
        JSONObject d = list.getJSONObject("data");
        assertEquals(3, d.getInt("count"));
        // The list comes newest first by that second time, so the last record added, with 3000,
        // leads.
        assertEquals("键盘", d.getJSONArray("records").getJSONObject(0).getString("productName"));
        // The summary gives the total count and the count on this page, both 3 here.
        assertEquals("预购记录 3 条（本页 3 条）", list.getString("summary"));

        // The past plan drops out; the sooner plan comes first.
        JSONObject up = rest("prepurchase", "{\"input\":\"什么时候到货\"}");
        assertEquals("upcoming", up.getString("action"));
        JSONArray rows = up.getJSONObject("data").getJSONArray("records");
        assertEquals(2, rows.length());
        assertEquals("键盘", rows.getJSONObject(0).getString("productName"));
        assertEquals("耳机", rows.getJSONObject(1).getString("productName"));
        // Upcoming totals the two future prices, 399 + 299 = 698.0, and names the sooner plan with
        // its price.
        assertTrue(up.getString("summary").startsWith("临近预购 2 条，预计合计 698.0 元；最近：键盘（399.0 元）"));

        // An explicit action overrides the choice from text; the category filter gives one group
        // whose count 2 and amount 698 add up its two records.
        JSONObject cat = rest("prepurchase", "{\"action\":\"category\",\"category\":\"数码\"}");
        assertEquals("category", cat.getString("action"));
        JSONArray byCat = cat.getJSONObject("data").getJSONArray("byCategory");
        assertEquals(1, byCat.length());
        assertEquals("数码", byCat.getJSONObject(0).getString("category"));
        assertEquals(2, byCat.getJSONObject(0).getInt("count"));
        assertEquals(698, byCat.getJSONObject(0).getDouble("amount"), 1e-9);

        // The keyword matches a product name, and the record comes back with its notes.
        JSONObject search = rest("prepurchase", "{\"action\":\"search\",\"keyword\":\"外套\"}");
        assertEquals(1, search.getJSONObject("data").getInt("count"));
        assertEquals("冬天穿", search.getJSONObject("data").getJSONArray("records").getJSONObject(0).getString("notes"));
        assertEquals("检索「外套」匹配 1 条（本页 1 条）", search.getString("summary"));
    }

    @Test
    public void consumeRecordsPreferenceSummaryAndSearch() throws Exception {
        fresh("purchaserecord.db");
        PurchaseDB db = new PurchaseDB(ctx);
        // Three purchases with amounts 199.5, 59.0 and 100.0 and quantities 1, 2 and 1.
        db.addMemorableMoment("https://shop.example/1", "s1", "无线蓝牙耳机", 1000L, "索尼", "京东",
                199.5, 1, "CNY", "已付款", "A1");
        db.addMemorableMoment("https://shop.example/2", "s2", "纯棉T恤", 2000L, "优衣库", "天猫",
                59.0, 2, "CNY", "已发货", "A2");
        db.addMemorableMoment("https://shop.example/3", "s3", "便携音箱", 3000L, "索尼", "京东",
                100.0, 1, "CNY", "已付款", "A3");

        JSONObject records = rest("consume", "{}");
        assertEquals("records", records.getString("action"));
        JSONObject d = records.getJSONObject("data");
        assertEquals(3, d.getInt("count"));
        JSONObject first = d.getJSONArray("records").getJSONObject(0);
        // Records come newest first by the timestamp argument, so the 3000 entry leads with its
        // amount and order id.
        assertEquals("便携音箱", first.getString("caption"));
        assertEquals(100.0, first.getDouble("amount"), 1e-9);
        assertEquals("A3", first.getString("orderId"));
        // Total 199.5 + 59.0 + 100.0 = 358.5 and average 358.5 / 3 = 119.5, so the quantity of 2
        // does not multiply an amount.
        assertTrue(records.getString("summary").startsWith("消费记录 3 条，其中 3 笔有金额，总花费 358.5，客单价 119.5 CNY"));

        JSONObject pref = rest("consume", "{\"input\":\"常买品牌\"}");
        assertEquals("preference", pref.getString("action"));
        JSONObject top = pref.getJSONObject("data").getJSONArray("topBrands").getJSONObject(0);
        assertEquals("索尼", top.getString("name"));
        // Brand preference counts records: the brand on two of the three purchases leads with 2.
        assertEquals(2, top.getInt("count"));
        assertTrue(pref.getString("summary").startsWith("消费偏好：常购品牌 索尼(2)"));

        JSONObject sum = rest("consume", "{\"action\":\"summary\"}");
        assertEquals(358.5, sum.getJSONObject("data").getDouble("totalAmount"), 1e-9);
        // The summary action returns aggregates only, without a records array.
        assertFalse(sum.getJSONObject("data").has("records"));
        assertTrue(sum.getString("summary").startsWith("消费概览：共 3 笔，其中 3 笔有金额"));

        // Keyword search returns the one purchase whose caption contains the keyword.
        JSONObject search = rest("consume", "{\"action\":\"search\",\"keyword\":\"蓝牙耳机\"}");
        assertEquals(1, search.getJSONObject("data").getInt("count"));
        assertEquals("A1", search.getJSONObject("data").getJSONArray("records").getJSONObject(0).getString("orderId"));
    }

    /** The moments come in through MyBroadcastUtil and the receiver. */
    @Test
    public void consumeBehaviorBrowseInterestAndSearchOfSentMoments() throws Exception {
        fresh("watchrecord.db");
        // Both moments must reach the store, the second one too, despite its unrelated action
        // string.
        MyBroadcastUtil.sendBroadcast(ctx, "watch", moment("https://v.example/1", "咖啡机开箱", 1000L, "德龙", "京东"));
        MyBroadcastUtil.sendBroadcast(ctx, "any.other.action", moment("https://v.example/2", "跑步鞋对比", 2000L, "Nike", "京东"));
        // Idling the main looper delivers the broadcasts, so the receiver has written both rows
        // before the query.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject browse = rest("consume_behavior", "{}");
        assertEquals("browse", browse.getString("action"));
        JSONArray rows = browse.getJSONObject("data").getJSONArray("records");
        assertEquals(2, rows.length());
        // Browse records come newest first, so the moment with timestamp 2000 leads.
        assertEquals("跑步鞋对比", rows.getJSONObject(0).getString("caption"));
        assertEquals("咖啡机开箱", rows.getJSONObject(1).getString("caption"));
        assertEquals("Nike", rows.getJSONObject(0).getString("brand"));
        assertTrue(browse.getString("summary").startsWith("浏览足迹 2 条"));
        assertTrue(browse.getString("summary").endsWith("最近：跑步鞋对比、咖啡机开箱"));

        JSONObject interest = rest("consume_behavior", "{\"action\":\"interest\"}");
        JSONObject shop = interest.getJSONObject("data").getJSONArray("topShops").getJSONObject(0);
        assertEquals("京东", shop.getString("name"));
        assertEquals(2, shop.getInt("count"));
        // Both moments share one shop, so it leads with 2 and the summary names the base of 2
        // browse records.
        assertTrue(interest.getString("summary").endsWith("常去店铺 京东(2)（基于 2 条浏览记录）"));

        JSONObject search = rest("consume_behavior", "{\"action\":\"search\",\"keyword\":\"咖啡机\"}");
        assertEquals("search", search.getString("action"));
        rows = search.getJSONObject("data").getJSONArray("records");
        assertEquals(1, rows.length());
        assertEquals("咖啡机开箱", rows.getJSONObject(0).getString("caption"));
        assertEquals("德龙", rows.getJSONObject(0).getString("brand"));
    }

    @Test
    public void knowledgeListSearchDetailAndPrice() throws Exception {
        fresh(KnowledgeDB.DB_NAME);
        fresh(DocPriceDB.DB_NAME);
        // The first file has tags and hash h1; the second has neither tags nor a hash, so only the
        // first can carry a use price.
        KnowledgeDB.addFile(ctx, "合同.pdf", Arrays.asList("房屋", "租赁"), "pdf",
                "房屋租赁合同 lease agreement", "/docs/合同.pdf", "12KB", "h1");
        KnowledgeDB.addFile(ctx, "notes.txt", null, "txt", "会议纪要 meeting notes", "/docs/notes.txt", "1KB", null);
        // The use price is keyed by hash and the all price by contents text; the price query below
        // passes both.
        DocPriceDB.addUsePrice(ctx, "h1", 12, "合同.pdf");
        DocPriceDB.addAllPrice(ctx, "房屋租赁合同", 30);

        JSONObject list = rest("knowledge", "{}");
        assertEquals("list", list.getString("action"));
        assertEquals(2, list.getJSONObject("data").getInt("count"));
        // The list summary names the later-added notes.txt first.
        assertEquals("知识/文件 2 个；notes.txt、合同.pdf", list.getString("summary"));

        JSONObject search = rest("knowledge", "{\"action\":\"search\",\"keyword\":\"lease\"}");
        JSONArray rows = search.getJSONObject("data").getJSONArray("records");
        assertEquals(1, rows.length());
        assertEquals("h1", rows.getJSONObject(0).getString("hash"));

        // In the freshly deleted store, id 1 resolves to the first file added, the contract.
        JSONObject detail = rest("knowledge", "{\"action\":\"detail\",\"id\":1}");
        assertTrue(detail.getBoolean("ok"));
        assertEquals("房屋租赁合同 lease agreement",
                detail.getJSONObject("data").getJSONObject("record").getString("contents"));
        assertEquals("文件：合同.pdf（pdf），路径 /docs/合同.pdf", detail.getString("summary"));

        // A price question in input selects the price action; usePrice comes from hash h1 and
        // allPrice from the contents text.
        JSONObject price = rest("knowledge", "{\"input\":\"多少钱\",\"hash\":\"h1\",\"contents\":\"房屋租赁合同\"}");
        assertEquals("price", price.getString("action"));
        assertEquals(12, price.getJSONObject("data").getInt("usePrice"));
        assertEquals(30, price.getJSONObject("data").getInt("allPrice"));
        assertEquals("使用价 12，所有价 30", price.getString("summary"));
    }

    /** A price store that cannot be opened (its path is a folder) keeps the error summary. */
    @Test
    public void knowledgePriceFailureKeepsItsErrorSummary() throws Exception {
        fresh(DocPriceDB.DB_NAME);
        File dir = new File(DbPaths.file(DocPriceDB.DB_NAME));
        // A directory at the database path makes opening the price store fail: the answer must
        // have ok false, a summary starting with the failure text, and the same error at the top
        // level and in data.
        assertTrue(dir.mkdirs());
        try {
            JSONObject price = rest("knowledge", "{\"action\":\"price\",\"hash\":\"h1\"}");
            assertFalse(price.getBoolean("ok"));
            assertTrue(price.getString("summary"), price.getString("summary").startsWith("定价库读取失败："));
            assertEquals(price.getString("error"), price.getJSONObject("data").getString("error"));
        } finally {
            // Removed in finally so the directory cannot break later tests that use this store.
            dir.delete();
        }
    }

    @Test
    public void carbonSummaryRecordsTrendAndScene() throws Exception {
        fresh("carbonrecord.db");
        CarbonDB db = new CarbonDB(ctx);
        // A walk yesterday and a bus ride today; the store derives 0.7 for the walk (see the scene
        // check), and the bus is given 2.1.
        db.upsertWalk(now - DAY, "AA:BB", 5000, 3500, 200);
        db.upsert("bus", now, "AA:BB", 0, 10000, 0, 2.1);
        String today = CarbonDB.dayKey(now);

        JSONObject sum = rest("carbon", "{}");
        assertEquals("summary", sum.getString("action"));
        // Total 0.7 + 2.1 = 2.8 over 2 active days gives a daily mean of 1.4, and the bus share is
        // 2.1 / 2.8 = 75.0%.
        assertEquals(2.8, sum.getJSONObject("data").getDouble("totalCarbon"), 1e-9);
        assertEquals(2, sum.getJSONObject("data").getInt("activeDays"));
        assertTrue(sum.getString("summary").startsWith("碳减排合计 2.8 kg CO₂e，覆盖 2 天，日均 1.4 kg"));
        assertTrue(sum.getString("summary").endsWith("主要来自公交出行（占 75.0%）"));

        JSONObject rec = rest("carbon", "{\"action\":\"records\"}");
        JSONArray rows = rec.getJSONObject("data").getJSONArray("records");
        assertEquals(2, rows.length());
        // Records come newest first: today's bus entry, then the walk with its distance of 3500.
        assertEquals("bus", rows.getJSONObject(0).getString("scene"));
        assertEquals(3500, rows.getJSONObject(1).getDouble("distance"), 1e-9);
        assertEquals("碳减排记录 2 条，合计 2.8 kg CO₂e；最近：" + today + " 公交出行 2.1 kg", rec.getString("summary"));

        JSONObject trend = rest("carbon", "{\"input\":\"碳减排趋势\",\"days\":7}");
        assertEquals("trend", trend.getString("action"));
        JSONObject t = trend.getJSONObject("data");
        assertEquals(2, t.getJSONArray("daily").length());
        // The trend average divides by the 7-day window, not by the 2 active days: 2.8 / 7 = 0.4.
        assertEquals(0.4, t.getDouble("avgPerDay"), 1e-9);
        // The best day is today, since 2.1 exceeds 0.7.
        assertEquals(today, t.getJSONObject("bestDay").getString("day"));

        // The scene filter takes the label for walking and reports the code walk, which is 100.0%
        // of the filtered total.
        JSONObject scene = rest("carbon", "{\"action\":\"scene\",\"scene\":\"步行\"}");
        JSONArray scenes = scene.getJSONObject("data").getJSONArray("scenes");
        assertEquals(1, scenes.length());
        assertEquals("walk", scenes.getJSONObject(0).getString("scene"));
        assertEquals(0.7, scenes.getJSONObject(0).getDouble("carbon"), 1e-9);
        assertEquals("碳减排场景构成：步行 0.7 kg（100.0%）", scene.getString("summary"));
    }

    @Test
    public void indexAndRest() throws Exception {
        // An empty protocol returns the index and not an answer: with domain health it lists one
        // domain, with an empty domain all six.
        JSONObject one = rpc("health", "", null);
        assertEquals(PersonalSkillSuite.VERSION, one.getString("version"));
        JSONObject h = one.getJSONArray("domains").getJSONObject(0);
        assertEquals(1, one.getJSONArray("domains").length());
        assertEquals("pd.health", h.getString("code"));
        assertEquals("profile", h.getString("default_action"));
        // Actions come in a fixed order, each with an id and a label; trend is the third.
        assertEquals("trend", h.getJSONArray("actions").getJSONObject(2).getString("id"));
        assertEquals("健康趋势", h.getJSONArray("actions").getJSONObject(2).getString("label"));
        assertEquals("[\"rest\",\"mcp\",\"a2a\"]", h.getJSONArray("protocols").toString());
        assertEquals(6, rpc("", null, null).getJSONArray("domains").length());

        fresh("carbonrecord.db");
        // A null body over an empty store is still ok, with a no-records summary; a body that is
        // not JSON gives ok false with an error field.
        JSONObject r = rest("carbon", null);
        assertTrue(r.getBoolean("ok"));
        assertEquals("carbon", r.getString("domain"));
        assertEquals("碳减排库暂无记录", r.getString("summary"));
        JSONObject bad = rest("carbon", "not json");
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.has("error"));
    }

    @Test
    public void mcpInitializeListAndCall() throws Exception {
        // JSON-RPC ids are echoed as given, whether numbers or strings.
        JSONObject init = rpc("", "mcp", "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"initialize\"}");
        assertEquals(7, init.getInt("id"));
        JSONObject ir = init.getJSONObject("result");
        assertEquals(PersonalSkillProtocols.MCP_PROTOCOL_VERSION, ir.getString("protocolVersion"));
        assertEquals(PersonalSkillSuite.VERSION, ir.getJSONObject("serverInfo").getString("version"));
        assertTrue(ir.getJSONObject("capabilities").has("tools"));

        JSONArray tools = rpc("", "mcp", "{\"id\":\"a\",\"method\":\"tools/list\"}")
                .getJSONObject("result").getJSONArray("tools");
        // One tool per domain, named with the pd. prefix that handleByCode also takes; carbon is
        // the sixth, and its action enum lists its four actions.
        assertEquals(6, tools.length());
        JSONObject carbon = tools.getJSONObject(5);
        assertEquals("pd.carbon", carbon.getString("name"));
        JSONObject props = carbon.getJSONObject("inputSchema").getJSONObject("properties");
        assertEquals("[\"summary\",\"records\",\"trend\",\"scene\"]", props.getJSONObject("action").getJSONArray("enum").toString());

        fresh("carbonrecord.db");
        // One walk row today, so the records call below counts 1.
        new CarbonDB(ctx).upsertWalk(now, "AA:BB", 10000, 0, 300);
        JSONObject call = rpc("", "mcp", "{\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"pd.carbon\","
                + "\"arguments\":{\"action\":\"records\"}}}");
        JSONObject cr = call.getJSONObject("result");
        assertEquals(3, call.getInt("id"));
        assertFalse(cr.getBoolean("isError"));
        assertEquals(1, cr.getJSONObject("structuredContent").getJSONObject("data").getInt("count"));
        // The text content repeats the structured summary, so a client reading only text gets the
        // same answer.
        assertEquals(cr.getJSONObject("structuredContent").getString("summary"),
                cr.getJSONArray("content").getJSONObject(0).getString("text"));
        // A failed answer is an error result, still with its summary as the text.
        JSONObject failed = rpc("knowledge", "mcp", "{\"id\":4,\"method\":\"tools/call\",\"params\":{\"name\":\"pd.knowledge\","
                + "\"arguments\":{\"action\":\"detail\"}}}").getJSONObject("result");
        assertTrue(failed.getBoolean("isError"));
        assertEquals("请提供文件 id 或 hash", failed.getJSONArray("content").getJSONObject(0).getString("text"));

        // Standard JSON-RPC codes: -32700 for a parse error, -32601 for an unknown method and
        // -32602 for an unknown tool name, with the request id still echoed.
        assertEquals(-32700, rpc("", "mcp", "{oops").getJSONObject("error").getInt("code"));
        assertEquals(-32601, rpc("", "mcp", "{\"id\":5,\"method\":\"resources/list\"}").getJSONObject("error").getInt("code"));
        JSONObject unknown = rpc("", "mcp", "{\"id\":6,\"method\":\"tools/call\",\"params\":{\"name\":\"pd.nope\"}}");
        assertEquals(-32602, unknown.getJSONObject("error").getInt("code"));
        assertEquals(6, unknown.getInt("id"));
    }

    @Test
    public void a2aMessageSendAndItsMessageIdIsTheIdempotencyKey() throws Exception {
        fresh("carbonrecord.db");
        CarbonDB db = new CarbonDB(ctx);
        db.upsertWalk(now, "AA:BB", 5000, 3500, 200);
        db.upsert("bus", now, "AA:BB", 0, 10000, 0, 2.1);
        // A message/send whose text part selects the scene action and whose data part supplies the
        // scene argument; messageId includes now so it is new within this JVM.
        String body = "{\"jsonrpc\":\"2.0\",\"id\":9,\"method\":\"message/send\",\"params\":{\"message\":{"
                + "\"role\":\"user\",\"messageId\":\"m-" + now + "\",\"parts\":["
                + "{\"kind\":\"text\",\"text\":\"碳场景构成\"},{\"kind\":\"data\",\"data\":{\"scene\":\"步行\"}}]}}}";
        JSONObject res = rpc("carbon", "a2a", body);
        assertEquals(9, res.getInt("id"));
        JSONObject msg = res.getJSONObject("result");
        assertEquals("agent", msg.getString("role"));
        JSONArray parts = msg.getJSONArray("parts");
        JSONObject data = parts.getJSONObject(1).getJSONObject("data");
        assertEquals("scene", data.getString("action"));
        assertEquals("walk", data.getJSONObject("data").getString("scene"));
        // The agent reply carries a text part equal to the summary and a data part holding the
        // full answer.
        assertEquals(data.getString("summary"), parts.getJSONObject(0).getString("text"));
        assertFalse(data.has("idempotent"));

        // Sending the same body again reuses messageId as the idempotency key, so the stored
        // answer comes back marked idempotent.
        JSONObject again = rpc("carbon", "a2a", body).getJSONObject("result").getJSONArray("parts")
                .getJSONObject(1).getJSONObject("data");
        assertTrue(again.getBoolean("idempotent"));

        // Only message/send is served: another method gets -32601 and an empty body -32700.
        assertEquals(-32601, rpc("carbon", "a2a", "{\"id\":1,\"method\":\"tasks/get\"}").getJSONObject("error").getInt("code"));
        assertEquals(-32700, rpc("carbon", "a2a", "").getJSONObject("error").getInt("code"));
    }

    @Test
    public void pingRefusedTokenUnknownDomainAndCodeAndRepeatedRequest() throws Exception {
        // ping is answered with PONG, and the domain is resolved from the pd. code.
        JSONObject pong = new JSONObject(PersonalSkillSuite.handleByCode("pd.health", "rest", "{\"input\":\"ping\"}"));
        assertTrue(pong.getBoolean("pong"));
        assertEquals("PONG", pong.getString("message"));
        assertEquals("health", pong.getString("domain"));

        // With a token set, a request without it fails: rest with ok false, mcp and a2a with
        // JSON-RPC error -32001; a matching token field in the rest body passes.
        PersonalSkillSuite.setToken("s3cret");
        assertFalse(rest("carbon", "{}").getBoolean("ok"));
        assertTrue(rest("carbon", "{\"token\":\"s3cret\"}").getBoolean("ok"));
        assertEquals(-32001, rpc("", "mcp", "{\"id\":1,\"method\":\"tools/call\",\"params\":{\"name\":\"pd.carbon\"}}")
                .getJSONObject("error").getInt("code"));
        assertEquals(-32001, rpc("carbon", "a2a", "{\"id\":1,\"method\":\"message/send\",\"params\":{\"message\":"
                + "{\"messageId\":\"t\",\"parts\":[{\"kind\":\"text\",\"text\":\"碳\"}]}}}").getJSONObject("error").getInt("code"));
        PersonalSkillSuite.setToken(null);

        JSONObject unknown = rest("weather", "{}");
        assertFalse(unknown.getBoolean("ok"));
        // The unknown-domain error lists all six domain names.
        assertTrue(unknown.getString("error").contains("health / prepurchase / consume_behavior / consume / knowledge / carbon"));
        JSONObject code = new JSONObject(PersonalSkillSuite.handleByCode("pd.weather", "rest", "{}"));
        assertFalse(code.getBoolean("ok"));
        assertEquals("未知能力编码:pd.weather", code.getString("error"));

        fresh("carbonrecord.db");
        // request_id makes a rest request repeatable: the first call has no idempotent field.
        String req = "{\"request_id\":\"r-" + now + "\"}";
        assertFalse(rest("carbon", req).has("idempotent"));
        // The added row would change a freshly computed answer, so an unchanged count shows the
        // stored one came back.
        new CarbonDB(ctx).upsertWalk(now, "AA:BB", 5000, 0, 100);
        JSONObject repeat = rest("carbon", req);
        assertTrue(repeat.getBoolean("idempotent"));
        // The first answer comes back, not one that sees the new row.
        assertEquals(0, repeat.getJSONObject("data").getInt("count"));
    }
}
