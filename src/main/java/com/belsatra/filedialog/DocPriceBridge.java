package com.belsatra.filedialog;

import android.content.Context;

/** The one door through which this component reaches document prices; the host installs the store. */
public final class DocPriceBridge {

    /** Set by the host (DocPriceDB.install()); null until then. */
    public static volatile Store store;

    private DocPriceBridge() {}

    public interface Store {
        int usePrice(Context ctx, String hash);

        int allPrice(Context ctx, String contents);

        boolean addUsePrice(Context ctx, String hash, int price, String fileName);

        boolean addAllPrice(Context ctx, String contents, int price);
    }
}
