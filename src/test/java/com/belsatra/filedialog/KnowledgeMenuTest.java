/*
 * Tests the knowledge dialog's items end to end over the SQLCipher store that KnowledgeDB opens.
 * Setup initialises GmCrypt, deletes the knowledge database file so each test starts with no rows,
 * and opens a FileManager to host the dialogs; test files live in kbT under the root path. Each
 * pick shows the dialog, clicks an item and waits for the dialog that the background task ends
 * with. The tests then check that dialog's message and the rows, search hits and index read
 * straight from the store. Items 0 to 6 are browse, add a file, import a folder, fix the body,
 * rebuild the index, overview and clear.
 */
package com.belsatra.filedialog;

import static com.belsatra.filedialog.FileMenuTest.deleteAll;
import static com.belsatra.filedialog.FileMenuTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import cn.brimetec.chat.app.main.StartupThreads;
import cn.brimetec.chat.app.main.skill.PersonalSkillSuite;
import cn.wildfirechat.remote.Dao.DbPaths;
import cn.wildfirechat.remote.Dao.GmCrypt;
import cn.wildfirechat.remote.Dao.KnowledgeDB;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The knowledge dialog's items, picked as a user picks them, over the store KnowledgeDB installs. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeMenuTest {

    private Context ctx;
    private File dir;
    private FileManager fm;

    @Before
    public void start() throws Exception {
        StartupThreads.await();
        ctx = RuntimeEnvironment.getApplication();
        // GmCrypt is initialised before anything opens the knowledge store.
        GmCrypt.init(ctx);
        // Deleting the file also drops search_index, which lives in the same store, so searches
        // start empty.
        android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(DbPaths.file(KnowledgeDB.DB_NAME)));
        dir = new File(FileManager.rootPath(), "kbT");
        fm = Robolectric.buildActivity(FileManager.class).setup().get();
    }

    @After
    public void clean() {
        deleteAll(dir);
    }

    /**
     * Returns the latest dialog after the click, the one that item brings up; result then waits
     * for a newer one.
     */
    private AlertDialog menu(String path, int item) {
        KnowledgeMenuDialog.show(fm, path);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the dialog that the background task ends with. */
    private static String result(Dialog before) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper on each pass
        // so the posted result dialog can show; if none shows, the message is read from before.
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private String pick(String path, int item) throws InterruptedException {
        return result(menu(path, item));
    }

    private File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        write(f, text);
        return f;
    }

    private List<Long> search(String word) {
        SQLiteDatabase db = KnowledgeDB.open(ctx);
        try {
            return KnowledgeDB.search(db, word);
        } finally {
            db.close();
        }
    }

    private JSONArray rows() {
        SQLiteDatabase db = KnowledgeDB.open(ctx);
        try {
            // As these tests read it, entry 0 of the dump is the newest row.
            return KnowledgeDB.dump(db, -1);
        } finally {
            db.close();
        }
    }

    private void exec(String sql) {
        SQLiteDatabase db = KnowledgeDB.open(ctx);
        db.execSQL(sql);
        db.close();
    }

    @Test
    public void addOneFileFoundByAWordThenAlreadyThereAndAPngFails() throws Exception {
        File txt = file("memo.txt", "hello wallet");
        assertEquals("已加入个人知识库：memo.txt", pick(txt.getPath(), 1));
        JSONObject row = rows().getJSONObject(0);
        assertEquals(Collections.singletonList(row.getLong("ID")), search("hello"));
        JSONObject listed = new JSONObject(PersonalSkillSuite.handle("knowledge", "rest",
                "{\"action\":\"list\",\"keyword\":\"hello\"}")).getJSONObject("data");
        assertEquals("memo.txt", listed.getJSONArray("records").getJSONObject(0).getString("fileName"));
        // Size is the byte count, 12 for "hello wallet", and HASH is the value the store keeps for
        // this content.
        assertEquals("txt|hello wallet|" + txt.getAbsolutePath() + "|12 B|"
                        + "eee3a81b8836d5ddd6d69e9fa7a896227fda6bf66e1ee876ad9ea499b8f9c99f",
                row.getString("FileStyle") + "|" + row.getString("Contents") + "|" + row.getString("Path")
                        + "|" + row.getString("Size") + "|" + row.getString("HASH"));

        // Adding the same file again is refused as a duplicate by hash, so no second row is made.
        assertEquals("该文件已在知识库中（哈希相同），未重复入库：memo.txt", pick(txt.getPath(), 1));
        File png = file("pic.png", "png");
        // A png is not a document type, so adding it fails and the row count stays at one.
        assertTrue(pick(png.getPath(), 1).startsWith("加入失败"));
        assertEquals(1, rows().length());
    }

    @Test
    public void importDirCountsAddedDuplicatesAndFailuresAndTheDocxIsSearchable() throws Exception {
        file("a.md", "# plan\nroadmap");
        // Same content as a.md under another name, so one of the two counts as a duplicate.
        file("sub/copy.md", "# plan\nroadmap");
        file("photo.jpg", "jpg");
        File docx = new File(dir, "sub/report.docx");
        // A minimal docx: one zip entry, word/document.xml, whose text run must be pulled out with
        // &amp; decoded to &.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(docx))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            zip.write(("<w:document xmlns:w=\"http://schemas.openxmlformats.org/wordprocessingml/2006/main\">"
                    + "<w:body><w:p><w:r><w:t>quarterly budget &amp; plan</w:t></w:r></w:p></w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // Two are added (a markdown file and the docx), one is skipped as a duplicate, and the jpg
        // fails.
        assertEquals("批量入库完成\n成功 2 个，重复跳过 1 个，失败（含非文档类型）1 个", pick(dir.getPath(), 2));
        JSONObject newest = rows().getJSONObject(0);
        assertEquals("report.docx", newest.getString("FileName"));
        assertEquals("quarterly budget & plan", newest.getString("Contents"));
        assertEquals(Collections.singletonList(newest.getLong("ID")), search("quarterly budget"));
    }

    @Test
    public void fixBodyStoresTheBodyWithItsIndexAndRebuildIndexesAllRows() throws Exception {
        File txt = file("memo.txt", "hello budget");
        pick(txt.getPath(), 1);
        // An entry whose body and index are gone.
        exec("UPDATE FileName SET Contents=NULL");
        exec("DELETE FROM search_index");
        assertTrue(search("budget").isEmpty());
        // Item 3 reads the file again, stores its text and indexes it, so the word can be found
        // once more.
        assertEquals("正文已补充并可检索：memo.txt", pick(txt.getPath(), 3));
        assertEquals("hello budget", rows().getJSONObject(0).getString("Contents"));
        assertEquals(1, search("budget").size());

        exec("DELETE FROM search_index");
        // Item 4 takes no path and reindexes every row; here it processes one.
        assertEquals("索引重建完成，共处理 1 条", pick(null, 4));
        SQLiteDatabase db = KnowledgeDB.open(ctx);
        android.database.Cursor c = db.rawQuery("SELECT count(*) FROM search_index WHERE field='Contents'", null);
        assertTrue(c.moveToFirst() && c.getInt(0) > 0);
        c.close();
        db.close();
    }

    @Test
    public void browseListsEntriesNewestFirstThenOverviewAndClearAfterConfirmation() throws Exception {
        File txt = file("memo.txt", "hello wallet");
        File pdf = file("deck.pdf", "%PDF-1.4");
        pick(txt.getPath(), 1);
        pick(pdf.getPath(), 1);

        menu(null, 0);
        // Browse starts KnowledgeActivity instead of showing a dialog, so the test catches the
        // intent and builds the activity from it.
        Intent next = shadowOf(fm).getNextStartedActivity();
        assertEquals(KnowledgeActivity.class.getName(), next.getComponent().getClassName());
        ListView list = Robolectric.buildActivity(KnowledgeActivity.class, next).setup().get()
                .findViewById(R.id.knowledge_list);
        assertEquals(2, list.getCount());
        // The pdf was added last, so it is row 0, shown with its type and full path.
        assertEquals("deck.pdf（pdf）\n" + pdf.getAbsolutePath(), list.getItemAtPosition(0));

        assertEquals("条目：2 个（含正文 1 个）\n类型：txt 1，pdf 1", pick(null, 5));

        // Clear asks first; the count is still two here, so nothing is deleted until the button is
        // pressed.
        AlertDialog confirm = menu(null, 6);
        assertEquals(2, rows().length());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("已清空知识库，共删除 2 条", result(confirm));
        assertEquals(0, rows().length());
        // Clearing removes store rows only; the files on disk stay.
        assertTrue(txt.isFile() && pdf.isFile());
    }
}
