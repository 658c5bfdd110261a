/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library can't load on this host.
 * It has only the classes and members that greenDAO 3.3.0's encrypted path calls, and hands each call
 * to android.database.sqlite, which does the real work. It does NOT encrypt: the password is ignored
 * and the database file is plain SQLite.
 */
package net.sqlcipher.database;

/**
 * A compiled statement: each call goes to the android.database.sqlite.SQLiteStatement it wraps.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement delegate;

    SQLiteStatement(android.database.sqlite.SQLiteStatement delegate) {
        this.delegate = delegate;
    }

    public void bindLong(int index, long value) {
        delegate.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        delegate.bindString(index, value);
    }

    public void clearBindings() {
        delegate.clearBindings();
    }

    public void close() {
        delegate.close();
    }

    public void execute() {
        delegate.execute();
    }

    public long executeInsert() {
        return delegate.executeInsert();
    }

    public long simpleQueryForLong() {
        return delegate.simpleQueryForLong();
    }
}
