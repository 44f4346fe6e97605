/*
 * Holds the fields shared by widget rows: local and server ids, parent and controller links, port,
 * label styling, grid position and span, a visibility flag and a sync flag, each behind a plain
 * getter and setter. Subclasses store these fields in their own tables and supply the abstract
 * persistence steps: filling defaults, inserting, updating with an optional server push, marking
 * the server copy as done, and syncing.
 */
package essentials.DB.DBRows.ViewRows;

import android.content.Context;

import essentials.Enums.WidgetTypeEnum;

public abstract class BaseWidgetRow{

    /**
     * -1 marks a row not yet stored locally; LedRow.Insert replaces it with the new row id, and
     * the update methods use it as the row key.
     */
    protected long _id = -1;
    protected long _idFromServer;
    protected long _idParent;
    protected long _controllerId;
    protected String _name;
    protected int _port;
    protected WidgetTypeEnum _widgetType;
    protected float _nameTextSize;
    protected String _textColor;
    protected long _tabId;
    protected int _x;
    protected int _y;
    // How much to span on rows
    protected int _rowSpan;
    protected int _columnSpan;
    /**
     * Used as a 0/1 flag: LedRow writes 0 on each local Save, and 1 once the server confirms the
     * save or when the row came from the server.
     */
    protected int _savedOnServer;
    /**
     * Kept as an int so it maps straight onto an integer column; LedRow defaults it to 1.
     */
    protected int _visible;
    protected String _backgroundColor;

    public long GetIdFromServer() {
        return _idFromServer;
    }

    public void SetIdFromServer(long value) {
        this._idFromServer = value;
    }

    public long GetIdParent() {
        return _idParent;
    }

    public void SetIdParent(long _idParent) {
        this._idParent = _idParent;
    }

    public long GetControllerId() { return _controllerId; }

    public void SetControllerId(long _controllerId) {
        this._controllerId = _controllerId;
    }

    public int GetPort() {
        return _port;
    }

    public void SetPort(int _port) {
        this._port = _port;
    }

    public String GetName() {
        return _name;
    }

    public void SetName(String value) {
        this._name = value;
    }

    public WidgetTypeEnum GetWidgetType() {
        return _widgetType;
    }

    public void SetWidgetType(WidgetTypeEnum value) {
        this._widgetType = value;
    }

    public float GetNameTextSize() {
        return _nameTextSize;
    }

    public void SetNameTextSize(float value) {
        this._nameTextSize = value;
    }

    public String GetTextColor() {return _textColor;}

    public void SetTextColor(String value) {
        this._textColor = value;
    }

    public long GetTabId() {
        return _tabId;
    }

    public void SetTabId(long _tabId) {
        this._tabId = _tabId;
    }

    public int GetX() {
        return _x;
    }

    public void SetX(int _x) {
        this._x = _x;
    }

    public int GetY() {
        return _y;
    }

    public void SetY(int _y) {
        this._y = _y;
    }

    public int GetRowSpan() {
        return _rowSpan;
    }

    public void SetRowSpan(int _rowSpan) {
        this._rowSpan = _rowSpan;
    }

    public int GetColumnSpan() {
        return _columnSpan;
    }

    public void SetColumnSpan(int _columnSpan) {
        this._columnSpan = _columnSpan;
    }

    public int GetSavedOnServer() {
        return _savedOnServer;
    }

    public void SetSavedOnServer(int _savedOnServer) {
        this._savedOnServer = _savedOnServer;
    }

    public int GetVisible() {
        return _visible;
    }

    public void SetVisible(int _visible) {
        this._visible = _visible;
    }

    public String GetBackgroundColor() {
        return _backgroundColor;
    }

    public void SetBackgroundColor(String _backgroundColor) {
        this._backgroundColor = _backgroundColor;
    }

    // Update the object in local DB and optionally send it to server
    public abstract boolean Save(Context context, boolean saveOnServer);

    // Insert the object to local DB
    public abstract boolean Insert(Context context);

    /**
     * Fills styling and layout defaults; LedRow resolves its default colors from app resources, so
     * the Context must be able to reach them.
     */
    public abstract void SetDefaultValues(Context context);

    // Mark the object as saved on server
    public abstract boolean SavedSuccessfully(Context context);

    /**
     * LedRow implements this as a no-op.
     */
    public abstract void Sync(Context context);
}
