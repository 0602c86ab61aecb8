/*
 * Shows the personal knowledge base menu as a list dialog and runs the chosen action against the
 * shared KnowledgeBridge.store. A tap passes its list index to handle, which checks the selected
 * path, then hands a Task to run. run shows a hint toast, executes the task on a background
 * thread, and posts the returned text, or the exception message, back to the UI thread as a
 * dialog. Clearing the base needs a second confirmation dialog before any task starts.
 */
package com.belsatra.filedialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

/**
 * 个人知识库操作弹窗。
 *
 * <p>选项：浏览知识库、加入知识库（所选文件）、批量加入目录、补充正文、重建索引、
 * 知识库概览、清空知识库（不可恢复，二次确认）。
 *
 * <p>清空操作只影响知识库内的条目与索引，不删除磁盘文件。
 */
public final class KnowledgeMenuDialog {

    private static final String TAG = "KnowledgeMenu";

    private KnowledgeMenuDialog() {
    }

    /**
     * The array order is the contract with handle: the dialog passes each row's index as `which`,
     * so reordering these labels means renumbering the switch cases too.
     */
    private static final CharSequence[] ITEMS = {
            "浏览知识库（列表）",
            "加入知识库（单个文件）",
            "批量加入目录（递归）",
            "补充正文（重试抽取）",
            "重建索引（全库）",
            "知识库概览",
            "清空知识库（不可恢复）",
    };

    /**
     * @param path 所选文件或目录的路径；可为 null。
     */
    public static void show(final FileManager fm, final String path) {
        // Without an activity there is nothing to build the dialog on, so the call silently does
        // nothing.
        if (fm == null) {
            return;
        }
        new AlertDialog.Builder(fm)
                .setTitle("个人知识库")
                .setItems(ITEMS, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handle(fm, path, which);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Every outcome reaches the user through a toast or the result dialog; no value is returned to
     * the caller.
     */
    private static void handle(final FileManager fm, final String path, final int index) {
        // Browsing only opens KnowledgeActivity and does not use the store, so it is handled
        // before the store null check.
        if (index == 0) {
            fm.startActivity(new Intent(fm, KnowledgeActivity.class));
            return;
        }
        if (KnowledgeBridge.store == null) {
            toast(fm, "知识库尚未初始化，请重启 App 后重试");
            return;
        }
        // A null or empty path yields a null file; each case below validates it, and cases 4 to 6
        // ignore it entirely.
        File file = (path == null || path.isEmpty()) ? null : new File(path);
        switch (index) {
            case 1: {
                if (file == null || !file.isFile()) {
                    toast(fm, "请选择一个文件");
                    return;
                }
                run(fm, "正在加入知识库…", new Task() {
                    @Override
                    String run() {
                        // importResult encodes its outcome as an int: 2 means an identical hash
                        // was already stored, 1 means added, and any other value is reported as an
                        // unsupported or failed document.
                        int r = KnowledgeBridge.store.importResult(fm, file);
                        if (r == 2) {
                            return "该文件已在知识库中（哈希相同），未重复入库：" + file.getName();
                        }
                        return r == 1
                                ? "已加入个人知识库：" + file.getName()
                                : "加入失败（仅支持文档：PDF / Word / Excel / PPT / TXT / MD 等）：" + file.getName();
                    }
                });
                return;
            }
            case 2: {
                // A selected file is widened to its parent folder, so picking "/a/b/c.pdf" imports
                // all of "/a/b"; a selected directory is used as is.
                File dir = (file != null && file.isFile()) ? file.getParentFile() : file;
                if (dir == null || !dir.isDirectory()) {
                    toast(fm, "请选择一个目录");
                    return;
                }
                run(fm, "正在批量入库…", new Task() {
                    @Override
                    String run() {
                        // The counts are read by position: successes, skipped duplicates, then
                        // failures.
                        int[] r = KnowledgeBridge.store.importDir(fm, dir);
                        return "批量入库完成\n成功 " + r[0] + " 个，重复跳过 " + r[1] + " 个，失败（含非文档类型）" + r[2] + " 个";
                    }
                });
                return;
            }
            case 3: {
                if (file == null || !file.isFile()) {
                    toast(fm, "请选择一个文件");
                    return;
                }
                run(fm, "正在补充正文…", new Task() {
                    @Override
                    String run() {
                        boolean ok = KnowledgeBridge.store.fixBody(fm, file.getAbsolutePath());
                        return ok ? "正文已补充并可检索：" + file.getName()
                                : "未能补充正文（非文档格式或文件不可读）：" + file.getName();
                    }
                });
                return;
            }
            case 4: {
                run(fm, "正在重建索引…", new Task() {
                    @Override
                    String run() {
                        int rows = KnowledgeBridge.store.rebuildIndex(fm);
                        return "索引重建完成，共处理 " + rows + " 条";
                    }
                });
                return;
            }
            case 5: {
                run(fm, "正在统计…", new Task() {
                    @Override
                    String run() {
                        return KnowledgeBridge.store.stats(fm);
                    }
                });
                return;
            }
            case 6: {
                // Nothing is deleted here; the store is only cleared after the user presses the
                // positive button in confirmClear.
                confirmClear(fm);
                return;
            }
            default:
        }
    }

    private static void confirmClear(final FileManager fm) {
        new AlertDialog.Builder(fm)
                .setTitle("清空知识库")
                .setMessage("将删除知识库中全部条目与索引（磁盘上的文件不受影响），操作不可恢复。确定继续？")
                .setNegativeButton("取消", null)
                .setPositiveButton("清空", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(fm, "正在清空知识库…", new Task() {
                            @Override
                            String run() {
                                // The store is read again because it can change between opening
                                // the confirmation and pressing clear; if it is null by then, 0
                                // deleted rows are reported.
                                int rows = KnowledgeBridge.store == null ? 0 : KnowledgeBridge.store.clearAll(fm);
                                return "已清空知识库，共删除 " + rows + " 条";
                            }
                        });
                    }
                })
                .show();
    }

    /**
     * A unit of work whose returned string becomes the text of the result dialog.
     */
    private abstract static class Task {
        abstract String run();
    }

    /**
     * The hint toast is queued first, then the task runs on a new thread named "kb-menu" so store
     * I/O stays off the UI thread.
     */
    private static void run(final FileManager fm, String hint, final Task task) {
        toast(fm, hint);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String msg;
                // Catching Throwable means any error, not just checked exceptions, is logged and
                // shown; an exception without a message appears as "null" in the text.
                try {
                    msg = task.run();
                } catch (Throwable t) {
                    Log.e(TAG, "知识库操作失败", t);
                    show(fm, "操作失败", "知识库操作失败：" + t.getMessage());
                    return;
                }
                show(fm, "个人知识库", msg);
            }
        }, "kb-menu").start();
    }

    /**
     * Callable from the worker thread because the dialog is built inside runOnUiThread.
     */
    private static void show(final FileManager fm, final String title, final String message) {
        fm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(fm).setTitle(title).setMessage(message)
                        .setPositiveButton("知道了", null).show();
            }
        });
    }

    /**
     * Also posts through runOnUiThread, which lets run and handle call it from either thread.
     */
    private static void toast(final FileManager fm, final String message) {
        fm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(fm, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
