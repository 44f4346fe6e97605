/*
 * Holds one action: a field and the text value to write into it. GetJsonObject sends the field's
 * widget id, the value and the widget type id, the same keys a condition uses but without OP. The
 * item is Parcelable, with the field stored as its own Parcelable through writeValue.
 */
package essentials.Formulas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FormulaWorkItem implements Parcelable {
    private FormulaFieldItem _field;
    private String _valueToSet;

    public FormulaFieldItem GetField() {
        return _field;
    }

    public void SetField(FormulaFieldItem field) {
        _field = field;
    }

    public String GetValueToSet() {
        return _valueToSet;
    }

    public void SetValueToSet(String valueToSet) {
        _valueToSet = valueToSet;
    }

    /**
     * A null field throws at the first put, and the catch returns an empty object. A null value
     * only leaves out Val, since org.json drops null values.
     */
    public JSONObject GetJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", _field.GetWidgetId());
            jsonObject.put("Val", _valueToSet);
            jsonObject.put("WidgetTypeId", _field.GetWidgetType().GetTypeId());
        } catch (Exception e){}

        return jsonObject;
    }

    public FormulaWorkItem() {
    }

    public static final Creator<FormulaWorkItem> CREATOR = new Creator<FormulaWorkItem>() {
        @Override
        public FormulaWorkItem createFromParcel(Parcel in) {
            return new FormulaWorkItem(in);
        }

        @Override
        public FormulaWorkItem[] newArray(int size) {
            return new FormulaWorkItem[size];
        }
    };

    /**
     * Reads the field first, then the value, matching writeToParcel; readValue needs the field's
     * class loader to rebuild the nested item.
     */
    protected FormulaWorkItem(Parcel in) {
        _field = (FormulaFieldItem) in.readValue(FormulaFieldItem.class.getClassLoader());
        _valueToSet = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(_field);
        dest.writeString(_valueToSet);
    }
}
