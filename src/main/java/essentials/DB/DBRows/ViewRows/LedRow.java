/*
 * Maps LED widgets onto the local SQLCipher table "leds" and onto the JSON exchanged with the
 * server. A row is created in one of two ways: ParseJson builds it from server JSON and inserts it
 * when no row with the same parent id exists, or SetDefaultValues is followed by Insert, which
 * records the local row id in _id. Save rewrites that row, clears the saved_on_server flag and can
 * start an async upload, and SavedSuccessfully sets the flag back to 1. The static readers rebuild
 * rows by fixed column position, so they depend on the column order in GetTableScript.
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

public class LedRow extends BaseWidgetRow {

    public static final String TABLE_NAME = "leds";

    public static final String COLUMN_ID = "id";

    public static final String COLUMN_ID_FROM_SERVER = "id_from_server";

    public static final String COLUMN_ID_PARENT = "id_parent";

    public static final String COLUMN_CONTROLLER_ID = "controller_id";

    public static final String COLUMN_PORT = "port";

    public static final String COLUMN_NAME = "name";

    public static final String COLUMN_ON_OFF = "on_off";

    public static final String COLUMN_NAME_TEXT_SIZE = "name_text_size";

    public static final String COLUMN_TEXT_COLOR = "text_color";

    public static final String COLUMN_LED_COLOR_ON = "led_color_on";

    public static final String COLUMN_LED_COLOR_OFF = "led_color_off";

    public static final String COLUMN_BACKGROUND_COLOR = "background_color";

    public static final String COLUMN_TAB_ID = "tab_id";

    public static final String COLUMN_X = "x";

    public static final String COLUMN_Y = "y";

    /**
     * span_x holds _rowSpan and span_y holds _columnSpan, both in the writers and in the readers
     * of this class.
     */
    public static final String COLUMN_SPAN_X = "span_x";

    public static final String COLUMN_SPAN_Y = "span_y";

    public static final String COLUMN_VISIBLE = "visible";

    public static final String COLUMN_SAVED_ON_SERVER = "saved_on_server";

    // Init default values
    public static int DEFAULT_ROW_SPAN = 1;
    /**
     * A new led spans one cell each way, and DEFAULT_SAVED_ON_SERVER 0 marks it as not yet
     * uploaded.
     */
    public static int DEFAULT_COLUMN_SPAN = 1;
    public static float DEFAULT_NAME_TEXT_SIZE = 6f;
    /**
     * These stay null until SetDefaultValues runs, because they come from app color resources that
     * need a Context; each call to it overwrites them.
     */
    public static String DEFAULT_TEXT_COLOR,DEFAULT_BACKGROUND_COLOR;
    public static String DEFAULT_LED_COLOR_ON,DEFAULT_LED_COLOR_OFF;
    public static int DEFAULT_VISIBLE = 1;
    public static int DEFAULT_SAVED_ON_SERVER = 0;

    /**
     * Holds 0 or 1; ParseJson derives it from the server's "value" text, and Save writes it on
     * every update.
     */
    private int _onOff;
    private String _ledColorOn;
    private String _ledColorOff;

    public int GetOnOff() {
        return _onOff;
    }

    public void SetOnOff(int _onOff) {
        this._onOff = _onOff;
    }

    public String GetLedColorOn() {
        return _ledColorOn;
    }

    public void SetLedColorOn(String _ledColorOn) {
        this._ledColorOn = _ledColorOn;
    }

    public String GetLedColorOff() {
        return _ledColorOff;
    }

    public void SetLedColorOff(String _ledColorOff) {
        this._ledColorOff = _ledColorOff;
    }

    /**
     * Sets the widget type that SetDefaultValues later uses for the default name.
     */
    public LedRow() {
        this._widgetType = WidgetTypeEnum.Led;
    }

    /**
     * Used by the readers to rebuild a stored row. It calls this() first, so _widgetType is set.
     */
    public LedRow(long id,long id_from_server, long idParent, long controller_id, String name, int port, float name_text_size, int on_off, String text_color, String led_color_on, String led_color_off, String background_color, int tab_id, int x, int y, int span_x, int span_y,int visible,int savedOnServer) {
        this();
        this._id = id;
        this._idFromServer = id_from_server;
        this._idParent = idParent;
        this._controllerId = controller_id;
        this._name = name;
        this._port = port;
        this._nameTextSize = name_text_size;
        this._onOff = on_off;
        this._textColor = text_color;
        this._ledColorOn = led_color_on;
        this._ledColorOff = led_color_off;
        this._backgroundColor = background_color;
        this._tabId = tab_id;
        this._x = x;
        this._y = y;
        // Column span_x feeds the row span and span_y feeds the column span.
        this._rowSpan = span_x;
        this._columnSpan = span_y;
        this._visible = visible;
        this._savedOnServer = savedOnServer;
    }

    @Override
    public void SetDefaultValues(Context context){
        // Each color is stored as "#" plus lowercase ARGB hex, so opaque white 0xFFFFFFFF becomes
        // "#ffffffff". Integer.toHexString drops leading zeros, so a color with alpha below 0x10
        // yields fewer than eight digits.
        DEFAULT_TEXT_COLOR = "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.md_white_1000));
        DEFAULT_LED_COLOR_ON = "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.red));
        DEFAULT_LED_COLOR_OFF = "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.md_grey_300));
        DEFAULT_BACKGROUND_COLOR = "#"+Integer.toHexString(ContextCompat.getColor(context, R.color.colorPrimaryDark));

        // Init default specific values
        this._name = this._widgetType.GetName();
        this._nameTextSize = DEFAULT_NAME_TEXT_SIZE;
        this._textColor = DEFAULT_TEXT_COLOR;
        this._ledColorOn = DEFAULT_LED_COLOR_ON;
        this._ledColorOff = DEFAULT_LED_COLOR_OFF;
        this._backgroundColor = DEFAULT_BACKGROUND_COLOR;
        // Ids, port, tab, position and on/off are not touched here, so they keep whatever the
        // caller set or their zero defaults.
        this._visible = DEFAULT_VISIBLE;
        this._savedOnServer = DEFAULT_SAVED_ON_SERVER;
        this._rowSpan = DEFAULT_ROW_SPAN;
        this._columnSpan = DEFAULT_COLUMN_SPAN;
    }

    // Gets the SQL script to create the table
    public static String GetTableScript() {
        // Returns two statements separated by a newline: the table creation and an index on id.
        // The caller decides how they are executed.
        StringBuilder sb = new StringBuilder();

        sb.append("create table ");
        sb.append(LedRow.TABLE_NAME);

        sb.append(" (");
        // Because id is an integer primary key, SQLite assigns it when Insert leaves it out.
        sb.append(COLUMN_ID + " integer primary key, ");
        // The order of these columns fixes the cursor positions 0 to 18 that every reader below
        // uses, so adding or moving a column means updating those indexes.
        sb.append(COLUMN_ID_FROM_SERVER + " integer,");
        sb.append(COLUMN_ID_PARENT + " integer,");
        sb.append(COLUMN_CONTROLLER_ID + " integer,");
        sb.append(COLUMN_PORT + " integer,");
        sb.append(COLUMN_NAME + " text,");
        sb.append(COLUMN_NAME_TEXT_SIZE + " real,");
        sb.append(COLUMN_ON_OFF + " integer,");
        sb.append(COLUMN_TEXT_COLOR + " text,");
        sb.append(COLUMN_LED_COLOR_ON + " text,");
        sb.append(COLUMN_LED_COLOR_OFF + " text,");
        sb.append(COLUMN_BACKGROUND_COLOR + " text,");
        sb.append(COLUMN_TAB_ID + " integer,");
        sb.append(COLUMN_X + " integer,");
        sb.append(COLUMN_Y + " integer,");
        sb.append(COLUMN_SPAN_X + " integer,");
        sb.append(COLUMN_SPAN_Y + " integer,");
        sb.append(COLUMN_VISIBLE + " integer,");
        sb.append(COLUMN_SAVED_ON_SERVER + " integer");
        sb.append(");"); sb.append("\n");

        sb.append("CREATE INDEX primaryIndex ON " + LedRow.TABLE_NAME + "(" + COLUMN_ID + ");");

        return sb.toString();
    }

    // Insert led into local DB
    @Override
    public boolean Insert(Context context){
        try {
            // id is left out so that SQLite assigns the row id, which AddNewRow returns.
            ContentValues initialValues = new ContentValues();

            initialValues.put(COLUMN_ID_FROM_SERVER, this._idFromServer);
            initialValues.put(COLUMN_ID_PARENT, this._idParent);
            initialValues.put(COLUMN_CONTROLLER_ID, this._controllerId);
            initialValues.put(COLUMN_PORT, this._port);
            initialValues.put(COLUMN_NAME, this._name);
            initialValues.put(COLUMN_NAME_TEXT_SIZE, this._nameTextSize);
            initialValues.put(COLUMN_ON_OFF, this._onOff);
            initialValues.put(COLUMN_TEXT_COLOR, this._textColor);
            initialValues.put(COLUMN_LED_COLOR_ON, this._ledColorOn);
            initialValues.put(COLUMN_LED_COLOR_OFF, this._ledColorOff);
            initialValues.put(COLUMN_BACKGROUND_COLOR, this._backgroundColor);
            initialValues.put(COLUMN_TAB_ID, this._tabId);
            initialValues.put(COLUMN_X, this._x);
            initialValues.put(COLUMN_Y, this._y);
            initialValues.put(COLUMN_SPAN_X, this._rowSpan);
            initialValues.put(COLUMN_SPAN_Y, this._columnSpan);
            initialValues.put(COLUMN_VISIBLE, this._savedOnServer);
            initialValues.put(COLUMN_SAVED_ON_SERVER, this._savedOnServer);

            long result = SQLite.Instance(context).AddNewRow(LedRow.TABLE_NAME,initialValues);
            // -1 is the failure result checked here. On success the new id goes into _id, which
            // Save and SavedSuccessfully use as the update key. An exception also yields false and
            // leaves _id unchanged.
            if(result != -1) {
                _id = result;
                return true;
            }

            return false;

        } catch (Exception ex){
            return false;
        }
    }

    @Override
    public boolean Save(Context context, boolean saveOnServer){
        try {

            // Builds a partial update: ids, port and text size equal to -1, and null strings, are
            // left out, so the stored values for those columns are kept. Tab, position, spans,
            // visibility and on/off are always written.
            ContentValues updateValues = new ContentValues();

            if(_idFromServer != -1)
                updateValues.put(COLUMN_ID_FROM_SERVER, this._idFromServer);

            if(_idParent != -1)
                updateValues.put(COLUMN_ID_PARENT, this._idParent);

            if(_controllerId != -1)
                updateValues.put(COLUMN_CONTROLLER_ID, this._controllerId);

            if(this._name != null)
                updateValues.put(COLUMN_NAME, this._name);

            if(this._port != -1)
                updateValues.put(COLUMN_PORT, this._port);

            if(this._nameTextSize != -1)
                updateValues.put(COLUMN_NAME_TEXT_SIZE, this._nameTextSize);

            if(_textColor != null)
                updateValues.put(COLUMN_TEXT_COLOR, this._textColor);

            if(_ledColorOn != null)
                updateValues.put(COLUMN_LED_COLOR_ON, this._ledColorOn);

            if(_ledColorOff != null)
                updateValues.put(COLUMN_LED_COLOR_OFF, this._ledColorOff);

            if(_backgroundColor != null)
                updateValues.put(COLUMN_BACKGROUND_COLOR, this._backgroundColor);

            updateValues.put(COLUMN_TAB_ID, this._tabId);
            updateValues.put(COLUMN_X, this._x);
            updateValues.put(COLUMN_Y, this._y);
            updateValues.put(COLUMN_SPAN_X, this._rowSpan);
            updateValues.put(COLUMN_SPAN_Y, this._columnSpan);
            updateValues.put(COLUMN_VISIBLE, this._visible);
            // Every local edit marks the row as not yet on the server; SavedSuccessfully sets the
            // flag back to 1 after the upload.
            updateValues.put(COLUMN_SAVED_ON_SERVER, 0);
            updateValues.put(COLUMN_ON_OFF, this._onOff);

            return SQLite.Instance(context).UpdateRow(_id,LedRow.TABLE_NAME,updateValues);
        }catch (Exception ex){
            return  false;
        }
        finally {
            // This runs in finally, so the upload starts whether the local update succeeded,
            // failed or threw. The async task receives this object itself.
            if (saveOnServer){
                SaveUserWidgetAsync saveUserWidgetAsync = new SaveUserWidgetAsync(context);
                saveUserWidgetAsync.execute(this);
            }
        }
    }

    @Override
    public boolean SavedSuccessfully(Context context){
        try {
            ContentValues updateValues = new ContentValues();
            updateValues.put(COLUMN_SAVED_ON_SERVER, 1);
            // Only saved_on_server changes; every other column keeps its stored value.
            return SQLite.Instance(context).UpdateRow(_id,LedRow.TABLE_NAME,updateValues);
        }catch (Exception ex){
            return  false;
        }
    }

    @Override
    public void Sync(Context context) {

    }

    // Select all leds from specific tab
    public static List<LedRow> GetByTabId(Context context,long tabId){
        // Returns an empty list when the database is unavailable or no row matches. An exception
        // stops the reading and returns the rows gathered so far.
        List<LedRow> leds = new ArrayList<>();

        Cursor cursor = null;
        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if(db != null){
                // A null column list selects every column in table order, and the fixed indexes
                // below depend on that order.
                cursor = db.query(LedRow.TABLE_NAME, null, LedRow.COLUMN_TAB_ID + "=?",
                        new String[]{Long.toString(tabId)}, null, null, null);

                // On an empty result, moveToFirst leaves the cursor after the last row, so the
                // loop body never runs.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    long id,id_from_server, id_parent, controller_id;
                    String name;
                    int port;
                    float name_text_size;
                    int on_off;
                    String text_color, led_color_on, led_color_off, background_color;
                    int x,y,span_x,span_y,visible,saved_on_server;

                    // Indexes follow GetTableScript: 4 is port and 5 is name, the reverse of the
                    // constant declaration order.
                    id = cursor.getLong(0);
                    id_from_server = cursor.getLong(1);
                    id_parent = cursor.getLong(2);
                    controller_id = cursor.getLong(3);
                    port = cursor.getInt(4);
                    name = cursor.getString(5);
                    name_text_size = cursor.getFloat(6);
                    on_off = cursor.getInt(7);
                    text_color = cursor.getString(8);
                    led_color_on = cursor.getString(9);
                    led_color_off = cursor.getString(10);
                    background_color = cursor.getString(11);
                    // Reuses the tabId parameter as a scratch variable. The stored value equals
                    // the query argument, and it is narrowed to int for the constructor.
                    tabId = cursor.getInt(12);
                    x = cursor.getInt(13);
                    y = cursor.getInt(14);
                    span_x = cursor.getInt(15);
                    span_y = cursor.getInt(16);
                    visible = cursor.getInt(17);
                    saved_on_server = cursor.getInt(18);

                    LedRow led = new LedRow(id,id_from_server, id_parent, controller_id, name, port, name_text_size, on_off, text_color, led_color_on, led_color_off, background_color, (int)tabId, x, y, span_x, span_y, visible, saved_on_server);

                    leds.add(led);
                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {

        }
        finally {
            // The cursor is closed on every path, including after a swallowed exception.
            if (cursor != null)
                cursor.close();
        }
        return leds;
    }

    // Select all leds which belongs to this controller
    public static List<LedRow> GetByControllerId(Context context,long controllerID){
        // Same contract as GetByTabId: the result is empty when there are no matches, no database
        // or an early error, and partial when an error happens mid-read.
        List<LedRow> leds = new ArrayList<>();

        Cursor cursor = null;

        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if(db != null){
                long id,id_from_server, id_parent, controller_id;
                String name;
                int port;
                float name_text_size;
                int on_off;
                String text_color, led_color_on, led_color_off, background_color;
                int tabId,x,y,span_x,span_y,visible,saved_on_server;

                cursor = db.query(LedRow.TABLE_NAME, null, LedRow.COLUMN_CONTROLLER_ID + "=?",
                        new String[]{Long.toString(controllerID)}, null, null, null);

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    id = cursor.getLong(0);
                    id_from_server = cursor.getLong(1);
                    id_parent = cursor.getLong(2);
                    // Takes the controller id from the argument instead of column 3, because the
                    // query filter guarantees the two match.
                    controller_id = controllerID;
                    port = cursor.getInt(4);
                    name = cursor.getString(5);
                    name_text_size = cursor.getFloat(6);
                    on_off = cursor.getInt(7);
                    text_color = cursor.getString(8);
                    led_color_on = cursor.getString(9);
                    led_color_off = cursor.getString(10);
                    background_color = cursor.getString(11);
                    tabId = cursor.getInt(12);
                    x = cursor.getInt(13);
                    y = cursor.getInt(14);
                    span_x = cursor.getInt(15);
                    span_y = cursor.getInt(16);
                    visible = cursor.getInt(17);
                    saved_on_server = cursor.getInt(18);

                    LedRow led = new LedRow(id,id_from_server, id_parent, controller_id, name, port, name_text_size, on_off, text_color, led_color_on, led_color_off, background_color, tabId, x, y, span_x, span_y, visible, saved_on_server);
                    leds.add(led);

                    cursor.moveToNext();
                }
            }
        } catch (Exception ex) {

        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return leds;
    }

    // Select led by id from server
    public static LedRow GetByIdFromServer(Context context,long idFromServer){

        // Returns the first matching row, or null when none matches, the database is unavailable
        // or reading fails.
        Cursor cursor = null;

        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if(db != null){

                long id, id_parent, controller_id;
                String name;
                int port;
                float name_text_size;
                int on_off;
                String text_color, led_color_on, led_color_off, background_color;
                int tabId,x,y,span_x,span_y,visible,saved_on_server;

                cursor = db.query(LedRow.TABLE_NAME, null, LedRow.COLUMN_ID_FROM_SERVER + "=?",
                        new String[]{Long.toString(idFromServer)}, null, null, null);

                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {

                    id = cursor.getLong(0);
                    // Column 1 is skipped because the query filter makes it equal to the
                    // idFromServer argument.
                    id_parent = cursor.getLong(2);
                    controller_id = cursor.getLong(3);
                    port = cursor.getInt(4);
                    name = cursor.getString(5);
                    name_text_size = cursor.getFloat(6);
                    on_off = cursor.getInt(7);
                    text_color = cursor.getString(8);
                    led_color_on = cursor.getString(9);
                    led_color_off = cursor.getString(10);
                    background_color = cursor.getString(11);
                    tabId = cursor.getInt(12);
                    x = cursor.getInt(13);
                    y = cursor.getInt(14);
                    span_x = cursor.getInt(15);
                    span_y = cursor.getInt(16);
                    visible = cursor.getInt(17);
                    saved_on_server = cursor.getInt(18);

                    return new LedRow(id, idFromServer, id_parent, controller_id, name, port, name_text_size, on_off, text_color, led_color_on, led_color_off, background_color, tabId, x, y, span_x, span_y, visible, saved_on_server);
                }
            }
        } catch (Exception ex) {

        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    // Select led by id parent
    public static LedRow GetByIdParent(Context context,long idParent){

        // ParseJson calls this to detect a led already stored for a server widget id. Only the
        // first match is returned, and null is returned when nothing matches or an error occurs.
        Cursor cursor = null;

        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if(db != null){

                long id,id_from_server, controller_id;
                String name;
                int port;
                float name_text_size;
                int on_off;
                String text_color, led_color_on, led_color_off, background_color;
                int tabId,x,y,span_x,span_y,visible,saved_on_server;

                cursor = db.query(LedRow.TABLE_NAME, null, LedRow.COLUMN_ID_PARENT + "=?",
                        new String[]{Long.toString(idParent)}, null, null, null);

                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {

                    id = cursor.getLong(0);
                    id_from_server = cursor.getLong(1);
                    // Column 2 is skipped; the idParent argument is passed instead.
                    controller_id = cursor.getLong(3);
                    port = cursor.getInt(4);
                    name = cursor.getString(5);
                    name_text_size = cursor.getFloat(6);
                    on_off = cursor.getInt(7);
                    text_color = cursor.getString(8);
                    led_color_on = cursor.getString(9);
                    led_color_off = cursor.getString(10);
                    background_color = cursor.getString(11);
                    tabId = cursor.getInt(12);
                    x = cursor.getInt(13);
                    y = cursor.getInt(14);
                    span_x = cursor.getInt(15);
                    span_y = cursor.getInt(16);
                    visible = cursor.getInt(17);
                    saved_on_server = cursor.getInt(18);

                    return new LedRow(id, id_from_server, idParent, controller_id, name, port, name_text_size, on_off, text_color, led_color_on, led_color_off, background_color, tabId, x, y, span_x, span_y, visible, saved_on_server);
                }
            }
        } catch (Exception ex) {

        }
        finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Counts the rows with the given tab id. The id is concatenated into the SQL text as a number,
     * and try-with-resources closes the statement. Returns 0 when no led matches and also when the
     * database is unavailable or the query fails.
     */
    public static long CountByTab(Context context,long tabID){

        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if(db != null){
                try (SQLiteStatement statement = db.compileStatement("select count(*) from " + LedRow.TABLE_NAME +
                        " where " + LedRow.COLUMN_TAB_ID + " = " + tabID)) {
                    return statement.simpleQueryForLong();
                }
            }
        } catch (Exception ex) {

        }
        return 0;
    }

    /**
     * Clears the whole leds table through the SQLite helper; a failure is ignored and not reported
     * to the caller.
     */
    public static void DeleteAll(Context context){
            try {
                SQLite.Instance(context).DeleteTableContent(LedRow.TABLE_NAME);
            } catch (Exception ex) {

            }
    }


    // Deletes all leds which belongs to this controller
    public static boolean DeleteByController(Context context,long controllerID){
        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if(db != null){
                // Returns true only when at least one row was removed, so false covers both the
                // case of no matching leds and the case of an error.
                int deletedRows = db.delete(TABLE_NAME, LedRow.COLUMN_CONTROLLER_ID + "=?", new String[]{String.valueOf(controllerID)});

                if(deletedRows > 0)
                    return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    // Parse json object to led
    public static LedRow ParseJson(Context context, JSONObject jsonObject){
        // Returns null for a null object, a missing or null "ledDTO", or any required key that is
        // missing or mistyped, because the exception is swallowed.
        if(jsonObject != null) {

            try {
                long id, tabId, controllerID,x,y,spanX,spanY,nameTextSize;
                int port;
                String value;
                long ledID;
                String name, colorOn, colorOff, textColor, backgroundColor;
                JSONObject ledJson;

                // The outer "id" identifies the widget placement and becomes the parent id; the
                // inner ledDTO "id" becomes the server id.
                id = jsonObject.getLong("id");
                port = jsonObject.getInt("port");
                tabId = jsonObject.getInt("tabId");
                controllerID = jsonObject.getInt("controllerID");
                x = jsonObject.getInt("x");
                y = jsonObject.getInt("y");
                spanX = jsonObject.getInt("spanX");
                spanY = jsonObject.getInt("spanY");
                value = jsonObject.getString("value");

                ledJson = jsonObject.isNull("ledDTO") ? null : jsonObject.getJSONObject("ledDTO");
                if(ledJson != null){
                    ledID = ledJson.getLong("id");
                    name = ledJson.getString("name");
                    colorOn = ledJson.getString("colorON");
                    colorOff = ledJson.getString("colorOFF");
                    // Read with getInt, which truncates a fractional number such as 6.5 to 6, then
                    // widened to float by SetNameTextSize.
                    nameTextSize = ledJson.getInt("nameTextSize");
                    textColor = ledJson.getString("textColor");
                    backgroundColor = ledJson.getString("backgroundColor");

                    // An already stored led is returned as it is
                    LedRow ledRow = GetByIdParent(context, id);
                    if(ledRow == null) {
                        ledRow = new LedRow();

                        ledRow.SetIdParent(id);
                        ledRow.SetIdFromServer(ledID);
                        ledRow.SetControllerId(controllerID);
                        ledRow.SetName(name);
                        ledRow.SetPort(port);
                        ledRow.SetNameTextSize(nameTextSize);
                        // Scanner accepts "true" or "false" in any letter case, giving 1 or 0;
                        // other text such as "1" leaves on/off at 0.
                        Scanner in = new Scanner(value);
                        if (in.hasNextBoolean())
                            ledRow.SetOnOff(in.nextBoolean() ? 1 : 0);
                        ledRow.SetTextColor(textColor);
                        ledRow.SetLedColorOn(colorOn);
                        ledRow.SetLedColorOff(colorOff);
                        ledRow.SetBackgroundColor(backgroundColor);
                        ledRow.SetTabId(tabId);
                        ledRow.SetX((int)x);
                        ledRow.SetY((int)y);
                        ledRow.SetRowSpan((int)spanX);
                        ledRow.SetColumnSpan((int)spanY);
                        // Marked as already on the server because it came from there. Insert then
                        // writes the row and sets _id.
                        ledRow.SetSavedOnServer(1);

                        ledRow.Insert(context);
                    }

                    return ledRow;
                }
            } catch (Exception ex) {

            }
        }
        return null;
    }

    // Converts led to json object
    public static JSONObject GetJsonObject(LedRow ledRow){
        // Carries only the server id and the styling; position, port and on/off are not included.
        // The keys are capitalized, unlike the lower-case keys ParseJson reads. On an exception
        // the returned object holds the keys put so far.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("ID",ledRow.GetIdFromServer());
            jsonObject.put("Name",ledRow.GetName());
            jsonObject.put("ColorON",ledRow.GetLedColorOn());
            jsonObject.put("ColorOFF",ledRow.GetLedColorOff());
            jsonObject.put("NameTextSize",ledRow.GetNameTextSize());
            jsonObject.put("TextColor",ledRow.GetTextColor());
            jsonObject.put("BackgroundColor",ledRow.GetBackgroundColor());
        } catch (Exception ex){

        }

        return jsonObject;
    }
}
