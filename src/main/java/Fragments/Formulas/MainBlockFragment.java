/*
 * Edits a formula's name and mute duration, received through the "formula" argument. Name edits
 * are written into the formula as they are typed. The mute time is shown as a description on a
 * button and is changed in a dialog that offers preset radio choices plus a custom number of
 * minutes. Durations are held as seconds, with -1 shown as permanent. Load maps the stored value
 * to a label. The dialog's OK handler writes the chosen value back and calls Load again to refresh
 * that label.
 */
package Fragments.Formulas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lanvinix.smart.house.R;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;

import essentials.DB.DBRows.FormulaRow;

import java.util.Scanner;

public class MainBlockFragment extends Fragment {

    private View _mainBlockView;

    private LayoutInflater _inflater;

    private TextInputEditText _name;
    private DescriptiveButton _buttonMuteTime;

    private Context _context;
    /**
     * Set in onCreate from the "formula" argument. The name watcher and the mute dialog write into
     * it directly.
     */
    private FormulaRow _editingFormula;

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
        this._context = getContext();
        this._inflater = inflater;
        _mainBlockView = inflater.inflate(R.layout.fragment_main_block, container, false);
        try {
            _name = (TextInputEditText) _mainBlockView.findViewById(R.id.name);
            _buttonMuteTime = (DescriptiveButton) _mainBlockView.findViewById(R.id.buttonMuteTime);

            _name.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs on every keystroke, and also when Load sets the stored name, which
                    // stores that same name again.
                    _editingFormula.SetName(s.toString());
                }
            });

            _buttonMuteTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowMuteDialog();
                }
            });

            // Load fills the name and the mute label after the watcher is attached, so loading
            // passes through the watcher.
            Load();
        } catch (Exception ex) {
            Log.e("onCreateView", ex.getMessage());
        }

        // If inflation produced nothing, an empty View is returned so the pager still has a page.
        if (_mainBlockView == null) _mainBlockView = new View(getContext());
        return _mainBlockView;
    }

    private void Load() {
        try {
            if (_editingFormula != null) {
                _name.setText(_editingFormula.GetName());
                // The long seconds value is cast to int for the switch. The six preset values,
                // including -1, get fixed labels, and any other value is shown in whole minutes.
                switch ((int) _editingFormula.GetMutedSeconds()) {
                    case -1:
                        _buttonMuteTime.SetDescription("Permanently");
                        break;
                    case 300:
                        _buttonMuteTime.SetDescription("5 Minutes");
                        break;
                    case 600:
                        _buttonMuteTime.SetDescription("10 Minutes");
                        break;
                    case 1800:
                        _buttonMuteTime.SetDescription("30 Minutes");
                        break;
                    case 3600:
                        _buttonMuteTime.SetDescription("1 Hour");
                        break;
                    case 86400:
                        _buttonMuteTime.SetDescription("24 Hour");
                        break;
                    default:
                        // Long division truncates: 90 seconds shows as "1 minutes" and 0 seconds
                        // as "0 minutes".
                        _buttonMuteTime.SetDescription((_editingFormula.GetMutedSeconds() / 60) + " minutes");
                        break;
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the mute dialog with the radio button that matches the stored seconds preselected. On
     * a valid OK it saves the new seconds into the formula and refreshes the label.
     */
    public void ShowMuteDialog() {
        try {
            View v = _inflater.inflate(R.layout.layout_mute, null);
            final RadioGroup radioGroupMuteInterval = (RadioGroup) v.findViewById(R.id.radioGroupMuteInterval);

            final RadioButton _radioButton5Minutes = (RadioButton) v.findViewById(R.id.radioButton5Minutes);
            final RadioButton _radioButton10Minutes = (RadioButton) v.findViewById(R.id.radioButton10Minutes);
            final RadioButton _radioButton30Minutes = (RadioButton) v.findViewById(R.id.radioButton30Minutes);
            final RadioButton _radioButton1Hour = (RadioButton) v.findViewById(R.id.radioButton1Hour);
            final RadioButton _radioButton24Hour = (RadioButton) v.findViewById(R.id.radioButton24Hour);
            final RadioButton _radioButtonPermanently = (RadioButton) v.findViewById(R.id.radioButtonPermanently);

            final RadioButton _radioButtonCustom = (RadioButton) v.findViewById(R.id.radioButtonCustom);
            final LinearLayout _layoutCustom = (LinearLayout) v.findViewById(R.id.layoutCustom);
            final TextInputEditText _muteCustomMinutes = (TextInputEditText) v.findViewById(R.id.muteCustomMinutes);

            _muteCustomMinutes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Removes first zero
                    if (s.length() == 1 && s.toString().equals("0"))
                        _muteCustomMinutes.setText("");
                }
            });

            // Checking Custom shows the minute box and focuses it, and unchecking it hides the box
            // again.
            _radioButtonCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        _muteCustomMinutes.requestFocus();
                    }
                    _layoutCustom.setVisibility((b) ? View.VISIBLE : View.GONE);
                }
            });

            // Preselects from the stored seconds. Any value that is not a preset opens Custom with
            // the truncated minutes: 150 seconds fills in "2".
            switch ((int) _editingFormula.GetMutedSeconds()) {
                case -1:
                    _radioButtonPermanently.setChecked(true);
                    _layoutCustom.setVisibility(View.GONE);
                    break;
                case 300:
                    _radioButton5Minutes.setChecked(true);
                    _layoutCustom.setVisibility(View.GONE);
                    break;
                case 600:
                    _radioButton10Minutes.setChecked(true);
                    _layoutCustom.setVisibility(View.GONE);
                    break;
                case 1800:
                    _radioButton30Minutes.setChecked(true);
                    _layoutCustom.setVisibility(View.GONE);
                    break;
                case 3600:
                    _radioButton1Hour.setChecked(true);
                    _layoutCustom.setVisibility(View.GONE);
                    break;
                case 86400:
                    _radioButton24Hour.setChecked(true);
                    _layoutCustom.setVisibility(View.GONE);
                    break;
                default:
                    _radioButtonCustom.setChecked(true);
                    _layoutCustom.setVisibility(View.VISIBLE);
                    _muteCustomMinutes.setText(String.valueOf((int) (_editingFormula.GetMutedSeconds() / 60)));
                    break;
            }

            // Visibility is set once more from the Custom button's state, so the minute box shows
            // exactly when Custom is checked.
            _layoutCustom.setVisibility((_radioButtonCustom.isChecked()) ? View.VISIBLE : View.GONE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(_context, R.style.AppCompatAlertDialogStyle);
            dialog.setView(v);
            dialog.setTitle("Mute");
            // As in the condition dialog, OK gets its real listener only after show. This lets
            // invalid custom input keep the dialog open instead of closing it.
            dialog.setPositiveButton("OK", null);
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            final AlertDialog editMuteAlert = dialog.create();
            editMuteAlert.setCancelable(true);
            editMuteAlert.show();

            editMuteAlert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isMuteOptionCorrect = true;
                    // DEFAULT_MUTE_SECONDS is used only when no radio button is checked.
                    long selectedSeconds = FormulaRow.DEFAULT_MUTE_SECONDS;
                    if (_radioButton5Minutes.isChecked()) {
                        selectedSeconds = 300L;
                    } else if (_radioButton10Minutes.isChecked()) {
                        selectedSeconds = 600L;
                    } else if (_radioButton30Minutes.isChecked()) {
                        selectedSeconds = 1800L;
                    } else if (_radioButton1Hour.isChecked()) {
                        selectedSeconds = 3600L;
                    } else if (_radioButton24Hour.isChecked()) {
                        selectedSeconds = 86400L;
                    } else if (_radioButtonPermanently.isChecked()) {
                        selectedSeconds = -1L;
                    } else if (_radioButtonCustom.isChecked()) {
                        String strMuteCustomMinutes = _muteCustomMinutes.getText().toString();
                        // Scanner reads the first token as a long. An empty or non-numeric entry
                        // such as "abc" shows an error, while "15" becomes 900 seconds.
                        Scanner scanner = new Scanner(strMuteCustomMinutes);

                        if (scanner.hasNextLong()) {
                            long config_muteMinutes = scanner.nextLong();
                            if (config_muteMinutes == 0) {
                                isMuteOptionCorrect = false;
                                _muteCustomMinutes.setError("Minutes must be more than 0");
                                _muteCustomMinutes.requestFocus();
                            }
                            // Seconds are computed even for zero minutes, but the false flag stops
                            // that value from being saved.
                            selectedSeconds = config_muteMinutes * 60;
                        } else {
                            isMuteOptionCorrect = false;
                            _muteCustomMinutes.setError("Please enter custom minutes");
                            _muteCustomMinutes.requestFocus();
                        }
                    }
                    if (isMuteOptionCorrect) {
                        // The keyboard opened for the custom box is hidden before the dialog
                        // closes.
                        InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(_muteCustomMinutes.getWindowToken(), 0);
                        _editingFormula.SetMutedSeconds(selectedSeconds);
                        // Load redraws the button label from the new seconds, and it also sets the
                        // name again, which fires the name watcher.
                        Load();
                        editMuteAlert.cancel();
                    }
                }
            });
        } catch (Exception e) {
        }
    }
}
