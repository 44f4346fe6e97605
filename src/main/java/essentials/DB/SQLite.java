/*
 * Owns the app's single encrypted SQLCipher database: Instance builds one shared helper, which
 * collects each table's create script from the row classes, loads the native libraries and opens
 * the database with a fixed password. When the file does not exist yet, onCreate runs every
 * collected script, so the scripts must be registered before getWritableDatabase is called. Row
 * classes then use GetDatabase or the helper methods here for inserts, updates, counts and
 * clearing tables, and BackUpDataBase copies the database file to external storage.
 */
package essentials.DB;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.FormulaRow;
import essentials.DB.DBRows.ProjectRow;
import essentials.DB.DBRows.TabRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

public class SQLite extends SQLiteOpenHelper {
    private static String DB_NAME = "Juputer.db";
    private static final int DB_VERSION = 1;
    /**
     * Shared instance created lazily by Instance; later calls ignore their context argument and
     * return the first one.
     */
    private static SQLite _instance;
    private Context _context;
    private SQLiteDatabase _database;
    /**
     * Maps table name to its create script; filled in the constructor and read by onCreate.
     */
    private Map<String,String> _dictionaryScripts = new HashMap<String,String>();
    private static final String DB_PASSWORD = "<DB_PASSWORD>";

    public static SQLite Instance(Context context)
    {
        if(_instance == null)
            _instance = new SQLite(context);
        return _instance;
    }

    public SQLiteDatabase GetDatabase()
    {
        return _database;
    }

    /**
     * Script registration must come before getWritableDatabase, because opening a new database
     * calls onCreate, which reads the map; loadLibs must likewise run before any SQLCipher
     * database is opened.
     */
    public SQLite(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        _context = context;

        AddToDictionaryScripts("gauges",GaugeRow.GetTableScript());
        AddToDictionaryScripts("switches",SwitchRow.GetTableScript());
        AddToDictionaryScripts("leds",LedRow.GetTableScript());
        AddToDictionaryScripts("projects",ProjectRow.GetTableScript());
        AddToDictionaryScripts("controllers",ControllerRow.GetTableScript());
        AddToDictionaryScripts("tabs",TabRow.GetTableScript());
        AddToDictionaryScripts("formulas",FormulaRow.GetTableScript());

        SQLiteDatabase.loadLibs(_context);
        _database = this.getWritableDatabase(DB_PASSWORD);
    }

    /**
     * This constructor registers no scripts and does not open the database, so GetDatabase returns
     * null until onCreate runs.
     */
    public SQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        _context = context;
    }

    /**
     * Keeps the first script registered for a table; a later call with the same table name is
     * ignored.
     */
    public void AddToDictionaryScripts(String table,String script)
    {
        if(_dictionaryScripts.get(table) == null)
            _dictionaryScripts.put(table,script);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        _database = db;
        // HashMap iteration order is unspecified, so the tables are created in no fixed order.
        for(Map.Entry<String,String> dic : _dictionaryScripts.entrySet())
        {
            db.execSQL(dic.getValue());
        }
    }

    /**
     * Returns the new row id, or -1 when the database is not open or insertOrThrow throws, e.g. on
     * a constraint violation; the error is logged rather than passed on.
     */
    public long AddNewRow(String tableName, ContentValues contentValues)
    {
        long result = -1;
        try {
            if(_database != null)
                result = _database.insertOrThrow(tableName, null, contentValues);
        }catch (Exception e)
        {
            Log.e("SQLiteError",e.getMessage());
        }
        return result;
    }

    /**
     * Matches on the column named id, so it fits tables whose primary key has that name, such as
     * controllers; exceptions from update are not caught here and reach the caller.
     */
    public boolean UpdateRow(long id,String tableName,ContentValues contentValues)
    {
        boolean result = false;
        if(_database != null) {
            result = _database.update(tableName, contentValues, "id=?", new String[]{Long.toString(id)}) > 0;
        }
        return result;
    }

    /**
     * tableName is pasted into the SQL text, so it must be an existing table name; any failure
     * returns 0.
     */
    public long CountTableContent(String tableName)
    {
        long result = 0;
        try {
            if(_database == null)
                return result;
            try (SQLiteStatement statement = _database.compileStatement("select count(*) from "+tableName)) {
                result = statement.simpleQueryForLong();
            }
        }catch (Exception ex)
        {
            return result;
        }
        return result;
    }

    /**
     * Deletes all rows but keeps the table itself; errors are ignored.
     */
    public void DeleteTableContent(String tableName)
    {
        try {
            if(_database == null)
                return;
            _database.execSQL("delete from "+tableName);
        }catch (Exception ex)
        {
            ;
        }
    }

    /**
     * Copies the database file byte for byte in 1024-byte chunks to the external storage root
     * under the same file name, so the copy stays encrypted with the same password. The media
     * scanner is then told about the new file.
     */
    public void BackUpDataBase(Context context)
    {
        try {
            String currentDBPath = _database.getPath();
            File currentDB = new File(currentDBPath);
            FileInputStream fileInputStream = new FileInputStream(currentDB);

            String backupDBPath =  Environment.getExternalStorageDirectory() + "/" + DB_NAME;
            OutputStream fileOutputStream = new FileOutputStream(backupDBPath);


            byte[] buffer = new byte[1024];
            int length;
            while ((length = fileInputStream.read(buffer)) > 0)
                fileOutputStream.write(buffer, 0, length);

            MediaScannerConnection.scanFile(context, new String[] { backupDBPath }, null, null);

            fileOutputStream.flush();
            fileOutputStream.close();
            fileInputStream.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Raising DB_VERSION makes the helper call this for an existing database, and since it does
     * nothing, create scripts for new tables are not applied there.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
