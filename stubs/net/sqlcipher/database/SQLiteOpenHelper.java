/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on this host.
 * It has only the classes and members that greenDAO 3.3.0's encrypted path calls, and hands each call
 * to android.database.sqlite, which does the real work. It does NOT encrypt: the password is ignored
 * and the database file is plain SQLite.
 */
package net.sqlcipher.database;

import android.content.Context;

/**
 * Opens, creates and upgrades the database through an android.database.sqlite.SQLiteOpenHelper
 * of the same name and version, passing its callbacks on to this helper's. The password that
 * getWritableDatabase takes is ignored.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper delegate;

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        delegate = new android.database.sqlite.SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onOpen(new SQLiteDatabase(db));
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public SQLiteDatabase getWritableDatabase(String password) {
        return new SQLiteDatabase(delegate.getWritableDatabase());
    }
}
