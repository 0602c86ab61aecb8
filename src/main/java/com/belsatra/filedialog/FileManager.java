/*
 * An Activity that shows one folder under the wallet root at a time, with folders first. Taps and
 * long presses pick an entry, write its path into the shared FileItemClickListener and show the
 * popup menu, whose actions call refresh() to redraw the list. entries and the adapter's labels
 * are filled together, so a list position indexes both. Back walks up to the root before leaving.
 */
package com.belsatra.filedialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The launcher: the files and folders of one folder under the wallet root, the path above them.
 * A folder opens on a tap; a file on a tap, or any entry on a long press, gets the file menu.
 */
public class FileManager extends Activity {

    private File root;
    private File current;
    private TextView pathView;
    /**
     * Parallel to the adapter's labels: position i in the list view is entries.get(i).
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    /**
     * The same instance the menu uses, so the absPath set in showMenu is the one the menu's
     * actions read, and its clip survives between menu openings.
     */
    private final FileItemClickListener fileItemClickListener = new FileItemClickListener();
    private MenuPopWindow menu;

    /** The wallet root on external storage. */
    public static String rootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/00MetaDataWallet";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_manager);
        pathView = findViewById(R.id.path);
        ListView listView = findViewById(R.id.files);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        menu = new MenuPopWindow(this, 200, 300, fileItemClickListener, this);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File f = entries.get(position);
                if (f.isDirectory()) {
                    open(f);
                } else {
                    showMenu(f, view);
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showMenu(entries.get(position), view);
                // Returning true consumes the long press, so the tap listener does not fire as
                // well.
                return true;
            }
        });
        root = new File(rootPath());
        // Creation may fail; refresh then gets null from listFiles and shows an empty list.
        root.mkdirs();
        open(root);
    }

    private void open(File dir) {
        current = dir;
        refresh();
    }

    /** Lists the current folder again: folders first, then files, each by name. */
    public void refresh() {
        // null for a missing or unreadable folder; the list is then cleared and left empty.
        File[] files = current.listFiles();
        entries.clear();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files whatever their names, so folder "b" comes before
                    // file "A"; within each group names compare ignoring case.
                    if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            entries.addAll(Arrays.asList(files));
        }
        adapter.clear();
        for (File f : entries) {
            // A trailing slash is the only visual marker of a folder.
            adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        pathView.setText(current.getAbsolutePath());
    }

    private void showMenu(File f, View row) {
        // Must be set before show, because the menu's actions read absPath when an item is chosen.
        fileItemClickListener.absPath = f.getAbsolutePath();
        try {
            menu.show(row);
        } catch (NoSuchAlgorithmException e) {
            // The checked exception from the menu is rethrown unchecked, since it cannot pass
            // through the listener signatures.
            throw new RuntimeException(e);
        }
    }

    /** Goes up a folder; at the wallet root Back leaves as usual. */
    @Override
    public void onBackPressed() {
        // File.equals compares paths, so Back stops going up once current is the root File built
        // in onCreate.
        if (!current.equals(root)) {
            open(current.getParentFile());
        } else {
            super.onBackPressed();
        }
    }
}
