/*
 * Bridges a WebView's JavaScript to SQLite databases kept in folders under 00MetaDataWallet on
 * external storage. One entry point inserts a row, building it from a URI-style header and a JSON
 * body. The other two each run one DELETE or UPDATE statement, but only after reparsing it into a
 * parameterized call against a whitelisted table and its real columns. An insert can also take
 * values cached by an earlier "kgj" message, so that message must come before any insert whose
 * index list refers to 200 and up. Static helpers rename three old top-level wallet folders,
 * merging their contents into the new folders when a plain rename is not possible.
 */
package com.belsatra.filedialog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidFunction {

    // ================= 三个标准顶层目录名 =================
    public static final String DIR_SANDBOX = "数据沙箱";
    public static final String DIR_LABEL   = "数据标注";
    public static final String DIR_DOCS    = "我的文档";

    /**
     * Paired with NEW_WALLET_DIRS by position: entry i of this array is renamed to entry i of that
     * one, and walletDisplayName keeps the same three pairs.
     */
    private static final String[] OLD_WALLET_DIRS = {"乡村文创数权", "地标数权", "文档数权"};
    private static final String[] NEW_WALLET_DIRS = {DIR_SANDBOX, DIR_LABEL, DIR_DOCS};

    private Context mContext;
    /**
     * Reused by every showToast insert and cleared before each one, so its values last only until
     * the next call.
     */
    ContentValues cv = new ContentValues();
    /**
     * Filled by a "kgj" message and kept across calls: a later insert reads entry n for an
     * SQLIndex element of 200 + n.
     */
    private ArrayList<String> kgjValues = new ArrayList<String>();
    /**
     * Parallel to fieldskey: index j holds the value of the JSON key at fieldskey index j, in the
     * order the JSON iterator returned them.
     */
    private ArrayList<String> fields = new ArrayList<String>();
    private ArrayList<String> fieldskey = new ArrayList<String>();

    /**
     * Letters, digits and underscores, not starting with a digit; only names of this form are ever
     * pasted into SQL text.
     */
    private static final Pattern IDENTIFIER = Pattern.compile("^[A-Za-z_][A-Za-z0-9_]*$");
    /**
     * Group 1 is the table and optional group 2 is the WHERE text; a trailing semicolon and
     * whitespace are left out of group 2 by the lazy match.
     */
    private static final Pattern DELETE_SQL = Pattern.compile(
            "^\\s*DELETE\\s+FROM\\s+([A-Za-z_][A-Za-z0-9_]*)\\s*(?:WHERE\\s+(.+?))?\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * WHERE is mandatory here. Group 2 is the SET list up to the first whitespace-bounded WHERE,
     * and group 3 is the condition text.
     */
    private static final Pattern UPDATE_SQL = Pattern.compile(
            "^\\s*UPDATE\\s+([A-Za-z_][A-Za-z0-9_]*)\\s+SET\\s+(.+?)\\s+WHERE\\s+(.+?)\\s*;?\\s*$",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Accepts only "column = value", so operators such as >, >= or != never match, and those
     * conditions are rejected.
     */
    private static final Pattern ASSIGNMENT = Pattern.compile(
            "^\\s*([A-Za-z_][A-Za-z0-9_]*)\\s*=\\s*(.+?)\\s*$", Pattern.DOTALL);
    /**
     * Optional sign, digits and an optional fraction; no exponent, so "1e5" is not a number and is
     * rejected as a literal.
     */
    private static final Pattern NUMBER = Pattern.compile("^[-+]?\\d+(?:\\.\\d+)?$");
    /**
     * Sentinel compared by identity, so that parseLiteral can tell an SQL NULL apart from its own
     * null, which means "invalid".
     */
    private static final Object SQL_NULL = new Object();

    private Context context;

    public AndroidFunction(Context context) {
        this.context = context;
    }

    public static String unicode2String(String unicodeStr) {
        StringBuffer string = new StringBuffer();

        String[] hex = unicodeStr.split("\\\\u");
        string.append(hex[0]);

        for (int i = 1; i < hex.length; i++) {

            // 累加：四位十六进制为一个字符，其后是原样的文字
            int n = Math.min(4, hex[i].length());
            int data = Integer.parseInt(hex[i].substring(0, n), 16);

            string.append((char) data).append(hex[i].substring(n));

        }

        return string.toString();
    }

    public static boolean isFileExists(String path) {
        return new File(path).exists();

    }

    /**
     * Accepts only ASCII digits 0-9 (codes 48-57), so a sign or a decimal point fails. An empty
     * string has no character to fail and returns true.
     */
    public static boolean isNumeric(String str) {

        for (int i = str.length(); --i >= 0; ) {
            int chr = str.charAt(i);
            if (chr < 48 || chr > 57) {
                return false;
            }

        }
        return true;
    }

    // ---- 旧顶层目录名迁移 ----
    public static synchronized void migrateWalletDirNames() {
        // Any Throwable stops the remaining pairs and is only logged.
        try {
            File base = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/00MetaDataWallet");
            if (!base.isDirectory()) return;
            for (int i = 0; i < OLD_WALLET_DIRS.length; i++) {
                File oldDir = new File(base, OLD_WALLET_DIRS[i]);
                File newDir = new File(base, NEW_WALLET_DIRS[i]);
                // A missing old folder is skipped. Otherwise, if the new name is free, a rename is
                // tried first, with a copy-and-merge as the fallback.
                if (!oldDir.isDirectory()) continue;
                if (!newDir.exists()) {
                    if (!oldDir.renameTo(newDir)) {
                        newDir.mkdirs();
                        mergeDir(oldDir, newDir);
                        // File.delete removes a directory only when it is empty, so the old folder
                        // stays if anything in it could not be moved.
                        oldDir.delete();
                    }
                    // Logged after the fallback merge as well, even if parts of the old folder
                    // remain.
                    Log.i("WalletDir", "目录改名: " + OLD_WALLET_DIRS[i] + " → " + NEW_WALLET_DIRS[i]);
                } else {
                    mergeDir(oldDir, newDir);
                    oldDir.delete();
                }
            }
        } catch (Throwable e) {
            Log.w("WalletDir", "目录改名失败: " + e.getMessage());
        }
    }

    /** 递归合并 src 到 dst，同名不覆盖 */
    private static void mergeDir(File src, File dst) {
        // An entry already present in dst wins. The clashing source file is not copied and is then
        // deleted. Directories are merged recursively and stay behind if anything inside could not
        // be moved. A file that could be neither renamed nor copied stays where it is.
        File[] files = src.listFiles();
        // listFiles returns null when src is not a readable directory, and then nothing is merged.
        if (files == null) return;
        if (!dst.exists()) dst.mkdirs();
        for (File f : files) {
            File d = new File(dst, f.getName());
            if (!d.exists()) {
                if (!f.renameTo(d)) {
                    copyRecursive(f, d);
                }
                continue;
            } else if (f.isDirectory() && d.isDirectory()) {
                mergeDir(f, d);
            }
            f.delete();
        }
    }

    /**
     * The source is deleted only after its copy: a directory after its children, and a file only
     * when both lengths match. A failed copy is removed and leaves the source in place.
     */
    private static void copyRecursive(File src, File dst) {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] files = src.listFiles();
            // Returns with dst already created; src stays because it was never emptied.
            if (files == null) return;
            for (File f : files) {
                copyRecursive(f, new File(dst, f.getName()));
            }
            src.delete();
        } else {
            FileInputStream in = null;
            FileOutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dst);
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.flush();
            } catch (Throwable e) {
                Log.w("WalletDir", "拷贝失败: " + src + " → " + dst);
                dst.delete();
                return;
            } finally {
                try { if (out != null) out.close(); } catch (Throwable t) {}
                try { if (in != null) in.close(); } catch (Throwable t) {}
            }
            // 确认目标文件完整后再删源
            if (dst.length() == src.length()) {
                src.delete();
            } else {
                dst.delete();
            }
        }
    }

    /** 新旧名称映射 */
    public static String walletDisplayName(String dirName) {
        // Maps each old folder name to its new constant; any other name, including an already new
        // one, comes back unchanged.
        if ("乡村文创数权".equals(dirName)) return DIR_SANDBOX;
        if ("地标数权".equals(dirName)) return DIR_LABEL;
        if ("文档数权".equals(dirName)) return DIR_DOCS;
        return dirName;
    }

    private static boolean isSafeIdentifier(String value) {
        // Non-null, 1 to 64 characters, and matching IDENTIFIER.
        return value != null && value.length() > 0 && value.length() <= 64
                && IDENTIFIER.matcher(value).matches();
    }

    private static boolean isSafePathSegment(String value) {
        // One path component only: 1 to 128 characters, not "." or "..", and no slash, backslash
        // or NUL, so the built path cannot climb out of the wallet folder.
        return value != null && value.length() > 0 && value.length() <= 128
                && !".".equals(value)
                && !"..".equals(value)
                && value.indexOf('/') < 0
                && value.indexOf('\\') < 0
                && value.indexOf('\0') < 0;
    }

    private static boolean isSafeDbFileName(String value) {
        // Locale.US keeps the lowercase conversion independent of the device language, so ".DB"
        // also passes.
        return isSafePathSegment(value) && value.toLowerCase(Locale.US).endsWith(".db");
    }

    private static boolean tableExists(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery(
                "SELECT 1 FROM sqlite_master WHERE type='table' AND name=? AND name NOT LIKE 'sqlite_%'",
                new String[]{table});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    private static boolean isAllowedTable(SQLiteDatabase db, String table) {
        if (!isSafeIdentifier(table) || !tableExists(db, table)) return false;
        // tableconfig itself is always allowed; any other table must be listed in its TableName
        // column. A missing tableconfig makes the query throw, which returns false.
        if ("tableconfig".equalsIgnoreCase(table)) return true;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM tableconfig WHERE TableName=?", new String[]{table});
            return c.moveToFirst();
        } catch (Throwable e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    private static Set<String> columnsOf(SQLiteDatabase db, String table) {
        Set<String> cols = new HashSet<String>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            int idx = c.getColumnIndex("name");
            while (c.moveToNext()) cols.add(c.getString(idx));
        } finally {
            c.close();
        }
        return cols;
    }

    private void deny(String reason) {
        Log.w("AndroidFunction", "SQL rejected: " + reason);
        Toast.makeText(context, "Rejected: " + reason, Toast.LENGTH_SHORT).show();
    }

    /**
     * Splits on commas outside quotes; a doubled quote inside a quoted run stays in it. "a='x,y',
     * b=2" gives "a='x,y'" and " b=2". A trailing comma leaves an empty last piece, which the
     * caller then rejects.
     */
    private static List<String> splitAssignments(String text) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean inSingle = false, inDouble = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inSingle) {
                cur.append(ch);
                if (ch == '\'') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\'') { cur.append(text.charAt(++i)); }
                    else inSingle = false;
                }
            } else if (inDouble) {
                cur.append(ch);
                if (ch == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') { cur.append(text.charAt(++i)); }
                    else inDouble = false;
                }
            } else if (ch == '\'') { inSingle = true; cur.append(ch); }
            else if (ch == '"') { inDouble = true; cur.append(ch); }
            else if (ch == ',') { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * Splits on the word AND, in any case, when it stands outside quotes between whitespace or the
     * ends of the text. "a=1 AND b='x AND y'" gives "a=1 " and " b='x AND y'", while "band=1" is
     * not split.
     */
    private static List<String> splitAndConditions(String text) {
        List<String> out = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean inSingle = false, inDouble = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (inSingle) {
                cur.append(ch);
                if (ch == '\'') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '\'') { cur.append(text.charAt(++i)); }
                    else inSingle = false;
                }
            } else if (inDouble) {
                cur.append(ch);
                if (ch == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') { cur.append(text.charAt(++i)); }
                    else inDouble = false;
                }
            } else if (ch == '\'') { inSingle = true; cur.append(ch); }
            else if (ch == '"') { inDouble = true; cur.append(ch); }
            else if (i + 3 <= text.length() && text.regionMatches(true, i, "AND", 0, 3)
                    && (i == 0 || Character.isWhitespace(text.charAt(i - 1)))
                    && (i + 3 == text.length() || Character.isWhitespace(text.charAt(i + 3)))) {
                out.add(cur.toString());
                cur.setLength(0);
                // Together with the loop's own increment this skips all three letters of AND.
                i += 2;
            } else cur.append(ch);
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * Returns null for anything unusable, SQL_NULL for the NULL keyword, the inner text for a
     * quoted literal with doubled quotes collapsed ("'O''Brien'" gives O'Brien), and a Long or
     * Double for a number. A value with only one quote, or bare words, is rejected.
     */
    private static Object parseLiteral(String raw) {
        String s = raw == null ? "" : raw.trim();
        if (s.length() == 0) return null;
        if ("NULL".equalsIgnoreCase(s)) return SQL_NULL;
        if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'') {
            return s.substring(1, s.length() - 1).replace("''", "'");
        }
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1).replace("\"\"", "\"");
        }
        if (NUMBER.matcher(s).matches()) {
            try {
                return s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0
                        ? (Object) Double.valueOf(s) : (Object) Long.valueOf(s);
            } catch (Throwable e) { return null; }
        }
        return null;
    }

    private static final class WhereClause {
        final String clause; final String[] args;
        WhereClause(String clause, String[] args) { this.clause = clause; this.args = args; }
    }

    /**
     * Turns "id = 3 AND note = NULL" into clause "id=? AND note IS NULL" with args ["3"]. Numbers
     * are bound as their String.valueOf text. Empty text gives a null clause, and any bad part
     * rejects the whole condition by returning null.
     */
    private static WhereClause buildWhere(String where, Set<String> columns) {
        if (where == null || where.trim().length() == 0) return new WhereClause(null, null);
        List<String> parts = splitAndConditions(where);
        StringBuilder clause = new StringBuilder();
        List<String> args = new ArrayList<String>();
        for (String raw : parts) {
            Matcher m = ASSIGNMENT.matcher(raw.trim());
            if (!m.matches()) return null;
            String col = m.group(1);
            if (!columns.contains(col)) return null;
            Object value = parseLiteral(m.group(2));
            if (value == null) return null;
            if (clause.length() > 0) clause.append(" AND ");
            if (value == SQL_NULL) clause.append(col).append(" IS NULL");
            else { clause.append(col).append("=?"); args.add(String.valueOf(value)); }
        }
        return new WhereClause(clause.toString(), args.toArray(new String[0]));
    }

    /**
     * Returns null on success, or else a reason for deny.
     */
    private static String executeDelete(SQLiteDatabase db, String table, String runSql) {
        if (!isAllowedTable(db, table)) return "table not in whitelist";
        Matcher m = DELETE_SQL.matcher(runSql == null ? "" : runSql);
        if (!m.matches()) return "only DELETE FROM <table> [WHERE ...] is allowed";
        String sqlTable = m.group(1);
        // The statement's table must be the same table that passed the whitelist check, compared
        // case-insensitively.
        if (!sqlTable.equalsIgnoreCase(table)) return "sql table != table parameter";
        Set<String> cols = columnsOf(db, table);
        WhereClause where = buildWhere(m.group(2), cols);
        if (where == null) return "invalid WHERE";
        // With no WHERE the clause is null, and SQLiteDatabase.delete then removes every row of
        // the table.
        db.delete(table, where.clause, where.args);
        return null;
    }

    /**
     * Returns null on success or a reason. Each SET value is stored with its parsed type, Long,
     * Double, String or null; a column repeated in SET keeps its last value.
     */
    private static String executeUpdate(SQLiteDatabase db, String table, String runSql) {
        if (!isAllowedTable(db, table)) return "table not in whitelist";
        Matcher m = UPDATE_SQL.matcher(runSql == null ? "" : runSql);
        if (!m.matches()) return "only UPDATE <table> SET ... WHERE ... is allowed";
        String sqlTable = m.group(1);
        if (!sqlTable.equalsIgnoreCase(table)) return "sql table != table parameter";
        Set<String> cols = columnsOf(db, table);
        ContentValues values = new ContentValues();
        for (String assignment : splitAssignments(m.group(2))) {
            Matcher am = ASSIGNMENT.matcher(assignment.trim());
            if (!am.matches()) return "invalid SET";
            String col = am.group(1);
            if (!cols.contains(col)) return "column not in whitelist: " + col;
            Object value = parseLiteral(am.group(2));
            if (value == null) return "invalid SET value";
            if (value == SQL_NULL) values.putNull(col);
            else if (value instanceof Long) values.put(col, (Long) value);
            else if (value instanceof Double) values.put(col, (Double) value);
            else values.put(col, String.valueOf(value));
        }
        if (values.size() == 0) return "empty SET";
        WhereClause where = buildWhere(m.group(3), cols);
        // A null clause would update every row, so an empty WHERE is refused here, unlike in
        // executeDelete.
        if (where == null || where.clause == null) return "invalid WHERE";
        db.update(table, values, where.clause, where.args);
        return null;
    }

    /**
     * Android接口入口函数
     */
    @JavascriptInterface
    public String showToast(String name) throws JSONException, IOException {
        // The name argument has the form "<URI>@@@@@<JSON object>", or "kgj@@@@@v0@@@v1..." to
        // cache values. Returns "OK" after caching, "" when rejected or when the database is
        // missing, and a fixed text after an insert.
        Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();

        Log.e("onResponse", name);

        // URLDecoder also turns each '+' into a space.
        String cname = URLDecoder.decode(name);

        Log.e("onResponse", cname);

        // The -1 limit keeps trailing empty parts, so "kgj@@@@@" still gives an empty second part.
        String[] result = cname.split("@@@@@", -1);
        Log.e("onResponse", result[0]);
        Log.e("onResponse", result[1]);
        if (result[0].equals("kgj")) {
            kgjValues.clear();
            // Without a limit, trailing empty pieces are dropped: "a@@@b@@@" caches just "a" and
            // "b". The cache is replaced, not appended to.
            String[] kgjParts = result[1].split("@@@");
            for (int i = 0; i < kgjParts.length; i++) {
                kgjValues.add(kgjParts[i]);
                Log.e("onResponse", kgjParts[i]);
            }
            return "OK";
        }


        Uri uri = Uri.parse(result[0]);

        String exclass = uri.getQueryParameter("exclass");
        int backslashIndex = exclass.lastIndexOf("\\");
        Log.e("onResponse", String.valueOf(backslashIndex));
        if (backslashIndex > 0) {
            exclass = exclass.replace("\\\\", "\\");
            Log.e("onResponse", exclass);
            exclass = unicode2String(exclass);
            Log.e("onResponse", exclass);
        }
        String databasename = uri.getQueryParameter("databasename");
        if (databasename == null) {
            deny("missing databasename");
            return "";
        }
        // ".db" is appended before the check, so isSafeDbFileName mainly confirms that the
        // combined name is a single path segment.
        databasename = databasename + ".db";
        String SQLIndex = uri.getQueryParameter("SQLIndex");
        String TableName = uri.getQueryParameter("TableName");
        String Version = uri.getQueryParameter("Version");
        // Version is only logged and never checked.
        if (!isSafePathSegment(exclass) || !isSafeDbFileName(databasename)
                || !isSafeIdentifier(TableName) || SQLIndex == null) {
            deny("invalid table/database name");
            return "";
        }


        Log.e("onResponse", exclass);
        Log.e("onResponse", databasename);
        Log.e("onResponse", SQLIndex);
        Log.e("onResponse", TableName);
        Log.e("onResponse", String.valueOf(Version));
        // getString coerces non-string JSON values to text, and each key and value pair is
        // appended to the two parallel lists.
        JSONObject jsonObject = new JSONObject(result[1]);
        fields.clear();
        fieldskey.clear();
        int j = 1;
        String word = "\n";
        for (Iterator<String> iterator = jsonObject.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            String value = jsonObject.getString(key);
            fields.add(value);
            fieldskey.add(key);
            Log.e("onResponse", key);
            Log.e("onResponse", value);
            word += String.format("%d, %s\n", j, value);
            j = j + 1;
        }




        String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "00MetaDataWallet";
        Log.e("onResponse", SDCARD_PATH + "/" + exclass + "/" + databasename);

        // The database file must already exist at <wallet>/<exclass>/<databasename>; no new file
        // is created here.
        if (!isFileExists(SDCARD_PATH + "/" + exclass + "/" + databasename)) {
            Toast.makeText(context, "没有找到数据库" + databasename + ",请先填表！", Toast.LENGTH_LONG).show();
            return "";
        }
        DatabaseHelper databaseHelper = new DatabaseHelper(context, SDCARD_PATH + "/" + exclass + "/" + databasename, null, SQLIndex, null, 1);
        Log.e("onResponse", "Version");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();

        Log.e("onResponse", "Version");
        if (!isAllowedTable(db, TableName)) {
            deny("table not in whitelist: " + TableName);
            db.close();
            return "";
        }
        ArrayList<String> columnNames = new ArrayList<String>();
        ArrayList<String> columnTypes = new ArrayList<String>();
        Cursor cursor = db.rawQuery("pragma table_info( " + TableName + " )", null); //查询表 TableName 的列名和类型
        while (cursor.moveToNext()) {
            String[] infoColumns = cursor.getColumnNames();
            for (String infoColumn : infoColumns) {
                if (infoColumn.equals("name")) {

                    columnNames.add(cursor.getString(cursor.getColumnIndex(infoColumn)));

                }
                if (infoColumn.equals("type")) {

                    columnTypes.add(cursor.getString(cursor.getColumnIndex(infoColumn)));

                }

            }
        }
        cursor.close();
        cv.clear();
        // Element i of SQLIndex fills table column i, and element 0 is skipped. For
        // "x,name,203,5", column 1 takes the JSON value for key "name", column 2 takes kgjValues
        // entry 3 ("" if there are fewer than four), and column 3 gets "" because 5 is numeric but
        // below 200.
        String[] SQLIndexarray = SQLIndex.split(",");
        Log.e("onResponse", String.valueOf(columnNames.size()));
        Log.e("onResponse", String.valueOf(kgjValues.size()));
        for (int i = 1; i < SQLIndexarray.length; i++) {
            String valuestring = "";

            Log.e("onResponse", SQLIndexarray[i]);
            Log.e("onResponse", SQLIndexarray[i]);
            if (isNumeric(SQLIndexarray[i])) {

                if (Integer.parseInt(SQLIndexarray[i]) >= 200) {

                    int sindex = Integer.parseInt(SQLIndexarray[i]);
                    int indexno = sindex - 200;
                    if (indexno >= kgjValues.size())
                        valuestring = "";
                    else valuestring = kgjValues.get(indexno);

                }
            } else {

                Log.e("onResponse", columnNames.get(i));
                // Reuses j. A key that is absent from the JSON leaves valuestring as "".
                for (j = 0; j < fieldskey.size(); j++) {

                    if (fieldskey.get(j).equals(SQLIndexarray[i]))
                        valuestring = fields.get(j);

                }
                Log.e("onResponse", columnNames.get(i));


            }


            Log.e("onResponse", columnNames.get(i));
            Log.e("onResponse", valuestring);

            // 将缓存字段值放到数据库
            cv.put(columnNames.get(i), valuestring);
            // Type names match only exactly in lowercase. An "integer" column parses the value; an
            // empty value, like columns of other types, keeps the string put just above.
            if (columnTypes.get(i).equals("integer") && !valuestring.isEmpty())
                cv.put(columnNames.get(i), Integer.parseInt(valuestring));
            else if (columnTypes.get(i).equals("text"))
                cv.put(columnNames.get(i), valuestring);

        }
        // Rows built from a stale cache are possible: kgjValues is never cleared after an insert.
        db.insert(TableName, "1", cv);
        db.close();
        Toast.makeText(context, "保存数据成功！", Toast.LENGTH_SHORT).show();

        Log.e("onResponse", "Version111");

        return "这是Android的返回值，可供js获取";
    }


    /**
     * Android接口入口函数
     */
    @JavascriptInterface
    public String Delrecord(String name) throws JSONException, IOException {
        // The argument has the form "exclass@@@@dbname@@@@TableName@@@@SQLIndex####DELETE
        // statement"; SQLIndex is read but plays no part in the delete. Returns "OK", "false" for
        // a parse, check or execution failure, and "" when the database file is missing.
        Toast.makeText(context, name, Toast.LENGTH_LONG).show();

        Log.e("onResponse", name);

        // APIcode和RUNcode用####分割
        String[] codeParts = name.split("####");
        // Only the text between the first and second "####" is used as the statement.
        if (codeParts.length < 2) return "false";
        String APIcode = codeParts[0];
        String RUNcode = codeParts[1];

        // APIcode中的字段是exclass, databasename, TableName, SQLIndex，用@@@@分割
        String[] result = APIcode.split("@@@@");
        if (result.length < 4) return "false";
        String exclass = result[0];
        String databasename = result[1] + ".db";
        String TableName = result[2];
        String SQLIndex = result[3];
        String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "00MetaDataWallet";
        if (!isSafePathSegment(exclass) || !isSafeDbFileName(databasename)
                || !isSafeIdentifier(TableName)) {
            deny("invalid table/database name");
            return "false";
        }
        if (!isFileExists(SDCARD_PATH + "/" + exclass + "/" + databasename)) {
            Toast.makeText(context, "没有找到数据库" + databasename + ",请先填表！", Toast.LENGTH_LONG).show();
            return "";
        }
        DatabaseHelperRUN databaseHelper = new DatabaseHelperRUN(context, SDCARD_PATH + "/" + exclass + "/" + databasename, null, 1);

        Log.e("onResponse", "Version2");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Log.e("onResponse", "Version3");
        // 只执行校验通过的 DELETE 语句

        try {
            // The table is checked against the whitelist again inside executeDelete, this time on
            // the open database.
            String reason = executeDelete(db, TableName, RUNcode);
            if (reason != null) { deny(reason); return "false"; }
        } catch (Exception e) {
            return "false";
        } finally {
            // Closed on every path, including rejection and exceptions.
            try { db.close(); } catch (Throwable t) {}
        }
        return "OK";

    }

    /**
     * Android接口入口函数
     */
    @JavascriptInterface
    public String Updaterecord(String name) throws JSONException, IOException {
        // Uses the same message format and return values as Delrecord, but the statement after
        // "####" must be an UPDATE that has a WHERE clause.
        Toast.makeText(context, name, Toast.LENGTH_LONG).show();

        Log.e("onResponse", name);

        // APIcode和RUNcode用####分割
        String[] codeParts = name.split("####");
        if (codeParts.length < 2) return "false";
        String APIcode = codeParts[0];
        String RUNcode = codeParts[1];

        // APIcode中的字段是exclass, databasename, TableName, SQLIndex，用@@@@分割
        String[] result = APIcode.split("@@@@");
        if (result.length < 4) return "false";
        String exclass = result[0];
        String databasename = result[1] + ".db";
        String TableName = result[2];
        String SQLIndex = result[3];
        String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "00MetaDataWallet";
        if (!isSafePathSegment(exclass) || !isSafeDbFileName(databasename)
                || !isSafeIdentifier(TableName)) {
            deny("invalid table/database name");
            return "false";
        }
        if (!isFileExists(SDCARD_PATH + "/" + exclass + "/" + databasename)) {
            Toast.makeText(context, "没有找到数据库" + databasename + ",请先填表！", Toast.LENGTH_LONG).show();
            return "";
        }
        DatabaseHelperRUN databaseHelper = new DatabaseHelperRUN(context, SDCARD_PATH + "/" + exclass + "/" + databasename, null, 1);

        Log.e("onResponse", "Version2");
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        Log.e("onResponse", "Version3");
        // 只执行校验通过的 UPDATE 语句

        try {
            Log.e("onResponse", RUNcode);
            // Any exception, such as a constraint failure during the update, turns into "false"
            // after the database is closed.
            String reason = executeUpdate(db, TableName, RUNcode);
            if (reason != null) { deny(reason); return "false"; }
        } catch (Exception e) {
            return "false";
        } finally {
            try { db.close(); } catch (Throwable t) {}
        }
        return "OK";
    }


}
