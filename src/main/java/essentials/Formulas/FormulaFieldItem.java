/*
 * Describes one widget that a rule can read or set: its numeric id and type, the controller it
 * belongs to, and two names for display. GetFieldCodeName builds a key from type and id, and
 * GetFieldDisplayName builds a label from the controller type and widget name. GetJsonObject keeps
 * only the id and type id. Condition and work items embed this object and reuse these methods for
 * their own names and JSON.
 */
package essentials.Formulas;

import android.os.Parcel;
import android.os.Parcelable;

import essentials.Enums.WidgetTypeEnum;

import org.json.JSONObject;

public class FormulaFieldItem implements Parcelable {
    private long _widgetId;
    private WidgetTypeEnum _widgetType;
    private long _controllerId;
    private String _controllerTypeName;
    private String _widgetName;

    public long GetWidgetId() {
        return _widgetId;
    }

    public void SetWidgetId(long widgetId) {
        _widgetId = widgetId;
    }

    public WidgetTypeEnum GetWidgetType() {
        return _widgetType;
    }

    public void SetWidgetType(WidgetTypeEnum widgetType) {
        _widgetType = widgetType;
    }

    public long GetControllerId() {
        return _controllerId;
    }

    public void SetControllerId(long controllerId) {
        _controllerId = controllerId;
    }

    public String GetControllerTypeName() {
        return _controllerTypeName;
    }

    public void SetControllerTypeName(String controllerTypeName) {
        _controllerTypeName = controllerTypeName;
    }

    public String GetWidgetName() {
        return _widgetName;
    }

    public void SetWidgetName(String widgetName) {
        _widgetName = widgetName;
    }

    /**
     * Needs a widget type set, or it throws NullPointerException. For example, a type whose
     * GetName() returns Temp, with id 5, gives Temp_5.
     */
    public String GetFieldCodeName() {
        return _widgetType.GetName() + "_" + _widgetId;
    }

    /**
     * For example, controller type Relay and widget name Lamp give Relay - Lamp; an unset part
     * shows as null.
     */
    public String GetFieldDisplayName() {
        return _controllerTypeName + " - " + _widgetName;
    }

    /**
     * Only the id and type id go out; the controller and the names stay local. A null type throws
     * after ID is put, and the catch returns the object holding ID alone.
     */
    public JSONObject GetJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", _widgetId);
            jsonObject.put("WidgetTypeId", _widgetType.GetTypeId());
        } catch (Exception e){}

        return jsonObject;
    }

    public FormulaFieldItem() {
    }

    public static final Creator<FormulaFieldItem> CREATOR = new Creator<FormulaFieldItem>() {
        @Override
        public FormulaFieldItem createFromParcel(Parcel in) {
            return new FormulaFieldItem(in);
        }

        @Override
        public FormulaFieldItem[] newArray(int size) {
            return new FormulaFieldItem[size];
        }
    };

    /**
     * Values must be read in writeToParcel's order: id, type, controller id, controller type name,
     * widget name. The type uses readValue because writeValue wrote it.
     */
    protected FormulaFieldItem(Parcel in) {
        _widgetId = in.readLong();
        _widgetType = (WidgetTypeEnum) in.readValue(WidgetTypeEnum.class.getClassLoader());
        _controllerId = in.readLong();
        _controllerTypeName = in.readString();
        _widgetName = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_widgetId);
        dest.writeValue(_widgetType);
        dest.writeLong(_controllerId);
        dest.writeString(_controllerTypeName);
        dest.writeString(_widgetName);
    }
}
