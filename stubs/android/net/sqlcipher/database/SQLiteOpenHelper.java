/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SQLiteOpenHelper.
 * Why: SQLCipher's native libraries are built for Android devices only and do not load on the JVM
 * (Robolectric), so this class hands every call on to android.database.sqlite. The password is
 * taken and not used: the database file is a plain, unencrypted SQLite file.
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper
{
    private final Helper _helper;
    private SQLiteDatabase _database;

    /**
     * The factory is not used: the framework's own cursors are returned.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
    {
        _helper = new Helper(context, name, version);
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Opens (creating or upgrading first, as needed) the database. The password is ignored.
     */
    public synchronized SQLiteDatabase getWritableDatabase(String password)
    {
        return Wrap(_helper.getWritableDatabase());
    }

    /**
     * Keeps one wrapper per opened framework database, so onCreate and getWritableDatabase hand
     * out the same object.
     */
    private SQLiteDatabase Wrap(android.database.sqlite.SQLiteDatabase db)
    {
        if (_database == null || _database.Unwrap() != db)
            _database = new SQLiteDatabase(db);
        return _database;
    }

    private class Helper extends android.database.sqlite.SQLiteOpenHelper
    {
        Helper(Context context, String name, int version)
        {
            super(context, name, null, version);
        }

        @Override
        public void onCreate(android.database.sqlite.SQLiteDatabase db)
        {
            SQLiteOpenHelper.this.onCreate(Wrap(db));
        }

        @Override
        public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
        {
            SQLiteOpenHelper.this.onUpgrade(Wrap(db), oldVersion, newVersion);
        }
    }
}
