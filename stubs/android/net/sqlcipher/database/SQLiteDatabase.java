/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase.
 * Why: SQLCipher's native libraries are built for Android devices only and do not load on the JVM
 * (Robolectric), so this class hands every call on to an android.database.sqlite.SQLiteDatabase.
 * The file is a plain, unencrypted SQLite file.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase
{
    /**
     * Only the type is used by the app (it passes null); no cursor factory is ever called.
     */
    public interface CursorFactory
    {
    }

    private final android.database.sqlite.SQLiteDatabase _database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database)
    {
        _database = database;
    }

    android.database.sqlite.SQLiteDatabase Unwrap()
    {
        return _database;
    }

    /**
     * There are no native libraries to load: does nothing.
     */
    public static void loadLibs(Context context)
    {
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values)
    {
        return _database.insertOrThrow(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return _database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return _database.delete(table, whereClause, whereArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy)
    {
        return _database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public SQLiteStatement compileStatement(String sql)
    {
        return new SQLiteStatement(_database.compileStatement(sql));
    }

    public void execSQL(String sql)
    {
        _database.execSQL(sql);
    }

    public String getPath()
    {
        return _database.getPath();
    }
}
