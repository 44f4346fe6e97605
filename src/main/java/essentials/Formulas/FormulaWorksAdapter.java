/*
 * Backs a list of actions, each shown in the same three-column row layout as the condition list:
 * field display name, a fixed equals sign and the value to set. Items are read straight from the
 * list given to the constructor, which ArrayAdapter also holds. Each row's delete control removes
 * its action through ArrayAdapter.remove, and the row is rebound on every getView call.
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

public class FormulaWorksAdapter extends ArrayAdapter<FormulaWorkItem> {

    private Context _context;

    private int _resource;
    private List<FormulaWorkItem> _values;

    private LayoutInflater _inflater;

    public FormulaWorksAdapter(@NonNull Context context, int resource, List<FormulaWorkItem> values) {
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
    public FormulaWorkItem getItem(int position) {
        return _values.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Exceptions while binding are caught, and the view is returned as it stands, which is
        // null if inflation failed.
        try {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.item_formula_condition_and_work_row, parent, false);
            }

            TextView txField = (TextView) convertView.findViewById(R.id.txField);
            TextView txOperation = (TextView) convertView.findViewById(R.id.txOperation);
            TextView txValue = (TextView) convertView.findViewById(R.id.txValue);
            // The delete control's visibility is not changed here, so action rows show it as the
            // layout declares.
            View oBtnDelete = convertView.findViewById(R.id.btnDelete);

            final FormulaWorkItem row = getItem(position);
            if(row != null) {
                txField.setText(row.GetField().GetFieldDisplayName());
                // The middle column always reads =, because an action assigns its value instead of
                // comparing it.
                txOperation.setText("=");
                txValue.setText(row.GetValueToSet());

                oBtnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes this exact object by identity, since the item does not override
                        // equals. ArrayAdapter then refreshes the list, and every later row shifts
                        // up and takes a new position-based id.
                        FormulaWorksAdapter.this.remove(row);
                    }
                });
            }
        } catch (Exception e){
        }
        return convertView;
    }
}
