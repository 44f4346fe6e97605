/*
 * Keeps a gauge widget's settings in the local gauges table and converts them to and from server
 * JSON. Insert adds a full row and stores the new id. Save updates only the fields that hold a
 * real value, and may start an upload. SavedSuccessfully then sets the row's saved flag. The
 * static readers rebuild instances from cursors by column position, so the table script and every
 * reader depend on one column order. ParseJson inserts a server gauge only when no local row has
 * the same parent id, and SetDefaultValues fills the static default colours shared by all
 * instances.
 */
package essentials.DB.DBRows.ViewRows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.util.Log;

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
 * Fields used here but not declared in this class, such as _id, _name, _port, _tabId, _visible and
 * _savedOnServer, are inherited from BaseWidgetRow.
 */
public class GaugeRow extends BaseWidgetRow {
    /**
     * Every query, insert, update, count and delete in this class targets this one table.
     */
    public static final String TABLE_NAME = "gauges";
    /**
     * Local integer primary key. Insert leaves it out so the database assigns it, and the assigned
     * value is then copied into _id.
     */
    public static final String COLUMN_ID = "id";
    /**
     * Filled from the gaugeDTO "id" in server JSON, and sent back as "ID" by GetJsonObject.
     */
    public static final String COLUMN_ID_FROM_SERVER = "id_from_server";
    /**
     * Filled from the outer server object's "id". ParseJson looks rows up by this value to decide
     * whether to insert.
     */
    public static final String COLUMN_ID_PARENT = "id_parent";
    public static final String COLUMN_CONTROLLER_ID = "controller_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NAME_TEXT_SIZE = "name_text_size";
    public static final String COLUMN_PORT = "port";
    public static final String COLUMN_BOTTOM_TEXT = "bottom_text";
    public static final String COLUMN_BOTTOM_TEXT_SIZE = "bottom_text_size";
    public static final String COLUMN_TEXT_COLOR = "text_color";
    /**
     * The gauge reading. Save always writes it, even though most other columns are skipped when
     * unset.
     */
    public static final String COLUMN_LAST_PROGRESS = "last_progress";
    public static final String COLUMN_LAST_PROGRESS_TEXT_SIZE = "last_progress_text_size";
    public static final String COLUMN_MIN = "min";
    public static final String COLUMN_MAX = "max";
    public static final String COLUMN_STROKE_WIDTH = "stroke_width";
    public static final String COLUMN_FINISHED_STROKE_COLOR = "finished_stroke_color";
    public static final String COLUMN_UNFINISHED_STROKE_COLOR = "unfinished_stroke_color";
    public static final String COLUMN_BACKGROUND_COLOR = "background_color";
    public static final String COLUMN_SUFFIX = "suffix";
    public static final String COLUMN_TAB_ID = "tab_id";
    public static final String COLUMN_X = "x";
    public static final String COLUMN_Y = "y";
    /**
     * span_x holds the row span and span_y the column span, the pairing used by Insert, Save,
     * ParseJson and all readers.
     */
    public static final String COLUMN_SPAN_X = "span_x";
    public static final String COLUMN_SPAN_Y = "span_y";
    public static final String COLUMN_VISIBLE = "visible";
    /**
     * 0 after a local Save or from the default; 1 after SavedSuccessfully or when a row is created
     * by ParseJson.
     */
    public static final String COLUMN_SAVED_ON_SERVER = "saved_on_server";
    //Span
    public static int DEFAULT_ROW_SPAN = 4;
    /**
     * Defaults are public and not final, so a change made anywhere affects every later
     * SetDefaultValues call.
     */
    public static int DEFAULT_COLUMN_SPAN = 4;
    //Name
    public static float DEFAULT_NAME_TEXT_SIZE = 8;
    // Bottom text
    public static String DEFAULT_BOTTOM_TEXT = "";
    public static float DEFAULT_BOTTOM_TEXT_SIZE = 8;
    // Only Value
    public static String DEFAULT_TEXT_COLOR;
    public static float DEFAULT_LAST_PROGRESS_TEXT_SIZE = 13;
    // Stroke
    public static float DEFAULT_STROKE_WIDTH = 10;
    public static String DEFAULT_FINISHED_COLOR;
    public static String DEFAULT_UNFINISHED_COLOR;
    // BackGround
    public static String DEFAULT_BACKGROUND_COLOR;
    // Suffix
    public static String DEFAULT_SUFFIX = "";
    /**
     * New gauges start visible and not yet saved on the server.
     */
    public static int DEFAULT_VISIBLE = 1;
    public static int DEFAULT_SAVED_ON_SERVER = 0;
    /**
     * The default range 0 to 100 sets the values GetMin and GetMax return after SetDefaultValues.
     */
    public static int DEFAULT_MIN = 0;
    public static int DEFAULT_MAX = 100;
    private String _bottomText;
    private float _bottomTextSize;
    /**
     * Save treats -1 as "not set", so a minimum or maximum of exactly -1 is never written by Save,
     * though Insert does write it.
     */
    private int _min;
    private int _max;
    /**
     * Stays 0f on a row built by ParseJson when the server value does not read as a float.
     */
    private float _lastProgress;
    private float _lastProgressTextSize;
    /**
     * -1f is the marker Save uses to leave the stroke width column as it is.
     */
    private float _strokeWidth;
    /**
     * SetDefaultValues fills these colours with "#"-prefixed hex strings; values from the server
     * are stored exactly as received.
     */
    private String _finishedStrokeColor;
    private String _unFinishedStrokeColor;
    private String _suffix;

    public String GetBottomText() {
        return _bottomText;
    }

    public void SetBottomText(String _bottomText) {
        this._bottomText = _bottomText;
    }

    public float GetBottomTextSize() {
        return _bottomTextSize;
    }

    public void SetBottomTextSize(float _bottomTextSize) {
        this._bottomTextSize = _bottomTextSize;
    }

    public float GetLastProgressTextSize() {
        return _lastProgressTextSize;
    }

    /**
     * The value text size is sent and received under the JSON name valueTextSize.
     */
    public void SetLastProgressTextSize(float _valueTextSize) {
        this._lastProgressTextSize = _valueTextSize;
    }

    public int GetMin() {
        return _min;
    }

    /**
     * The value is stored as given; no check ties it to the maximum or to the current reading.
     */
    public void SetMin(int _min) {
        this._min = _min;
    }

    public int GetMax() {
        return _max;
    }

    public void SetMax(int _max) {
        this._max = _max;
    }

    public float GetLastProgress() {
        return _lastProgress;
    }

    /**
     * This is the reading sent and received as "value" in JSON.
     */
    public void SetLastProgress(float _value) {
        this._lastProgress = _value;
    }

    public float GetStrokeWidth() {
        return _strokeWidth;
    }

    public void SetStrokeWidth(float _strokeWidth) {
        this._strokeWidth = _strokeWidth;
    }

    public String GetFinishedStrokeColor() {
        return _finishedStrokeColor;
    }

    public void SetFinishedStrokeColor(String _finishedStrokeColor) {
        this._finishedStrokeColor = _finishedStrokeColor;
    }

    public String GetUnFinishedStrokeColor() {
        return _unFinishedStrokeColor;
    }

    public void SetUnFinishedStrokeColor(String _unfinishedStrokeColor) {
        this._unFinishedStrokeColor = _unfinishedStrokeColor;
    }


    public String GetSuffix() {
        return _suffix;
    }

    public void SetSuffix(String _suffix) {
        this._suffix = _suffix;
    }

    /**
     * Sets only the widget type; fields declared in this class keep Java defaults (0, 0f, null)
     * until SetDefaultValues or the setters fill them.
     */
    public GaugeRow() {
        _widgetType = WidgetTypeEnum.Gauge;
    }

    /**
     * Arguments follow the table's column order, so each reader passes cursor positions 0 to 25
     * straight through. _value becomes the last progress and _valueTextSize its text size.
     */
    public GaugeRow(long _id, long _idFromServer, long _idParent, long _controllerId, String _name, float _nameTextSize,
                    int _port, String _bottomText, float _bottomTextSize, String _textColor,
                    int _min, int _max, float _value, float _valueTextSize,
                    float _strokeWidth, String _finishedStrokeColor,
                    String _unFinishedStrokeColor,
                    String _backgroundColor, String _suffix,
                    int _tabId, int _x, int _y, int _rowSpan, int _columnSpan,
                    int _visible, int _savedOnServer) {
        // Chains to the no-argument constructor first, so the widget type is set for every row
        // read from the database.
        this();
        this._id = _id;
        this._idFromServer = _idFromServer;
        this._idParent = _idParent;
        this._controllerId = _controllerId;
        this._name = _name;
        this._nameTextSize = _nameTextSize;
        this._port = _port;
        this._bottomText = _bottomText;
        this._bottomTextSize = _bottomTextSize;
        this._textColor = _textColor;
        this._min = _min;
        this._max = _max;
        this._lastProgress = _value;
        this._lastProgressTextSize = _valueTextSize;
        this._strokeWidth = _strokeWidth;
        this._finishedStrokeColor = _finishedStrokeColor;
        this._unFinishedStrokeColor = _unFinishedStrokeColor;
        this._backgroundColor = _backgroundColor;
        this._suffix = _suffix;
        this._tabId = _tabId;
        this._x = _x;
        this._y = _y;
        this._rowSpan = _rowSpan;
        this._columnSpan = _columnSpan;
        this._visible = _visible;
        this._savedOnServer = _savedOnServer;
    }

    /**
     * Returns two SQL statements in one string, a CREATE TABLE and a CREATE INDEX, separated by a
     * newline. Whatever runs the script has to execute both. Column positions used by the readers
     * come from the order written here, so new columns belong at the end.
     */
    public static String GetTableScript() {

        String rtn = "";
        rtn += "create table " + TABLE_NAME + " " +
                "(" + COLUMN_ID + " integer primary key, " +
                COLUMN_ID_FROM_SERVER + " integer," +
                COLUMN_ID_PARENT + " integer," +
                COLUMN_CONTROLLER_ID + " integer," +
                // Name
                COLUMN_NAME + " text," +
                COLUMN_NAME_TEXT_SIZE + " real," +
                COLUMN_PORT + " integer," +
                // Bottom text
                COLUMN_BOTTOM_TEXT + " text," +
                COLUMN_BOTTOM_TEXT_SIZE + " real," +
                // Only Value
                COLUMN_TEXT_COLOR + " text," +
                COLUMN_MIN + " integer," +
                COLUMN_MAX + " integer," +
                COLUMN_LAST_PROGRESS + " real," +
                COLUMN_LAST_PROGRESS_TEXT_SIZE + " real," +
                // Stroke
                COLUMN_STROKE_WIDTH + " real, " +
                COLUMN_FINISHED_STROKE_COLOR + " text, " +
                COLUMN_UNFINISHED_STROKE_COLOR + " text, " +
                // BackGround
                COLUMN_BACKGROUND_COLOR + " text," +
                // Sufix
                COLUMN_SUFFIX + " text," +
                COLUMN_TAB_ID + " integer," +
                COLUMN_X + " integer," +
                COLUMN_Y + " integer," +
                COLUMN_SPAN_X + " integer," +
                COLUMN_SPAN_Y + " integer," +
                COLUMN_VISIBLE + " integer," +
                COLUMN_SAVED_ON_SERVER + " integer);" + "\n";
        // Index names share one namespace per SQLite database, so no other table's script may
        // reuse the name primaryIndex.
        rtn += "CREATE INDEX primaryIndex ON " + TABLE_NAME + "(" + COLUMN_ID + ");";

        return rtn;
    }

    @Override
    public boolean Insert(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
            values.put(COLUMN_ID_PARENT, _idParent);
            values.put(COLUMN_CONTROLLER_ID, _controllerId);
            // Name
            values.put(COLUMN_NAME, _name);
            values.put(COLUMN_NAME_TEXT_SIZE, _nameTextSize);
            values.put(COLUMN_PORT, _port);
            //Bottom
            values.put(COLUMN_BOTTOM_TEXT, _bottomText);
            values.put(COLUMN_BOTTOM_TEXT_SIZE, _bottomTextSize);
            values.put(COLUMN_TEXT_COLOR, _textColor);
            // min max
            values.put(COLUMN_MIN, _min);
            values.put(COLUMN_MAX, _max);
            values.put(COLUMN_LAST_PROGRESS, _lastProgress);
            values.put(COLUMN_LAST_PROGRESS_TEXT_SIZE, _lastProgressTextSize);
            // Stroke
            values.put(COLUMN_STROKE_WIDTH, _strokeWidth);
            values.put(COLUMN_FINISHED_STROKE_COLOR, _finishedStrokeColor);
            values.put(COLUMN_UNFINISHED_STROKE_COLOR, _unFinishedStrokeColor);
            // BackGround
            values.put(COLUMN_BACKGROUND_COLOR, _backgroundColor);
            // Suffix
            values.put(COLUMN_SUFFIX, _suffix);
            values.put(COLUMN_TAB_ID, _tabId);
            values.put(COLUMN_X, _x);
            values.put(COLUMN_Y, _y);
            // Row span goes to span_x and column span to span_y, matching the order the readers
            // pass to the constructor.
            values.put(COLUMN_SPAN_X, _rowSpan);
            values.put(COLUMN_SPAN_Y, _columnSpan);
            values.put(COLUMN_VISIBLE, _savedOnServer);
            values.put(COLUMN_SAVED_ON_SERVER, _savedOnServer);
            // AddNewRow's result is read as the new row id, with -1 meaning failure. On failure
            // the method returns false and leaves _id unchanged.
            long id = SQLite.Instance(context).AddNewRow(TABLE_NAME, values);
            if (id == -1L)
                return false;
            // Keeping the generated id lets later Save and SavedSuccessfully calls update this
            // same row by _id.
            _id = id;
            return true;
        } catch (Exception e) {
            // Any exception is logged under the GaugeErrors tag and reported as false, so callers
            // only see the boolean.
            Log.e("GaugeErrors", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean Save(Context context, boolean savetoServer) {
        try {
            ContentValues values = new ContentValues();
            // -1 marks an id as unknown, so an unknown id never overwrites a stored one.
            if (_idFromServer != -1L)
                values.put(COLUMN_ID_FROM_SERVER, _idFromServer);
            if (_idParent != -1L)
                values.put(COLUMN_ID_PARENT, _idParent);
            if (_controllerId != -1L)
                values.put(COLUMN_CONTROLLER_ID, _controllerId);
            // Name
            if (_name != null)
                values.put(COLUMN_NAME, _name);
            // The float fields are compared exactly with -1, so only a size of exactly -1.0 counts
            // as unset.
            if (_nameTextSize != -1)
                values.put(COLUMN_NAME_TEXT_SIZE, _nameTextSize);
            if (_port != -1)
                values.put(COLUMN_PORT, _port);
            //Bottom
            if (_bottomText != null)
                values.put(COLUMN_BOTTOM_TEXT, _bottomText);
            if (_bottomTextSize != -1)
                values.put(COLUMN_BOTTOM_TEXT_SIZE, _bottomTextSize);
            if (_lastProgressTextSize != -1)
                values.put(COLUMN_LAST_PROGRESS_TEXT_SIZE, _lastProgressTextSize);
            if (_textColor != null)
                values.put(COLUMN_TEXT_COLOR, _textColor);
            // min max
            if (_min != -1)
                values.put(COLUMN_MIN, _min);
            if (_max != -1)
                values.put(COLUMN_MAX, _max);
            // Stroke
            if (_strokeWidth != -1f)
                values.put(COLUMN_STROKE_WIDTH, _strokeWidth);
            if (_finishedStrokeColor != null)
                values.put(COLUMN_FINISHED_STROKE_COLOR, _finishedStrokeColor);
            if (_unFinishedStrokeColor != null)
                values.put(COLUMN_UNFINISHED_STROKE_COLOR, _unFinishedStrokeColor);
            // BackGround
            if (_backgroundColor != null)
                values.put(COLUMN_BACKGROUND_COLOR, _backgroundColor);
            // Suffix
            if (_suffix != null)
                values.put(COLUMN_SUFFIX, _suffix);
            // Tab, position, span, visibility and the reading are written on every call, whatever
            // their values.
            values.put(COLUMN_TAB_ID, _tabId);
            values.put(COLUMN_X, _x);
            values.put(COLUMN_Y, _y);
            values.put(COLUMN_SPAN_X, _rowSpan);
            values.put(COLUMN_SPAN_Y, _columnSpan);
            values.put(COLUMN_VISIBLE, _visible);
            // Every local save sets the flag to 0, so the row counts as not uploaded until
            // SavedSuccessfully sets it back to 1.
            values.put(COLUMN_SAVED_ON_SERVER, 0);
            values.put(COLUMN_LAST_PROGRESS, _lastProgress);
            // Updates the row whose id equals _id, so the instance must come from Insert or a
            // reader for the update to hit a stored row.
            return SQLite.Instance(context).UpdateRow(_id, TABLE_NAME, values);
        } catch (Exception e) {
            return false;
        } finally {
            // The finally block runs after the update returns true or false, and also after an
            // exception, so the upload task starts with this instance in every case where
            // savetoServer is true.
            if (savetoServer) {
                new SaveUserWidgetAsync(context).execute(this);
            }
        }
    }

    @Override
    public boolean SavedSuccessfully(Context context) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_SAVED_ON_SERVER, 1);
            return SQLite.Instance(context).UpdateRow(_id, TABLE_NAME, values);

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void SetDefaultValues(Context applicationContext){

        // Integer.toHexString prints the ARGB int without leading zeros. An opaque colour such as
        // 0xFF336699 gives "#ff336699", while a colour whose alpha byte is below 0x10 gives fewer
        // than eight digits.
        DEFAULT_TEXT_COLOR = "#" + Integer.toHexString(ContextCompat.getColor ( applicationContext, R.color.md_white_1000));

        DEFAULT_FINISHED_COLOR = "#" + Integer.toHexString(ContextCompat.getColor ( applicationContext, R.color.md_white_1000));

        DEFAULT_UNFINISHED_COLOR = "#" + Integer.toHexString(ContextCompat.getColor ( applicationContext, R.color.gauge_Unfinished_stroke));

        DEFAULT_BACKGROUND_COLOR = "#" + Integer.toHexString(ContextCompat.getColor ( applicationContext, R.color.colorPrimaryDark));

        _widgetType = WidgetTypeEnum.Gauge;
        // The display name starts as the widget type's own name.
        _name = _widgetType.GetName();
        _nameTextSize = DEFAULT_NAME_TEXT_SIZE;

        // Bottom text
        _bottomText = DEFAULT_BOTTOM_TEXT;
        _bottomTextSize = DEFAULT_BOTTOM_TEXT_SIZE;
        // Only value
        _lastProgressTextSize = DEFAULT_LAST_PROGRESS_TEXT_SIZE;
        _textColor = DEFAULT_TEXT_COLOR;
        _min = DEFAULT_MIN;
        _max = DEFAULT_MAX;
        // Stroke
        _strokeWidth = DEFAULT_STROKE_WIDTH;
        _finishedStrokeColor = DEFAULT_FINISHED_COLOR;
        _unFinishedStrokeColor = DEFAULT_UNFINISHED_COLOR;
        // BackGround
        _backgroundColor = DEFAULT_BACKGROUND_COLOR;
        // Suffix
        _suffix = DEFAULT_SUFFIX;
        // Else
        _visible = DEFAULT_VISIBLE;
        // Both spans default to 4, so a new gauge covers four rows and four columns.
        _rowSpan = DEFAULT_ROW_SPAN;
        _columnSpan = DEFAULT_COLUMN_SPAN;
        // 0 marks the new gauge as not yet stored on the server.
        _savedOnServer = DEFAULT_SAVED_ON_SERVER;
    }

    // region Parse JSON

    public static GaugeRow ParseJson(Context _context, JSONObject _jsonObject) {
        // A null object, a missing gaugeDTO or any exception gives null, so callers cannot tell
        // these cases apart.
        if (_jsonObject != null) {
            try {
                // getLong and getInt throw when a key is missing or not numeric; the catch below
                // turns that into null.
                long _idParent = _jsonObject.getLong("id");
                int port = _jsonObject.getInt("port");
                int tabID = _jsonObject.getInt("tabId");
                int contID = _jsonObject.getInt("controllerID");
                int x = _jsonObject.getInt("x");
                int y = _jsonObject.getInt("y");
                int spanX = _jsonObject.getInt("spanX");
                int spanY = _jsonObject.getInt("spanY");
                String gValue = _jsonObject.getString("value");
                // isNull is true both for a missing key and for JSON null, and either one skips to
                // the final return null.
                JSONObject gaugeDto = _jsonObject.isNull("gaugeDTO") ? null : _jsonObject.getJSONObject("gaugeDTO");
                if (gaugeDto != null) {
                    long idFromServer = gaugeDto.getLong("id");
                    int _lastProgressTextSize = gaugeDto.getInt("valueTextSize");
                    String name = gaugeDto.getString("name");
                    int textSize = gaugeDto.getInt("nameTextSize");
                    // A JSON null read through getString comes back as the text "null", which is
                    // replaced here by an empty string. Suffix gets the same treatment.
                    String bottomText = gaugeDto.getString("bottomText").equals("null") ? "" : gaugeDto.getString("bottomText");
                    int bottomTextSize = gaugeDto.getInt("bottomTextSize");
                    int _strokeWidth = gaugeDto.getInt("strokeWidth");
                    int _min = gaugeDto.getInt("min");
                    int _max = gaugeDto.getInt("max");
                    String suffix = gaugeDto.getString("suffix").equals("null") ? "" : gaugeDto.getString("suffix");
                    // Colours are copied as strings with no format check.
                    String _finishedStrokeColor = gaugeDto.getString("finishedStrokeColor");
                    String _unFinishedStrokeColor = gaugeDto.getString("unfinishedStrokeColor");
                    String _textColor = gaugeDto.getString("textColor");
                    String _backgroundColor = gaugeDto.getString("backgroundColor");

                    // If a local row already has this parent id, it is returned as stored, and the
                    // server values read above are not applied to it.
                    GaugeRow fetchedGaugeDB = GetByIdParent(_context, _idParent);
                    if (fetchedGaugeDB == null) {
                        fetchedGaugeDB = new GaugeRow();
                        fetchedGaugeDB.SetIdParent(_idParent);
                        fetchedGaugeDB.SetControllerId(contID);
                        fetchedGaugeDB.SetIdFromServer(idFromServer);
                        // Scanner reads the value using the device's default locale. "12.5" gives
                        // 12.5 where the decimal mark is a dot, and text such as "n/a" leaves the
                        // reading at 0f.
                        Scanner value = new Scanner(gValue);
                        if (value.hasNextFloat()) {
                            fetchedGaugeDB.SetLastProgress(value.nextFloat());
                        }
                        fetchedGaugeDB.SetName(name);
                        fetchedGaugeDB.SetNameTextSize(textSize);
                        fetchedGaugeDB.SetPort(port);
                        fetchedGaugeDB.SetBottomText(bottomText);
                        fetchedGaugeDB.SetBottomTextSize(bottomTextSize);
                        fetchedGaugeDB.SetLastProgressTextSize(_lastProgressTextSize);
                        fetchedGaugeDB.SetTextColor(_textColor);
                        fetchedGaugeDB.SetMin(_min);
                        fetchedGaugeDB.SetMax(_max);
                        fetchedGaugeDB.SetStrokeWidth(_strokeWidth);
                        fetchedGaugeDB.SetFinishedStrokeColor(_finishedStrokeColor);
                        fetchedGaugeDB.SetUnFinishedStrokeColor(_unFinishedStrokeColor);
                        fetchedGaugeDB.SetBackgroundColor(_backgroundColor);
                        fetchedGaugeDB.SetSuffix(suffix);
                        fetchedGaugeDB.SetTabId(tabID);
                        fetchedGaugeDB.SetX(x);
                        fetchedGaugeDB.SetY(y);
                        // The server's spanX becomes the row span and spanY the column span.
                        fetchedGaugeDB.SetRowSpan(spanX);
                        fetchedGaugeDB.SetColumnSpan(spanY);
                        // Marked as saved because the data came from the server.
                        fetchedGaugeDB.SetSavedOnServer(1);
                        // Insert's boolean result is ignored. The row is returned even if the
                        // insert failed, in which case _id was not updated.
                        fetchedGaugeDB.Insert(_context);
                    }

                    return fetchedGaugeDB;
                }
            } catch (Exception e) {
                // JSON errors and database errors both end here as null.
                return null;
            }
        }
        return null;
    }

    // endregion

    // region Get JSON
    public static JSONObject GetJsonObject(GaugeRow _gaugeRow) {
        // Keys are capitalised, unlike the camelCase names ParseJson reads. Port, tab, position,
        // span and visibility are not included.
        JSONObject jsonObject = new JSONObject();
        try {
            // The server id is sent, not the local primary key.
            jsonObject.put("ID", _gaugeRow.GetIdFromServer());
            // Float values widen to double. JSONObject.put throws for NaN or infinite numbers, and
            // any throw stops filling the object at that key.
            jsonObject.put("Value", _gaugeRow.GetLastProgress());
            jsonObject.put("ValueTextSize", _gaugeRow.GetLastProgressTextSize());
            jsonObject.put("Name", _gaugeRow.GetName());
            jsonObject.put("NameTextSize", _gaugeRow.GetNameTextSize());
            jsonObject.put("BottomText", _gaugeRow.GetBottomText());
            jsonObject.put("BottomTextSize", _gaugeRow.GetBottomTextSize());
            jsonObject.put("StrokeWidth", _gaugeRow.GetStrokeWidth());
            jsonObject.put("Min", _gaugeRow.GetMin());
            jsonObject.put("Max", _gaugeRow.GetMax());
            jsonObject.put("Suffix", _gaugeRow.GetSuffix());
            jsonObject.put("FinishedStrokeColor", _gaugeRow.GetFinishedStrokeColor());
            jsonObject.put("UnfinishedStrokeColor", _gaugeRow.GetUnFinishedStrokeColor());
            jsonObject.put("TextColor", _gaugeRow.GetTextColor());
            jsonObject.put("BackgroundColor", _gaugeRow.GetBackgroundColor());

        } catch (Exception e) {

        }
        // After an exception the object holds only the keys added before it. A null argument
        // throws on the first getter and gives an empty object.
        return jsonObject;
    }
    // endregion

    // region Synchronize
    @Override
    public void Sync(final Context context) {

    }
    // endregion

    // region Gets
    public static List<GaugeRow> GetAll(Context context) {
        // Returns an empty list, not null, when the database is unavailable or the table is empty.
        List<GaugeRow> gauges = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if (database == null) {
                return gauges;
            }
            // No selection and no ORDER BY, so every row is returned in whatever order the
            // database yields.
            cursor = database.query(TABLE_NAME, null, null, null, null, null, null);

            // On an empty cursor moveToFirst leaves isAfterLast true, so the loop body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Columns are read by position, so these indexes follow the column order in
                // GetTableScript. For example, 0 is id, 9 is text_color, 12 is last_progress, 22
                // is span_x and 25 is saved_on_server. Adding or reordering a column there shifts
                // every index in all five readers.
                long _id = cursor.getLong(0);
                long _idFromServer = cursor.getLong(1);
                long _idParent = cursor.getLong(2);
                long _controllerId = cursor.getLong(3);
                String _name = cursor.getString(4);
                float _nameTextSize = cursor.getFloat(5);
                int port = cursor.getInt(6);
                String _bottomText = cursor.getString(7);
                float _bottomTextSize = cursor.getFloat(8);
                String _textColor = cursor.getString(9);
                int _min = cursor.getInt(10);
                int _max = cursor.getInt(11);
                float _value = cursor.getFloat(12);
                float _valueTextSize = cursor.getFloat(13);
                float _strokeWidth = cursor.getFloat(14);
                String _finishedStrokeColor = cursor.getString(15);
                String _unFinishedStrokeColor = cursor.getString(16);
                String _backgroundColor = cursor.getString(17);
                String _suffix = cursor.getString(18);
                int _tabId = cursor.getInt(19);
                int _x = cursor.getInt(20);
                int _y = cursor.getInt(21);
                int _spanX = cursor.getInt(22);
                int _spanY = cursor.getInt(23);
                int _visible = cursor.getInt(24);
                int _savedOnServer = cursor.getInt(25);
                // Span positions 22 and 23 go in as row span and column span, matching how Insert
                // and Save write them.
                GaugeRow row = new GaugeRow(_id, _idFromServer, _idParent, _controllerId,
                        _name, _nameTextSize, port, _bottomText, _bottomTextSize,
                        _textColor, _min, _max, _value, _valueTextSize, _strokeWidth,
                        _finishedStrokeColor, _unFinishedStrokeColor,
                        _backgroundColor, _suffix, _tabId, _x, _y, _spanX, _spanY,
                        _visible, _savedOnServer);
                gauges.add(row);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            // Rows read before the exception stay in the list, so a partial list can be returned.
            Log.e("GetAllGauge", e.getMessage());
        } finally {
            // The finally block also runs after the early return, when cursor is still null, hence
            // the null check.
            if (cursor != null) {
                cursor.close();
            }
        }
        return gauges;
    }

    /**
     * Same cursor reading as GetAll, restricted to rows whose tab_id equals tabId. The id is bound
     * as a string argument.
     */
    public static List<GaugeRow> GetByTabId(Context context, long tabId) {
        List<GaugeRow> gauges = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if (database == null) {
                return gauges;
            }
            cursor = database.query(TABLE_NAME, null,
                    GaugeRow.COLUMN_TAB_ID + "=?",
                    new String[]{Long.toString(tabId)}, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long _id = cursor.getLong(0);
                long _idFromServer = cursor.getLong(1);
                long _idParent = cursor.getLong(2);
                long _controllerId = cursor.getLong(3);
                String _name = cursor.getString(4);
                float _nameTextSize = cursor.getFloat(5);
                int port = cursor.getInt(6);
                String _bottomText = cursor.getString(7);
                float _bottomTextSize = cursor.getFloat(8);
                String _textColor = cursor.getString(9);
                int _min = cursor.getInt(10);
                int _max = cursor.getInt(11);
                float _value = cursor.getFloat(12);
                float _valueTextSize = cursor.getFloat(13);
                float _strokeWidth = cursor.getFloat(14);
                String _finishedStrokeColor = cursor.getString(15);
                String _unFinishedStrokeColor = cursor.getString(16);
                String _backgroundColor = cursor.getString(17);
                String _suffix = cursor.getString(18);
                int _tabId = cursor.getInt(19);
                int _x = cursor.getInt(20);
                int _y = cursor.getInt(21);
                int _spanX = cursor.getInt(22);
                int _spanY = cursor.getInt(23);
                int _visible = cursor.getInt(24);
                int _savedOnServer = cursor.getInt(25);
                GaugeRow row = new GaugeRow(_id, _idFromServer, _idParent, _controllerId,
                        _name, _nameTextSize, port, _bottomText, _bottomTextSize,
                        _textColor, _min, _max, _value, _valueTextSize, _strokeWidth,
                        _finishedStrokeColor, _unFinishedStrokeColor,
                        _backgroundColor, _suffix, _tabId, _x, _y, _spanX, _spanY,
                        _visible, _savedOnServer);
                gauges.add(row);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            // Logs under the same tag as GetAll, and returns the rows read so far.
            Log.e("GetAllGauge", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gauges;
    }

    /**
     * Selects rows by controller_id, and returns an empty list on a missing database or after an
     * error.
     */
    public static List<GaugeRow> GetByControllerId(Context context, long controllerId) {
        List<GaugeRow> gauges = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if (database == null) {
                return gauges;
            }
            cursor = database.query(TABLE_NAME, null,
                    GaugeRow.COLUMN_CONTROLLER_ID + "=?",
                    new String[]{Long.toString(controllerId)}, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                long _id = cursor.getLong(0);
                long _idFromServer = cursor.getLong(1);
                long _idParent = cursor.getLong(2);
                // Position 3 is skipped because the WHERE clause already fixes the controller id.
                String _name = cursor.getString(4);
                float _nameTextSize = cursor.getFloat(5);
                int port = cursor.getInt(6);
                String _bottomText = cursor.getString(7);
                float _bottomTextSize = cursor.getFloat(8);
                String _textColor = cursor.getString(9);
                int _min = cursor.getInt(10);
                int _max = cursor.getInt(11);
                float _value = cursor.getFloat(12);
                float _valueTextSize = cursor.getFloat(13);
                float _strokeWidth = cursor.getFloat(14);
                String _finishedStrokeColor = cursor.getString(15);
                String _unFinishedStrokeColor = cursor.getString(16);
                String _backgroundColor = cursor.getString(17);
                String _suffix = cursor.getString(18);
                int _tabId = cursor.getInt(19);
                int _x = cursor.getInt(20);
                int _y = cursor.getInt(21);
                int _spanX = cursor.getInt(22);
                int _spanY = cursor.getInt(23);
                int _visible = cursor.getInt(24);
                int _savedOnServer = cursor.getInt(25);
                // The controller id comes from the argument rather than the cursor, which is equal
                // for every matched row.
                GaugeRow row = new GaugeRow(_id, _idFromServer, _idParent, controllerId,
                        _name, _nameTextSize, port, _bottomText, _bottomTextSize,
                        _textColor, _min, _max, _value, _valueTextSize, _strokeWidth,
                        _finishedStrokeColor, _unFinishedStrokeColor,
                        _backgroundColor, _suffix, _tabId, _x, _y, _spanX, _spanY,
                        _visible, _savedOnServer);
                gauges.add(row);
                cursor.moveToNext();
            }

        } catch (Exception e) {
            Log.e("GetByControllerId", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return gauges;
    }

    /**
     * Returns only the first matching row the cursor yields, or null when none matches, the
     * database is missing or an error occurs.
     */
    public static GaugeRow GetByIdFromServer(Context context, long idFromServer) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if (database == null) {
                return null;
            }
            cursor = database.query(TABLE_NAME, null,
                    GaugeRow.COLUMN_ID_FROM_SERVER + "=?",
                    new String[]{Long.toString(idFromServer)}, null, null, null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                // Position 1 is not read; the id_from_server argument is used in its place.
                long _id = cursor.getLong(0);
                long _idParent = cursor.getLong(2);
                long _controllerId = cursor.getLong(3);
                String _name = cursor.getString(4);
                float _nameTextSize = cursor.getFloat(5);
                int port = cursor.getInt(6);
                String _bottomText = cursor.getString(7);
                float _bottomTextSize = cursor.getFloat(8);
                String _textColor = cursor.getString(9);
                int _min = cursor.getInt(10);
                int _max = cursor.getInt(11);
                float _value = cursor.getFloat(12);
                float _valueTextSize = cursor.getFloat(13);
                float _strokeWidth = cursor.getFloat(14);
                String _finishedStrokeColor = cursor.getString(15);
                String _unFinishedStrokeColor = cursor.getString(16);
                String _backgroundColor = cursor.getString(17);
                String _suffix = cursor.getString(18);
                int _tabId = cursor.getInt(19);
                int _x = cursor.getInt(20);
                int _y = cursor.getInt(21);
                int _spanX = cursor.getInt(22);
                int _spanY = cursor.getInt(23);
                int _visible = cursor.getInt(24);
                int _savedOnServer = cursor.getInt(25);
                return new GaugeRow(_id, idFromServer, _idParent, _controllerId,
                        _name, _nameTextSize, port, _bottomText, _bottomTextSize,
                        _textColor, _min, _max, _value, _valueTextSize, _strokeWidth,
                        _finishedStrokeColor, _unFinishedStrokeColor,
                        _backgroundColor, _suffix, _tabId, _x, _y, _spanX, _spanY,
                        _visible, _savedOnServer);
            }
        } catch (Exception e) {
            // Errors are not logged here; they give null just like a missing row.
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns the first row with this parent id, or null. ParseJson relies on null to decide
     * whether to insert a new row.
     */
    public static GaugeRow GetByIdParent(Context context, long idParent) {
        Cursor cursor = null;
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();
            if (database == null) {
                return null;
            }
            cursor = database.query(TABLE_NAME, null,
                    GaugeRow.COLUMN_ID_PARENT + "=?",
                    new String[]{Long.toString(idParent)}, null, null, null);

            cursor.moveToFirst();
            if (!cursor.isAfterLast()) {
                long _id = cursor.getLong(0);
                long _idFromServer = cursor.getLong(1);
                // Position 2 is not read; the idParent argument fills that field.
                long _controllerId = cursor.getLong(3);
                String _name = cursor.getString(4);
                float _nameTextSize = cursor.getFloat(5);
                int port = cursor.getInt(6);
                String _bottomText = cursor.getString(7);
                float _bottomTextSize = cursor.getFloat(8);
                String _textColor = cursor.getString(9);
                int _min = cursor.getInt(10);
                int _max = cursor.getInt(11);
                float _value = cursor.getFloat(12);
                float _valueTextSize = cursor.getFloat(13);
                float _strokeWidth = cursor.getFloat(14);
                String _finishedStrokeColor = cursor.getString(15);
                String _unFinishedStrokeColor = cursor.getString(16);
                String _backgroundColor = cursor.getString(17);
                String _suffix = cursor.getString(18);
                int _tabId = cursor.getInt(19);
                int _x = cursor.getInt(20);
                int _y = cursor.getInt(21);
                int _spanX = cursor.getInt(22);
                int _spanY = cursor.getInt(23);
                int _visible = cursor.getInt(24);
                int _savedOnServer = cursor.getInt(25);
                return new GaugeRow(_id, _idFromServer, idParent, _controllerId,
                        _name, _nameTextSize, port, _bottomText, _bottomTextSize,
                        _textColor, _min, _max, _value, _valueTextSize, _strokeWidth,
                        _finishedStrokeColor, _unFinishedStrokeColor,
                        _backgroundColor, _suffix, _tabId, _x, _y, _spanX, _spanY,
                        _visible, _savedOnServer);
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Counts every row through the SQLite helper. An exception gives 0, the same as an empty
     * table.
     */
    public static long CountAll(Context context) {
        try {
            return SQLite.Instance(context).CountTableContent(TABLE_NAME);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Counts the rows of one tab with a single compiled statement.
     */
    public static long CountByTab(Context context, long tabId) {
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();

            if (database != null) {
                // try-with-resources closes the statement even when simpleQueryForLong throws.
                // tabId is a long, so the text joined into the SQL is always a plain number.
                try (SQLiteStatement statement = database.
                        compileStatement("select count(*) from " + TABLE_NAME + " where " + COLUMN_TAB_ID + " = " + tabId)) {
                    return statement.simpleQueryForLong();
                }
            }
        } catch (Exception e) {

        }
        // Reached when the database is missing or an exception occurred, giving 0 in both cases.
        return 0;
    }
    // endregion

    // region Dels
    public static void DeleteAll(Context context) {
        // Empties the whole table through the helper; any exception is ignored and nothing is
        // returned.
        try {
            SQLite.Instance(context).DeleteTableContent(TABLE_NAME);
        } catch (Exception e) {

        }
    }

    /**
     * True only when at least one row was deleted. False covers no matching rows, a missing
     * database and an exception alike.
     */
    public static boolean DeleteByController(Context context, long controllerId) {
        try {
            SQLiteDatabase database = SQLite.Instance(context).GetDatabase();

            if (database != null) {
                int result = database.delete(TABLE_NAME, GaugeRow.COLUMN_CONTROLLER_ID + "=?", new String[]{String.valueOf(controllerId)});
                return result > 0;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    // endregion
}
