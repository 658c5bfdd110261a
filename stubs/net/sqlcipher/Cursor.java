/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on this host.
 * It has only the classes and members that greenDAO 3.3.0's encrypted path calls, and hands each call
 * to android.database.sqlite, which does the real work. It does NOT encrypt: the password is ignored
 * and the database file is plain SQLite.
 */
package net.sqlcipher;

/**
 * The cursor type SQLiteDatabase.rawQuery returns; greenDAO hands it on as an android.database.Cursor.
 */
public interface Cursor extends android.database.Cursor {
}
