/*
 * Maps one tab record, which belongs to a project through project_id, between a Java object, a
 * local SQLCipher table and the server's JSON. Rows are inserted or loaded, changed through
 * setters and written back with Save, which targets the local id set by Insert or by a reader.
 * ParseJson looks a tab up by its server id, then inserts or updates it and marks it as saved on
 * the server. Per project reads, deletes and counts filter on project_id, and CountProjectsTabs
 * takes the project id from shared preferences.
 */
package essentials.DB.DBRows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import essentials.DB.SQLite;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Row model for the tabs table, one row per tab of a project. Reads use column positions fixed by
 * GetTableScript.
 */
public class TabRow {
  public static final String TABLE_NAME = "tabs";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_ID_FROM_SERVER = "id_from_server";
  public static final String COLUMN_PROJECT_ID = "project_id";
  public static final String COLUMN_TAB_NAME = "tab_name";
  public static final String COLUMN_ORDER_NUMBER = "order_number";
  public static final String COLUMN_SAVED_ON_SERVER = "saved_on_server";

  /**
   * Local primary key, 0 until Insert stores the id SQLite returned; Save updates the row with
   * this id.
   */
  private long _id;
  private long _idFromServer;
  /**
   * The filter for the per project queries, deletes and counts.
   */
  private long _projectId;
  private String _tabName;
  private int _orderNumber;
  //Means that item is already saved on server
  private int _savedOnServer;
  //Here we gonna save when item was deleted
  private DateTime _dateDeleted;

  public long GetProjectId() {
    return _projectId;
  }

  public void SetProjectId(long projectId) {
    _projectId = projectId;
  }

  public String GetTabName() {
    return _tabName;
  }

  public void SetTabName(String tabName) {
    _tabName = tabName;
  }

  public long GetIdFromServer() {
    return _idFromServer;
  }

  public void SetIdFromServer(long idFromServer) {
    _idFromServer = idFromServer;
  }

  public int GetOrderNumber() {
    return _orderNumber;
  }

  public void SetOrderNumber(int orderNumber) {
    _orderNumber = orderNumber;
  }

  public int GetSavedOnServer() {
    return _savedOnServer;
  }

  public void SetSavedOnServer(int savedOnServer) {
    _savedOnServer = savedOnServer;
  }

  public DateTime GetDateDeleted() {
    return _dateDeleted;
  }

  public void SetDateDeleted(DateTime dateDeleted) {
    _dateDeleted = dateDeleted;
  }

  /**
   * Leaves all fields at 0 or null; ParseJson fills them through setters.
   */
  public TabRow() {

  }

  public TabRow(long id, long idFromServer, long projectId, String tabName, int orderNumber, int savedOnServer) {
    _id = id;
    _idFromServer = idFromServer;
    _projectId = projectId;
    _tabName = tabName;
    _orderNumber = orderNumber;
    _savedOnServer = savedOnServer;
  }

  /**
   * The column order fixes the cursor positions the readers use: id 0, id_from_server 1,
   * project_id 2, tab_name 3, order_number 4, saved_on_server 5.
   */
  public static String GetTableScript() {
    String script = "create table " + TabRow.TABLE_NAME + " (" +
        TabRow.COLUMN_ID + " integer primary key, " +
        TabRow.COLUMN_ID_FROM_SERVER + " integer," +
        TabRow.COLUMN_PROJECT_ID + " integer," +
        TabRow.COLUMN_TAB_NAME + " text," +
        TabRow.COLUMN_ORDER_NUMBER + " integer," +
        TabRow.COLUMN_SAVED_ON_SERVER + " integer);\n";

    script += "CREATE INDEX primaryIndex ON " + TabRow.TABLE_NAME + "(" + TabRow.COLUMN_ID + ");";

    return script;
  }

  /**
   * Writes every field but _id. A -1 from AddNewRow means failure, and success stores the new key
   * in _id. Exceptions are logged under the TabsErrors tag and give false.
   */
  public boolean Insert(Context context) {
    try {
      ContentValues values = new ContentValues();
      values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
      values.put(COLUMN_PROJECT_ID, _projectId);
      values.put(COLUMN_TAB_NAME, _tabName);
      values.put(COLUMN_ORDER_NUMBER, _orderNumber);
      values.put(COLUMN_SAVED_ON_SERVER, _savedOnServer);

      long insertedId = SQLite.Instance(context).AddNewRow(TABLE_NAME, values);

      if (insertedId != -1) {
        _id = insertedId;
        return true;
      }

      return false;
    }
    catch (Exception e) {
      Log.e("TabsErrors", e.getMessage());
      return false;
    }
  }

  /**
   * Partial update by _id. A -1 in idFromServer, projectId or orderNumber, or a null name, is left
   * out so the stored value stays, while saved_on_server is always written. Exceptions give false.
   */
  public boolean Save(Context context) {
    try {
      ContentValues values = new ContentValues();
      if (_idFromServer != -1) {
        values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
      }
      if (_projectId != -1) {
        values.put(COLUMN_PROJECT_ID, _projectId);
      }
      if (_tabName != null) {
        values.put(COLUMN_TAB_NAME, _tabName);
      }
      if (_orderNumber != -1) {
        values.put(COLUMN_ORDER_NUMBER, _orderNumber);
      }
      values.put(COLUMN_SAVED_ON_SERVER, _savedOnServer);

      return SQLite.Instance(context).UpdateRow(_id, TABLE_NAME, values);
    } catch (Exception e) {
      return false;
    }
  }

  public boolean Delete(Context context) {
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();

      if (database != null) {
        // Removes every row with this server id, not only the one with this _id. Returns true only
        // if one or more rows were deleted.
        int rowDeleted = database.delete(TABLE_NAME, COLUMN_ID_FROM_SERVER + "=?",
            new String[]{String.valueOf(_idFromServer)});

        return rowDeleted > 0;
      }

      return false;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Removes all tabs of the given project. It returns false both when no tab matched and when the
   * database is missing or the delete throws.
   */
  public static boolean DeleteByProject(Context context, long projectId) {
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();

      if (database != null) {
        int rowDeleted = database.delete(TABLE_NAME, COLUMN_PROJECT_ID + "=?",
            new String[]{String.valueOf(projectId)});

        return rowDeleted > 0;
      }

      return false;
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the tabs of one project in ascending order_number. The project id comes from the
   * parameter, which the where clause makes equal to column 2, so that column is not read. An
   * empty cursor skips the loop, a missing database gives an empty list, and an exception gives
   * the rows read before it. The cursor is closed in finally.
   */
  public static List<TabRow> GetAllByProject(Context context, long projectId) {
    List<TabRow> tabRows = new ArrayList<>();
    Cursor cursor = null;
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
      if (database == null) {
        return tabRows;
      }

      cursor = database.query(TABLE_NAME,
          null,
          COLUMN_PROJECT_ID + "=?",
          new String[] {Long.toString(projectId)},
          null,
          null,
          TabRow.COLUMN_ORDER_NUMBER);

      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        long id = cursor.getLong(0);
        long idFromServer = cursor.getLong(1);
        String tabName = cursor.getString(3);
        int orderNumber = cursor.getInt(4);
        int savedOnServer = cursor.getInt(5);

        tabRows.add(new TabRow(
            id,
            idFromServer,
            projectId,
            tabName,
            orderNumber,
            savedOnServer));
      }
    }
    catch (Exception e) {
      //We can do additional logging here
    }
    finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return tabRows;
  }

  /**
   * Returns the first tab with this server id, the one with the lowest order_number when several
   * match. It returns null if none matches, the database is missing or the query throws.
   */
  public static TabRow GetByIdFromServer(Context context, long idFromServer) {
    Cursor cursor = null;
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
      if (database == null) {
        return null;
      }

      cursor = database.query(TABLE_NAME,
          null,
          COLUMN_ID_FROM_SERVER + "=?",
          new String[] {Long.toString(idFromServer)},
          null,
          null,
          TabRow.COLUMN_ORDER_NUMBER);

      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        long id = cursor.getLong(0);
        long projectId = cursor.getLong(2);
        String tabName = cursor.getString(3);
        int orderNumber = cursor.getInt(4);
        int savedOnServer = cursor.getInt(5);

        return new TabRow(
            id,
            idFromServer,
            projectId,
            tabName,
            orderNumber,
            savedOnServer);
      }
    }
    catch (Exception e) {
      //We can do additional logging here
    }
    finally {
      // make sure to close the cursor
      if (cursor != null) {
        cursor.close();
      }
    }

    return null;
  }

  /**
   * Clears the tabs of every project; failures are swallowed.
   */
  public static void DeleteAll(Context context) {
    try {
      SQLite.Instance(context).DeleteTableContent(TABLE_NAME);
    } catch (Exception e) {
      //We can do additional logging here
    }
  }

  //Count amount of active project tabs
  public static long CountProjectsTabs(Context context) {
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();

      if (database == null) {
        return 0L;
      }

      // Counts tabs of the project that shared preferences hold as active, with its id
      // concatenated into the SQL. Returns 0 when the database is missing or the count throws.
      try (SQLiteStatement sqLiteStatement = database.compileStatement(
          "select count(*) from " + TABLE_NAME + " where " + COLUMN_PROJECT_ID + " = " + SharedPreferenceProperties.GetActiveProjectId(context))) {
        return sqLiteStatement.simpleQueryForLong();
      }
    } catch (Exception e) {
      //We can do additional logging here
    }

    return 0L;
  }

  //Count amount of project tabs
  public static long CountProjectsTabsByProject(Context context, long projectId) {
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();

      if (database == null) {
        return 0L;
      }

      // Same count for an explicit project id; 0 on a missing database or any exception.
      try (SQLiteStatement sqLiteStatement = database.compileStatement(
          "select count(*) from " + TABLE_NAME + " where " + COLUMN_PROJECT_ID + " = " + projectId)) {
        return sqLiteStatement.simpleQueryForLong();
      }
    } catch (Exception e) {
      //We can do additional logging here
    }

    return 0L;
  }

  /**
   * Reads id, projectId, tabName and orderNumber; a null object or any missing key gives null. An
   * existing tab with that server id keeps its local _id and is updated through Save; otherwise a
   * new tab is inserted. Both paths set saved_on_server to 1, and the row is returned whatever the
   * write reported.
   */
  public static TabRow ParseJson(Context context, JSONObject jsonObject) {
    try {
      if (jsonObject != null) {
        long idFromServer = jsonObject.getLong("id");
        long projectId = jsonObject.getLong("projectId");
        String tabName = jsonObject.getString("tabName");
        int orderNumber = jsonObject.getInt("orderNumber");

        TabRow tabRow = GetByIdFromServer(context, idFromServer);
        if (tabRow == null) {

          tabRow = new TabRow();

          tabRow.SetIdFromServer(idFromServer);
          tabRow.SetProjectId(projectId);
          tabRow.SetTabName(tabName);
          tabRow.SetOrderNumber(orderNumber);
          tabRow.SetSavedOnServer(1);

          tabRow.Insert(context);
        } else {

          tabRow.SetIdFromServer(idFromServer);
          tabRow.SetProjectId(projectId);
          tabRow.SetTabName(tabName);
          tabRow.SetOrderNumber(orderNumber);
          tabRow.SetSavedOnServer(1);

          tabRow.Save(context);
        }

        return tabRow;
      }
    } catch (Exception ignore) {}

    return null;
  }
}
