/*
 * The caller sets absPath and then calls onClick with a use code; every action works on that path
 * and reports through done, which toasts and refreshes the list when the context is FileManager.
 * Copy and cut only record the File in clip, and a later paste call performs the copy or move, so
 * that state lasts across calls on the same instance. Price setting hashes the file and writes
 * both prices through DocPriceBridge.store, then the use price into summary.db under the file's
 * 32-bit id. Upload copies a single file into the documents folder under the wallet root.
 */
package com.belsatra.filedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Carries out the file menu's actions on absPath. Use codes as MenuPoplistAdapter sends them:
 * 1 复制, 2 剪切, 3 粘贴, 4 删除, 15 新建文件夹, 5 重命名, 6 价格设置, 7 上传文档.
 */
public class FileItemClickListener {

    /** The entry the menu acts on. */
    public String absPath;
    /** What 复制 or 剪切 remembered for 粘贴; cut tells a move from a copy. */
    private File clip;
    /**
     * true when clip came from 剪切, so paste moves the entry instead of copying it.
     */
    private boolean cut;

    /** The key of a file's summary.db row: the first four bytes of the SHA-256 of its content. */
    static int generateUniqueId(File file) throws NoSuchAlgorithmException {
        // A folder or unreadable file reads as no bytes, so all of them hash the empty input and
        // share one id.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(readBytes(file));
        // Big-endian packing of the first four digest bytes; the & 0xff stops sign extension, so
        // 0x1a 0x2b 0x3c 0x4d gives 0x1a2b3c4d = 439041101. A first byte of 0x80 or more makes the
        // id negative.
        return ((d[0] & 0xff) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
    }

    /**
     * absPath must be set before this call. Only case 6 actually hashes, which is where
     * NoSuchAlgorithmException can arise.
     */
    public void onClick(View v, int use, final Context ctx) throws NoSuchAlgorithmException {
        final File file = new File(absPath);
        // Paste and new folder go into the chosen folder, or the folder of the chosen file.
        final File dir = file.isDirectory() ? file : file.getParentFile();
        switch (use) {
            case 1:
            case 2:
                // Only the File is remembered; nothing is read until paste, and a second 复制 or 剪切
                // replaces the earlier choice.
                clip = file;
                cut = use == 2;
                toast(ctx, (cut ? "已剪切：" : "已复制：") + file.getName());
                break;
            case 3:
                paste(ctx, dir);
                break;
            case 4:
                new AlertDialog.Builder(ctx)
                        .setTitle("删除")
                        .setMessage("确定删除「" + file.getName() + "」？")
                        .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Runs only after the user confirms; deleteAll empties a folder
                                // before removing the folder itself.
                                done(ctx, deleteAll(file), "已删除：" + file.getName(), "删除失败：" + file.getName());
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
                break;
            case 15:
                askName(ctx, "新建文件夹", "", new NameTask() {
                    @Override
                    void run(String name) {
                        // mkdir makes one level only and returns false when the name already
                        // exists.
                        done(ctx, new File(dir, name).mkdir(), "已新建文件夹：" + name, "新建文件夹失败：" + name);
                    }
                });
                break;
            case 5:
                askName(ctx, "重命名", file.getName(), new NameTask() {
                    @Override
                    void run(String name) {
                        File dest = new File(file.getParentFile(), name);
                        // The exists check comes first, so an existing entry is never overwritten
                        // and renameTo is not even attempted.
                        done(ctx, !dest.exists() && file.renameTo(dest), "已重命名为：" + name, "重命名失败：" + name);
                    }
                });
                break;
            case 6:
                // A folder is rejected because all three price keys come from the file's bytes.
                if (!file.isFile()) {
                    toast(ctx, "请选择一个文件");
                    break;
                }
                // The file is read three times and yields three keys: hex hash for the use price,
                // trimmed UTF-8 text for the all price, and the int id for summary.db.
                askPrices(ctx, file, sha256Hex(file), new String(readBytes(file), StandardCharsets.UTF_8).trim(),
                        generateUniqueId(file));
                break;
            case 7: {
                File docs = new File(FileManager.rootPath(), AndroidFunction.DIR_DOCS);
                File dest = new File(docs, file.getName());
                // Short-circuit order: it must be a file, the name must be free in the documents
                // folder, the folder must exist or be created, then the copy runs. An existing
                // name fails rather than overwriting.
                boolean ok = file.isFile() && !dest.exists() && (docs.isDirectory() || docs.mkdirs()) && copy(file, dest);
                done(ctx, ok, "已上传到" + AndroidFunction.DIR_DOCS + "：" + file.getName(), "上传失败：" + file.getName());
                break;
            }
            default:
        }
    }

    private void paste(Context ctx, File dir) {
        if (clip == null) {
            toast(ctx, "请先复制或剪切");
            return;
        }
        File dest = new File(dir, clip.getName());
        // A folder cannot go into itself or one of its subfolders.
        boolean inside = (dir.getAbsolutePath() + "/").startsWith(clip.getAbsolutePath() + "/");
        boolean ok = !inside && !dest.exists()
                && (cut ? clip.renameTo(dest) || (copy(clip, dest) && deleteAll(clip)) : copy(clip, dest));
        // After a move the source is gone, so clip is cleared; a copied clip stays and can be
        // pasted again.
        if (ok && cut) clip = null;
        done(ctx, ok, "已粘贴：" + dest.getName(), "粘贴失败：" + dest.getName());
    }

    private abstract static class NameTask {
        abstract void run(String name);
    }

    /**
     * The positive button closes the dialog even when the name is rejected, so the user has to
     * reopen it to try again.
     */
    private static void askName(final Context ctx, String title, String name, final NameTask task) {
        final EditText edit = new EditText(ctx);
        edit.setSingleLine();
        edit.setText(name);
        new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(edit)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String n = edit.getText().toString().trim();
                        // A slash would place the entry in another folder, so it is refused along
                        // with an empty or all-space name.
                        if (n.isEmpty() || n.contains("/")) {
                            toast(ctx, "名称无效");
                            return;
                        }
                        task.run(n);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /** 使用价 goes in by the file's hash with its name, 所有价 by its text; 使用价 also goes into summary.db by summaryId. */
    private static void askPrices(final Context ctx, final File file, final String hash, final String contents,
                                  final int summaryId) {
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText use = priceField(ctx, "使用价");
        final EditText all = priceField(ctx, "所有价");
        layout.addView(use);
        layout.addView(all);
        new AlertDialog.Builder(ctx)
                .setTitle("价格设置")
                .setView(layout)
                .setPositiveButton("保存", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both fields must parse before anything is saved; an empty field, or
                        // digits beyond int range such as 99999999999, hit the catch.
                        int usePrice, allPrice;
                        try {
                            usePrice = Integer.parseInt(use.getText().toString().trim());
                            allPrice = Integer.parseInt(all.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            toast(ctx, "请输入整数价格");
                            return;
                        }
                        DocPriceBridge.Store store = DocPriceBridge.store;
                        // The non-short-circuit & makes addAllPrice run even when addUsePrice
                        // fails; ok needs both to succeed and is false while no store is
                        // installed.
                        boolean ok = store != null && (store.addUsePrice(ctx, hash, usePrice, file.getName())
                                & store.addAllPrice(ctx, contents, allPrice));
                        // summary.db is written only after both store writes succeed, and it takes
                        // the use price.
                        if (ok) new SummaryDatabase(ctx, MenuPoplistAdapter.CUSTOM_DB_PATH).updatePrice(summaryId, usePrice);
                        toast(ctx, ok ? "价格已保存：" + file.getName() : "价格保存失败：" + file.getName());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static EditText priceField(Context ctx, String hint) {
        EditText e = new EditText(ctx);
        e.setHint(hint);
        // A plain number keyboard has no sign key, so negative prices cannot be typed.
        e.setInputType(InputType.TYPE_CLASS_NUMBER);
        return e;
    }

    /** Says how it went and shows the folder again. */
    private static void done(Context ctx, boolean ok, String okText, String failText) {
        toast(ctx, ok ? okText : failText);
        // The refresh happens only when the dialog was opened from FileManager; any other context
        // gets just the toast.
        if (ctx instanceof FileManager) ((FileManager) ctx).refresh();
    }

    private static void toast(Context ctx, String text) {
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    /** Lowercase hex SHA-256 of the file's bytes, as the knowledge store keys a file. */
    static String sha256Hex(File file) throws NoSuchAlgorithmException {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(readBytes(file))) {
            // %02x pads each byte to two digits (0x0a becomes "0a"), so the result is always 64
            // characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** The file's bytes; none for a folder or an unreadable file. */
    private static byte[] readBytes(File file) {
        // Opening a folder throws an IOException, which ends in the empty array below.
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Copies a file, or a folder with everything in it. */
    private static boolean copy(File src, File dest) {
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            // mkdirs returns false when dest already exists, so copying into an existing folder
            // fails; listFiles is null for an unreadable folder.
            if (!dest.mkdirs() || children == null) return false;
            for (File c : children) {
                if (!copy(c, new File(dest, c.getName()))) return false;
            }
            return true;
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean deleteAll(File f) {
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null) {
            // Child results are ignored here; if any child remains, the final delete of its folder
            // returns false, so the result still reflects the whole tree.
            for (File c : children) deleteAll(c);
        }
        return f.delete();
    }
}
