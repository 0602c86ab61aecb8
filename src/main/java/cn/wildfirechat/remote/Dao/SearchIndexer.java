/*
 * Indexes encrypted rows without storing their plaintext. Each field value is split into words,
 * alphanumeric prefixes and 2- and 3-character Han grams, and each token is replaced by the first
 * 12 bytes of GmCrypt.hmacSm3. That MAC is keyed with deriveSearchIndexKey and computed over a
 * label that binds field, kind and text. rebuild writes these hashes per row into search_index.
 * search hashes the keyword the same way per field, counts matches per doc, ranks the docs, and
 * asks the caller's RowLoader for decrypted text to confirm each candidate. Writer and query share
 * normalize and tokenize, so changing either leaves existing hashes unmatched until rows are
 * rebuilt.
 */
package cn.wildfirechat.remote.Dao;

import android.util.Log;

import jackmego.com.jieba_android.JiebaSegmenter;

import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 端侧关键词哈希索引。
 *
 * <p>索引密钥 {@code kidx} 由 {@link GmCrypt#deriveSearchIndexKey()} 派生。
 * 写入/查询时对每个 (字段 × token) 计算
 * {@code tok = HMAC-SM3(kidx, field || kind || token)[0:12]} 并存入独立的本地索引表。
 *
 * <p>候选集用精确相等命中，按命中数排序，再解密后复核以过滤 HMAC 截断碰撞的假阳性。
 * 查询使用参数化 SQL。
 */
public final class SearchIndexer {

    private static final String TAG = "SearchIndexer";

    /** 独立的倒排索引表(与加密数据表分离)。 */
    public static final String TABLE = "search_index";

    private static final String COL_DOC = "doc_id";
    private static final String COL_FIELD = "field";
    private static final String COL_KIND = "kind";
    private static final String COL_TOK = "tok";

    /**
     * token 种类(写入与查询必须一致才能哈希命中)。中文词级 token 走结巴分词，
     * 2/3 字 CJK kgram 兜底召回。
     */
    private static final String KIND_WORD = "w";   // 完整词
    /**
     * The kind is part of the hashed label, so the same text as a word and as a prefix gives
     * different hashes that never match each other.
     */
    private static final String KIND_PREFIX = "p"; // 字母数字词前缀
    private static final String KIND_BIGRAM = "2";
    private static final String KIND_TRIGRAM = "3";

    /**
     * Stored tokens are MACs cut to 12 bytes. Distinct tokens can therefore collide, which is why
     * search re-checks candidates against decrypted text.
     */
    private static final int TOKEN_BYTES = 12;
    /**
     * This is the per-field token cap, and also the fallback when a caller passes zero or less.
     */
    private static final int MAX_TOKENS_PER_FIELD = 256;
    // 结巴只初始化一次
    private static volatile boolean sJiebaInit = false;
    private static volatile android.content.Context sAppContext;
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private SearchIndexer() {
    }

    /**
     * 初始化端侧中文分词(结巴)，幂等；初始化失败只记日志。
     */
    public static void init(android.content.Context context) {
        // The application context is stored on every call, but Jieba is initialised only once,
        // under a class lock with a second check. The flag is set in finally, so a failed
        // initialisation is logged and never retried; Han text then relies on grams whenever
        // jiebaWords returns nothing.
        if (context == null) return;
        sAppContext = context.getApplicationContext();
        if (sJiebaInit) return;
        synchronized (SearchIndexer.class) {
            if (sJiebaInit) return;
            try {
                JiebaSegmenter.init(sAppContext);
            } catch (Throwable t) {
                Log.e(TAG, "jieba init failed", t);
            } finally {
                sJiebaInit = true;
            }
        }
    }

    /** 幂等建表(onCreate / onUpgrade 调用)。WITHOUT ROWID：PK(doc_id,field,kind,tok) 即物理键。 */
    public static void createTable(SQLiteDatabase db) {
        // The primary key spans doc, field, kind and tok, so a duplicate token is dropped by
        // rebuild's CONFLICT_IGNORE insert. The tok index serves the IN lookup in search, and IF
        // NOT EXISTS lets this run again on every upgrade.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + COL_DOC + " INTEGER NOT NULL,"
                + COL_FIELD + " TEXT NOT NULL,"
                + COL_KIND + " TEXT NOT NULL,"
                + COL_TOK + " BLOB NOT NULL,"
                + "PRIMARY KEY (" + COL_DOC + "," + COL_FIELD + "," + COL_KIND + "," + COL_TOK + ")"
                + ") WITHOUT ROWID");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_" + TABLE + "_tok ON " + TABLE + "(" + COL_TOK + ")");
    }

    /**
     * 为某行按"字段名 → 该字段明文"重建其端侧关键词索引(先删后插，幂等)。
     */
    public static void rebuild(SQLiteDatabase db, String table, long docId, Map<String, String> plainFields) {
        rebuild(db, table, docId, plainFields, MAX_TOKENS_PER_FIELD);
    }

    /** 同 {@link #rebuild(SQLiteDatabase,String,long,Map)}，但每字段最多保留 maxTokensPerField 个词元。 */
    public static void rebuild(SQLiteDatabase db, String table, long docId,
                               Map<String, String> plainFields, int maxTokensPerField) {
        // Returns unchanged for a negative id, a null map or a missing index key; in the key case
        // the doc's old entries stay, since delete has not yet run. Otherwise all old entries are
        // removed first, so the new set replaces them.
        if (db == null || docId < 0 || plainFields == null) return;
        byte[] kIdx = GmCrypt.deriveSearchIndexKey();
        if (kIdx == null) return; // 索引密钥不可得：不建索引
        delete(db, table, docId);
        for (Map.Entry<String, String> f : plainFields.entrySet()) {
            String field = f.getKey();
            String value = f.getValue();
            if (field == null || value == null || value.length() == 0) continue;
            List<Token> tokens = tokenize(value, maxTokensPerField);
            for (final Token t : tokens) {
                byte[] tok = tokenOf(kIdx, field, t.kind, t.text);
                if (tok == null) continue;
                android.content.ContentValues v = new android.content.ContentValues();
                v.put(COL_DOC, docId);
                v.put(COL_FIELD, field);
                v.put(COL_KIND, t.kind);
                v.put(COL_TOK, tok);
                db.insertWithOnConflict(TABLE, null, v, android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
            }
        }
    }

    /** 删除某行的全部索引。 */
    public static void delete(SQLiteDatabase db, String table, long docId) {
        if (db == null) return;
        db.delete(TABLE, COL_DOC + "=?", new String[]{String.valueOf(docId)});
    }

    /**
     * Equality on kind and text lets the LinkedHashSets in tokenize drop duplicates while keeping
     * first-seen order.
     */
    private static final class Token {
        final String kind;
        final String text;

        Token(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Token)) return false;
            Token t = (Token) o;
            return kind.equals(t.kind) && text.equals(t.text);
        }

        @Override
        public int hashCode() {
            return kind.hashCode() * 31 + text.hashCode();
        }
    }

    /**
     * The label has the form "field=title;kind=w;red", so "red" in title and in shop hash
     * differently, which is why search hashes the query once per field. An exception or a null MAC
     * returns null, and callers skip it.
     */
    private static byte[] tokenOf(byte[] kIdx, String field, String kind, String text) {
        try {
            String label = "field=" + field + ";kind=" + kind + ";" + text;
            byte[] mac = GmCrypt.hmacSm3(kIdx, label.getBytes(UTF8));
            return mac == null ? null : java.util.Arrays.copyOf(mac, TOKEN_BYTES);
        } catch (Throwable t) {
            return null;
        }
    }

    private static List<Token> tokenize(String text) {
        return tokenize(text, MAX_TOKENS_PER_FIELD);
    }

    /**
     * Scans the normalized text by code point. A Han run gives Jieba words of two or more Han
     * characters plus every bigram and trigram. An alphanumeric run gives the word and its
     * prefixes of length 2 to 12, and other characters only separate runs. For example, "Blue 15"
     * gives words "blue" and "15" and prefixes "bl", "blu", "blue" and "15". Words come first,
     * then prefixes, then grams, so the cap drops grams first.
     */
    private static List<Token> tokenize(String text, int maxTokensPerField) {
        String n = normalize(text);
        java.util.LinkedHashSet<Token> words = new java.util.LinkedHashSet<Token>();
        java.util.LinkedHashSet<Token> grams = new java.util.LinkedHashSet<Token>();
        java.util.LinkedHashSet<Token> prefixes = new java.util.LinkedHashSet<Token>();
        int i = 0, len = n.length();
        while (i < len) {
            int cp = n.codePointAt(i);
            if (isHan(cp)) {
                int start = i;
                while (i < len) {
                    int c = n.codePointAt(i);
                    if (!isHan(c)) break;
                    i += Character.charCount(c);
                }
                String run = n.substring(start, i); // CJK 连续串：jieba 分词取词，再 2/3 字 kgram
                for (String w : jiebaWords(run)) {
                    if (w == null || w.length() < 2 || !isAllHan(w)) continue; // 去单字/非中文词
                    words.add(new Token(KIND_WORD, w));
                }
                // The run "手机壳" adds bigrams "手机" and "机壳" and trigram "手机壳", while a lone Han
                // character yields no token.
                for (int k = 0; k + 2 <= run.length(); k++) grams.add(new Token(KIND_BIGRAM, run.substring(k, k + 2)));
                for (int k = 0; k + 3 <= run.length(); k++) grams.add(new Token(KIND_TRIGRAM, run.substring(k, k + 3)));
            } else if (Character.isLetterOrDigit(cp)) {
                int start = i;
                while (i < len) {
                    int c = n.codePointAt(i);
                    if (isHan(c) || !Character.isLetterOrDigit(c)) break;
                    i += Character.charCount(c);
                }
                String word = n.substring(start, i).toLowerCase(Locale.ROOT); // 统一小写
                words.add(new Token(KIND_WORD, word));
                // A one-character word gets only its word token; longer words get prefixes only up
                // to their first 12 characters.
                int maxp = Math.min(12, word.length());
                for (int k = 2; k <= maxp; k++) prefixes.add(new Token(KIND_PREFIX, word.substring(0, k)));
            } else {
                i += Character.charCount(cp);
            }
        }
        java.util.LinkedHashSet<Token> all = new java.util.LinkedHashSet<Token>();
        all.addAll(words);
        all.addAll(prefixes);
        all.addAll(grams);
        List<Token> out = new java.util.ArrayList<Token>(all);
        int cap = maxTokensPerField > 0 ? maxTokensPerField : MAX_TOKENS_PER_FIELD;
        if (out.size() > cap) out = new java.util.ArrayList<Token>(out.subList(0, cap));
        return out;
    }

    /**
     * jieba 切分取词。分词器不可用或失败时返回空列表，由 2/3 字 kgram 兜底召回。
     */
    private static List<String> jiebaWords(String text) {
        // A null segmenter, a null result or any exception gives an empty list, so Han text is
        // still indexed by grams.
        try {
            JiebaSegmenter seg = JiebaSegmenter.getJiebaSegmenterSingleton();
            if (seg == null) return java.util.Collections.emptyList();
            List<String> words = seg.getDividedString(text);
            return words != null ? words : java.util.Collections.<String>emptyList();
        } catch (Throwable t) {
            return java.util.Collections.emptyList();
        }
    }

    /** 写入与查询共用的归一化(NFKC + 小写)，保证两端 token 一致。 */
    private static String normalize(String s) {
        // NFKC folds full-width letters and digits into plain ones before lowercasing, so "ＡＢ１"
        // and "ab1" tokenize alike.
        if (s == null) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
    }

    /** 字符串是否全为中文(供结巴分词结果过滤)。 */
    private static boolean isAllHan(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (!isHan(cp)) return false;
            i += Character.charCount(cp);
        }
        return true;
    }

    // CJK 统一表意文字、扩展 A、兼容表意文字及 U+20000–U+2FA1F 的补充平面区段
    private static boolean isHan(int cp) {
        // These ranges include a supplementary plane, so callers step by Character.charCount to
        // keep surrogate pairs together.
        return (cp >= 0x4E00 && cp <= 0x9FFF)
                || (cp >= 0x3400 && cp <= 0x4DBF)
                || (cp >= 0xF900 && cp <= 0xFAFF)
                || (cp >= 0x20000 && cp <= 0x2FA1F);
    }

    /**
     * 按关键词查出命中行 id(按相关度降序)。
     *
     * <p>候选：用查询词的全部 token 对索引精确相等命中，按(命中数 DESC, doc DESC)排序。
     * 随后经 {@code loader} 解密得各字段明文，再用归一化关键词
     * ({@code \s+} 分词后全部包含于同一字段)校验，过滤碰撞假阳性。
     *
     * @param keyword 搜索词；为 null 或归一化后为空时返回空列表
     */
    public static List<Long> search(SQLiteDatabase db, String keyword, RowLoader loader) {
        // Returns an empty list for null arguments, a blank keyword, a missing key or a keyword
        // with no tokens.
        List<Long> out = new java.util.ArrayList<Long>();
        if (db == null || keyword == null || loader == null) return out;
        String normalizedKeyword = normalize(keyword).trim();
        if (normalizedKeyword.length() == 0) return out;
        byte[] kIdx = GmCrypt.deriveSearchIndexKey();
        if (kIdx == null) return out; // 索引密钥不可得，返回空
        // The query gets prefix tokens too, so "blu" yields prefixes "bl" and "blu", which a
        // stored "blue" shares, scoring 2 in that field.
        List<Token> qTokens = tokenize(normalizedKeyword);
        if (qTokens.isEmpty()) return out;

        // 逐字段统计每行命中的 token 数
        java.util.Map<Long, Integer> counts = new java.util.HashMap<Long, Integer>();
        // Because the field is part of each hash, every indexed field gets its own hashed query,
        // and hits from all fields are summed per doc.
        for (String field : distinctFields(db)) {
            List<Object> args = new java.util.ArrayList<Object>();
            args.add(field);
            StringBuilder ph = new StringBuilder();
            for (Token t : qTokens) {
                byte[] tok = tokenOf(kIdx, field, t.kind, t.text);
                if (tok == null) continue;
                if (ph.length() > 0) ph.append(',');
                ph.append('?');
                args.add(tok);
            }
            if (ph.length() == 0) continue;
            String sql = "SELECT " + COL_DOC + ", COUNT(*) FROM " + TABLE
                    + " WHERE " + COL_FIELD + "=? AND " + COL_TOK + " IN (" + ph + ") GROUP BY " + COL_DOC;
            Cursor c = null;
            try {
                c = db.rawQuery(sql, args.toArray());
                while (c.moveToNext()) {
                    long doc = c.getLong(0);
                    int hit = c.getInt(1);
                    Integer prev = counts.get(doc);
                    counts.put(doc, prev == null ? hit : prev + hit);
                }
            } finally {
                if (c != null) c.close();
            }
        }
        // 按命中数降序，平票按 doc 降序
        List<java.util.Map.Entry<Long, Integer>> ranked = new java.util.ArrayList<java.util.Map.Entry<Long, Integer>>(counts.entrySet());
        java.util.Collections.sort(ranked, new java.util.Comparator<java.util.Map.Entry<Long, Integer>>() {
            @Override
            public int compare(java.util.Map.Entry<Long, Integer> a, java.util.Map.Entry<Long, Integer> b) {
                // For example, counts {4: 5, 7: 3, 9: 3} rank as 4, 9, 7: higher count first, and
                // on a tie the larger doc id first.
                int c = b.getValue().compareTo(a.getValue()); // 命中数 DESC
                if (c != 0) return c;
                long docA = a.getKey(), docB = b.getKey();   // 平票 doc DESC
                return (docB > docA) ? 1 : (docB < docA) ? -1 : 0;
            }
        });
        // 解密复核只过滤假阳性，不改排名
        for (java.util.Map.Entry<Long, Integer> e : ranked) {
            // Candidates are loaded in ranked order and only filtered, so the result keeps the
            // ranking; a null from the loader drops the candidate.
            Map<String, String> plain = loader.load(e.getKey());
            if (plain != null && anyFieldContainsAll(plain, normalizedKeyword)) out.add(e.getKey());
        }
        return out;
    }

    /** 索引中出现过的字段名。 */
    private static List<String> distinctFields(SQLiteDatabase db) {
        // Field names come from the index itself, so every field that was ever indexed is
        // searched.
        List<String> fields = new java.util.ArrayList<String>();
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT DISTINCT " + COL_FIELD + " FROM " + TABLE, null);
            while (c.moveToNext()) {
                String f = c.getString(0);
                if (f != null && f.length() > 0) fields.add(f);
            }
        } finally {
            if (c != null) c.close();
        }
        return fields;
    }

    /** 解密后的任一字段是否包含 {@code normalizedKeyword} 按 \s+ 拆出的全部词。 */
    private static boolean anyFieldContainsAll(Map<String, String> plainFields, String normalizedKeyword) {
        // Every whitespace-separated term must occur in one and the same normalized field. For
        // "red shoe", a title holding both passes, but "red" only in title and "shoe" only in shop
        // fails.
        String[] terms = normalizedKeyword.split("\\s+");
        for (String value : plainFields.values()) {
            if (value == null) continue;
            String lowerValue = normalize(value);
            boolean all = true;
            for (String t : terms) {
                if (t.length() == 0) continue;
                if (!lowerValue.contains(t)) {
                    all = false;
                    break;
                }
            }
            if (all) return true;
        }
        return false;
    }

    /** 供 {@link #search} 回读并解密一行的各字段明文。 */
    public interface RowLoader {
        /** @return 解密后的 字段名→明文；该行不可解密返回 null(调用方跳过) */
        Map<String, String> load(long docId);
    }
}
