/*
 * Opens the knowledge database, turns each row of KnowledgeDB.dump into a two-line label of name,
 * type and path, and shows the labels in a list; any failure is logged and toasted instead of
 * closing the screen.
 */
package com.belsatra.filedialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import cn.wildfirechat.remote.Dao.KnowledgeDB;

/** 浏览知识库：FileName.db 的条目，新的在前（名称、类型、路径）。 */
public class KnowledgeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.knowledge_activity);
        List<String> rows = new ArrayList<>();
        try {
            SQLiteDatabase db = KnowledgeDB.open(this);
            try {
                JSONArray arr = KnowledgeDB.dump(db, -1);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    // optString gives "" for a missing key, so a row without a type shows as
                    // "a.pdf（）" followed by its path on the next line.
                    rows.add(o.optString(KnowledgeDB.COL_NAME) + "（" + o.optString(KnowledgeDB.COL_STYLE) + "）\n"
                            + o.optString(KnowledgeDB.COL_PATH));
                }
            } finally {
                // Closed in finally so the handle is released even when a row fails to parse.
                db.close();
            }
        } catch (Exception e) {
            Log.e("KnowledgeActivity", "读取知识库失败", e);
            Toast.makeText(this, "读取知识库失败", Toast.LENGTH_SHORT).show();
        }
        ListView list = findViewById(R.id.knowledge_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
