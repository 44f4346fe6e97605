/*
 * Edits the actions part of a formula passed in the fragment arguments under "formula": a
 * notification message with two delivery check boxes, and a list of works, each pairing a widget
 * with a value to set. onCreate reads the formula, and onCreateView wires the listeners and then
 * calls Load, which builds the widget choices from every stored controller and binds the works
 * list. Each listener writes straight into that one formula object, so edits are held in it as
 * they happen. The add-work dialog reuses the choices Load built and appends to the formula's
 * works list, which the list adapter shows.
 */
package Fragments.Formulas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvinix.smart.house.R;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.FormulaRow;
import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.Formulas.FormulaFieldItem;
import essentials.Formulas.FormulaFieldsAdapter;
import essentials.Formulas.FormulaWorkItem;
import essentials.Formulas.FormulaWorksAdapter;
import essentials.HelperClasses.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

public class WorkBlockFragment extends Fragment {
    private View _workBlockView;
    private Context _context;
    private LayoutInflater _inflater;

    /**
     * The formula that every listener and adapter in this view writes into; it stays null when no
     * arguments were given.
     */
    private FormulaRow _editingFormula;

    private EditText _txNotificationMessage;
    private TextView _txCharCounter;
    private AppCompatCheckBox _cbInApplication;
    private AppCompatCheckBox _cbInEmail;

    private TextView _txAddNewWork;
    private ListView _listFormulaWorks;

    /**
     * Widget choices for the new-work spinner, built by Load and reused by each dialog that is
     * opened.
     */
    private List<FormulaFieldItem> _spinnerFormulaFieldRows = new ArrayList<>();
    private FormulaWorksAdapter _formulaWorksAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Read here, before the view exists, so the listeners set up in onCreateView have the
            // formula to write into.
            _editingFormula = args.getParcelable("formula");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        _context = getContext();
        _inflater = inflater;

        //Gets the Fragment view
        _workBlockView = inflater.inflate(R.layout.fragment_work_block, container, false);

        try {
            _txNotificationMessage = (EditText) _workBlockView.findViewById(R.id.txNotificationMessage);
            _txCharCounter = (TextView) _workBlockView.findViewById(R.id.txCharCounter);
            _cbInApplication = (AppCompatCheckBox) _workBlockView.findViewById(R.id.cbInApplication);
            _cbInEmail = (AppCompatCheckBox) _workBlockView.findViewById(R.id.cbInEmail);

            _txAddNewWork = (TextView) _workBlockView.findViewById(R.id.txAddNewWork);
            _listFormulaWorks = (ListView) _workBlockView.findViewById(R.id.listFormulaWorks);

            _txNotificationMessage.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Shows the current length out of 150, e.g. typing "Lights on" shows 9/150.
                    _txCharCounter.setText(String.valueOf(s.length()) + "/150");
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    // The message is stored on every change, including the setText that Load
                    // makes, so the formula holds what the field shows.
                    _editingFormula.GetNotification().SetMessage(s.toString());
                }
            });

            // Attached before Load runs, so Load's setChecked calls pass through these listeners
            // too; setChecked fires them only when the state actually changes.
            _cbInApplication.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _editingFormula.GetNotification().SetApplication(isChecked);
                }
            });

            _cbInEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    _editingFormula.GetNotification().SetEmail(isChecked);
                }
            });

            _txAddNewWork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowNewWorkSetValuePopup();
                }
            });
            // Load runs only after all views are found and the listeners attached; an exception
            // anywhere in this block is logged and the view is still returned, possibly without
            // listeners.
            Load();

        } catch (Exception e) {
            Log.e("onCreateView", e.getMessage());
        }

        //Checks if fragment is null, then creates a new one
        if (_workBlockView == null) {
            _workBlockView = new View(getContext());
        }
        return _workBlockView;
    }

    /**
     * Builds the spinner choices: one entry per widget of every stored controller, in controller
     * order and then widget order. The list is emptied first, so a view made again lists each
     * widget once.
     */
    private void Load() {
        try {
            _spinnerFormulaFieldRows.clear();
            // Controllers come from the local database, and each one's widgets are looked up by
            // the controller's server id.
            List<ControllerRow> controllers = ControllerRow.GetAll(_context);

            for (ControllerRow controller : controllers) {
                List<BaseWidgetRow> widgets = WidgetHelper.GetControllerWidgetsFromDB(_context, controller.GetIdFromServer());
                for (BaseWidgetRow widget : widgets) {
                    FormulaFieldItem widgetField = new FormulaFieldItem();
                    // The entry keeps the widget's parent id as its widget id, along with the
                    // controller id, names and types; the whole entry becomes the field of a work.
                    widgetField.SetWidgetId(widget.GetIdParent());
                    widgetField.SetControllerId(widget.GetControllerId());
                    widgetField.SetWidgetName(widget.GetName());
                    widgetField.SetWidgetType(widget.GetWidgetType());
                    widgetField.SetControllerTypeName(controller.GetTypeName());
                    _spinnerFormulaFieldRows.add(widgetField);
                }
            }


            // The adapter gets the list returned by GetWorksList; the dialog adds to the list from
            // that same getter and then calls notifyDataSetChanged on this adapter.
            _formulaWorksAdapter = new FormulaWorksAdapter(_context, R.layout.item_formula_condition_and_work_row, _editingFormula.GetWorksList());
            _listFormulaWorks.setAdapter(_formulaWorksAdapter);

            if (_editingFormula != null) {
                // Setting these fields fires the watchers above, which write the same values back
                // into the notification.
                _txNotificationMessage.setText(_editingFormula.GetNotification().GetMessage());
                _cbInApplication.setChecked(_editingFormula.GetNotification().GetApplication());
                _cbInEmail.setChecked(_editingFormula.GetNotification().GetEmail());
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Opens a dialog to pick a widget and type a value, and on a valid OK appends a new work to
     * the formula. The spinner lists the choices Load built, so it is empty when Load found no
     * widgets.
     */
    private void ShowNewWorkSetValuePopup() {
        try {
            View dialogView = _inflater.inflate(R.layout.layout_formula_new_work, null);

            final Spinner spinnerWidgets = (Spinner) dialogView.findViewById(R.id.spinnerWidgets);
            final EditText txValueToSet = (EditText) dialogView.findViewById(R.id.txValueToSet);

            FormulaFieldsAdapter formulaFieldsAdapter = new FormulaFieldsAdapter(_context, android.R.layout.simple_spinner_item, _spinnerFormulaFieldRows);
            formulaFieldsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerWidgets.setAdapter(formulaFieldsAdapter);

            AlertDialog.Builder builder = new AlertDialog.Builder(_context, R.style.AppCompatAlertDialogStyle);
            builder.setTitle("New Work");
            // Passing null here and setting the listener on the button after show keeps the dialog
            // open when validation fails; a listener given to the builder would dismiss it on any
            // click.
            builder.setPositiveButton("OK", null);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.setView(dialogView);

            final AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.show();

            // getButton returns the button only once the dialog is shown, which is why this
            // follows dialog.show().
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean valid = true;
                        FormulaFieldItem selField = (FormulaFieldItem) spinnerWidgets.getSelectedItem();
                        // A null selection happens when the spinner is empty; it blocks the add
                        // without any message, unlike the value check below.
                        if (selField == null) {
                            valid = false;
                        }
                        String fieldValue = txValueToSet.getText().toString();
                        // Whitespace-only input counts as empty, e.g. "  " fails, but a value that
                        // passes is stored untrimmed, so " 5" stays " 5".
                        if (fieldValue.trim().length() == 0){
                            txValueToSet.setError("Please fill value to set");
                            txValueToSet.requestFocus();
                            valid = false;
                        }

                        // Both checks run before this point, so the value error is still shown
                        // when no widget is selected.
                        if (valid){
                            FormulaWorkItem formulaWorkItem = new FormulaWorkItem();
                            formulaWorkItem.SetField(selField);
                            formulaWorkItem.SetValueToSet(fieldValue);

                            _editingFormula.GetWorksList().add(formulaWorkItem);
                            _formulaWorksAdapter.notifyDataSetChanged();

                            // The dialog closes only after a successful add; on failure it stays
                            // open with the error shown.
                            dialog.cancel();
                        }
                    }catch (Exception ex){

                    }
                }
            });
        } catch (Exception ex) {

        }
    }
}
