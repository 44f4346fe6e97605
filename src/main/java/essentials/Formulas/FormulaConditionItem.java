/*
 * Holds one rule comparison: a field, a comparison operation and the text value to compare
 * against. The two name methods join the field's names and the operation's symbol into one line.
 * GetJsonObject turns the same parts into a flat JSON object keyed by widget id, symbol, value and
 * widget type id. The item moves between components as a Parcelable. The field and operation are
 * written with writeValue, so each is stored as its own Parcelable, and the Parcel constructor
 * reads the three parts back in the order writeToParcel wrote them.
 */
package essentials.Formulas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FormulaConditionItem implements Parcelable {
    private FormulaFieldItem _field;
    private FormulaOperationItem _operation;
    private String _valueToCompare;

    public FormulaFieldItem GetField() {
        return _field;
    }

    public void SetField(FormulaFieldItem field) {
        _field = field;
    }

    public FormulaOperationItem GetOperation() {
        return _operation;
    }

    public void SetOperation(FormulaOperationItem operation) {
        _operation = operation;
    }

    public String GetValueToCompare() {
        return _valueToCompare;
    }

    public void SetValueToCompare(String valueToCompare) {
        _valueToCompare = valueToCompare;
    }

    /**
     * Needs both field and operation set, or it throws NullPointerException. For example, a field
     * code name of Temp_5, operation >= and value 20 give Temp_5 >= 20, and a null value prints as
     * null.
     */
    public String GetConditionCodeName() {
        return _field.GetFieldCodeName() + " " + _operation.GetOperationMathSymbol() + " " + _valueToCompare;
    }

    public String GetConditionDisplayName() {
        return _field.GetFieldDisplayName() + " " + _operation.GetOperationMathSymbol() + " " + _valueToCompare;
    }

    /**
     * A failure in any put is caught, and the keys added before it stay; a null field therefore
     * gives an empty object, and a null operation gives one holding only ID. org.json drops a key
     * whose value is null, so an unset value leaves out Val.
     */
    public JSONObject GetJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ID", _field.GetWidgetId());
            jsonObject.put("OP", _operation.GetOperationMathSymbol());
            jsonObject.put("Val", _valueToCompare);
            jsonObject.put("WidgetTypeId", _field.GetWidgetType().GetTypeId());
        } catch (Exception e){}

        return jsonObject;
    }

    public FormulaConditionItem() {
    }

    public static final Creator<FormulaConditionItem> CREATOR = new Creator<FormulaConditionItem>() {
        @Override
        public FormulaConditionItem createFromParcel(Parcel in) {
            return new FormulaConditionItem(in);
        }

        @Override
        public FormulaConditionItem[] newArray(int size) {
            return new FormulaConditionItem[size];
        }
    };

    /**
     * Reads must follow writeToParcel's order exactly (field, operation, then the value string);
     * swapping any two would misread the stream.
     */
    protected FormulaConditionItem(Parcel in) {
        _field = (FormulaFieldItem) in.readValue(FormulaFieldItem.class.getClassLoader());
        _operation = (FormulaOperationItem) in.readValue(FormulaOperationItem.class.getClassLoader());
        _valueToCompare = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(_field);
        dest.writeValue(_operation);
        dest.writeString(_valueToCompare);
    }
}
