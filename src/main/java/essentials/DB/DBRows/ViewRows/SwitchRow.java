/*
 * Maps a switch widget to one row of the local "switches" table and to the JSON exchanged with a
 * server. A row is filled in one of three ways: from defaults by SetDefaultValues, from a table
 * row by one of the four query readers, or from server JSON by ParseJson, which looks up an
 * existing row by parent id and inserts a new one only when none exists. Insert adds a fresh row
 * and records the generated id. Save then updates that row by id, marks it unsynced and can start
 * an asynchronous upload, after which SavedSuccessfully flags the row as synced. The readers rely
 * on the fixed column positions laid down in GetTableScript, and most failures are turned into
 * false, 0, null or an empty list instead of being thrown.
 */
package essentials.DB.DBRows.ViewRows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;

import com.lanvinix.smart.house.R;

import essentials.DB.SQLite;
import essentials.Enums.WidgetTypeEnum;
import essentials.HttpMethtods.SaveWidgetAndValues.SaveUserWidgetAsync;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONObject;

/**
 * Holds the switch-specific state (the on/off value and four on/off colours) on top of widget
 * fields inherited from BaseWidgetRow, such as the ids, name, text and background colours, tab and
 * grid position.
 */
public class SwitchRow extends BaseWidgetRow
{
    /**
     * Switch state, stored in the real column on_off and read back as a float.
     */
    private float _onOff;

    public float GetOnOff() { return  _onOff; }
    public void SetOnOff(float onOff) { _onOff = onOff; }

    /**
     * Colours set by SetDefaultValues are "#" plus hex ARGB; colours from the server or the
     * database are kept exactly as received.
     */
    private String _lineColorOn;

    public String GetLineColorOn() {return _lineColorOn; }
    public void SetLineColorOn(String lineColorOn) { _lineColorOn = lineColorOn; }

    private  String _lineColorOff;

    public String GetLineColorOff() {return _lineColorOff; }
    public void SetLineColorOff(String lineColorOff) { _lineColorOff = lineColorOff; }

    private  String _circleColorOn;

    public String GetCircleColorOn() {return _circleColorOn; }
    public void SetCircleColorOn(String circleColorOn) { _circleColorOn = circleColorOn; }

    private  String _circleColorOff;

    public String GetCircleColorOff() {return _circleColorOff; }
    public void SetCircleColorOff(String circleColorOff) { _circleColorOff = circleColorOff; }

    public static final String TABLE_NAME = "switches";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_ID_FROM_SERVER = "id_from_server";
    public static final String COLUMN_ID_PARENT = "id_parent";
    public static final String COLUMN_CONTROLLER_ID = "controller_id";
    public static final String COLUMN_PORT = "port";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NAME_TEXT_SIZE = "name_text_size";
    public static final String COLUMN_TEXT_COLOR = "text_color";
    public static final String COLUMN_LINE_COLOR_ON = "line_color_on";
    public static final String COLUMN_LINE_COLOR_OFF = "line_color_off";
    public static final String COLUMN_CIRCLE_COLOR_ON = "circle_color_on";
    public static final String COLUMN_CIRCLE_COLOR_OFF = "circle_color_off";
    public static final String COLUMN_BACKGROUND_COLOR = "background_color";
    public static final String COLUMN_TAB_ID = "tab_id";
    public static final String COLUMN_X = "x";
    public static final String COLUMN_Y = "y";
    public static final String COLUMN_SPAN_X = "span_x";
    public static final String COLUMN_SPAN_Y = "span_y";
    public static final String COLUMN_VISIBLE = "visible";
    public static final String COLUMN_SAVED_ON_SERVER =  "saved_on_server";
    public static final String COLUMN_ON_OFF = "on_off";

    /**
     * Defaults applied by SetDefaultValues; these are mutable statics, so changing one affects
     * every switch given defaults afterwards.
     */
    public static int DEFAULT_VISIBLE = 1;
    public static int DEFAULT_ROW_SPAN = 2;
    public static int DEFAULT_COLUMN_SPAN = 4;
    public static int DEFAULT_SAVED_ON_SERVER = 0;
    public static float DEFAULT_NAME_TEXT_SIZE = 13f;
    /**
     * The colour defaults start as null and are filled only when SetDefaultValues runs, because
     * resolving a colour resource needs a Context; reading them before that gives null.
     */
    public static String DEFAULT_TEXT_COLOR;
    public static String DEFAULT_LINE_COLOR_ON;
    public static String DEFAULT_LINE_COLOR_OFF;
    public static String DEFAULT_CIRCLE_COLOR_ON;
    public static String DEFAULT_CIRCLE_COLOR_OFF;
    public static String DEFAULT_BACKGROUND_COLOR;

    /**
     * Tags the instance as a Switch widget; SetDefaultValues reads this type to name a new switch.
     */
    public SwitchRow()
    {
        _widgetType = WidgetTypeEnum.Switch;
    }

    /**
     * Builds a row from stored values, as the database readers do; spanX goes to the row span and
     * spanY to the column span, matching how Insert and Save write span_x and span_y back.
     */
    public SwitchRow(
            long id,
            long idFromServer,
            long idParent,
            long controllerId,
            String name,
            int port,
            float nameTextSize,
            float onOff,
            String textColor,
            String lineColorOn,
            String lineColorOff,
            String circleColorOn,
            String circleColorOff,
            String backgroundColor,
            int tabId,
            int x,
            int y,
            int spanX,
            int spanY,
            int visible,
            int savedOnServer)
    {
        // Runs the no-argument constructor first so the widget type is set before the fields are
        // filled.
        this();
        this._id = id;
        this._idFromServer = idFromServer;
        this._idParent = idParent;
        this._controllerId = controllerId;
        this._name = name;
        this._port = port;
        this._nameTextSize = nameTextSize;
        this._onOff = onOff;
        this._textColor = textColor;
        this._lineColorOn = lineColorOn;
        this._lineColorOff = lineColorOff;
        this._circleColorOn = circleColorOn;
        this._circleColorOff = circleColorOff;
        this._backgroundColor = backgroundColor;
        this._tabId = tabId;
        this._x = x;
        this._y = y;
        this._rowSpan = spanX;
        this._columnSpan = spanY;
        this._visible = visible;
        this._savedOnServer = savedOnServer;
    }

    @Override
    public void SetDefaultValues(Context context)
    {
        // Each default is the resolved ARGB int written in lower-case hex after "#"; for example,
        // an opaque colour 0xFF112233 becomes "#ff112233". toHexString drops leading zeros, so a
        // colour with alpha below 0x10 yields fewer than eight digits.
        DEFAULT_TEXT_COLOR = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_white_1000));
        DEFAULT_LINE_COLOR_ON = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_teal_300));
        DEFAULT_LINE_COLOR_OFF = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_grey_400));
        DEFAULT_CIRCLE_COLOR_ON = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_teal_500));
        DEFAULT_CIRCLE_COLOR_OFF = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_grey_600));
        DEFAULT_BACKGROUND_COLOR = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        // Overwrites the instance fields, so calling this on a loaded row discards its stored
        // name, text size, colours, visibility, sync flag and spans; ids, port, tab, position and
        // on/off value are left untouched.
        _name = _widgetType.GetName();
        _nameTextSize = DEFAULT_NAME_TEXT_SIZE;
        _textColor = DEFAULT_TEXT_COLOR;
        _lineColorOn = DEFAULT_LINE_COLOR_ON;
        _lineColorOff = DEFAULT_LINE_COLOR_OFF;
        _circleColorOn = DEFAULT_CIRCLE_COLOR_ON;
        _circleColorOff = DEFAULT_CIRCLE_COLOR_OFF;
        _backgroundColor = DEFAULT_BACKGROUND_COLOR;
        _visible = DEFAULT_VISIBLE;
        _savedOnServer = DEFAULT_SAVED_ON_SERVER;
        _rowSpan = DEFAULT_ROW_SPAN;
        _columnSpan = DEFAULT_COLUMN_SPAN;
    }

    /**
     * The column order here fixes the cursor indexes used by the readers: id is 0, port 4, name 5,
     * on_off 7, tab_id 14 and saved_on_server 20, which differs from the order in which the column
     * constants are declared.
     */
    public static String GetTableScript()
    {
        // Returns two statements separated by ";\n": the table itself and an index on id.
        return
                "create table " + TABLE_NAME + " (" + COLUMN_ID + " integer primary key, " + COLUMN_ID_FROM_SERVER + " integer," + COLUMN_ID_PARENT + " integer," + COLUMN_CONTROLLER_ID + " integer," + COLUMN_PORT + " integer," + COLUMN_NAME + " text," + COLUMN_NAME_TEXT_SIZE + " real," + COLUMN_ON_OFF + " real," +
                        COLUMN_TEXT_COLOR + " text," + COLUMN_LINE_COLOR_ON + " text," + COLUMN_LINE_COLOR_OFF + " text," + COLUMN_CIRCLE_COLOR_ON + " text," + COLUMN_CIRCLE_COLOR_OFF + " text," + COLUMN_BACKGROUND_COLOR + " text," +
                        COLUMN_TAB_ID + " integer," + COLUMN_X + " integer," + COLUMN_Y + " integer," + COLUMN_SPAN_X + " integer," + COLUMN_SPAN_Y + " integer," + COLUMN_VISIBLE + " integer," + COLUMN_SAVED_ON_SERVER + " integer);\n" +
                "CREATE INDEX primaryIndex ON " + TABLE_NAME + "(id);";
    }

    /**
     * Writes the fields without checking them, so nulls and -1 values go in as they are. It leaves
     * out the id column so the database assigns it; on success the generated id is stored in _id,
     * which Save and SavedSuccessfully later use to find the row.
     */
    @Override
    public boolean Insert(Context context)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
            values.put(COLUMN_ID_PARENT, _idParent);
            values.put(COLUMN_CONTROLLER_ID, _controllerId);
            values.put(COLUMN_PORT, _port);
            values.put(COLUMN_NAME, _name);
            values.put(COLUMN_NAME_TEXT_SIZE, _nameTextSize);
            values.put(COLUMN_ON_OFF, _onOff);
            values.put(COLUMN_TEXT_COLOR, _textColor);
            values.put(COLUMN_LINE_COLOR_ON, _lineColorOn);
            values.put(COLUMN_LINE_COLOR_OFF, _lineColorOff);
            values.put(COLUMN_CIRCLE_COLOR_ON, _circleColorOn);
            values.put(COLUMN_CIRCLE_COLOR_OFF, _circleColorOff);
            values.put(COLUMN_BACKGROUND_COLOR, _backgroundColor);
            values.put(COLUMN_TAB_ID, _tabId);
            values.put(COLUMN_X, _x);
            values.put(COLUMN_Y, _y);
            values.put(COLUMN_SPAN_X, _rowSpan);
            values.put(COLUMN_SPAN_Y, _columnSpan);
            values.put(COLUMN_VISIBLE, _savedOnServer);
            values.put(COLUMN_SAVED_ON_SERVER, _savedOnServer);

            // A result of -1 is treated as a failed insert; _id is then left unchanged and false
            // is returned, as it is when any exception is thrown.
            long id = SQLite.Instance(context).AddNewRow(TABLE_NAME, values);
            if (id != -1)
            {
                this._id = id;
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    /**
     * Updates the row whose id is _id, writing only fields that do not hold their unset marker, so
     * null strings and -1 numbers keep whatever the column already holds. For example, a switch
     * with _name null and _port 5 updates the port but keeps the stored name.
     */
    @Override
    public boolean Save(Context context, boolean sync2Server)
    {
        try
        {
            ContentValues values = new ContentValues();
            // -1 marks a numeric field as unset, so a real value of -1 can never be written
            // through Save.
            if (_idFromServer != -1)
            {
                values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
            }
            if (_idParent != -1)
            {
                values.put(COLUMN_ID_PARENT, _idParent);
            }
            if (_controllerId != -1)
            {
                values.put(COLUMN_CONTROLLER_ID, _controllerId);
            }
            if (_name != null)
            {
                values.put(COLUMN_NAME, _name);
            }
            if (_port != -1)
            {
                values.put(COLUMN_PORT, _port);
            }
            if (_nameTextSize != -1)
            {
                values.put(COLUMN_NAME_TEXT_SIZE, _nameTextSize);
            }
            if (_textColor != null)
            {
                values.put(COLUMN_TEXT_COLOR, _textColor);
            }
            if (_lineColorOn != null)
            {
                values.put(COLUMN_LINE_COLOR_ON, _lineColorOn);
            }
            if (_lineColorOff != null)
            {
                values.put(COLUMN_LINE_COLOR_OFF, _lineColorOff);
            }
            if (_circleColorOn != null)
            {
                values.put(COLUMN_CIRCLE_COLOR_ON, _circleColorOn);
            }
            if (_circleColorOff != null)
            {
                values.put(COLUMN_CIRCLE_COLOR_OFF, _circleColorOff);
            }
            if (_backgroundColor != null)
            {
                values.put(COLUMN_BACKGROUND_COLOR, _backgroundColor);
            }

            // Tab, position, spans, visibility and the on/off value have no unset marker and are
            // always written.
            values.put(COLUMN_TAB_ID, _tabId);
            values.put(COLUMN_X, _x);
            values.put(COLUMN_Y, _y);
            values.put(COLUMN_SPAN_X, _rowSpan);
            values.put(COLUMN_SPAN_Y, _columnSpan);
            values.put(COLUMN_VISIBLE, _visible);
            // Every local save marks the row as not yet on the server; SavedSuccessfully sets it
            // back to 1 once an upload reports success.
            values.put(COLUMN_SAVED_ON_SERVER, 0);
            values.put(COLUMN_ON_OFF, _onOff);

            return SQLite.Instance(context).UpdateRow(_id, TABLE_NAME, values);
        }
        catch (Exception e)
        {
            return false;
        }
        finally
        {
            // This runs in finally, so the upload starts whether the local update succeeded,
            // failed or threw, and it starts before the method's result reaches the caller.
            if (sync2Server)
            {
                // The upload task receives this instance rather than a copy re-read from the
                // table, so it works on the in-memory values.
                new SaveUserWidgetAsync(context).execute(this);
            }
        }
    }

    /**
     * Only sets saved_on_server to 1 for the row with this _id; returns false if the update fails
     * or throws.
     */
    @Override
    public boolean SavedSuccessfully(Context context)
    {
        try
        {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SAVED_ON_SERVER, 1);
            return SQLite.Instance(context).UpdateRow(_id, TABLE_NAME, values);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Returns every switch on the given tab in the order the database yields them. An unavailable
     * database or no matches give an empty list, an exception mid-read gives the rows read so far,
     * and the cursor is closed in each case.
     */
    public static List<SwitchRow> GetByTabId(Context context, long tabId)
    {
        Cursor cursor = null;
        List<SwitchRow> result = new ArrayList<SwitchRow>();
        try
        {
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db == null)
            {
                return result;
            }
            // tabId is passed as a bound argument rather than concatenated into the selection.
            cursor = db.query(TABLE_NAME, null, COLUMN_TAB_ID + "=?", new String[]{Long.toString(tabId)}, null, null, null);
            // On an empty result the cursor is already after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                // Column indexes follow the column order in GetTableScript, so adding, removing or
                // reordering a column there means updating every index in the four readers.
                long id = cursor.getLong(0);
                long idFromServer = cursor.getLong(1);
                long idParent = cursor.getLong(2);
                long controllerId = cursor.getLong(3);
                int port = cursor.getInt(4);
                String name = cursor.getString(5);
                float nameTextSize = cursor.getFloat(6);
                float onOff = cursor.getFloat(7);
                String textColor = cursor.getString(8);
                String lineColorOn = cursor.getString(9);
                String lineColorOff = cursor.getString(10);
                String circleColorOn = cursor.getString(11);
                String circleColorOff = cursor.getString(12);
                String backgroundColor = cursor.getString(13);
                int _tabId = cursor.getInt(14);
                int x = cursor.getInt(15);
                int y = cursor.getInt(16);
                int spanX = cursor.getInt(17);
                int spanY = cursor.getInt(18);
                int visible = cursor.getInt(19);
                int savedOnServer = cursor.getInt(20);

                SwitchRow widget = new SwitchRow(
                        id,
                        idFromServer,
                        idParent,
                        controllerId,
                        name,
                        port,
                        nameTextSize,
                        onOff,
                        textColor,
                        lineColorOn,
                        lineColorOff,
                        circleColorOn,
                        circleColorOff,
                        backgroundColor,
                        _tabId,
                        x,
                        y,
                        spanX,
                        spanY,
                        visible,
                        savedOnServer);
                result.add(widget);
                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same reader as GetByTabId but filtered by controller; column 3 is not read because every
     * matching row holds the requested controller id, which is passed to the constructor instead.
     */
    public static List<SwitchRow> GetByControllerId(Context context, long controllerId)
    {
        Cursor cursor = null;
        List<SwitchRow> result = new ArrayList<SwitchRow>();
        try
        {
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db == null)
            {
                return result;
            }
            cursor = db.query(TABLE_NAME, null, COLUMN_CONTROLLER_ID + "=?", new String[]{Long.toString(controllerId)}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                long id = cursor.getLong(0);
                long idFromServer = cursor.getLong(1);
                long idParent = cursor.getLong(2);
                int port = cursor.getInt(4);
                String name = cursor.getString(5);
                float nameTextSize = cursor.getFloat(6);
                float onOff = cursor.getFloat(7);
                String textColor = cursor.getString(8);
                String lineColorOn = cursor.getString(9);
                String lineColorOff = cursor.getString(10);
                String circleColorOn = cursor.getString(11);
                String circleColorOff = cursor.getString(12);
                String backgroundColor = cursor.getString(13);
                int tabId = cursor.getInt(14);
                int x = cursor.getInt(15);
                int y = cursor.getInt(16);
                int spanX = cursor.getInt(17);
                int spanY = cursor.getInt(18);
                int visible = cursor.getInt(19);
                int savedOnServer = cursor.getInt(20);

                SwitchRow widget = new SwitchRow(
                        id,
                        idFromServer,
                        idParent,
                        controllerId,
                        name,
                        port,
                        nameTextSize,
                        onOff,
                        textColor,
                        lineColorOn,
                        lineColorOff,
                        circleColorOn,
                        circleColorOff,
                        backgroundColor,
                        tabId,
                        x,
                        y,
                        spanX,
                        spanY,
                        visible,
                        savedOnServer);
                result.add(widget);
                cursor.moveToNext();
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first row whose server id matches, or null when none matches or the read fails;
     * column 1 is skipped because it equals the argument.
     */
    public static SwitchRow GetByIdFromServer(Context context, long idFromServer)
    {
        Cursor cursor = null;
        SwitchRow result = null;
        try
        {
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db == null)
            {
                return result;
            }
            cursor = db.query(TABLE_NAME, null, COLUMN_ID_FROM_SERVER + "=?", new String[]{Long.toString(idFromServer)}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                long id = cursor.getLong(0);
                long idParent = cursor.getLong(2);
                long controllerId = cursor.getLong(3);
                int port = cursor.getInt(4);
                String name = cursor.getString(5);
                float nameTextSize = cursor.getFloat(6);
                float onOff = cursor.getFloat(7);
                String textColor = cursor.getString(8);
                String lineColorOn = cursor.getString(9);
                String lineColorOff = cursor.getString(10);
                String circleColorOn = cursor.getString(11);
                String circleColorOff = cursor.getString(12);
                String backgroundColor = cursor.getString(13);
                int tabId = cursor.getInt(14);
                int x = cursor.getInt(15);
                int y = cursor.getInt(16);
                int spanX = cursor.getInt(17);
                int spanY = cursor.getInt(18);
                int visible = cursor.getInt(19);
                int savedOnServer = cursor.getInt(20);

                result = new SwitchRow(
                        id,
                        idFromServer,
                        idParent,
                        controllerId,
                        name,
                        port,
                        nameTextSize,
                        onOff,
                        textColor,
                        lineColorOn,
                        lineColorOff,
                        circleColorOn,
                        circleColorOff,
                        backgroundColor,
                        tabId,
                        x,
                        y,
                        spanX,
                        spanY,
                        visible,
                        savedOnServer);
                // Returning from inside the loop stops after the first match; the finally block
                // still closes the cursor.
                return result;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Looks up by parent id with the same first-match-or-null rule as GetByIdFromServer; ParseJson
     * uses it to decide whether a server widget already has a local row.
     */
    public static SwitchRow GetByIdParent(Context context, long idParent)
    {
        Cursor cursor = null;
        SwitchRow result = null;
        try
        {
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db == null)
            {
                return result;
            }
            cursor = db.query(TABLE_NAME, null, COLUMN_ID_PARENT + "=?", new String[]{Long.toString(idParent)}, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                long id = cursor.getLong(0);
                long idFromServer = cursor.getLong(1);
                long controllerId = cursor.getLong(3);
                int port = cursor.getInt(4);
                String name = cursor.getString(5);
                float nameTextSize = cursor.getFloat(6);
                float onOff = cursor.getFloat(7);
                String textColor = cursor.getString(8);
                String lineColorOn = cursor.getString(9);
                String lineColorOff = cursor.getString(10);
                String circleColorOn = cursor.getString(11);
                String circleColorOff = cursor.getString(12);
                String backgroundColor = cursor.getString(13);
                int tabId = cursor.getInt(14);
                int x = cursor.getInt(15);
                int y = cursor.getInt(16);
                int spanX = cursor.getInt(17);
                int spanY = cursor.getInt(18);
                int visible = cursor.getInt(19);
                int savedOnServer = cursor.getInt(20);

                result = new SwitchRow(
                        id,
                        idFromServer,
                        idParent,
                        controllerId,
                        name,
                        port,
                        nameTextSize,
                        onOff,
                        textColor,
                        lineColorOn,
                        lineColorOff,
                        circleColorOn,
                        circleColorOff,
                        backgroundColor,
                        tabId,
                        x,
                        y,
                        spanX,
                        spanY,
                        visible,
                        savedOnServer);
                return result;
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Any exception is reported as a count of 0, which cannot be told apart from an empty table.
     */
    public static long CountAll(Context context)
    {
        try
        {
            return SQLite.Instance(context).CountTableContent(TABLE_NAME);
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Counts the switches on one tab; 0 is returned both when the database is unavailable and on
     * error.
     */
    public static long CountByTab(Context context, long tabId)
    {
        try
        {
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db != null)
            {
                // tabId is a long, so concatenating it puts only digits and an optional minus sign
                // into the SQL text.
                String query = "select count(*) from " + TABLE_NAME + " where " + COLUMN_TAB_ID + " = " + tabId;
                // try-with-resources closes the compiled statement after the single count value is
                // read.
                try (SQLiteStatement statement = db.compileStatement(query)) {
                    return statement.simpleQueryForLong();
                }
            }
            else
            {
                return 0;
            }
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /**
     * Errors are ignored, so the caller cannot tell whether the table was cleared.
     */
    public static void DeleteAll(Context context)
    {
        try
        {
            SQLite.Instance(context).DeleteTableContent(TABLE_NAME);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns true only if at least one row was deleted; no matches, an unavailable database or an
     * exception all give false.
     */
    public static boolean DeleteByController(Context context, long controllerId)
    {
        try
        {
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db != null)
            {
                int i = db.delete(TABLE_NAME, COLUMN_CONTROLLER_ID + "=?", new String[]{String.valueOf(controllerId)});
                return i > 0;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }

    @Override
    public void Sync(Context context)
    {

    }

    /**
     * Turns one server widget object into a local row. The outer object supplies the parent id,
     * port, tab, controller, grid position and current value, and its nested switchDTO object
     * supplies the server id, name, text size and colours.
     */
    public static SwitchRow ParseJson(Context context, JSONObject jsonObject)
    {
        try
        {
            if (jsonObject == null)
            {
                return null;
            }

            // The outer "id" becomes the parent id, while the switchDTO "id" below becomes the
            // server id.
            long idParent = jsonObject.getLong("id");
            int port = jsonObject.getInt("port");
            int tabId = jsonObject.getInt("tabId");
            int controllerId = jsonObject.getInt("controllerID");
            int x = jsonObject.getInt("x");
            int y = jsonObject.getInt("y");
            int spanX = jsonObject.getInt("spanX");
            int spanY = jsonObject.getInt("spanY");
            String value = jsonObject.getString("value");

            // A missing or JSON-null switchDTO makes the whole call return null without touching
            // the database.
            JSONObject sObject = (jsonObject.isNull("switchDTO")) ? null : jsonObject.getJSONObject("switchDTO");

            if (sObject != null)
            {
                long idFromServer = sObject.getLong("id");
                String name = sObject.getString("name");
                String lineColorOn = sObject.getString("lineColorON");
                String lineColorOff = sObject.getString("lineColorOFF");
                String colorOn = sObject.getString("circleColorON");
                String colorOff = sObject.getString("circleColorOFF");
                int nameTextSize = sObject.getInt("nameTextSize");
                String textColor = sObject.getString("textColor");
                String backgroundColor = sObject.getString("backgroundColor");

                // When a row with this parent id already exists, it is returned as stored; none of
                // the JSON values are copied onto it, so server changes to an existing switch are
                // not applied here.
                SwitchRow switchRow = SwitchRow.GetByIdParent(context, idParent);
                if (switchRow == null)
                {
                    switchRow = new SwitchRow();
                    switchRow.SetIdParent(idParent);
                    switchRow.SetIdFromServer(idFromServer);
                    switchRow.SetControllerId(controllerId);
                    // Only the first token of value is read: "1" sets on/off to 1.0, while a
                    // non-numeric value such as "on" leaves it at 0.
                    Scanner scanner = new Scanner(value);
                    if (scanner.hasNextFloat())
                    {
                        switchRow.SetOnOff(scanner.nextFloat());
                    }
                    switchRow.SetName(name);
                    switchRow.SetPort(port);
                    // The text size arrives as an int and widens to the float field.
                    switchRow.SetNameTextSize(nameTextSize);
                    switchRow.SetTextColor(textColor);
                    switchRow.SetLineColorOn(lineColorOn);
                    switchRow.SetLineColorOff(lineColorOff);
                    switchRow.SetCircleColorOn(colorOn);
                    switchRow.SetCircleColorOff(colorOff);
                    switchRow.SetBackgroundColor(backgroundColor);
                    switchRow.SetTabId(tabId);
                    switchRow.SetX(x);
                    switchRow.SetY(y);
                    switchRow.SetRowSpan(spanX);
                    switchRow.SetColumnSpan(spanY);
                    // The row is marked as saved because its data came from the server. The result
                    // of Insert is not checked, so if the insert fails the instance is still
                    // returned, without a database-assigned _id.
                    switchRow.SetSavedOnServer(1);
                    switchRow.Insert(context);
                }

                return switchRow;
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            // A missing key or an unconvertible value in either object throws, so one bad field
            // makes the whole widget come back as null.
            return null;
        }
    }

    /**
     * Serialises only the server id, name, text size and colours, under capitalised keys whose
     * casing differs from the keys ParseJson reads; port, tab, position and the on/off value are
     * not included.
     */
    public static JSONObject GetJsonObject(SwitchRow switchRow)
    {
        JSONObject jsonObject = new JSONObject();

        try
        {
            // A put that throws leaves the earlier keys in place; a null switchRow throws on its
            // first getter, so the result is then an empty object rather than null.
            jsonObject.put("ID",switchRow.GetIdFromServer());
            jsonObject.put("Name", switchRow.GetName());
            jsonObject.put("LineColorON", switchRow.GetLineColorOn());
            jsonObject.put("LineColorOFF", switchRow.GetLineColorOff());
            jsonObject.put("CircleColorON", switchRow.GetCircleColorOn());
            jsonObject.put("CircleColorOFF", switchRow.GetCircleColorOff());
            jsonObject.put("NameTextSize", switchRow.GetNameTextSize());
            jsonObject.put("TextColor", switchRow.GetTextColor());
            jsonObject.put("BackgroundColor", switchRow.GetBackgroundColor());
        }
        catch (Exception e)
        {
        }

        return jsonObject;
    }
}
