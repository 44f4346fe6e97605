/*
 * Supplies field choices to a spinner, labelling each with the field's display name. getView draws
 * the closed spinner's selected item with the platform's simple_spinner_item layout.
 * getDropDownView draws each entry of the open list with simple_spinner_dropdown_item. Both bind
 * the same text1 view. Items are read straight from the list passed in, which ArrayAdapter also
 * holds.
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

public class FormulaFieldsAdapter extends ArrayAdapter<FormulaFieldItem> {

    private Context _context;

    private List<FormulaFieldItem> _values;

    private LayoutInflater _inflater;
    private int _resource;

    public FormulaFieldsAdapter(@NonNull Context context, int resource, List<FormulaFieldItem> values) {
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
    public FormulaFieldItem getItem(int position) {
        return _values.get(position);
    }

    /**
     * The position serves as the id, so ids follow list order only.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Errors while binding are caught, and the view is returned as it stands, which is null if
        // inflation failed.
        try {
            if (convertView == null) {
                convertView = _inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            TextView oTextView = (TextView) convertView.findViewById(android.R.id.text1);
            final FormulaFieldItem oItem = getItem(position);
            // For a null entry the text is left untouched, so a recycled view keeps showing its
            // previous label.
            if(oItem != null) {
                oTextView.setText(oItem.GetFieldDisplayName());
            }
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
            final FormulaFieldItem oItem = getItem(position);
            if(oItem != null) {
                oTextView.setText(oItem.GetFieldDisplayName());
            }
        } catch (Exception e){
        }
        return convertView;
    }
}
