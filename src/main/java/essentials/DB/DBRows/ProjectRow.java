/*
 * Maps one project record between a Java object, a local SQLCipher table and the server's JSON.
 * Callers create the table from GetTableScript. They then either build a row with defaults through
 * the Context constructor and Insert it, or load rows with GetAll or GetByIdFromServer, change
 * them through setters and Save them. ParseJson is the sync path: it looks a project up by its
 * server id, then inserts or updates it and marks it as saved on the server. Reads and counts are
 * scoped by the user id kept in shared preferences, and the default colors live in static fields
 * shared by every instance.
 */
package essentials.DB.DBRows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.lanvinix.smart.house.R;

import essentials.DB.SQLite;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Row model for the projects table. Reads use column positions, so the fields map to columns in
 * the order GetTableScript creates them.
 */
public class ProjectRow {
  public static final String TABLE_NAME = "projects";
  public static final String COLUMN_ID = "id";
  public static final String COLUMN_USER_ID = "user_id";
  public static final String COLUMN_ID_FROM_SERVER = "id_from_server";
  public static final String COLUMN_PROJECT_NAME = "project_name";
  public static final String COLUMN_BACKGROUND_COLOR = "background_color";
  public static final String COLUMN_EMPTY_CELL_COLOR = "empty_cell_color";
  public static final String COLUMN_NOTE = "note";
  public static final String COLUMN_ORDER_NUMBER = "order_number";
  public static final String COLUMN_SAVED_ON_SERVER = "saved_on_server";

  /**
   * Never assigned in this class, so it keeps Java's default of 0. Save writes that 0, because
   * Save only skips the value -1.
   */
  public static int DEFAULT_ID_FROM_SERVER;
  /**
   * Set by SetDefaultValues from app color resources. Because it is static, each call overwrites
   * the value all instances see, and it stays null until the first call.
   */
  public static String DEFAULT_BACKGROUND_COLOR;
  public static String DEFAULT_EMPTY_CELL_COLOR;

  /**
   * -1 is also the "leave unchanged" marker in Save. A row still holding this default never has
   * its order number updated by Save, though Insert writes -1 as is.
   */
  public static int DEFAULT_ORDER_NUMBER = -1;

  /**
   * Local primary key. It is 0 on a new object until Insert stores the id SQLite returned, and
   * Save uses it to choose the row to update.
   */
  private long _id;
  private long _userId;
  /**
   * Id the server assigned. Delete, GetByIdFromServer and ParseJson match rows on this column
   * rather than on _id.
   */
  private long _idFromServer;
  private String _projectName;
  private String _backgroundColor;
  private String _emptyCellColor;
  private String _note;
  private int _orderNumber;
  //Means that item is already saved on server
  private int _savedOnServer;
  //Here we gonna save when item was deleted
  private DateTime _dateDeleted;

  public long GetUserId() {
    return _userId;
  }

  public void SetUserId(long userId) {
    _userId = userId;
  }

  public long GetIdFromServer() {
    return _idFromServer;
  }

  public void SetIdFromServer(long idFromServer) {
    _idFromServer = idFromServer;
  }

  public String GetProjectName() {
    return _projectName;
  }

  public void SetProjectName(String projectName) {
    _projectName = projectName;
  }

  public String GetBackgroundColor() {
    return _backgroundColor;
  }

  public void SetBackgroundColor(String backgroundColor) {
    _backgroundColor = backgroundColor;
  }

  public String GetEmptyCellColor() {
    return _emptyCellColor;
  }

  public void SetEmptyCellColor(String emptyCellColor) {
    _emptyCellColor = emptyCellColor;
  }

  public String GetNote() {
    return _note;
  }

  public void SetNote(String note) {
    _note = note;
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

  public ProjectRow() {
  }

  /**
   * Fills the defaults from resources and preferences, for a project created on the device.
   */
  public ProjectRow(Context context) {
    SetDefaultValues(context);
  }

  public ProjectRow(long id, long userId, long idFromServer, String projectName, String backgroundColor, String emptyCellColor, String note, int orderNumber, int savedOnServer) {
    _id = id;
    _userId = userId;
    _idFromServer = idFromServer;
    _projectName = projectName;
    _backgroundColor = backgroundColor;
    _emptyCellColor = emptyCellColor;
    _note = note;
    _orderNumber = orderNumber;
    _savedOnServer = savedOnServer;
  }

  /**
   * Integer.toHexString prints the ARGB int without padding, so an opaque color 0xFF112233 becomes
   * "#ff112233", while an alpha below 0x10 gives fewer than eight digits. The user id comes from
   * shared preferences, so the project belongs to whoever is signed in when this runs.
   */
  public void SetDefaultValues(Context context) {
    DEFAULT_BACKGROUND_COLOR = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_grey_100));
    DEFAULT_EMPTY_CELL_COLOR = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_blue_grey_100));

    _backgroundColor = DEFAULT_BACKGROUND_COLOR;
    _emptyCellColor = DEFAULT_EMPTY_CELL_COLOR;
    _orderNumber = DEFAULT_ORDER_NUMBER;
    _userId = SharedPreferenceProperties.GetUserId(context);
    _idFromServer = DEFAULT_ID_FROM_SERVER;
  }

  /**
   * Returns two statements in one string: the create table, then an index on id, separated by a
   * newline. The column order fixes the cursor positions the readers use: id 0, user_id 1,
   * id_from_server 2, project_name 3, background_color 4, empty_cell_color 5, note 6, order_number
   * 7, saved_on_server 8.
   */
  public static String GetTableScript() {
    String script = "create table " + ProjectRow.TABLE_NAME + " (" +
        ProjectRow.COLUMN_ID + " integer primary key, " +
        ProjectRow.COLUMN_USER_ID + " integer, " +
        ProjectRow.COLUMN_ID_FROM_SERVER + " integer," +
        ProjectRow.COLUMN_PROJECT_NAME + " text," +
        ProjectRow.COLUMN_BACKGROUND_COLOR + " text," +
        ProjectRow.COLUMN_EMPTY_CELL_COLOR + " text," +
        ProjectRow.COLUMN_NOTE + " text," +
        ProjectRow.COLUMN_ORDER_NUMBER + " integer," +
        ProjectRow.COLUMN_SAVED_ON_SERVER + " integer);\n";

    script += "CREATE INDEX primaryIndex ON " + ProjectRow.TABLE_NAME + "(" + ProjectRow.COLUMN_ID + ");";

    return script;
  }

  /**
   * Writes every field except _id and lets SQLite assign the key; AddNewRow returning -1 counts as
   * failure. On success the new key goes into _id, so a later Save targets this row. Any exception
   * is logged under the ProjectErrors tag and reported as false.
   */
  public boolean Insert(Context context) {
    try {
      ContentValues values = new ContentValues();
      values.put(COLUMN_USER_ID, _userId);
      values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
      values.put(COLUMN_PROJECT_NAME, _projectName);
      values.put(COLUMN_BACKGROUND_COLOR, _backgroundColor);
      values.put(COLUMN_EMPTY_CELL_COLOR, _emptyCellColor);
      values.put(COLUMN_NOTE, _note);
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
      Log.e("ProjectErrors", String.valueOf(e.getMessage()));
      return false;
    }
  }

  /**
   * Updates the row whose local id is _id, writing only fields that are set. Null strings and -1
   * numbers are left out so the stored values stay; for example, an order number of -1 leaves
   * order_number as it was. user_id is never written here, saved_on_server always is, and any
   * exception gives false.
   */
  public boolean Save(Context context) {
    try {
      ContentValues values = new ContentValues();
      if (_idFromServer != -1) {
        values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
      }
      if (_projectName != null) {
        values.put(COLUMN_PROJECT_NAME, _projectName);
      }
      if (_backgroundColor != null) {
        values.put(COLUMN_BACKGROUND_COLOR, _backgroundColor);
      }
      if (_emptyCellColor != null) {
        values.put(COLUMN_EMPTY_CELL_COLOR, _emptyCellColor);
      }
      if (_note != null) {
        values.put(COLUMN_NOTE, _note);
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
        // Matches on id_from_server, not the local id, so every row sharing this server id is
        // removed. Returns true only if at least one row was deleted.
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
   * Returns only rows of the user id in shared preferences, sorted by order_number ascending. With
   * a null column list the cursor holds every column in create order, which is why fixed positions
   * work. The user id comes from preferences rather than column 1, which the where clause makes
   * equal. A missing database gives an empty list, and an exception gives the rows read before it.
   */
  public static List<ProjectRow> GetAll(Context context) {
    long currentUserId = SharedPreferenceProperties.GetUserId(context);
    List<ProjectRow> projectRows = new ArrayList<>();
    Cursor cursor = null;
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
      if (database == null) {
        return projectRows;
      }

      cursor = database.query(TABLE_NAME,
          null,
          COLUMN_USER_ID + "=?",
          new String[] {Long.toString(currentUserId)},
          null,
          null,
          ProjectRow.COLUMN_ORDER_NUMBER);

      // On an empty cursor moveToFirst leaves it after the last row, so the loop body never runs.
      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        long id = cursor.getLong(0);
        long userId = currentUserId;
        long idFromServer = cursor.getLong(2);
        String projectName = cursor.getString(3);
        String backgroundColor = cursor.getString(4);
        String emptyCellColor = cursor.getString(5);
        String note = cursor.getString(6);
        int orderNumber = cursor.getInt(7);
        int savedOnServer = cursor.getInt(8);

        projectRows.add(new ProjectRow(
            id,
            userId,
            idFromServer,
            projectName,
            backgroundColor,
            emptyCellColor,
            note,
            orderNumber,
            savedOnServer));
      }
    }
    catch (Exception e) {
      //We can do additional logging here
    }
    finally {
      // Closes the cursor on both normal and exception exits.
      if (cursor != null) {
        cursor.close();
      }
    }

    return projectRows;
  }

  /**
   * Returns the first row whose id_from_server matches, or null if the database is missing,
   * nothing matches or the query throws. The loop returns on its first pass, and the finally block
   * still closes the cursor after that return.
   */
  public static ProjectRow GetByIdFromServer(Context context, long idFromServer) {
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
          null);

      for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
        long id = cursor.getLong(0);
        long userId = cursor.getLong(1);
        String projectName = cursor.getString(3);
        String backgroundColor = cursor.getString(4);
        String emptyCellColor = cursor.getString(5);
        String note = cursor.getString(6);
        int orderNumber = cursor.getInt(7);
        int savedOnServer = cursor.getInt(8);

        return new ProjectRow(
            id,
            userId,
            idFromServer,
            projectName,
            backgroundColor,
            emptyCellColor,
            note,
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
   * Clears the whole table for all users; failures are swallowed.
   */
  public static void DeleteAll(Context context) {
    try {
      SQLite.Instance(context).DeleteTableContent(TABLE_NAME);
    } catch (Exception e) {
      //We can do additional logging here
    }
  }

  /**
   * Counts rows of every user, unlike CountUserProjects, and returns 0 when the count throws.
   */
  public static long CountAll(Context context) {
    try {
      return SQLite.Instance(context).CountTableContent(TABLE_NAME);
    } catch (Exception e) {
      //We can do additional logging here
    }

    return 0L;
  }

  //Count amount of user projects
  public static long CountUserProjects(Context context) {
    try {
      SQLiteDatabase database = SQLite.Instance(context).GetDatabase();

      if (database == null) {
        return 0L;
      }

      // The current user id is concatenated into the SQL as a number. Try-with-resources closes
      // the compiled statement once the single count is read, and a missing database or any
      // exception yields 0.
      try (SQLiteStatement sqLiteStatement = database.compileStatement(
          "select count(*) from " + TABLE_NAME + " where " + COLUMN_USER_ID + " = " + SharedPreferenceProperties.GetUserId(context))) {
        return sqLiteStatement.simpleQueryForLong();
      }
    } catch (Exception e) {
      //We can do additional logging here
    }

    return 0L;
  }



  /**
   * Turns a server project object into a stored row. A null object, or a missing key or wrong type
   * that throws and is caught, gives null. The note text "null" is stored as an empty string. If a
   * row with the same server id exists, it keeps its local _id and is updated through Save;
   * otherwise a new row is inserted. Either way saved_on_server becomes 1, and the row is returned
   * whatever Insert or Save reported.
   */
  public static ProjectRow ParseJson(Context context, JSONObject jsonObject) {
    try {
      if (jsonObject != null) {
        long idFromServer = jsonObject.getLong("id");
        long userId = jsonObject.getLong("userID");
        String projectName = jsonObject.getString("projectName");
        String backgroundColor = jsonObject.getString("backgroundColor");
        String emptyCellColor = jsonObject.getString("emptyCellColor");
        String note = "null".equals(jsonObject.getString("note")) ? "" : jsonObject.getString("note");
        int orderNumber = jsonObject.getInt("orderNumber");

        ProjectRow projectRow = GetByIdFromServer(context, idFromServer);
        if (projectRow == null) {

          projectRow = new ProjectRow();

          projectRow.SetIdFromServer(idFromServer);
          projectRow.SetUserId(userId);
          projectRow.SetProjectName(projectName);
          projectRow.SetBackgroundColor(backgroundColor);
          projectRow.SetEmptyCellColor(emptyCellColor);
          projectRow.SetNote(note);
          projectRow.SetOrderNumber(orderNumber);
          projectRow.SetSavedOnServer(1);

          projectRow.Insert(context);
        } else {

          projectRow.SetIdFromServer(idFromServer);
          projectRow.SetUserId(userId);
          projectRow.SetProjectName(projectName);
          projectRow.SetBackgroundColor(backgroundColor);
          projectRow.SetEmptyCellColor(emptyCellColor);
          projectRow.SetNote(note);
          projectRow.SetOrderNumber(orderNumber);
          projectRow.SetSavedOnServer(1);

          projectRow.Save(context);
        }

        return projectRow;
      }
    } catch (Exception ignore) {}

    return null;
  }
}
