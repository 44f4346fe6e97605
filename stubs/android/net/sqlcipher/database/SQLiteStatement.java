/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement.
 * Why: SQLCipher's native libraries are built for Android devices only and do not load on the JVM
 * (Robolectric), so this class hands its call on to an android.database.sqlite.SQLiteStatement.
 */
package net.sqlcipher.database;

public class SQLiteStatement implements java.io.Closeable
{
    private final android.database.sqlite.SQLiteStatement _statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement)
    {
        _statement = statement;
    }

    public long simpleQueryForLong()
    {
        return _statement.simpleQueryForLong();
    }

    @Override
    public void close()
    {
        _statement.close();
    }
}
