/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on this host.
 * It has only the classes and members that greenDAO 3.3.0's encrypted path calls, and hands each call
 * to android.database.sqlite, which does the real work. It does NOT encrypt: the password is ignored
 * and the database file is plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.Cursor;

/**
 * An open database: each call goes to the android.database.sqlite.SQLiteDatabase it wraps.
 */
public class SQLiteDatabase {
    private final android.database.sqlite.SQLiteDatabase delegate;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase delegate) {
        this.delegate = delegate;
    }

    /** SQLCipher loads its native library here; the stand-in has none to load. */
    public static void loadLibs(Context context) {
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return new CursorWrapper(delegate.rawQuery(sql, selectionArgs));
    }

    public void execSQL(String sql) {
        delegate.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs) {
        delegate.execSQL(sql, bindArgs);
    }

    public void beginTransaction() {
        delegate.beginTransaction();
    }

    public void endTransaction() {
        delegate.endTransaction();
    }

    public void setTransactionSuccessful() {
        delegate.setTransactionSuccessful();
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(delegate.compileStatement(sql));
    }

    public boolean isDbLockedByCurrentThread() {
        return delegate.isDbLockedByCurrentThread();
    }

    public void close() {
        delegate.close();
    }

    /** Only a type in SQLiteOpenHelper's constructor; greenDAO passes null and the stand-in ignores it. */
    public interface CursorFactory {
    }

    private static final class CursorWrapper extends android.database.CursorWrapper implements Cursor {
        CursorWrapper(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
