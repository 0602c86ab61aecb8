/*
 * Thin SQLiteOpenHelper whose lifecycle hooks do nothing, so its handles see only the tables the
 * file already holds.
 */
package com.belsatra.filedialog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 打开表单已建好的数据库文件（name 为绝对路径），供提交记录用。
 * sqlIndex 与 execSQL 随表单一起传来，这里不执行；不建表也不升级。
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                          String sqlIndex, String execSQL, int version) {
        super(context, name, factory, version);
    }

    /**
     * If the file is absent, SQLiteOpenHelper creates it and calls this; it stays empty and is
     * stamped with the given version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    /**
     * Runs when the stored version is lower; the version is raised without any schema change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
