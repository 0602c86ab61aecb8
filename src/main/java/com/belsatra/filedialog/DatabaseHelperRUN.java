/*
 * Same empty-hook SQLiteOpenHelper as DatabaseHelper, built from just a path, factory and version.
 */
package com.belsatra.filedialog;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 打开表单已建好的数据库文件（name 为绝对路径），供删除/修改记录用。
 * 表由建库的表单负责，这里不建表也不升级。
 */
public class DatabaseHelperRUN extends SQLiteOpenHelper {

    public DatabaseHelperRUN(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * A missing file is created here with no tables, and a lower stored version is simply raised.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
