package com.belsatra.filedialog;

import android.content.Context;

import java.io.File;

/** The one door through which this component reaches the knowledge base; the host installs the store. */
public final class KnowledgeBridge {

    /** Set by the host (KnowledgeDB.install()); null until then. */
    public static volatile Store store;

    private KnowledgeBridge() {}

    public interface Store {
        /** 1 added; 2 already there with the same hash, nothing added; anything else failed or not a document. */
        int importResult(Context ctx, File file);

        /** {added, duplicates skipped, failed including non-documents}, over the folder and its subfolders. */
        int[] importDir(Context ctx, File dir);

        /** true when a body was extracted again and is searchable. */
        boolean fixBody(Context ctx, String absPath);

        /** Rows processed. */
        int rebuildIndex(Context ctx);

        /** The overview text, shown as it is. */
        String stats(Context ctx);

        /** Entries deleted; files on disk stay. */
        int clearAll(Context ctx);
    }
}
