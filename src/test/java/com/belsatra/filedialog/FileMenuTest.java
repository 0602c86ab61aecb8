/*
 * Drives the FileManager launcher under Robolectric as a user would: a tap on a row enters that
 * folder, a long press opens the MenuPopWindow, a row in its first or second tab is picked, and
 * any dialog that follows is answered. Each test starts from folder fmA, which holds note.txt, and
 * an empty folder fmB under FileManager.rootPath(). It then checks the files on disk, the toasts
 * and what the list shows. Teardown removes these folders, the uploaded copy and the summary
 * database, or removes the whole /storage tree when this run created it.
 */
package com.belsatra.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import cn.brimetec.chat.app.main.StartupThreads;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The launcher and its file menu, tapped as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class FileMenuTest {

    /** MenuPoplistAdapter keeps summary.db at the device path /storage/emulated/0/... */
    private static final File STORAGE = new File("/storage");
    private File root, a, b, docsCopy;
    /**
     * Records whether /storage existed before the test, so teardown deletes the whole tree only
     * when this test made it.
     */
    private boolean hadStorage;
    private FileManager fm;
    private ListView list;

    @Before
    public void start() throws Exception {
        StartupThreads.await();
        hadStorage = STORAGE.exists();
        root = new File(FileManager.rootPath());
        a = new File(root, "fmA");
        b = new File(root, "fmB");
        docsCopy = new File(root, AndroidFunction.DIR_DOCS + "/note.txt");
        b.mkdirs();
        write(new File(a, "note.txt"), "hello wallet");
        fm = Robolectric.buildActivity(FileManager.class).setup().get();
        list = fm.findViewById(R.id.files);
    }

    @After
    public void clean() {
        deleteAll(a);
        deleteAll(b);
        docsCopy.delete();
        if (hadStorage) android.database.sqlite.SQLiteDatabase.deleteDatabase(new File(MenuPoplistAdapter.CUSTOM_DB_PATH));
        else deleteAll(STORAGE);
    }

    /**
     * Creates any missing parent folders before writing; KnowledgeMenuTest also uses this helper.
     */
    static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Deletes recursively; listFiles returns null for a plain file or a missing path, so those go
     * straight to delete.
     */
    static void deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteAll(c);
        f.delete();
    }

    /**
     * The adapter lists folders with a trailing slash, as in "fmA/", so callers pass names that
     * way; -1 means the name is not listed.
     */
    private int indexOf(String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) return i;
        }
        return -1;
    }

    private int row(String name) {
        int i = indexOf(name);
        assertTrue(name + " not listed", i >= 0);
        return i;
    }

    private View rowView(int i) {
        // Idling the main looper lets the ListView lay out its rows; only visible rows have child
        // views, so the position is shifted by the first visible one.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private void tap(String name) {
        int i = row(name);
        list.performItemClick(rowView(i), i, i);
    }

    /** Long press on the entry, then the menu row (tab two when settings is true). */
    private void menu(String name, boolean settings, int menuRow) {
        int i = row(name);
        // Calls the long-click listener directly with the laid-out row view, the view the popup is
        // anchored to.
        list.getOnItemLongClickListener().onItemLongClick(list, rowView(i), i, i);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof MenuPopWindow && popup.isShowing());
        // icon2 switches to the second tab, whose rows are summary, price and upload in these
        // tests; the first tab's rows are knowledge, copy, cut, paste, delete, new folder and
        // rename.
        if (settings) popup.getContentView().findViewById(R.id.icon2).performClick();
        ListView rows = popup.getContentView().findViewById(R.id.menupoplist);
        // Scrolling to the row first gives it a child view to click once the looper idles.
        rows.setSelection(menuRow);
        shadowOf(Looper.getMainLooper()).idle();
        rows.getChildAt(menuRow - rows.getFirstVisiblePosition()).performClick();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the work the button posts, such as the file operation and
        // the list refresh.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeAndOk(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        ok(dialog());
    }

    @Test
    public void copyThenPasteIntoAnotherFolderCopies() {
        tap("fmA/");
        menu("note.txt", false, 1);
        assertEquals("已复制：note.txt", ShadowToast.getTextOfLatestToast());
        // Back returns to the root listing, where fmB/ is a row again.
        fm.onBackPressed();
        // Paste is picked on the target folder's row, and the copy lands inside that folder.
        menu("fmB/", false, 3);
        assertEquals("已粘贴：note.txt", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(b, "note.txt").isFile());
        assertTrue(new File(a, "note.txt").isFile());
    }

    @Test
    public void cutThenPasteMovesAndTheListShowsIt() {
        menu("fmA/", false, 2);
        menu("fmB/", false, 3);
        assertFalse(a.exists());
        assertTrue(new File(b, "fmA/note.txt").isFile());
        // The list refreshes after the move, so the moved folder no longer shows at the root.
        assertEquals(-1, indexOf("fmA/"));
    }

    @Test
    public void deleteAfterTheConfirmation() {
        menu("fmA/", false, 4);
        // Picking delete only asks; nothing is removed until the positive button is pressed.
        assertTrue(a.exists());
        ok(dialog());
        assertFalse(a.exists());
        assertEquals("已删除：fmA", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newFolderAndRenameWithATypedName() {
        tap("fmA/");
        // New folder is picked on note.txt's row, yet it creates the folder in the folder being
        // shown.
        menu("note.txt", false, 5);
        typeAndOk("sub");
        assertTrue(new File(a, "sub").isDirectory());
        menu("note.txt", false, 6);
        // The rename dialog opens filled with the current name.
        assertEquals("note.txt", ((EditText) shadowOf(dialog()).getView()).getText().toString());
        typeAndOk("renamed.txt");
        assertTrue(new File(a, "renamed.txt").isFile());
        assertEquals("已重命名为：renamed.txt", ShadowToast.getTextOfLatestToast());
        row("sub/");
        row("renamed.txt");
    }

    @Test
    public void summarySavesThenUpdatesReadBackThroughSummaryDatabase() throws Exception {
        // The summary row is keyed by an id derived from the file, so the test derives it the same
        // way to read the row back.
        int id = FileItemClickListener.generateUniqueId(new File(a, "note.txt"));
        tap("fmA/");
        menu("note.txt", true, 0);
        ((EditText) dialog().findViewById(R.id.sll)).setText("first");
        ok(dialog());
        menu("note.txt", true, 0);
        EditText sll = dialog().findViewById(R.id.sll);
        assertEquals("first", sll.getText().toString());
        sll.setText("second");
        ok(dialog());
        assertEquals("更新成功", ShadowToast.getTextOfLatestToast());
        SummaryDatabase db = new SummaryDatabase(fm, MenuPoplistAdapter.CUSTOM_DB_PATH);
        assertEquals("second", db.getSummaryById(id));
        // The next id has no row, so lookups match the exact id only.
        assertNull(db.getSummaryById(id + 1));
        db.close();
    }

    @Test
    public void priceSetStoresBothPricesAndTheSummaryRowCarriesTheUsePrice() throws Exception {
        tap("fmA/");
        menu("note.txt", true, 1);
        ViewGroup form = (ViewGroup) shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(0)).setText("12");
        ((EditText) form.getChildAt(1)).setText("300");
        ok(dialog());
        assertEquals("价格已保存：note.txt", ShadowToast.getTextOfLatestToast());
        String hash = "eee3a81b8836d5ddd6d69e9fa7a896227fda6bf66e1ee876ad9ea499b8f9c99f";
        // The use price is looked up by this hash and the whole price by the file's text.
        assertEquals(12, DocPriceBridge.store.usePrice(fm, hash));
        assertEquals(300, DocPriceBridge.store.allPrice(fm, "hello wallet"));

        menu("note.txt", true, 0);
        ((EditText) dialog().findViewById(R.id.sll)).setText("first");
        ok(dialog());
        SummaryDatabase db = new SummaryDatabase(fm, MenuPoplistAdapter.CUSTOM_DB_PATH);
        int id = FileItemClickListener.generateUniqueId(new File(a, "note.txt"));
        assertEquals("first", db.getSummaryById(id));
        // A summary saved after a price was set carries the use price in its row.
        assertEquals(12, db.getpriceById(id));
        db.close();
    }

    @Test
    public void uploadPutsACopyInMyDocuments() {
        tap("fmA/");
        menu("note.txt", true, 2);
        assertEquals("已上传到我的文档：note.txt", ShadowToast.getTextOfLatestToast());
        assertTrue(docsCopy.isFile());
        assertTrue(new File(a, "note.txt").isFile());
    }

    @Test
    public void knowledgeRowOpensTheKnowledgeDialog() {
        menu("fmA/", false, 0);
        AlertDialog d = dialog();
        assertEquals("个人知识库", shadowOf(d).getTitle().toString());
        assertEquals(7, shadowOf(d).getItems().length);
    }

    /** Below the row while it fits on the screen, else above the row's top. */
    @Test
    public void menuShowsBelowARowOrAboveItsTop() {
        // Twelve extra folders fill fmB, so its last laid-out row sits low enough to test the case
        // where the popup shows above.
        for (int i = 0; i < 12; i++) new File(b, "d" + i).mkdir();
        tap("fmB/");
        int screen = fm.getResources().getDisplayMetrics().heightPixels;
        for (View anchor : new View[]{rowView(0), list.getChildAt(list.getChildCount() - 1)}) {
            int[] at = new int[2];
            anchor.getLocationOnScreen(at);
            list.getOnItemLongClickListener().onItemLongClick(list, anchor, 0, 0);
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            int y = ((android.view.WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams()).y;
            int below = at[1] + anchor.getHeight();
            // With a screen of 800 and a popup of 400: a row at top 100 and height 50 gives below
            // 150, and 550 fits, so y is 150; a row at top 700 gives below 750, and 1150 does not
            // fit, so y is 700 − 400 = 300.
            assertEquals(below + popup.getHeight() > screen ? at[1] - popup.getHeight() : below, y);
            // Dismissing and idling clears the popup so the next long press shows a fresh one.
            popup.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
