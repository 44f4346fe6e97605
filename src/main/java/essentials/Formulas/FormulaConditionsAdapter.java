/*
 * Backs a list of comparison conditions, each shown as three columns: the field's display name,
 * the operation symbol and the compare value. Count and items are read straight from the list
 * passed in. The same list is handed to ArrayAdapter, so a removal through ArrayAdapter.remove
 * shows up in getCount and getItem. Rows reuse recycled views and are rebound on every getView
 * call.
 */
package essentials.Formulas;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanvinix.smart.house.R;

import java.util.List;

public class FormulaConditionsAdapter extends ArrayAdapter<FormulaConditionItem> {

    private Context _context;

    private int _resource;
    private List<FormulaConditionItem> _values;

    private LayoutInflater _inflater;

    public FormulaConditionsAdapter(@NonNull Context context, int resource, List<FormulaConditionItem> values) {
        super(context, resource, values);
        _context = context;
        _values = values;
        _inflater = LayoutInflater.from(context);
        _resource = resource;
    }

    @Override
    public int getCount() {
        return _values.size();
    }

    @Override
    public FormulaConditionItem getItem(int position) {
        return _values.get(position);
    }

    /**
     * The id is just the position, so after a removal every later row gets a new id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Any exception while binding is caught, and the view is returned as far as it got; if
        // inflation itself fails, the result is null.
        try {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.item_formula_condition_and_work_row, parent, false);
            }

            TextView txField = (TextView) convertView.findViewById(R.id.txField);
            TextView txOperation = (TextView) convertView.findViewById(R.id.txOperation);
            TextView txValue = (TextView) convertView.findViewById(R.id.txValue);
            View oBtnDelete = convertView.findViewById(R.id.btnDelete);
            // Condition rows hide the delete control, and GONE also frees the space it would take
            // in the row.
            oBtnDelete.setVisibility(View.GONE);

            final FormulaConditionItem row = getItem(position);
            // A null entry skips binding, so a recycled view keeps the texts from the row it last
            // showed.
            if(row != null) {
                txField.setText(row.GetField().GetFieldDisplayName());
                txOperation.setText(row.GetOperation().GetOperationMathSymbol());
                txValue.setText(row.GetValueToCompare());

                // The click removes this exact object; ArrayAdapter.remove matches by equals,
                // which this item type does not override, so identity decides.
                oBtnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FormulaConditionsAdapter.this.remove(row);
                    }
                });

            }
        } catch (Exception e){
        }
        return convertView;
    }
}
