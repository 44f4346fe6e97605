/*
 * Edits the condition part of a formula received through the "formula" argument. The formula text
 * is built by inserting tokens at the cursor: && and || from buttons, brackets, and the display
 * names of conditions. Every change to that text is written back into the formula's conditions
 * block. New conditions come from a dialog that pairs a field, an operation and a compare value.
 * The fields are every widget of every stored controller, gathered by Load. Each new condition is
 * added to the formula's condition list shown in the list view, and tapping a list item inserts
 * its name again. The soft keyboard is kept hidden, so the text is built from these controls
 * rather than typed.
 */
package Fragments.Formulas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvinix.smart.house.R;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.FormulaRow;
import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.Formulas.FormulaConditionItem;
import essentials.Formulas.FormulaConditionsAdapter;
import essentials.Formulas.FormulaFieldItem;
import essentials.Formulas.FormulaFieldsAdapter;
import essentials.Formulas.FormulaOperationItem;
import essentials.Formulas.FormulaOperationsAdapter;
import essentials.HelperClasses.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

public class IfBlockFragment extends Fragment {

    private View _ifBlockView;

    private LayoutInflater _inflater;

    private EditText _txFormula;
    private TextView _txAnd;
    private TextView _txOr;
    private TextView _txLeftBracket;
    private TextView _txRightBracket;
    private TextView _txClear;
    private TextView _txAddNewCondition;
    private ListView _listFormulaConditions;

    private Context _context;
    /**
     * Set in onCreate from the "formula" argument. Load, the text watcher and the new-condition
     * dialog all call into this object directly, so the fragment relies on the argument being
     * given.
     */
    private FormulaRow _editingFormula;
    /**
     * Filled by Load and handed to the field spinner of each new-condition dialog.
     */
    private List<FormulaFieldItem> _spinnerFormulaFieldRows = new ArrayList<>();

    /**
     * Built in Load over the formula's own conditions list, so adding to that list and then
     * calling notifyDataSetChanged updates the list view.
     */
    private FormulaConditionsAdapter _formulaConditionsAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            _editingFormula = bundle.getParcelable("formula");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        _context = getContext();
        this._inflater = inflater;
        _ifBlockView = inflater.inflate(R.layout.fragment_if_block, container, false);

        // A failure anywhere in wiring up the views is only logged, and whatever view was inflated
        // is still returned.
        try {

            _txFormula = (EditText) _ifBlockView.findViewById(R.id.txFormula);
            _txAnd = (TextView) _ifBlockView.findViewById(R.id.txAnd);
            _txOr = (TextView) _ifBlockView.findViewById(R.id.txOr);
            _txLeftBracket = (TextView) _ifBlockView.findViewById(R.id.txLeftBracket);
            _txRightBracket = (TextView) _ifBlockView.findViewById(R.id.txRightBracket);
            _txClear = (TextView) _ifBlockView.findViewById(R.id.txClear);
            _txAddNewCondition = (TextView) _ifBlockView.findViewById(R.id.txAddNewCondition);
            _listFormulaConditions = (ListView) _ifBlockView.findViewById(R.id.listFormulaConditions);

            _txAnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The operators carry a space on each side, so they stay separated from the
                    // condition names around them.
                    AppendFormula(" && ");
                }
            });

            _txOr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppendFormula(" || ");
                }
            });

            _txLeftBracket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The left bracket has a leading space and the right bracket a trailing space,
                    // so brackets stay apart from the operators next to them.
                    AppendFormula(" (");
                }
            });

            _txRightBracket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppendFormula(") ");
                }
            });

            _txClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting empty text fires the text watcher, so the formula's conditions block
                    // is emptied as well as the shown list.
                    _txFormula.setText("");
                    _formulaConditionsAdapter.clear();
                }
            });

            _txAddNewCondition.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowNewConditionPopup();
                }
            });

            _listFormulaConditions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a condition inserts its display name again at the cursor, so one
                    // condition may appear several times in the formula text.
                    FormulaConditionItem formulaConditionItem = (FormulaConditionItem) parent.getItemAtPosition(position);
                    if (formulaConditionItem != null) {
                        AppendFormula(formulaConditionItem.GetConditionDisplayName());
                    }
                }
            });

            _txFormula.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The event goes to the EditText's own handler first, so taps still move the
                    // cursor and change the selection. The keyboard is hidden afterwards.
                    // Returning true stops the default handling from running the event a second
                    // time.
                    v.onTouchEvent(event);
                    InputMethodManager inputManager = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputManager != null) {
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return true;
                }
            });

            _txFormula.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every change, including the setText in Load and the Clear button.
                    // The whole text is stored, not just the part that changed.
                    _editingFormula.SetConditionsBlock(s.toString());
                }
            });
            Load();
        } catch (Exception ex) {
            Log.e("onCreateView", ex.getMessage());
        }

        // If inflation produced nothing, an empty View is returned so the pager still has a page.
        if (_ifBlockView == null) _ifBlockView = new View(getContext());
        return _ifBlockView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with the touch handler above: the keyboard stays hidden for the host activity's
        // window whenever this page resumes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    private void Load() {
        try {
            // Every widget of every stored controller becomes a selectable field. The list is
            // emptied first, so a view made again lists each widget once.
            _spinnerFormulaFieldRows.clear();
            // Widgets are looked up by each controller's server id.
            List<ControllerRow> controllers = ControllerRow.GetAll(_context);
            for (ControllerRow controller : controllers) {
                List<BaseWidgetRow> basicWidgets = WidgetHelper.GetControllerWidgetsFromDB(_context, controller.GetIdFromServer());

                for (BaseWidgetRow item : basicWidgets) {
                    FormulaFieldItem formulaFieldItem = new FormulaFieldItem();
                    // The field's widget id comes from GetIdParent, and the controller type name
                    // comes from the enclosing controller rather than the widget.
                    formulaFieldItem.SetWidgetId(item.GetIdParent());
                    formulaFieldItem.SetControllerId(item.GetControllerId());
                    formulaFieldItem.SetWidgetName(item.GetName());
                    formulaFieldItem.SetWidgetType(item.GetWidgetType());
                    formulaFieldItem.SetControllerTypeName(controller.GetTypeName());

                    this._spinnerFormulaFieldRows.add(formulaFieldItem);
                }
            }

            // The adapter's item layout is shared with the work-row layout.
            _formulaConditionsAdapter = new FormulaConditionsAdapter(_context, R.layout.item_formula_condition_and_work_row, _editingFormula.GetConditionsList());
            _listFormulaConditions.setAdapter(_formulaConditionsAdapter);
            if (_editingFormula != null) {
                _formulaConditionsAdapter.notifyDataSetChanged();
                // Setting the display text fires the text watcher, so the conditions block is
                // overwritten with this display form as soon as the view loads.
                _txFormula.setText(_editingFormula.GetConditionsDisplayBlock());
            }
        } catch (Exception ex) {

        }
    }

    private void ShowNewConditionPopup() {
        try {
            // Inflated without a parent, because the dialog hosts the view.
            View formulaNewCondition = _inflater.inflate(R.layout.layout_formula_new_condition, null);
            final Spinner spinnerWidgets = (Spinner) formulaNewCondition.findViewById(R.id.spinnerWidgets);
            final Spinner spinnerOperations = (Spinner) formulaNewCondition.findViewById(R.id.spinnerOperations);
            final EditText txValueToCompare = (EditText) formulaNewCondition.findViewById(R.id.txValue);

            FormulaFieldsAdapter formulaFieldsAdapter = new FormulaFieldsAdapter(_context, android.R.layout.simple_spinner_item, _spinnerFormulaFieldRows);
            formulaFieldsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerWidgets.setAdapter(formulaFieldsAdapter);

            FormulaOperationsAdapter formulaOperationsAdapter = new FormulaOperationsAdapter(_context, android.R.layout.simple_spinner_item, FormulaOperationItem.Operations);
            formulaOperationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinnerOperations.setAdapter(formulaOperationsAdapter);

            // The dialog is built on the context saved in onCreateView.
            AlertDialog.Builder dialog = new AlertDialog.Builder(_context, R.style.AppCompatAlertDialogStyle);
            dialog.setTitle("New condition");
            // A null listener here and a real one set after show: the default handler would close
            // the dialog on any OK press. Setting the listener on the button itself lets invalid
            // input keep the dialog open. getButton only returns the button once the dialog is
            // shown, so this order is needed.
            dialog.setPositiveButton("OK", null);
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            dialog.setView(formulaNewCondition);
            final AlertDialog opConditionAlert = dialog.create();
            opConditionAlert.setCancelable(true);
            opConditionAlert.show();

            opConditionAlert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        boolean isCorrect = true;
                        FormulaFieldItem field = (FormulaFieldItem) spinnerWidgets.getSelectedItem();
                        FormulaOperationItem operation = (FormulaOperationItem) spinnerOperations.getSelectedItem();
                        // A missing field or operation blocks saving without any message, while an
                        // empty compare value shows an error on its box.
                        if (field == null || operation == null) {
                            isCorrect = false;
                        }
                        String strCompareValue = txValueToCompare.getText().toString();
                        // The value is checked trimmed but stored as typed. For example, "  " is
                        // rejected, while " 25" is kept with its leading space.
                        if (strCompareValue.trim().length() == 0) {
                            txValueToCompare.setError("Please fill value to compare field");
                            txValueToCompare.requestFocus();
                            isCorrect = false;
                        }
                        if (isCorrect) {
                            FormulaConditionItem fci = new FormulaConditionItem();
                            fci.SetField(field);
                            fci.SetOperation(operation);
                            fci.SetValueToCompare(strCompareValue);

                            // The condition goes into the formula's list, the list view refreshes,
                            // its name is inserted at the cursor, and only then does the dialog
                            // close.
                            _editingFormula.GetConditionsList().add(fci);
                            _formulaConditionsAdapter.notifyDataSetChanged();
                            AppendFormula(fci.GetConditionDisplayName());
                            opConditionAlert.cancel();
                        }
                    } catch (Exception ignored) {
                    }
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces the current selection with the text, or inserts at the cursor when nothing is
     * selected. Selection positions can be -1 when there is no cursor, so they are clamped to 0
     * and that case inserts at the start. Min and max put a backward selection in order: a
     * selection from 8 back to 3 replaces the range 3 to 8. Any failure leaves the text unchanged.
     */
    private void AppendFormula(String text) {
        try {
            int start = Math.max(_txFormula.getSelectionStart(), 0);
            int end = Math.max(_txFormula.getSelectionEnd(), 0);
            _txFormula.getText().replace(Math.min(start, end), Math.max(start, end),
                    text, 0, text.length());
        } catch (Exception ignored) {
        }
    }
}
