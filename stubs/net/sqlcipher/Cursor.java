// Stand-in for SQLCipher for Android (net.sqlcipher.Cursor): its native library has no build for
// this host. The stand-in hands on to android.database.sqlite and applies no encryption at rest.
package net.sqlcipher;

/** A cursor over a database opened through {@link net.sqlcipher.database.SQLiteDatabase}. */
public interface Cursor extends android.database.Cursor {
}
