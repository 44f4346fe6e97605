/*
 * Feeds the operator choices to a spinner, showing each operation's display text rather than its
 * symbol. The closed spinner uses simple_spinner_item and the open list uses
 * simple_spinner_dropdown_item, and both fill the platform text1 view. Count and items come
 * straight from the list given to the constructor.
 */
package essentials.Formulas;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class FormulaOperationsAdapter extends ArrayAdapter<FormulaOperationItem> {

    private Context _context;

    private List<FormulaOperationItem> _values;

    private LayoutInflater _inflater;
    private int _resource;

    public FormulaOperationsAdapter(@NonNull Context context, int resource, List<FormulaOperationItem> values) {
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
    public FormulaOperationItem getItem(int position) {
        return _values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // There is no null check here. A null entry or an out-of-range position throws inside the
        // try, the catch absorbs it, and the view comes back without its text set.
        try {
            if (convertView == null) {
                convertView = _inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            TextView oTextView = (TextView) convertView.findViewById(android.R.id.text1);
            // If the list is FormulaOperationItem.Operations, position 1 shows Is less than or
            // equal.
            oTextView.setText(_values.get(position).GetOperationDisplayText());
        } catch (Exception e){
        }
        return convertView;
    }

    @Override
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        try {
            if (convertView == null) {
                convertView = _inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            TextView oTextView = (TextView) convertView.findViewById(android.R.id.text1);
            oTextView.setText(_values.get(position).GetOperationDisplayText());
        } catch (Exception e){
        }
        return convertView;
    }
}
