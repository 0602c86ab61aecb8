package cn.wildfirechat.remote.Dao;

import net.sqlcipher.database.SQLiteDatabase;

/** A wallet database helper whose handles open with the key SqlCipherSupport prepares. */
public interface WalletDb {
    SQLiteDatabase getWritableDatabase();

    SQLiteDatabase getReadableDatabase();
}
