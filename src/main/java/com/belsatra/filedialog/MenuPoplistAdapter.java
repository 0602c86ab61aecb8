/*
 * Supplies the rows of the popup menu and decides what each tap does, based on the row position
 * and on parentID, which the popup sets when it swaps lists. In the main list, row 0 opens the
 * knowledge base menu for the listener's absPath and the remaining rows pass numeric codes to
 * FileItemClickListener.onClick. In the settings list, row 0 opens a dialog for editing the
 * selected file's summary in a SummaryDatabase, and the other two rows pass further codes to the
 * listener. The summary is keyed by an id that FileItemClickListener.generateUniqueId derives from
 * the file.
 */
package com.belsatra.filedialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class MenuPoplistAdapter extends BaseAdapter {
    private Context context;
    private List<MyItem> items;
    /**
     * Filled in from outside by MenuPopWindow.show; every tap handler reads absPath from it or
     * forwards to it.
     */
    public FileItemClickListener fileItemClickListener;
    /**
     * Written by the upload button from the dialog text just before it is saved.
     */
    String newSummary = "";
    /**
     * Summary id of the file whose dialog was opened last, shared between the opening click and
     * the upload callback.
     */
    int summaryId = 0;
    static final String CUSTOM_DB_PATH = "/storage/emulated/0/00MetaDataWallet/我的文档/文档数据库/summary.db";

    /**
     * 1 selects main menu handling and 2 selects settings handling; any other value makes every
     * row tap do nothing.
     */
    public int parentID;
    FileManager fileManager;

    public MenuPoplistAdapter(Context context, List<MyItem> items, FileItemClickListener fileItemClickListener, FileManager fileManager) {
        this.context = context;
        this.items = items;
        this.fileManager = fileManager;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only replaces the list reference; the caller must call notifyDataSetChanged for the rows to
     * redraw.
     */
    public void updateData(List<MyItem> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.menupopitem, parent, false);
        }
        ImageView imageView = convertView.findViewById(R.id.icon);
        TextView textView = convertView.findViewById(R.id.text);
        MyItem item = items.get(position);
        imageView.setImageResource(item.getIconResId());
        textView.setText(item.getText());
        // A new listener is attached on every bind, so a recycled row always acts on its current
        // tag and the current parentID.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position comes from the view's tag, set at the end of getView, rather than
                // from the bind-time parameter.
                int position = (int) v.getTag();
                System.out.println(position);
                if (parentID == 1) {
                    if (position == 0) {
                        // The selected file's path is passed along; KnowledgeMenuDialog accepts
                        // null and checks it itself.
                        KnowledgeMenuDialog.show(fileManager,
                                fileItemClickListener.absPath);
                    } else if (position == 1) {
                        try {
                            fileclick(fileItemClickListener, v, 1);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (position == 2) {
                        try {
                            fileclick(fileItemClickListener, v, 2);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (position == 3) {
                        try {
                            fileclick(fileItemClickListener, v, 3);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (position == 4) {
                        try {
                            fileclick(fileItemClickListener, v, 4);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (position == 5) {
                        try {
                            // The listener codes do not match the row positions: row 5 sends 15
                            // and row 6 sends 5.
                            fileclick(fileItemClickListener, v, 15);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (position == 6) {
                        try {
                            fileclick(fileItemClickListener, v, 5);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                if (parentID == 2) {
                    if (position == 0) {
                        // The database is opened at a fixed storage path, and the file's current
                        // summary, if any, fills the edit box.
                        SummaryDatabase sdbHelper = new SummaryDatabase(context, CUSTOM_DB_PATH);
                        File file = new File(fileItemClickListener.absPath);
                        try {
                            summaryId = FileItemClickListener.generateUniqueId(file);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                        String summary = sdbHelper.getSummaryById(summaryId);
                        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                                .setTitle("摘要设置")
                                .setIcon(R.drawable.summary)
                                .setView(createDialogView(summary, context)) // 使用包含EditText的布局作为输入框
                                .setPositiveButton("上传", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The EditText is found by the R.id.sll id that
                                        // createDialogView gives it.
                                        EditText summaryEdit = ((AlertDialog) dialog).findViewById(R.id.sll);
                                        newSummary = summaryEdit.getText().toString();
                                        // A file with no stored summary gets a new row that
                                        // carries its existing price from getpriceById; otherwise
                                        // only the summary text is updated, and only that branch
                                        // shows a toast.
                                        if (sdbHelper.getSummaryById(summaryId) == null) {
                                            long newRowId = sdbHelper.insertSummary(summaryId, newSummary, sdbHelper.getpriceById(summaryId));
                                            if (newRowId != -1) {
                                                Log.d("Database", "Inserted with row ID: " + newRowId);
                                            } else {
                                                Log.e("Database", "Failed to insert row.");
                                            }
                                        } else {
                                            int rowsAffected = sdbHelper.updateSummary(summaryId, newSummary);
                                            if (rowsAffected > 0) {
                                                Toast.makeText(context, "更新成功", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(context, "更新失败", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 取消：关闭对话框
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } else if (position == 1) {
                        try {
                            // In the settings list, row 1 sends code 6 and row 2 sends code 7.
                            fileclick(fileItemClickListener, v, 6);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    } else if (position == 2) {
                        try {
                            fileclick(fileItemClickListener, v, 7);
                        } catch (NoSuchAlgorithmException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
        // Tagging after each bind keeps the tag in step with a recycled view's new position.
        convertView.setTag(position);
        return convertView;
    }

    /**
     * Forwards the code with this adapter's context; the listener decides what each code does.
     */
    public void fileclick(FileItemClickListener fileItemClickListener, View v, int use) throws NoSuchAlgorithmException {
        fileItemClickListener.onClick(v, use, context);
    }

    /**
     * Padding and height here are raw pixel values, not dp, so the box looks smaller on denser
     * screens.
     */
    private View createDialogView(String summary, Context context) {
        // 创建一个包含EditText的布局
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 46, 16, 16);
        EditText editText = new EditText(context);
        editText.setText(summary);
        editText.setGravity(Gravity.NO_GRAVITY);
        editText.setBackgroundResource(R.drawable.edit_bg);
        editText.setId(R.id.sll);
        editText.setPadding(10, 10, 10, 10);
        editText.setHeight(500);
        layout.addView(editText);
        return layout;
    }
}
