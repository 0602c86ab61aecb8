/*
 * Routes personal-data requests for six business domains (health, pre-purchase, browsing
 * behaviour, consumption, knowledge, carbon) to per-domain Skill implementations and wraps each
 * result in one JSON response shape. A caller binds the skills with init, initAsync or
 * ensureAttached, then calls handle or handleByCode, which pass the request to
 * PersonalSkillProtocols; those protocol handlers come back to execute. execute picks an action
 * from the arguments, answers ping probes directly, replays cached successful results for repeated
 * request ids, and otherwise runs the skill. State shared by these calls is static: the domain
 * registry filled once at class load, the bound context, the optional token and the idempotency
 * cache.
 */
package cn.brimetec.chat.app.main.skill;

import android.content.Context;
import android.util.Log;

import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.SearchIndexer;
import cn.wildfirechat.remote.Dao.SqlCipherSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 个人能力套件 · 统一入口（聚合：个人健康 / 个人预消费 / 个人消费行为 /
 * 个人消费 / 个人知识 / 个人碳能力）。
 *
 * <p>同一端点三种协议：REST / MCP / A2A。
 * 入口 {@link #handle(String, String, String)}，协议见 {@link PersonalSkillProtocols}。
 *
 * <p>本地调用：{@code PersonalSkillSuite.handle("health","rest",env)}。
 */
public final class PersonalSkillSuite {

    /** 套件版本 */
    public static final String VERSION = "1.0.0";

    /**
     * 5 * 60 * 1000 = 300000 ms. A cached successful result is replayed for five minutes after it
     * was stored.
     */
    private static final long IDEM_TTL_MS = 5 * 60 * 1000L;
    private static final String TAG = "PersonalSkill";

    // ===== 业务域元数据 =====
    /** 一个业务域 = 一套能力。 */
    public static final class Domain {
        /**
         * Registry key used by handle and SKILLS, e.g. "health", while code is the external
         * capability code such as "pd.health".
         */
        final String key;
        final String code;
        final String name;
        final String tagline;
        /**
         * Action id used when no explicit action is valid and no keyword appears in the request
         * text.
         */
        final String defaultAction;
        /**
         * Insertion-ordered, so pickAction checks actions in registration order and earlier
         * actions win exact ties.
         */
        final Map<String, Action> actions = new LinkedHashMap<>();

        Domain(String key, String code, String name, String tagline, String defaultAction) {
            this.key = key;
            this.code = code;
            this.name = name;
            this.tagline = tagline;
            this.defaultAction = defaultAction;
        }

        /**
         * Returns this so registrations chain. Reusing an id replaces its label and keywords but
         * keeps its original position in the map.
         */
        Domain action(String id, String label, String... keywords) {
            actions.put(id, new Action(label, keywords));
            return this;
        }
    }

    /** 一个动作；关键词用于根据入参自动匹配。 */
    public static final class Action {
        final String label;
        /**
         * Matched case-insensitively as plain substrings of the combined request text. A longer
         * match beats a shorter one.
         */
        final String[] keywords;

        Action(String label, String... keywords) {
            this.label = label;
            this.keywords = keywords;
        }
    }

    /**
     * Capability code to domain key, e.g. "pd.carbon" to "carbon". It is filled in step with
     * DOMAINS by register.
     */
    private static final Map<String, String> CODE_TO_DOMAIN = new ConcurrentHashMap<>();
    /**
     * Written only by the static initializer, so iteration order is registration order and the map
     * is not changed after class load.
     */
    private static final Map<String, Domain> DOMAINS = new LinkedHashMap<>();
    /**
     * Filled by attach. Calling it again replaces every skill instance with a fresh one.
     */
    private static final Map<String, Skill> SKILLS = new ConcurrentHashMap<>();
    /**
     * Keys are "domainKey|idempotencyKey". Entries expire only when looked up after the TTL, or
     * all at once when the map grows past 512.
     */
    private static final Map<String, Cache> IDEM = new ConcurrentHashMap<>();
    /**
     * Matches ping or pong only when not next to an ASCII letter: "ping-1" matches, but "shopping"
     * and "pinging" do not. Input is lower-cased first, so "PING" also matches.
     */
    private static final Pattern PING_WORD = Pattern.compile("(?<![a-z])(?:ping|pong)(?![a-z])");

    private static void register(Domain d) {
        DOMAINS.put(d.key, d);
        CODE_TO_DOMAIN.put(d.code, d.key);
    }

    static {
        register(new Domain("health", "pd.health", "个人健康能力",
                "健康指标、睡眠步数与个人健康画像",
                "profile")
                .action("profile", "个人健康画像",
                        "健康档案", "健康画像", "个人信息", "慢病", "慢性病", "过敏", "血型", "身高", "体重")
                .action("metrics", "最新健康指标",
                        "健康指标", "最新指标", "心率", "血压", "血氧", "睡眠", "步数", "体温", "压力", "心率变异性", "hrv", "指标", "最新")
                .action("trend", "健康趋势",
                        "健康趋势", "趋势分析", "最近趋势", "趋势", "变化", "平均", "一周", "7天", "30天", "最近一周"));

        register(new Domain("prepurchase", "pd.prepurchase", "个人预消费能力",
                "预购清单、预算与分类规划",
                "list")
                .action("list", "预购清单",
                        "预购", "预消费", "想买", "待购", "愿望", "清单", "关注商品")
                .action("upcoming", "临近预购计划",
                        "何时", "什么时候", "临近", "计划", "到货", "预期", "日期")
                .action("category", "预购分类与预算",
                        "预购分类", "分类预算", "预购预算", "分类汇总", "分类", "类别", "品类", "预算", "汇总")
                .action("search", "预购检索",
                        "预购检索", "检索预购", "搜索", "查找", "有没有", "找"));

        register(new Domain("consume_behavior", "pd.consume_behavior", "个人消费行为能力",
                "浏览足迹、兴趣与店铺偏好",
                "browse")
                .action("browse", "浏览足迹",
                        "浏览足迹", "浏览记录", "浏览", "看过", "足迹", "历史", "访问")
                .action("interest", "兴趣与偏好",
                        "兴趣偏好", "品牌偏好", "店铺偏好", "兴趣", "偏好", "喜欢", "品牌", "店铺", "关注")
                .action("search", "足迹检索",
                        "足迹检索", "搜索", "查找", "找"));

        register(new Domain("consume", "pd.consume", "个人消费能力",
                "消费记录、品牌店铺偏好与消费概览",
                "records")
                .action("records", "消费记录",
                        "消费记录", "消费明细", "订单", "买了", "购买", "购物", "消费")
                .action("preference", "消费偏好",
                        "消费偏好", "常买品牌", "偏好", "品牌", "店铺", "常买")
                .action("summary", "消费概览",
                        "消费概览", "消费汇总", "消费统计", "总花费", "花了多少", "概览", "汇总", "花销", "总共", "统计")
                .action("search", "消费检索",
                        "消费检索", "搜索", "查找", "找"));

        register(new Domain("knowledge", "pd.knowledge", "个人知识能力",
                "个人文件、知识库检索与文档定价",
                "list")
                .action("list", "知识与文件清单",
                        "知识", "文件", "文档", "资料", "笔记", "知识库", "文创", "清单")
                .action("search", "知识检索",
                        "知识检索", "文件检索", "文档检索", "搜索", "查找", "找", "有没有")
                .action("detail", "文件详情",
                        "文件详情", "文档详情", "文件路径", "文件大小", "详情", "路径", "大小", "位置", "哈希")
                .action("price", "文档定价",
                        "价格", "收费", "售价", "使用价", "所有价", "多少钱"));

        register(new Domain("carbon", "pd.carbon", "个人碳能力",
                "碳减排记录、场景构成与减排趋势",
                "summary")
                .action("summary", "碳减排概览",
                        "碳减排概览", "碳概览", "减排概览", "碳汇总", "减排汇总", "总减排", "减排量", "碳减排", "碳排放", "碳", "概览", "汇总", "统计")
                .action("records", "碳减排记录",
                        "碳减排记录", "碳记录", "减碳记录", "碳足迹", "减排明细", "碳明细", "记录", "明细")
                .action("trend", "碳减排趋势",
                        "碳减排趋势", "碳趋势", "减排趋势", "趋势", "变化", "最近", "7天", "30天", "一周")
                .action("scene", "碳场景构成",
                        "场景构成", "碳场景", "场景", "分类", "构成", "分布", "占比", "种类", "步行", "骑行", "公交", "家庭节能"));
    }

    private PersonalSkillSuite() {
    }

    /**
     * Non-null means the skills are bound. execute refuses every call while it is null.
     */
    private static volatile Context sApp;
    private static volatile String sToken = "";

    /** 初始化套件（同步执行加密、数据库与索引初始化）。可在 Application.onCreate 调用一次。 */
    public static void init(Context context) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        // attach runs before the heavy init, so the skills are registered even if the crypto,
        // database or index setup later fails and clears sApp.
        attach(app);
        initHeavy(app);
    }

    /** 后台异步初始化（不阻塞调用线程）。 */
    public static void initAsync(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        // During the gap before initHeavy finishes, execute already accepts calls because sApp is
        // set, even though the storage layers may not be ready yet.
        attach(app); // 先绑定业务域，保证协议/run 逻辑立即可用
        new Thread(new Runnable() {
            @Override
            public void run() {
                initHeavy(app);
            }
        }, "personal-skill-init").start();
    }

    /** 兜底：若业务域未绑定则后台触发一次初始化。 */
    public static void ensureAttached(Context context) {
        // Does nothing once a context is bound. After a failed heavy init, sApp is null again, so
        // the next call retries the whole init.
        if (context != null && sApp == null) initAsync(context);
    }

    private static void attach(Context app) {
        sApp = app;
        SKILLS.put("health", new HealthSkill());
        SKILLS.put("prepurchase", new PrePurchaseSkill());
        SKILLS.put("consume_behavior", new ConsumeBehaviorSkill());
        SKILLS.put("consume", new ConsumeSkill());
        SKILLS.put("knowledge", new KnowledgeSkill());
        SKILLS.put("carbon", new CarbonSkill());
    }

    private static void initHeavy(Context app) {
        // A failure is logged and unbinds sApp, so execute reports the suite as not initialized
        // and ensureAttached tries again.
        try {
            GmCrypt.init(app);
            SqlCipherSupport.init(app);
            SearchIndexer.init(app);
        } catch (Throwable t) {
            Log.w(TAG, "personal skill heavy init failed", t);
            sApp = null;
        }
    }

    /** 可选：设置统一接入鉴权 token。 */
    public static void setToken(String token) {
        // Stored trimmed. An empty or null token turns authentication off in authOk.
        sToken = token == null ? "" : token.trim();
    }

    public static String token() {
        return sToken == null ? "" : sToken;
    }

    static Context appContext() {
        if (sApp == null) throw new IllegalStateException("PersonalSkillSuite 未初始化，请先调用 init(context)");
        return sApp;
    }

    // ===== 动态调用：按 能力编码 匹配路由 =====

    /** 按能力编码解析业务域。 */
    public static String domainOf(String capabilityCode) {
        return CODE_TO_DOMAIN.get(capabilityCode);
    }

    /** 按能力编码调用；未知编码返回错误 JSON。 */
    public static String handleByCode(String capabilityCode, String protocol, String body) {
        String domain = CODE_TO_DOMAIN.get(capabilityCode);
        // The unknown code is escaped because the error JSON is built by string concatenation.
        if (domain == null) return "{\"ok\":false,\"error\":\"未知能力编码:" + escape(capabilityCode) + "\"}";
        return handle(domain, protocol, body);
    }

    // ===== 总入口 =====

    /**
     * @param domain   业务域键，见 {@link #domainKeys()}
     * @param protocol {@code rest} / {@code mcp} / {@code a2a}；其他值返回能力索引
     * @param body     JSON 入参（按协议解析）
     * @return 对应协议的 JSON 响应文本
     */
    public static String handle(String domain, String protocol, String body) {
        try {
            // Matching ignores case, so "REST" and "rest" are the same. Null or any other value
            // falls through to the capability index.
            String p = protocol == null ? "" : protocol.toLowerCase(Locale.ROOT);
            if ("mcp".equals(p)) {
                return PersonalSkillProtocols.mcp(domain, body);
            }
            if ("a2a".equals(p)) {
                return PersonalSkillProtocols.a2a(domain, body);
            }
            if ("rest".equals(p)) {
                return PersonalSkillProtocols.rest(domain, body);
            }
            return PersonalSkillProtocols.index(domain);
        } catch (Throwable e) {
            Log.e(TAG, "handle " + domain + "/" + protocol + " failed", e);
            return "{\"ok\":false,\"error\":\"" + escape(e.getMessage()) + "\"}";
        }
    }

    // ===== 业务域登记 =====

    static Domain domain(String key) {
        return DOMAINS.get(key);
    }

    static Map<String, Domain> domains() {
        // Returns the live registry map, not a copy; domainKeys is the copying variant.
        return DOMAINS;
    }

    /** 返回当前已聚合的全部业务域键。 */
    static List<String> domainKeys() {
        return new ArrayList<>(DOMAINS.keySet());
    }

    // ===== 统一执行（动作路由 + 幂等 + 可观测） =====

    /**
     * 执行业务域一次调用。
     *
     * @param domainKey 业务域键
     * @param args      调用参数（可含 action + 任意字段）
     * @param proto     调用协议（rest/mcp/a2a），仅用于日志
     * @param reqId     可选幂等键（高于入参内 request_id/trace_id）
     * @return 套件响应 ok/domain/action/summary/data
     */
    static JSONObject execute(String domainKey, JSONObject args, String proto, String reqId) {
        Domain d = DOMAINS.get(domainKey);
        if (d == null) return error("未知业务域，请使用 " + join(DOMAINS.keySet(), " / "));
        // The order of these checks matters: a wrong domain is reported even before init, and an
        // unbound suite is reported before any skill lookup.
        if (sApp == null) return error("能力套件未初始化，请先调用 PersonalSkillSuite.init(context)");

        Skill skill = SKILLS.get(domainKey);
        if (skill == null) return error("业务域未注册: " + domainKey);

        boolean ping = isPing(args);
        // Kept so the response can report a requested action that was not valid for this domain.
        String requested = opt(args, "action", "");
        String action = ping ? "ping" : pickAction(d, args);

        // 幂等：同域同键在 TTL 内返回首次成功结果
        String idemKey = ping ? "" : (reqId != null && !reqId.isEmpty() ? reqId : reqId(args));
        if (!idemKey.isEmpty()) {
            Cache hit = idemGet(domainKey + "|" + idemKey);
            if (hit != null) {
                try {
                    // The cached copy is parsed again, so setting the idempotent flag does not
                    // alter the stored entry. If parsing fails, the skill simply runs again.
                    JSONObject r = new JSONObject(hit.result.toString());
                    r.put("idempotent", true);
                    log(domainKey, proto, action, true);
                    return r;
                } catch (Exception ignored) {
                }
            }
        }

        JSONObject res;
        if (ping) {
            // 探活：回 PONG
            res = new JSONObject();
            try {
                res.put("ok", true);
                res.put("pong", true);
                res.put("domain", domainKey);
                res.put("code", d.code);
                res.put("message", "PONG");
                res.put("summary", "PONG · " + d.name + " 端点可用");
                res.put("version", VERSION);
            } catch (Exception ignored) {
            }
        } else {
            try {
                // Skills always receive a non-null args object.
                JSONObject payload = skill.run(action, args == null ? new JSONObject() : args);
                res = envelope(d, action, payload);
                // 业务返回 ok=false → 响应也标记失败
                if (payload != null && payload.has("ok") && !payload.optBoolean("ok", true)) {
                    res.put("ok", false);
                    String err = payload.optString("error", "");
                    if (!err.isEmpty()) res.put("error", err);
                }
                // pickAction ignored an action id this domain does not define and chose by keyword
                // or default. These flags tell the caller about that substitution.
                if (!requested.isEmpty() && !d.actions.containsKey(requested)) {
                    res.put("requested_action", requested);
                    res.put("action_fallback", true);
                }
            } catch (Throwable e) {
                Log.e(TAG, "run " + domainKey + "/" + action + " failed", e);
                res = error(e.getMessage() == null ? "执行失败" : e.getMessage());
            }
        }

        // Only successful responses are cached, so a failed call with the same key can be retried
        // at once.
        if (!idemKey.isEmpty() && res.optBoolean("ok", false)) {
            idemPut(domainKey + "|" + idemKey, res);
        }
        log(domainKey, proto, action, res.optBoolean("ok", false));
        return res;
    }

    private static JSONObject envelope(Domain d, String action, JSONObject payload) {
        JSONObject res = new JSONObject();
        try {
            Action a = d.actions.get(action);
            res.put("ok", true);
            res.put("domain", d.key);
            res.put("code", d.code);
            res.put("action", action);
            // An action id missing from the domain, such as one a skill reports on its own, is
            // shown with its raw id as the label.
            res.put("action_label", a == null ? action : a.label);
            res.put("source", "local");
            res.put("summary", payload == null ? "" : payload.optString("summary", ""));
            // The whole skill payload is nested under data, and its summary is also copied to the
            // top level.
            res.put("data", payload == null ? new JSONObject() : payload);
        } catch (Exception ignored) {
        }
        return res;
    }

    static JSONObject error(String msg) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            // A null message becomes the generic failure text, so error always has a non-empty
            // error field.
            o.put("error", msg == null ? "执行失败" : msg);
        } catch (Exception ignored) {
        }
        return o;
    }

    // ===== 内部 =====

    static boolean authOk(JSONObject args) {
        // With no token configured, every request passes. Otherwise the request must send "token",
        // or "skill_token" when "token" is absent or empty, with exactly the same value.
        if (sToken == null || sToken.isEmpty()) return true;
        String t = opt(args, "token", "");
        if (t.isEmpty()) t = opt(args, "skill_token", "");
        return sToken.equals(t);
    }

    static String pickAction(Domain d, JSONObject args) {
        String explicit = opt(args, "action", "");
        // An explicit action wins only if this domain defines it. An unknown one falls through to
        // keyword matching.
        if (!explicit.isEmpty() && d.actions.containsKey(explicit)) return explicit;

        StringBuilder sb = new StringBuilder();
        // Values from these fields are joined with leading spaces and lower-cased into one search
        // text.
        for (String k : new String[]{"task", "input", "query", "q", "text", "keyword"}) {
            String v = opt(args, k, "");
            if (!v.isEmpty()) sb.append(' ').append(v);
        }
        String text = sb.toString().toLowerCase(Locale.ROOT);
        if (text.trim().isEmpty()) return d.defaultAction;

        String best = "";
        int bestLen = 0;
        int bestPos = 0;
        for (Map.Entry<String, Action> e : d.actions.entrySet()) {
            for (String kw : e.getValue().keywords) {
                String needle = kw.toLowerCase(Locale.ROOT);
                if (needle.isEmpty()) continue;
                int pos = text.indexOf(needle);
                if (pos < 0) continue;
                int len = needle.length();
                // Example for health with text " 最近一周心率": trend's "最近一周" (length 4, position 1)
                // beats metrics' "心率" (length 2). For equal lengths the earlier position wins. For
                // equal length and position, the action registered first is kept.
                if (len > bestLen || (len == bestLen && (best.isEmpty() || pos < bestPos))) {
                    best = e.getKey();
                    bestLen = len;
                    bestPos = pos;
                }
            }
        }
        return best.isEmpty() ? d.defaultAction : best;
    }

    /** 探活判定：action 显式为 ping；否则 trace_id/input/task/text 中出现独立的 ping/pong 词即触发。 */
    static boolean isPing(JSONObject args) {
        String explicit = opt(args, "action", "");
        // Any non-empty action decides on its own: action "profile" with "ping" in the text is not
        // a probe. Surrounding spaces and case are ignored.
        if (!explicit.isEmpty()) return "ping".equalsIgnoreCase(explicit.trim());
        StringBuilder sb = new StringBuilder();
        for (String k : new String[]{"trace_id", "input", "task", "text"}) {
            String v = opt(args, k, "");
            if (!v.isEmpty()) sb.append(' ').append(v);
        }
        return PING_WORD.matcher(sb.toString().toLowerCase(Locale.ROOT)).find();
    }

    /** 统一幂等键：request_id 优先，其次 trace_id+step。 */
    static String reqId(JSONObject args) {
        String rid = opt(args, "request_id", "");
        if (!rid.isEmpty()) return rid;
        String trace = opt(args, "trace_id", "");
        // Example: trace_id "t1" with no step gives "t1#0". With step 2 (a number) it gives
        // "t1#2".
        if (!trace.isEmpty()) return trace + "#" + opt(args, "step", "0");
        return "";
    }

    private static Cache idemGet(String key) {
        Cache c = IDEM.get(key);
        if (c == null) return null;
        // The entry is removed here, on the first lookup after the TTL.
        if (System.currentTimeMillis() - c.at > IDEM_TTL_MS) {
            IDEM.remove(key);
            return null;
        }
        return c;
    }

    private static void idemPut(String key, JSONObject result) {
        if (key.isEmpty() || result == null) return;
        // When the cache grows past 512 entries, every entry is dropped, not just the oldest.
        if (IDEM.size() > 512) IDEM.clear();
        try {
            // The result is copied through its JSON text, so changes the caller makes to the
            // returned response do not reach the cache.
            IDEM.put(key, new Cache(System.currentTimeMillis(), new JSONObject(result.toString())));
        } catch (Exception ignored) {
        }
    }

    private static void log(String domain, String proto, String action, boolean ok) {
        // A null protocol is logged as "index".
        Log.i(TAG, "domain=" + domain + " proto=" + (proto == null ? "index" : proto)
                + " action=" + action + " ok=" + ok);
    }

    /** 业务域执行实现。 */
    public interface Skill {
        /** 业务域编码（如 pd.health）。 */
        String code();

        /** 执行一个动作，返回结果对象。 */
        JSONObject run(String action, JSONObject args) throws Exception;
    }

    private static final class Cache {
        /**
         * Epoch milliseconds at storage time, compared with the current time against IDEM_TTL_MS.
         */
        final long at;
        final JSONObject result;

        Cache(long at, JSONObject result) {
            this.at = at;
            this.result = result;
        }
    }

    // ===== 通用工具 =====

    static String opt(JSONObject o, String key, String def) {
        if (o == null) return def;
        Object v = o.opt(key);
        // Missing keys, JSON null and values whose text is "null" all give def. Other values, such
        // as numbers, come back as String.valueOf text.
        if (v == null || v == JSONObject.NULL) return def;
        String s = String.valueOf(v);
        return s == null || "null".equals(s) ? def : s;
    }

    static void put(JSONObject o, String key, Object value) {
        if (o == null) return;
        try {
            // A Java null is stored as JSONObject.NULL, so the key stays present with a JSON null
            // value.
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (Exception ignored) {
        }
    }

    static void putAll(JSONObject target, JSONObject src) {
        if (target == null || src == null) return;
        JSONArray names = src.names();
        // An empty source object has no names, and nothing is copied.
        if (names == null) return;
        for (int i = 0; i < names.length(); i++) {
            String k = names.optString(i);
            put(target, k, src.opt(k));
        }
    }

    static String maskPhone(String phone) {
        if (phone == null) return "";
        String p = phone.trim();
        if (p.length() < 7) return p;
        // Example: " 13812345678 " is trimmed, then becomes "138****5678". Inputs shorter than 7
        // characters come back trimmed but unmasked.
        return p.substring(0, 3) + "****" + p.substring(p.length() - 4);
    }

    static String escape(String s) {
        if (s == null) return "";
        // Control characters, newlines among them, become spaces so the message stays on one line
        // inside the hand-built JSON string.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replaceAll("[\\x00-\\x1f]", " ");
    }

    static String join(Iterable<String> values, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            // The separator goes only between values, e.g. ["a","b"] with " / " gives "a / b".
            if (sb.length() > 0) sb.append(sep);
            sb.append(v);
        }
        return sb.toString();
    }
}
