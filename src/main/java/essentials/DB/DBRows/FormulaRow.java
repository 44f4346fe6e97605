/*
 * Moves one formula record between a local database table, server JSON and Android parcels.
 * ParseJson takes a server object, looks the formula up by server id through GetByIdFromServer,
 * then either inserts a new row or updates and saves the existing one. Conditions and works are
 * stored as JSON text. They become item lists only when ParseConditionsJson and ParseWorksJson
 * run, and those methods also fill in field names from local widget and controller rows. IsMuted
 * and GetMutedUntil work out mute state from the stored mute date and mute length.
 */
package essentials.DB.DBRows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.DB.SQLite;
import essentials.Enums.WidgetTypeEnum;
import essentials.Formulas.FormulaConditionItem;
import essentials.Formulas.FormulaFieldItem;
import essentials.Formulas.FormulaNotificationItem;
import essentials.Formulas.FormulaOperationItem;
import essentials.Formulas.FormulaWorkItem;
import essentials.HelperClasses.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mutable row object whose getters and setters do no checks, so callers must keep the column rules
 * described on the fields below, such as _active holding 1 or 0.
 */
public class FormulaRow implements Parcelable {
    public static final String TABLE_NAME = "formulas";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_ID_FROM_SERVER = "id_from_server";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DATE_MUTED = "date_muted";
    public static final String COLUMN_MUTE_SECONDS = "mute_seconds";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_CONDITION_FIELDS_JSON = "condition_fieds_json";
    public static final String COLUMN_CONDITIONS_JSON = "conditions_json";
    public static final String COLUMN_CONDITIONS_BLOCK = "conditions_block";
    public static final String COLUMN_WORKS_JSON = "works_json";
    public static final String COLUMN_SAVED_ON_SERVER= "saved_on_server";

    public static int DEFAULT_ACTIVE = 1;
    /**
     * Mute length in seconds applied by SetDefaultValues; 300 seconds is five minutes.
     */
    public static long DEFAULT_MUTE_SECONDS = 300;

    /**
     * Seven fractional-second digits. Insert and Save write date_muted text with this pattern, and
     * GetAll and GetByIdFromServer read it back with the same one. Server dateMuted text must also
     * match it, or ParseJson returns null.
     */
    private static DateTimeFormatter fmt = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS");

    // region private fields
    private long _id;
    /**
     * Owner id, copied from the server's "userId" key.
     */
    private long _userId;
    /**
     * Server-side id. Save leaves the column out when this is -1, and Delete and GetByIdFromServer
     * both match on it.
     */
    private long _idFromServer;
    private String _name;
    /**
     * When non-null, the time the mute started; null means the formula is not muted.
     */
    private DateTime _dateMuted;
    /**
     * Mute length in seconds; -1 means muted with no end for as long as _dateMuted is set.
     */
    private long _mutedSeconds;
    /**
     * 1 for active and 0 otherwise, matching how ParseJson maps the server boolean.
     */
    private int _active;
    private String _conditionFieldsJson;
    private String _conditionsJson;
    /**
     * Stored conditions expression, which holds field code names.
     */
    private String _conditionsBlock;
    /**
     * Not a table column. It starts equal to _conditionsBlock, and ParseConditionsJson swaps its
     * code names for display names.
     */
    private String _conditionsDisplayBlock;

    private String _worksJson;
    /**
     * Set to 1 when the row was built or updated from server JSON by ParseJson.
     */
    private int _savedOnServer;
    /**
     * Only carried through parcels; no table column stores it and no constructor sets it.
     */
    private DateTime _dateDeleted;
    // endregion

    // region Getters & Setters
    public long GetIdFromServer() { return _idFromServer; }
    public void SetIdFromServer(long idFromServer) { this._idFromServer = idFromServer; }

    public long GetUserId() { return _userId; }
    public void SetUserId(long userId) { this._userId = userId; }

    public String GetName() { return _name; }
    public void SetName(String name) { this._name = name; }

    public DateTime GetDateMuted(){return _dateMuted; }
    public void SetDateMuted(DateTime dateMuted){ this._dateMuted = dateMuted; }


    public long GetMutedSeconds(){return _mutedSeconds; }
    public void SetMutedSeconds(long mutedSeconds){ this._mutedSeconds = mutedSeconds; }

    public int GetActive(){return _active; }
    public void SetActive(int active){ this._active = active; }

    public String GetConditionFieldsJson() { return _conditionFieldsJson; }
    public void SetConditionFieldsJson(String conditionFieldsJson) { this._conditionFieldsJson = conditionFieldsJson; }

    public String GetConditionsJson() { return _conditionsJson; }
    public void SetConditionsJson(String conditionsJson) { this._conditionsJson = conditionsJson; }

    public String GetConditionsBlock() { return _conditionsBlock; }
    public void SetConditionsBlock(String conditionsBlock) { this._conditionsBlock = conditionsBlock; }

    public String GetWorksJson() { return _worksJson; }
    public void SetWorksJson(String worksJson) { this._worksJson= worksJson; }

    public int GetSavedOnServer(){return _savedOnServer; }
    public void SetSavedOnServer(int savedOnServer){ this._savedOnServer = savedOnServer; }

    public DateTime GetDateDeleted(){return _dateDeleted; }
    public void SetDateDeleted(DateTime dateDeleted) { this._dateDeleted = dateDeleted; }

    // endregion

    public FormulaRow(){
    }

    /**
     * The display block and the stored block both start from conditionsBlock. ParseConditionsJson
     * can then rewrite the display copy while the stored copy stays as the database holds it. The
     * lists and notification keep their field defaults.
     */
    public FormulaRow(long _id, long _userId, long _idFromServer, String name, DateTime dateMuted, long mutedSeconds, int active, String _conditionFieldsJson, String conditionsJson, String conditionsBlock, String _worksJson, int savedOnServer) {
        this._id = _id;
        this._userId = _userId;
        this._idFromServer = _idFromServer;
        this._name = name;
        this._dateMuted = dateMuted;
        this._mutedSeconds = mutedSeconds;
        this._active = active;
        this._conditionFieldsJson = _conditionFieldsJson;
        this._conditionsJson = conditionsJson;
        this._conditionsDisplayBlock = conditionsBlock;
        this._conditionsBlock = conditionsBlock;
        this._worksJson = _worksJson;
        this._savedOnServer = savedOnServer;
    }

    /**
     * Sets only the mute length and the active flag; every other field keeps its value.
     */
    public void SetDefaultValues(){
        this._mutedSeconds = DEFAULT_MUTE_SECONDS;
        this._active = DEFAULT_ACTIVE;
    }

    /**
     * Copies every column. The notification and both lists are passed by reference, so the clone
     * and this row share those objects, and editing items in one shows in the other.
     */
    public FormulaRow Clone(){
        // The constructor starts both fields as the stored block; the next line must run after it
        // to restore this row's display block.
        FormulaRow toReturn = new FormulaRow(_id, _userId, _idFromServer, _name, _dateMuted, _mutedSeconds, _active, _conditionFieldsJson, _conditionsJson, _conditionsBlock, _worksJson, _savedOnServer);
        toReturn.SetConditionsDisplayBlock(_conditionsDisplayBlock);
        toReturn.SetNotification(_notification);
        toReturn.SetConditionsList(_conditionsList);
        toReturn.SetWorksList(_worksList);

        return toReturn;
    }

    /**
     * The column order here fixes the cursor indices 0 to 11 read in GetAll and GetByIdFromServer,
     * so adding or moving a column means updating those reads. The create statement and the index
     * statement are joined by a newline.
     */
    public static String GetTableScript(){
        String sqlScript = "";

        sqlScript = "create table formulas (id integer primary key, user_id integer, id_from_server integer,name text,date_muted text,mute_seconds integer,active integer,condition_fieds_json text,conditions_json text,conditions_block text,works_json text,saved_on_server integer);";
        sqlScript += "\n";

        sqlScript += "CREATE INDEX primaryIndex ON formulas(id);";

        return sqlScript;
    }

    /**
     * Writes every column, null strings included, and leaves the local id column to the database.
     * A result other than -1 from AddNewRow is taken as the new id and kept in _id, which Save
     * needs to find the row. Exceptions are logged and give false.
     */
    public boolean Insert(Context context){
        boolean toReturn = false;
        try{
            ContentValues cv = new ContentValues();
            cv.put(COLUMN_USER_ID, _userId);
            cv.put(COLUMN_ID_FROM_SERVER, _idFromServer);
            cv.put(COLUMN_NAME, _name);
            // Stored as text in fmt's pattern, or as SQL null when not muted.
            cv.put(COLUMN_DATE_MUTED, _dateMuted != null ? _dateMuted.toString(fmt) : null);
            cv.put(COLUMN_MUTE_SECONDS, _mutedSeconds);
            cv.put(COLUMN_ACTIVE, _active);
            cv.put(COLUMN_CONDITION_FIELDS_JSON, _conditionFieldsJson);
            cv.put(COLUMN_CONDITIONS_JSON, _conditionsJson);
            cv.put(COLUMN_CONDITIONS_BLOCK, _conditionsBlock);
            cv.put(COLUMN_WORKS_JSON, _worksJson);
            cv.put(COLUMN_SAVED_ON_SERVER, _savedOnServer);

            long id = SQLite.Instance(context).AddNewRow(TABLE_NAME, cv);
            if (id != -1) {
                _id = id;
                toReturn = true;
            }
        }
        catch(Exception ex){
            Log.e("FormulaErrors", String.valueOf(ex.getMessage()));
        }

        return toReturn;
    }

    /**
     * Updates the row whose local id is _id, so it only reaches a row once Insert or a load has
     * set _id.
     */
    public boolean Save(Context context){
        try{
            ContentValues cv = new ContentValues();
            // Partial update: a server id of -1 and any string field that is null are left out of
            // the values, so the stored columns stay as they were. Mute date, mute length, active
            // flag and saved flag are always written, so a null mute date clears the stored one.
            if (_idFromServer != -1)
                cv.put(COLUMN_ID_FROM_SERVER, _idFromServer);

            if (_name != null)
                cv.put(COLUMN_NAME, _name);

            cv.put(COLUMN_DATE_MUTED, _dateMuted != null ? _dateMuted.toString(fmt) : null);
            cv.put(COLUMN_MUTE_SECONDS, _mutedSeconds);
            cv.put(COLUMN_ACTIVE, _active);

            if (_conditionFieldsJson != null)
                cv.put(COLUMN_CONDITION_FIELDS_JSON, _conditionFieldsJson);

            if (_conditionsJson != null)
                cv.put(COLUMN_CONDITIONS_JSON, _conditionsJson);

            if (_conditionsBlock != null)
                cv.put(COLUMN_CONDITIONS_BLOCK, _conditionsBlock);

            if (_worksJson != null)
                cv.put(COLUMN_WORKS_JSON, _worksJson);

            cv.put(COLUMN_SAVED_ON_SERVER, _savedOnServer);


            // Any exception while building or running the update gives false.
            return SQLite.Instance(context).UpdateRow(_id, TABLE_NAME, cv);
        }
        catch(Exception ex){
            return false;
        }
    }
    /**
     * Removes rows by server id, not local id, so every row sharing _idFromServer is deleted.
     * Returns true only when at least one row went; a null database or an exception gives false.
     */
    public boolean Delete(Context context){
        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db != null) {
                return db.delete(TABLE_NAME, "id_from_server" + "=?", new String[]{String.valueOf(_idFromServer)}) > 0;
            }
        }
        catch(Exception ex){
        }

        return  false;
    }

    /**
     * Loads every row without parsing its JSON. The returned rows therefore have empty condition
     * and work lists, the default notification, and a display block equal to the stored block. An
     * exception ends the loop and returns the rows read so far, and the cursor is closed in every
     * case.
     */
    public static List<FormulaRow> GetAll(Context context) {
        List<FormulaRow> toReturn = new ArrayList<FormulaRow>();
        Cursor cursor = null;
        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db != null) {
                // With no projection, columns come back in table order, so the indices below must
                // follow the column order in GetTableScript.
                cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
            } else {
                return toReturn;
            }

            // On an empty table the cursor counts as after the last row, so the loop body never
            // runs and an empty list comes back.
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                long userId = cursor.getLong(1);
                long idFromServer = cursor.getLong(2);
                String name = cursor.getString(3);
                String dateMutedText = cursor.getString(4);
                long mutedSeconds = cursor.getLong(5);
                int active = cursor.getInt(6);
                String conditionFieldsJson = cursor.getString(7);
                String conditionsJson = cursor.getString(8);
                String conditionsBlock = cursor.getString(9);
                String worksJson = cursor.getString(10);
                int savedOnServer = cursor.getInt(11);

                DateTime dateMuted = null;
                // date_muted is null for rows never muted; any other text must parse with fmt, or
                // the exception ends the load.
                if (dateMutedText != null)
                    dateMuted = fmt.parseDateTime(dateMutedText);

                toReturn.add(new FormulaRow(id, userId, idFromServer, name, dateMuted, mutedSeconds, active, conditionFieldsJson, conditionsJson, conditionsBlock, worksJson, savedOnServer));

                cursor.moveToNext();
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return  toReturn;
    }

    /**
     * Returns the first row matching the server id, with its conditions and works already parsed.
     * Returns null when no row matches, the database is null, or an exception occurs. Column 2 is
     * not read because the query guarantees it equals idFromServer.
     */
    public static FormulaRow GetByIdFromServer(Context context, long idFromServer) {
        FormulaRow toReturn = null;
        Cursor cursor = null;
        try{
            SQLiteDatabase db = SQLite.Instance(context).GetDatabase();
            if (db != null) {
                cursor = db.query(TABLE_NAME, null, "id_from_server=?", new String[] { Long.toString(idFromServer) }, null, null, null);
            } else {
                return null;
            }

            cursor.moveToFirst();

            if (!cursor.isAfterLast()) {
                long id = cursor.getLong(0);
                long userId = cursor.getLong(1);
                String name = cursor.getString(3);
                String dateMutedText = cursor.getString(4);
                long mutedSeconds = cursor.getLong(5);
                int active = cursor.getInt(6);
                String conditionFieldsJson = cursor.getString(7);
                String conditionsJson = cursor.getString(8);
                String conditionsBlock = cursor.getString(9);
                String worksJson = cursor.getString(10);
                int savedOnServer = cursor.getInt(11);

                DateTime dateMuted = null;
                if (dateMutedText != null)
                    dateMuted = fmt.parseDateTime(dateMutedText);

                toReturn = new FormulaRow(id, userId, idFromServer, name, dateMuted, mutedSeconds, active, conditionFieldsJson, conditionsJson, conditionsBlock, worksJson, savedOnServer);
                toReturn.ParseConditionsJson(context);
                toReturn.ParseWorksJson(context);
            }
        }
        catch (Exception ex) {
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return  toReturn;
    }

    /**
     * Empties the table through the shared SQLite helper; failures are swallowed.
     */
    public static void DeleteAll(Context context){
        try{
            SQLite.Instance(context).DeleteTableContent(TABLE_NAME);

        }
        catch(Exception ex){
        }
    }

    /**
     * Row count of the table, or 0 when counting throws.
     */
    public static long CountAll(Context context){
        long toReturn = 0;
        try{
            toReturn = SQLite.Instance(context).CountTableContent(TABLE_NAME);
        }
        catch(Exception ex){
        }

        return toReturn;
    }

    /**
     * Insert-or-update from one server object, keyed by its "id". A null item gives null. A
     * missing key, a wrong type or an unparsable mute date throws before anything is written, and
     * the method returns null.
     */
    public static FormulaRow ParseJson(Context context, JSONObject item) {
        FormulaRow toReturn = null;

        if (item != null) {
            try {
                long idFromServer = item.getLong("id");
                long userId = item.getLong("userId");
                String name = item.getString("name");
                // org.json's getString turns a JSON null into the text "null", which both branches
                // below map to a null mute date.
                String dateMutedText = item.getString("dateMuted");
                long mutedSeconds = item.getLong("muteSeconds");
                boolean activeBoolean = item.getBoolean("active");
                String conditionFieldsJson = item.getString("conditionFieldsJson");
                String conditionsJson= item.getString("conditionsJson");
                String conditionsBlock = item.getString("conditionsBlock");
                String worksJson = item.getString("worksJson");

                // The server boolean becomes the 1 or 0 held by the active column.
                int active = activeBoolean == true ? 1 : 0;

                // Whether a local row exists decides between insert and update. A lookup that
                // fails also yields null and so leads to an insert.
                toReturn = GetByIdFromServer(context, idFromServer);
                if (toReturn == null) {
                    toReturn = new FormulaRow();
                    toReturn.SetIdFromServer(idFromServer);
                    toReturn.SetUserId(userId);
                    toReturn.SetName(name);
                    toReturn.SetDateMuted(!"null".equals(dateMutedText) ? fmt.parseDateTime(dateMutedText) : null);
                    toReturn.SetMutedSeconds(mutedSeconds);
                    toReturn.SetActive(active);
                    toReturn.SetConditionFieldsJson(conditionFieldsJson);
                    toReturn.SetConditionsJson(conditionsJson);
                    toReturn.SetConditionsBlock(conditionsBlock);
                    toReturn.SetWorksJson(worksJson);
                    // Marks the new row as matching the server copy.
                    toReturn.SetSavedOnServer(1);
                    // The insert result is not checked; if it fails, the returned row keeps _id at
                    // 0. The new row's lists are not parsed here, so they stay empty until the
                    // parse methods are called.
                    toReturn.Insert(context);
                }
                else {
                    toReturn.SetIdFromServer(idFromServer);
                    toReturn.SetUserId(userId);
                    toReturn.SetName(name);
                    toReturn.SetDateMuted(!"null".equals(dateMutedText) ? fmt.parseDateTime(dateMutedText) : null);
                    toReturn.SetMutedSeconds(mutedSeconds);
                    toReturn.SetActive(active);
                    toReturn.SetConditionFieldsJson(conditionFieldsJson);
                    toReturn.SetConditionsJson(conditionsJson);
                    toReturn.SetConditionsBlock(conditionsBlock);
                    toReturn.SetWorksJson(worksJson);
                    toReturn.SetSavedOnServer(1);
                    // Save matches on the local _id that GetByIdFromServer loaded, so the update
                    // reaches the same row the lookup found.
                    toReturn.Save(context);
                    // The lists and the display block GetByIdFromServer parsed from the old JSON
                    // are parsed again from the new.
                    toReturn.SetConditionsDisplayBlock(conditionsBlock);
                    toReturn.ParseConditionsJson(context);
                    toReturn.ParseWorksJson(context);
                }
            }
            catch (Exception ex) {
                return null;
            }
        }

        return toReturn;
    }

    /**
     * Muted when a mute date is set and either the length is -1 or no more than _mutedSeconds
     * seconds have passed since that date. Example: muted at 10:00:00 for 300 seconds; at 10:04:59
     * the gap is 299, which is at most 300, so it is muted. At 10:05:01 the gap is 301, so it is
     * not. A mute date in the future gives a negative gap and counts as muted.
     */
    public boolean IsMuted() {
        if (this._dateMuted != null) {
            if (this._mutedSeconds == -1) {
                return true;
            }
            else {
                DateTime now = DateTime.now();
                Seconds seconds = Seconds.secondsBetween(this._dateMuted, now);
                if (seconds != null) {
                    if (seconds.getSeconds() <= this._mutedSeconds ) {
                        return true;
                    }
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Null unless IsMuted is true; otherwise the mute date plus the length cast to int, so
     * 10:00:00 with 300 seconds gives 10:05:00.
     */
    public DateTime GetMutedUntil(){
        DateTime toReturn = null;

        if (IsMuted()){
            toReturn = this._dateMuted.plusSeconds((int)_mutedSeconds);
        }

        return toReturn;
    }

    /// <summary>
    /// Conditions block with field names istead of codes
    /// </summary>
    public String GetConditionsDisplayBlock() { return _conditionsDisplayBlock; }
    public void SetConditionsDisplayBlock(String conditionsDisplayBlock) { this._conditionsDisplayBlock = conditionsDisplayBlock; }

    /**
     * Replaced by the setter and by parcels, but ParseWorksJson changes its fields in place.
     */
    private FormulaNotificationItem _notification = new FormulaNotificationItem();
    public FormulaNotificationItem GetNotification() { return _notification; }
    public void SetNotification(FormulaNotificationItem notification) { this._notification = notification; }

    List<FormulaConditionItem> _conditionsList = new ArrayList<FormulaConditionItem>();
    public List<FormulaConditionItem> GetConditionsList(){ return _conditionsList;}
    public void SetConditionsList(List<FormulaConditionItem> conditionsList){ this._conditionsList = conditionsList;}

    List<FormulaWorkItem> _worksList = new ArrayList<FormulaWorkItem>();
    public List<FormulaWorkItem> GetWorksList(){ return _worksList;}
    public void SetWorksList(List<FormulaWorkItem> worksList){ this._worksList = worksList;}

    /**
     * Rebuilds the condition list from _conditionsJson, an array of objects with "ID", "OP", "Val"
     * and "WidgetTypeId". Text that cannot be parsed leaves the old list. The list is replaced
     * before the loop, so a bad item stops parsing and keeps only the items before it. All errors
     * are swallowed.
     */
    public void ParseConditionsJson(Context context) {
        try {
            JSONArray conditionsJArray = new JSONArray(_conditionsJson);
            if (conditionsJArray == null)
                return;

            _conditionsList = new ArrayList<FormulaConditionItem>();

            for (int i = 0; i < conditionsJArray.length(); i++) {
                JSONObject conditionItem = conditionsJArray.getJSONObject(i);
                if (conditionItem != null) {
                    long widgetId = conditionItem.getLong("ID");
                    String operationSymbol = conditionItem.getString("OP");
                    String valueToCompare = conditionItem.getString("Val");
                    int widgetTypeId = conditionItem.getInt("WidgetTypeId");

                    WidgetTypeEnum widgetTypeEnum = WidgetTypeEnum.FindByTypeId(widgetTypeId);

                    FormulaFieldItem field = new FormulaFieldItem();
                    field.SetWidgetId(widgetId);
                    field.SetWidgetType(widgetTypeEnum);

                    FormulaOperationItem operation = FormulaOperationItem.GetItem(operationSymbol);

                    FormulaConditionItem conditionToReturn = new FormulaConditionItem();
                    conditionToReturn.SetField(field);
                    conditionToReturn.SetOperation(operation);
                    conditionToReturn.SetValueToCompare(valueToCompare);

                    //get details from local database
                    BaseWidgetRow widgetLocal = WidgetHelper.GetDynamicInstanceByWidgetType(context, widgetTypeEnum, widgetId);
                    if (widgetLocal != null){
                        field.SetWidgetName(widgetLocal.GetName());

                        // The widget's controller id is looked up as a controller server id.
                        ControllerRow controller = ControllerRow.GetByIdFromServer(context, widgetLocal.GetControllerId());
                        if (controller != null){
                            field.SetControllerId(controller.GetIdFromServer());
                            field.SetControllerTypeName(controller.GetTypeName());
                        }
                    }

                    _conditionsList.add(conditionToReturn);

                    // Swaps every occurrence of this field's code name in the display block for
                    // its display name. The rewrite builds on earlier calls, which is why
                    // ParseJson resets the display block from the stored block before parsing
                    // again.
                    _conditionsDisplayBlock = _conditionsDisplayBlock.replace(field.GetFieldCodeName(), field.GetFieldDisplayName());
                }
            }
        }
        catch (Exception e) { }
    }

    /**
     * Expects an object with a "Notification" object holding "Message", "Application" and "Email",
     * and a "Works" array of objects with "ID", "Val" and "WidgetTypeId". If either top-level key
     * is missing, the old list stays. If a notification key is missing, the list has already been
     * replaced, so it ends up empty. Errors are swallowed.
     */
    public void ParseWorksJson(Context context){
        try {
            JSONObject worksJObject = new JSONObject(_worksJson);
            if (worksJObject == null)
                return;

            JSONObject notificationJObject = worksJObject.getJSONObject("Notification");
            if (notificationJObject == null)
                return;

            JSONArray worksJArray = worksJObject.getJSONArray("Works");

            if (worksJArray == null)
                return;

            _worksList = new ArrayList<FormulaWorkItem>();

            String message = notificationJObject.getString("Message");
            boolean withApplication = notificationJObject.getBoolean("Application");
            boolean withEmail = notificationJObject.getBoolean("Email");

            // Updates the existing notification object instead of replacing it, so a clone sharing
            // it sees the new values.
            _notification.SetMessage(message);
            _notification.SetApplication(withApplication);
            _notification.SetEmail(withEmail);

            for (int i = 0; i < worksJArray.length(); i++) {
                JSONObject workItem = worksJArray.getJSONObject(i);
                if (workItem != null) {
                    long widgetId = workItem.getLong("ID");
                    String valueToSet = workItem.getString("Val");
                    int widgetTypeId = workItem.getInt("WidgetTypeId");

                    WidgetTypeEnum widgetTypeEnum = WidgetTypeEnum.FindByTypeId(widgetTypeId);

                    FormulaFieldItem field = new FormulaFieldItem();
                    field.SetWidgetId(widgetId);
                    field.SetWidgetType(widgetTypeEnum);

                    FormulaWorkItem workToReturn = new FormulaWorkItem();
                    workToReturn.SetField(field);
                    workToReturn.SetValueToSet(valueToSet);

                    //get details from local database
                    BaseWidgetRow widgetLocal = WidgetHelper.GetDynamicInstanceByWidgetType(context, widgetTypeEnum, widgetId);
                    if (widgetLocal != null){
                        field.SetWidgetName(widgetLocal.GetName());

                        ControllerRow controller = ControllerRow.GetByIdFromServer(context, widgetLocal.GetControllerId());
                        if (controller != null){
                            field.SetControllerId(controller.GetIdFromServer());
                            field.SetControllerTypeName(controller.GetTypeName());
                        }
                    }

                    _worksList.add(workToReturn);
                }
            }
        }
        catch (Exception e) { }
    }

    // region Parcelable
    public FormulaRow (Parcel parcel){
        _id = parcel.readLong();
        _idFromServer = parcel.readLong();
        _userId = parcel.readLong();
        _name = parcel.readString();
        _dateMuted = (DateTime)parcel.readValue(DateTime.class.getClassLoader());
        _mutedSeconds = parcel.readLong();
        _active = parcel.readInt();
        _conditionFieldsJson = parcel.readString();
        _conditionsJson = parcel.readString();
        _conditionsBlock = parcel.readString();
        _worksJson = parcel.readString();
        _savedOnServer = parcel.readInt();
        _dateDeleted = (DateTime)parcel.readValue(DateTime.class.getClassLoader());
        _conditionsDisplayBlock = parcel.readString();
        _notification = (FormulaNotificationItem)parcel.readValue(FormulaNotificationItem.class.getClassLoader());

        _conditionsList = new ArrayList<FormulaConditionItem>();
        _worksList = new ArrayList<FormulaWorkItem>();

        // A byte of 1 means the list follows. A 0 leaves the empty list created above, so a null
        // list on the writing side arrives as an empty one.
        byte conditionIsNull = parcel.readByte();
        if (conditionIsNull == 1) {
            parcel.readList(_conditionsList, FormulaConditionItem.class.getClassLoader());
        }

        byte worksIsNull = parcel.readByte();
        if (worksIsNull == 1) {
            parcel.readList(_worksList, FormulaWorkItem.class.getClassLoader());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(_id);
        parcel.writeLong(_idFromServer);
        parcel.writeLong(_userId);
        parcel.writeString(_name);
        parcel.writeValue(_dateMuted);
        parcel.writeLong(_mutedSeconds);
        parcel.writeInt(_active);
        parcel.writeString(_conditionFieldsJson);
        parcel.writeString(_conditionsJson);
        parcel.writeString(_conditionsBlock);
        parcel.writeString(_worksJson);
        parcel.writeInt(_savedOnServer);
        parcel.writeValue(_dateDeleted);
        parcel.writeString(_conditionsDisplayBlock);
        parcel.writeValue(_notification);
        // The presence byte written here is the one the parcel constructor checks before reading
        // each list.
        if (_conditionsList == null) {
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeList(_conditionsList);
        }
        if (_worksList == null) {
            parcel.writeByte((byte)0);
        } else {
            parcel.writeByte((byte)1);
            parcel.writeList(_worksList);
        }
    }

    /**
     * Required by Parcelable: createFromParcel runs the parcel constructor, and newArray allocates
     * an array of null slots.
     */
    public static final Parcelable.Creator<FormulaRow> CREATOR = new Parcelable.Creator<FormulaRow>() {
        @Override
        public FormulaRow createFromParcel(Parcel parcel) {
            return new FormulaRow(parcel);
        }

        @Override
        public FormulaRow[] newArray(int i) {
            return new FormulaRow[i];
        }
    };

    // endregion
}
