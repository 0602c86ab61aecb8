package com.belsatra.filedialog;

/** One row of MenuPopWindow: an icon and its label. */
public class MyItem {
    private final int iconResId;
    private final String text;

    public MyItem(int iconResId, String text) {
        this.iconResId = iconResId;
        this.text = text;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getText() {
        return text;
    }
}
