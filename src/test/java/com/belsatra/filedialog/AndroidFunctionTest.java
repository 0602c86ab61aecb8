/*
 * Exercises the AndroidFunction bridge the way a form page's script would, against a real SQLite
 * file in external storage. Setup builds form.db with a tableconfig table that names only t, so t
 * may be written and u may not. Each test calls showToast, Delrecord or Updaterecord with an
 * encoded string and checks the return value, the latest toast and the rows that query reads back.
 * Teardown removes the folder, so every test starts from the same two rows of t and one row of u.
 */
package com.belsatra.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import cn.brimetec.chat.app.main.StartupThreads;
import java.io.File;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The form page's script calling the bridge on a database the form made. */
@RunWith(RobolectricTestRunner.class)
public class AndroidFunctionTest {

    /**
     * Folder under 00MetaDataWallet that the exclass parameter names; the database is built here
     * so the bridge finds it under that same name.
     */
    private static final String EXCLASS = AndroidFunction.DIR_SANDBOX;
    private File dir;
    private File dbFile;
    private AndroidFunction bridge;

    @Before
    public void makeFormDatabase() throws Exception {
        StartupThreads.await();
        dir = new File(Environment.getExternalStorageDirectory(), "00MetaDataWallet/" + EXCLASS);
        dir.mkdirs();
        dbFile = new File(dir, "form.db");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE tableconfig (TableName text)");
        db.execSQL("INSERT INTO tableconfig VALUES ('t')");
        db.execSQL("CREATE TABLE t (id integer primary key autoincrement, name text, num integer, code text)");
        // The two seeded rows take ids 1 and 2, so the first row a test inserts gets id 3.
        db.execSQL("INSERT INTO t (name) VALUES ('a'), ('b')");
        db.execSQL("CREATE TABLE u (id integer primary key, name text)");
        db.execSQL("INSERT INTO u VALUES (1, 'a')");
        db.close();
        bridge = new AndroidFunction(RuntimeEnvironment.getApplication());
    }

    @After
    public void removeFiles() {
        // Deletes direct children and then the folder, which is enough while setup writes only
        // plain files into it.
        for (File f : dir.listFiles()) f.delete();
        dir.delete();
    }

    /**
     * Appends the JSON body to the submit URL after the five-@ separator and URL-encodes the whole
     * string, since showToast takes it as its one argument.
     */
    private String submit(String db, String table, String json) throws Exception {
        String uri = "https://form.local/submit?exclass=" + EXCLASS + "&databasename=" + db
                + "&SQLIndex=id,name,num,200&TableName=" + table + "&Version=1";
        return bridge.showToast(URLEncoder.encode(uri + "@@@@@" + json, "UTF-8"));
    }

    /**
     * Joins the columns of each row with commas and ends each row with a semicolon, so rows (2,x)
     * and (3,y) read "2,x;3,y;"; a NULL column would print as null through StringBuilder.append.
     */
    private String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery(sql, null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) out.append(i == 0 ? "" : ",").append(c.getString(i));
            out.append(';');
        }
        c.close();
        db.close();
        return out.toString();
    }

    @Test
    public void showToastInsertsFormFieldsAndKgjValues() throws Exception {
        // The kgj call caches the values after the separator and answers OK; K1 is what later
        // lands in the code column.
        assertEquals("OK", bridge.showToast(URLEncoder.encode("kgj@@@@@K1@@@K2", "UTF-8")));
        submit("form", "t", "{\"name\":\"张三\",\"num\":\"7\"}");
        // typeof shows that the text "7" from the JSON is stored as an integer.
        assertEquals("3,张三,integer,7,K1;", query("SELECT id, name, typeof(num), num, code FROM t WHERE id=3"));
        assertEquals("保存数据成功！", ShadowToast.getTextOfLatestToast());

        // An empty cache, no Version, a field left out of an integer column, an index past the cache.
        assertEquals("OK", bridge.showToast(URLEncoder.encode("kgj@@@@@", "UTF-8")));
        String uri = "https://form.local/submit?exclass=" + EXCLASS + "&databasename=form&SQLIndex=id,name,num,201&TableName=t";
        bridge.showToast(URLEncoder.encode(uri + "@@@@@{\"name\":\"李四\"}", "UTF-8"));
        // The empty num and code fields read back as empty strings rather than SQL NULL, which
        // would print here as null.
        assertEquals("4,李四,,;", query("SELECT id, name, num, code FROM t WHERE id=4"));
    }

    @Test
    public void delrecordAndUpdaterecordChangeTheNamedRows() throws Exception {
        // Both record calls take exclass, database, table and columns joined by four @ signs, then
        // the SQL after four # signs.
        String api = EXCLASS + "@@@@form@@@@t@@@@id,name####";
        assertEquals("OK", bridge.Delrecord(api + "DELETE FROM t WHERE id=1"));
        assertEquals("OK", bridge.Updaterecord(api + "UPDATE t SET name='x' WHERE id=2"));
        assertEquals("2,x;", query("SELECT id, name FROM t"));
    }

    @Test
    public void tableMissingFromTableconfigIsRefusedAndLeftUnchanged() throws Exception {
        String api = EXCLASS + "@@@@form@@@@u@@@@id,name####";
        // u has its own table in form.db but no row in tableconfig, so all three calls are refused
        // and nothing is written.
        assertEquals("", submit("form", "u", "{\"name\":\"z\"}"));
        assertEquals("false", bridge.Delrecord(api + "DELETE FROM u WHERE id=1"));
        assertEquals("false", bridge.Updaterecord(api + "UPDATE u SET name='x' WHERE id=1"));
        assertEquals("1,a;", query("SELECT id, name FROM u"));
        assertEquals("Rejected: table not in whitelist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingDatabaseFileIsReportedAndNotCreated() throws Exception {
        File missing = new File(dir, "nofile.db");
        assertEquals("", submit("nofile", "t", "{\"name\":\"z\"}"));
        assertEquals("没有找到数据库nofile.db,请先填表！", ShadowToast.getTextOfLatestToast());
        // Both record calls answer an empty string for a missing file, unlike the "false" they
        // give for a refused table.
        assertEquals("", bridge.Delrecord(EXCLASS + "@@@@nofile@@@@t@@@@id####DELETE FROM t WHERE id=1"));
        assertEquals("", bridge.Updaterecord(EXCLASS + "@@@@nofile@@@@t@@@@id####UPDATE t SET name='x' WHERE id=1"));
        // The file is still absent after all three calls, so none of them created it.
        assertFalse(missing.exists());
    }
}
