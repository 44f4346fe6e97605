/*
 * Defines the comparison operators a condition can use, each a math symbol paired with display
 * text. The static Operations list holds six built-in choices, and GetItem looks one up by symbol.
 * Instances are Parcelable, so they can be carried inside a condition. Conditions print the symbol
 * in their names and JSON, while the operation spinner shows the display text.
 */
package essentials.Formulas;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class FormulaOperationItem implements Parcelable {
    /**
     * Filled once when the class loads and kept in this order, so positions 0 to 5 hold <, <=, ==,
     * >, >= and !=.
     */
    public static List<FormulaOperationItem> Operations = new ArrayList<FormulaOperationItem>() {
        {
            add(new FormulaOperationItem("<", "Is less than"));
            add(new FormulaOperationItem("<=", "Is less than or equal"));
            add(new FormulaOperationItem("==", "Is equal to"));
            add(new FormulaOperationItem(">", "Is more than"));
            add(new FormulaOperationItem(">=", "Is more than or equal"));
            add(new FormulaOperationItem("!=", "Is not equal to"));
        }
    };

    private String _operationMathSymbol;
    private String _operationDisplayText;

    public String GetOperationMathSymbol() {
        return _operationMathSymbol;
    }

    public void SetOperationMathSymbol(String operation) {
        _operationMathSymbol = operation;
    }

    public String GetOperationDisplayText() {
        return _operationDisplayText;
    }

    public void SetOperationDisplayText(String operationDisplayText) {
        _operationDisplayText = operationDisplayText;
    }

    public FormulaOperationItem() {
    }

    public FormulaOperationItem(String operation, String displayText) {
        _operationMathSymbol = operation;
        _operationDisplayText = displayText;
    }

    /**
     * Scans Operations for an exact, case-sensitive symbol match. It returns the list's own
     * instance, or null when nothing matches, including for a null argument. For example,
     * GetItem(">=") returns the entry at position 4. A Parcel read builds a new object, so this
     * lookup gives back the list's own entry for that symbol.
     */
    public static FormulaOperationItem GetItem(String mathSymbol) {
        for(FormulaOperationItem item : Operations){
            if(item.GetOperationMathSymbol().equals(mathSymbol)){
                return item;
            }
        }

        return null;
    }

    public static final Creator<FormulaOperationItem> CREATOR = new Creator<FormulaOperationItem>() {
        @Override
        public FormulaOperationItem createFromParcel(Parcel in) {
            return new FormulaOperationItem(in);
        }

        @Override
        public FormulaOperationItem[] newArray(int size) {
            return new FormulaOperationItem[size];
        }
    };

    /**
     * Strings are read in the order they were written: symbol first, then display text.
     */
    protected FormulaOperationItem(Parcel in) {
        _operationMathSymbol = in.readString();
        _operationDisplayText = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_operationMathSymbol);
        dest.writeString(_operationDisplayText);
    }
}
