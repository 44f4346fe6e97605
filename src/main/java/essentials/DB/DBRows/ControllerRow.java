/*
 * Maps one row of the controllers table to an object and back, using the shared SQLite singleton
 * for every read and write. Rows get their local id from Insert, are found again mainly by their
 * server-side id, and are listed or counted by project. ParseJson ties these together: it reads a
 * server JSON object, looks for an existing row with the same server id via GetByIdFromServer, and
 * then either inserts a new row or updates the found one through Save. The database methods
 * swallow exceptions and report failure as false, zero, null or an empty list.
 */
package essentials.DB.DBRows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import essentials.DB.SQLite;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ControllerRow {
    public static final String TABLE_NAME = "controllers";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_PROJECT_ID = "project_id";
    public static final String COLUMN_SN = "sn";
    public static final String COLUMN_ID_FROM_SERVER = "id_from_server";
    public static final String COLUMN_TYPE_NAME = "type_name";
    /**
     * _id is the local primary key; it stays 0 until Insert stores the value SQLite assigned, and
     * Save uses it to find the row to update.
     */
    private long _id;
    private DateTime _dateDeleted;
    private long _idFromServer;
    private long _projectId;
    private String _sn;
    private String _typeName;

    public long GetIdFromServer()
    {
        return _idFromServer;
    }

    public void SetIdFromServer(long value)
    {
        _idFromServer = value;
    }


    public long GetProjectId()
    {
        return _projectId;
    }

    public void SetProjectId(long value)
    {
        _projectId = value;
    }

    public String GetSn()
    {
        return _sn;
    }

    public void SetSn(String value)
    {
        _sn = value;
    }

    public String GetTypeName()
    {
        return _typeName;
    }

    public void SetTypeName(String value)
    {
        _typeName = value;
    }

    public DateTime GetDateDeleted()
    {
        return _dateDeleted;
    }

    public void SetDateDeleted(DateTime value)
    {
        _dateDeleted = value;
    }

    /**
     * Leaves every numeric field at 0 and the strings at null; Insert fills _id afterwards.
     */
    public ControllerRow()
    {

    }

    public ControllerRow(long id,long idFromServer,long projectId,String sn,String typeName)
    {
        _id = id;
        _idFromServer = idFromServer;
        _projectId = projectId;
        _sn = sn;
        _typeName = typeName;
    }

    /**
     * The column order in this script (id, id_from_server, project_id, sn, type_name) is what the
     * positional cursor reads in GetAll and GetByIdFromServer depend on, so reordering columns
     * here breaks them.
     */
    public static String GetTableScript()
    {
        String result = "create table controllers (id integer primary key, id_from_server integer,project_id integer,sn text,type_name text);\n";
        result += "CREATE INDEX primaryIndex ON controllers(id);";
        return result;
    }

    /**
     * Writes every field except _id and lets SQLite assign the id primary key; on success that new
     * key is copied into _id, e.g. the first row in an empty table gets 1. AddNewRow reports
     * failure as -1, which leaves _id unchanged and returns false.
     */
    public boolean Insert(Context context)
    {
        boolean result = false;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_ID_FROM_SERVER,_idFromServer);
            contentValues.put(COLUMN_PROJECT_ID, _projectId);
            contentValues.put(COLUMN_SN, _sn);
            contentValues.put(COLUMN_TYPE_NAME, _typeName);

            long id = SQLite.Instance(context).AddNewRow(TABLE_NAME,contentValues);
            if(id != -1) {
                _id = id;
                result = true;
            }
        }catch (Exception ex)
        {
            Log.e("ControllerErrors",ex.getMessage());
            return false;
        }
        return  result;
    }

    /**
     * Updates the row whose local id equals _id, so it only affects a row that was inserted or
     * loaded first. Numeric fields holding -1 and a null serial number are left out of the update,
     * which keeps their stored values; a field still at its default 0 is written.
     */
    public boolean Save(Context context)
    {
        boolean result = false;
        try {
            ContentValues contentValues = new ContentValues();
            if(_idFromServer != -1)
                contentValues.put(COLUMN_ID_FROM_SERVER,_idFromServer);
            if(_projectId != -1)
                contentValues.put(COLUMN_PROJECT_ID, _projectId);
            if(_sn != null)
                contentValues.put(COLUMN_SN, _sn);
            if(COLUMN_TYPE_NAME != null)
                contentValues.put(COLUMN_TYPE_NAME, _typeName);
            result = SQLite.Instance(context).UpdateRow(_id,TABLE_NAME,contentValues);
        }
        catch (Exception ex)
        {
            return false;
        }
        return  result;
    }

    /**
     * Removes rows by server id, not by local id, so every local row sharing that server id goes;
     * returns true only when at least one row was deleted.
     */
    public boolean Delete(Context context)
    {
        boolean result = false;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if(database == null)
                return result;
            result = database.delete(TABLE_NAME, COLUMN_ID_FROM_SERVER+"=?",new String[]{String.valueOf(_idFromServer)}) > 0;
        }
        catch (Exception ex)
        {
            return result;
        }
        return  result;
    }


    /**
     * Returns false both when nothing matched and when the database is not open or the delete
     * throws.
     */
    public static boolean DeleteByProject(Context context,long projectId)
    {
        boolean result = false;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if(database == null)
                return result;
            result = database.delete(TABLE_NAME,  COLUMN_PROJECT_ID+"=?",new String[]{String.valueOf(projectId)}) > 0;
        }
        catch (Exception ex)
        {
            return result;
        }
        return  result;
    }

    /**
     * Reads all rows in table order; indexes 0 to 4 follow the column order from GetTableScript.
     * An exception stops reading and returns the rows gathered so far, and the finally block
     * closes the cursor in every case.
     */
    public static List<ControllerRow> GetAll(Context context)
    {
        List<ControllerRow> result = new ArrayList<ControllerRow>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if(database == null)
                return result;
            cursor = database.query(TABLE_NAME, null, null, null, null, null, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs and an empty list comes back.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                long idFromServer = cursor.getLong(1);
                long projectId = cursor.getLong(2);
                String sn = cursor.getString(3);
                String typeName = cursor.getString(4);
                result.add(new ControllerRow(id, idFromServer,projectId,sn,typeName));
                cursor.moveToNext();
            }
        }
        catch (Exception ex)
        {
            return result;
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }
        return  result;
    }

    /**
     * Same as the other overload but filtered by project; column 2 is not read because projectId
     * is already known from the argument.
     */
    public static List<ControllerRow> GetAll(Context context,long projectId)
    {
        List<ControllerRow> result = new ArrayList<ControllerRow>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if(database == null)
                return result;
            cursor = database.query(TABLE_NAME, null, COLUMN_PROJECT_ID+"=?", new String[]{Long.toString(projectId)}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                long idFromServer = cursor.getLong(1);
                String sn = cursor.getString(3);
                String typeName = cursor.getString(4);
                result.add(new ControllerRow(id, idFromServer,projectId,sn,typeName));
                cursor.moveToNext();
            }
        }
        catch (Exception ex)
        {
            return result;
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }
        return  result;
    }

    /**
     * Returns the first row whose id_from_server equals id, or null when none matches or reading
     * fails. ParseJson uses that null to choose between insert and update.
     */
    public static ControllerRow GetByIdFromServer(Context context,long id)
    {
        ControllerRow result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if(database == null)
                return result;
            cursor = database.query(TABLE_NAME, null,COLUMN_ID_FROM_SERVER+"=?",new String[]{Long.toString(id)},null,null,null);
            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                long idrow = cursor.getLong(0);
                long idFromServer = id;
                long projectId = cursor.getLong(2);
                String sn = cursor.getString(3);
                String typeName = cursor.getString(4);
                result = new ControllerRow(idrow, idFromServer,projectId,sn,typeName);
            }
        }
        catch (Exception ex)
        {
            return result;
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }
        return  result;
    }

    /**
     * Runs count(*) for one project, with projectId written straight into the SQL text; returns 0
     * when the database is not open or the query fails.
     */
    public static long CountProjectsControllersByProject(Context context,long projectId)
    {
        long result = 0;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if(database == null)
                return result;
            try (SQLiteStatement statement = database.compileStatement("select count(*) from controllers where "+COLUMN_PROJECT_ID+" = "+projectId)) {
                result = statement.simpleQueryForLong();
            }
        }
        catch (Exception ex)
        {
            return result;
        }
        return result;
    }

    /**
     * Empties the controllers table through SQLite.DeleteTableContent; errors are ignored, so
     * callers get no signal whether rows were removed.
     */
    public static void DeleteAll(Context context)
    {
        try {
            SQLite.Instance(context).DeleteTableContent(TABLE_NAME);
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Upserts one controller from server JSON keyed by its server id: an existing local row is
     * updated via Save, otherwise a new one is inserted. A missing key or wrong type throws a
     * JSONException, which is logged and turns into null. The row is returned whether or not
     * Insert or Save succeeded.
     */
    public static ControllerRow ParseJson(Context context,JSONObject json)
    {
        if (json == null)
            return  null;
        try
        {
            ControllerRow result = null;
            long idFromServer = json.getLong("id");

            // a missing project on the server side is stored as 0
            long projectId = "null".equals(json.getString("projectID")) ? 0 : json.getLong("projectID");
            String sn = json.getString("sn");
            String typeName = json.getString("typeName");

            // A hit means this controller was stored before; the found row carries its local _id,
            // which Save needs to target the right row.
            result = GetByIdFromServer(context,idFromServer);
            if(result == null)
            {
                result = new ControllerRow();
                result.SetIdFromServer(idFromServer);
                result.SetProjectId(projectId);
                result.SetSn(sn);
                result.SetTypeName(typeName);
                result.Insert(context);
            }
            else
            {
                result.SetIdFromServer(idFromServer);
                result.SetProjectId(projectId);
                result.SetSn(sn);
                result.SetTypeName(typeName);
                result.Save(context);
            }

            return result;
        }
        catch (Exception e)
        {
            Log.e("dddddddddddddd",e.getMessage());
            return null;
        }
    }
}
