/*
 * Activity for editing one switch widget's stored row: it reads an id from the launching intent,
 * loads the matching row, and fills the name, port, size, name text size and six colour buttons
 * from it. Most edits go straight into the in-memory row as they happen: the seek bar, the colour
 * picker results and the dimensions dialog. The name is copied in only by Save. Each colour button
 * opens a picker tagged with one of the int dialog ids, and onColorSelected routes the chosen
 * colour back to the matching button and row field by that id. Save checks the name, persists the
 * row and returns its parent id to the caller with RESULT_OK.
 */
package com.lanvinix.smart.house;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;
import com.lanvinix.smart.house.customusercontrols.DescriptiveColorPickerButton;
import com.lanvinix.smart.house.customusercontrols.DiskreteSeekBar;
import com.lanvinix.smart.house.customusercontrols.NamedSeparator;

import essentials.DB.DBRows.ViewRows.SwitchRow;
import essentials.DynamicContent.DynamicPositioning;
import essentials.DynamicContent.GridRowColumn;
import essentials.HelperClasses.Global;
import essentials.HelperClasses.WidgetHelper;

import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class WidgetSwitchSettingsActivity extends AppCompatActivity implements ColorPickerDialogListener {

    /**
     * The activity itself, kept so the anonymous listeners can pass it as the context and as the
     * colour picker's result listener.
     */
    private WidgetSwitchSettingsActivity _instance;
    /**
     * Row being edited, loaded in onCreate before Init runs. Init, the set-defaults click and the
     * dimensions dialog check it for null first; the seek bar, colour buttons and Save use it
     * directly.
     */
    private SwitchRow _editingRow = null;

    private TextInputEditText _name;
    private TextInputEditText _port;
    private DescriptiveButton _btnDimensions;
    private NamedSeparator _separatorNameTextSize;
    private DiskreteSeekBar _seekNameTextSize;
    private DescriptiveColorPickerButton _btnTextColor;
    private DescriptiveColorPickerButton _btnLineColorOn;
    private DescriptiveColorPickerButton _btnLineColorOff;
    private DescriptiveColorPickerButton _btnCircleColorOn;
    private DescriptiveColorPickerButton _btnCircleColorOff;
    private DescriptiveColorPickerButton _btnBackgroundColor;
    private TextView _txSave;
    private TextView _txSetDefaults;

    /**
     * Allowed widget sizes, filled by Init and read by the dimensions dialog. Each entry is rows
     * and columns joined by "x", such as "2x3", which the dialog's OK handler splits back apart.
     */
    private List<String> _dimensList;

    /**
     * Dialog ids given to setDialogId and switched on in onColorSelected. They must stay distinct,
     * or a picked colour would be written to the wrong field.
     */
    private static final int TEXT_COLOR = 0;
    private static final int LINE_ON_COLOR = 1;
    private static final int LINE_OFF_COLOR = 2;
    private static final int CIRCLE_ON_COLOR = 3;
    private static final int CIRCLE_OFF_COLOR = 4;
    private static final int BACKGROUND_COLOR = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_switch_settings);

        // Show back button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Change title
        getSupportActionBar().setTitle(R.string.switch_settings);

        _instance = this;

        //region Initialize UI components

        _name = (TextInputEditText) findViewById(R.id.name);
        _port = (TextInputEditText) findViewById(R.id.port);

        _btnDimensions = (DescriptiveButton) findViewById(R.id.btnDimensions);

        _separatorNameTextSize = (NamedSeparator) findViewById(R.id.separatorNameTextSize);
        _seekNameTextSize = (DiskreteSeekBar) findViewById(R.id.seekNameTextSize);

        _btnTextColor = (DescriptiveColorPickerButton) findViewById(R.id.btnTextColor);
        _btnLineColorOn = (DescriptiveColorPickerButton) findViewById(R.id.btnLineColorOn);
        _btnLineColorOff = (DescriptiveColorPickerButton) findViewById(R.id.btnLineColorOff);
        _btnCircleColorOn = (DescriptiveColorPickerButton) findViewById(R.id.btnCircleColorOn);
        _btnCircleColorOff = (DescriptiveColorPickerButton) findViewById(R.id.btnCircleColorOff);
        _btnBackgroundColor = (DescriptiveColorPickerButton) findViewById(R.id.btnBackgroundColor);

        _txSave = (TextView) findViewById(R.id.txSave);
        _txSetDefaults = (TextView) findViewById(R.id.txSetDefaults);

        //endregion

        // Get switch id from intent and load the switch row
        Intent intent = getIntent();
        // Falls back to -1 when the intent has no "id" extra. The row is looked up by its parent
        // id, and Save returns GetIdParent under the same "id" key.
        long switchId = intent.getLongExtra("id", -1);
        // Must come before Init, which reads every displayed value from this row.
        _editingRow = SwitchRow.GetByIdParent(_instance, switchId);

        // Initialize all UI components
        Init();

        //region Events

        // On click dimensions
        _btnDimensions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDimensionsDialog();
            }
        });

        // fromUser is not checked, so every progress change reported here updates both the row's
        // name text size and the separator label, e.g. value 16 gives "Name text size: 16".
        _seekNameTextSize.SetOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                _editingRow.SetNameTextSize(value);
                _separatorNameTextSize.SetName("Name text size: " + value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekbar) {

            }
        });

        // Hides the keyboard, then opens a picker seeded with the row's current text colour. The
        // colour string is parsed with Color.parseColor, which throws IllegalArgumentException for
        // a string it cannot read. The TEXT_COLOR id tells onColorSelected which field the result
        // belongs to.
        _btnTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(TEXT_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetTextColor()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        // Same pattern as the text colour button, using LINE_ON_COLOR and the row's line-on
        // colour.
        _btnLineColorOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(LINE_ON_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetLineColorOn()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        // Same pattern, using LINE_OFF_COLOR and the row's line-off colour.
        _btnLineColorOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(LINE_OFF_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetLineColorOff()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        // Same pattern, using CIRCLE_ON_COLOR and the row's circle-on colour.
        _btnCircleColorOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(CIRCLE_ON_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetCircleColorOn()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        // Same pattern, using CIRCLE_OFF_COLOR and the row's circle-off colour.
        _btnCircleColorOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(CIRCLE_OFF_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetCircleColorOff()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        // Same pattern, using BACKGROUND_COLOR and the row's background colour.
        _btnBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(BACKGROUND_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetBackgroundColor()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        // On click save
        _txSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });

        // On click set defaults
        _txSetDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_editingRow == null) return;
                // Resets the row's values in memory. Init then redraws every control from the row
                // and recomputes the allowed size list, so the screen matches the defaults.
                _editingRow.SetDefaultValues(_instance);
                Init();
            }
        });

        //endregion
    }

    // On click save
    private void Save() {
        // Any exception, for example from persisting the row, is logged and the activity stays
        // open without a result.
        try {
            // Get name
            String name = _name.getText().toString();

            // Validation
            boolean valid = true;
            // An empty name sets an error on the field and focuses it, and nothing is saved.
            // Whitespace alone counts as a name.
            if (name.length() == 0) {
                _name.setError("Please fill name");
                _name.requestFocus();
                valid = false;
            }
            if (!valid) return;

            // Set row parameters
            _editingRow.SetName(name);

            // Save row
            _editingRow.Save(_instance, true);

            // Return result
            Intent returnIntent = new Intent();
            // The caller receives the parent id, the same kind of id this activity was started
            // with.
            returnIntent.putExtra("id", _editingRow.GetIdParent());
            setResult(RESULT_OK, returnIntent);

            // Close activity
            finish();
        }
        catch (Exception ex) {
            // Logged under the tag "GaugeSettingsError".
            Log.e("GaugeSettingsError", ex.getMessage());
        }
    }

    /**
     * Each case updates the button preview and its RGB description, then stores the button's hex
     * form of the colour in the row. The row therefore keeps a string rather than the raw int. An
     * id with no case leaves everything unchanged.
     */
    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        try {
            switch (dialogId) {
                case TEXT_COLOR:
                    // Set preview color
                    _btnTextColor.SetColor(color);
                    // Set description
                    _btnTextColor.SetDescription(RGB(color));
                    // Save color to row
                    _editingRow.SetTextColor(_btnTextColor.GetHexColor());
                    break;
                case LINE_ON_COLOR:
                    // Set preview color
                    _btnLineColorOn.SetColor(color);
                    // Set description
                    _btnLineColorOn.SetDescription(RGB(color));
                    // Save color to row
                    _editingRow.SetLineColorOn(_btnLineColorOn.GetHexColor());
                    break;
                case LINE_OFF_COLOR:
                    // Set preview color
                    _btnLineColorOff.SetColor(color);
                    // Set description
                    _btnLineColorOff.SetDescription(RGB(color));
                    // Save color to row
                    _editingRow.SetLineColorOff(_btnLineColorOff.GetHexColor());
                    break;
                case CIRCLE_ON_COLOR:
                    // Set preview color
                    _btnCircleColorOn.SetColor(color);
                    // Set description
                    _btnCircleColorOn.SetDescription(RGB(color));
                    // Save color to row
                    _editingRow.SetCircleColorOn(_btnCircleColorOn.GetHexColor());
                    break;
                case CIRCLE_OFF_COLOR:
                    // Set preview color
                    _btnCircleColorOff.SetColor(color);
                    // Set description
                    _btnCircleColorOff.SetDescription(RGB(color));
                    // Save color to row
                    _editingRow.SetCircleColorOff(_btnCircleColorOff.GetHexColor());
                    break;
                case BACKGROUND_COLOR:
                    // Set preview color
                    _btnBackgroundColor.SetColor(color);
                    // Set description
                    _btnBackgroundColor.SetDescription(RGB(color));
                    // Save color to row
                    _editingRow.SetBackgroundColor(_btnBackgroundColor.GetHexColor());
                    break;
            }
        }
        catch (Exception ex) {
            Log.e("onColorSelectedError", ex.getMessage());
        }
    }

    /**
     * Closing the picker without choosing needs no action, because the row changes only in
     * onColorSelected.
     */
    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Any menu item, including the up arrow, closes the activity without calling Save. Edits made
     * to the in-memory row are not persisted here, and no result is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the row into every control and recomputes _dimensList. If the row is null, nothing is
     * shown and _dimensList is not set.
     */
    private void Init() {
        // Each colour string below is parsed twice, once for the preview and once for the RGB
        // description.
        if (_editingRow != null) {
            // Set name
            _name.setText(_editingRow.GetName());

            // Set port
            _port.setText(Integer.toString(_editingRow.GetPort()));

            // Set dimensions
            _btnDimensions.SetDescription(_editingRow.GetRowSpan() + "x" + _editingRow.GetColumnSpan());

            // Set name size
            _seekNameTextSize.SetProgress((int) _editingRow.GetNameTextSize());
            // Set name size value
            _separatorNameTextSize.SetName("Name text size: " + (int) _editingRow.GetNameTextSize());

            // Set text color
            _btnTextColor.SetColor(Color.parseColor(_editingRow.GetTextColor()));
            _btnTextColor.SetDescription(RGB(Color.parseColor(_editingRow.GetTextColor())));

            // Set line color on
            _btnLineColorOn.SetColor(Color.parseColor(_editingRow.GetLineColorOn()));
            _btnLineColorOn.SetDescription(RGB(Color.parseColor(_editingRow.GetLineColorOn())));

            // Set line color off
            _btnLineColorOff.SetColor(Color.parseColor(_editingRow.GetLineColorOff()));
            _btnLineColorOff.SetDescription(RGB(Color.parseColor(_editingRow.GetLineColorOff())));

            // Set circle color on
            _btnCircleColorOn.SetColor(Color.parseColor(_editingRow.GetCircleColorOn()));
            _btnCircleColorOn.SetDescription(RGB(Color.parseColor(_editingRow.GetCircleColorOn())));

            // Set circle color off
            _btnCircleColorOff.SetColor(Color.parseColor(_editingRow.GetCircleColorOff()));
            _btnCircleColorOff.SetDescription(RGB(Color.parseColor(_editingRow.GetCircleColorOff())));

            // Set background color
            _btnBackgroundColor.SetColor(Color.parseColor(_editingRow.GetBackgroundColor()));
            // The port is only displayed; Save never reads it back into the row.
            _btnBackgroundColor.SetDescription(RGB(Color.parseColor(_editingRow.GetBackgroundColor())));

            // Get list of widget allowed dimensions
            _dimensList = WidgetHelper.GetWidgetAllowedDimensions(_instance, _editingRow);
        }
    }

    /**
     * Paints the activity's root content frame with a colour string parsed by Color.parseColor.
     * Nothing is painted if that view is not found.
     */
    public void SetBackgroundColor(String color) {
        View view = findViewById(android.R.id.content);
        if(view != null)
            view.setBackgroundColor(Color.parseColor(color));
    }

    /**
     * Formats the red, green and blue channels and drops alpha. For example, 0xFF3366CC gives
     * "RGB(51, 102, 204)".
     */
    private String RGB(int color) {
        return "RGB(" +
                Color.red(color) + ", " +
                Color.green(color) + ", " +
                Color.blue(color) + ")";
    }

    // Show dimensions dialog
    private void ShowDimensionsDialog() {
        // Exceptions while building or showing the dialog are swallowed, so in that case no dialog
        // appears and nothing changes.
        try {
            if (_editingRow == null) return;

            final Resources r = getResources();
            // Converts dp to pixels with round-half-up. At density 2.0, the 20 dp margin becomes
            // (int)(40.5) = 40 px; at 1.5, it becomes 30 px.
            final float scale = r.getDisplayMetrics().density;

            // Get current dimension
            String currentDimension =  _editingRow.GetRowSpan() + "x" + _editingRow.GetColumnSpan();

            // Create radio group
            final RadioGroup rGroup = new RadioGroup(this);

            // Set radio group layout params
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins((int)(20 * scale + 0.5f), 0, 0, 0);
            rGroup.setLayoutParams(params);

            // Set radio group padding
            rGroup.setPadding((int) (10 * scale + 0.5f), 0, 0, 0);

            // Add radio buttons to radio group
            for (String dimension : _dimensList) {
                // One radio button per allowed size, in list order. If the current size is not in
                // the list, no button starts checked.
                RadioButton radio = new RadioButton(this);
                radio.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radio.setText(dimension);
                rGroup.addView(radio);

                // Set current dimension as checked
                if (dimension.equals(currentDimension)) {
                    radio.setChecked(true);
                }
            }

            // The dialog uses the app's alert dialog style.
            AlertDialog.Builder adb = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
            adb.setView(rGroup);
            adb.setTitle("Dimension");
            // The positive button gets a null listener here and its real handler is attached after
            // show(). That way a click does not close the dialog automatically, and the handler
            // can leave it open when nothing is checked.
            adb.setPositiveButton("Ok", null);
            adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            // Show dialog
            final AlertDialog dialog = adb.create();
            // The back key or a tap outside also closes the dialog, leaving the row unchanged.
            dialog.setCancelable(true);
            // Must come before getButton, which returns the button only once the dialog has been
            // shown.
            dialog.show();

            // Check button on click
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Get checked radio button id
                    int selectedRadioButtonID = rGroup.getCheckedRadioButtonId();

                    // Get selected radiobutton
                    RadioButton rb = (RadioButton) rGroup.findViewById(selectedRadioButtonID);
                    // Nothing checked: the dialog stays open until a size is picked or it is cancelled.
                    if (rb == null) return;

                    // Get selected dimension
                    String dimension = rb.getText().toString();

                    // Split into dimensions - row & column spans
                    String spans[] = dimension.split("x");

                    // Only a value that splits into exactly two parts changes the row. For "2x3"
                    // this gives rSpan 2 and cSpan 3. Any other text still becomes the button
                    // description, and the dialog still closes.
                    if (spans.length == 2) {

                        // Get row and column spans
                        int rSpan = Integer.valueOf(spans[0]);
                        int cSpan = Integer.valueOf(spans[1]);

                        // Choosing the size the widget already has skips the grid lookup and keeps
                        // its position. Otherwise, the new span is first tried at the current
                        // coordinates. If it doesn't fit there, the whole tab grid is searched
                        // starting from 0,0.
                        if (rSpan != _editingRow.GetRowSpan() || cSpan != _editingRow.GetColumnSpan()) {
                            // Get instance of dynamic positioning
                            DynamicPositioning dp = DynamicPositioning.Instance(_instance, _editingRow.GetTabId(), _editingRow);

                            // Check whether the new size fits at the current x and y coordinates
                            GridRowColumn position = dp.HasEnoughSpace(_editingRow.GetX(), _editingRow.GetY(), rSpan, cSpan);

                            // Check if enough big position was found in xy coordinate
                            if (position == null) {
                                // Find free place in all tab grid
                                position = dp.FindPlace(0, 0, rSpan, cSpan);


                            }

                            // Set new coordinates and span for tab content
                            _editingRow.SetX(position.GetRow());
                            // The found position's row becomes X and its column becomes Y. The
                            // spans are then stored in the row, in memory only, until Save
                            // persists them.
                            _editingRow.SetY(position.GetCol());
                            _editingRow.SetRowSpan(rSpan);
                            _editingRow.SetColumnSpan(cSpan);
                        }
                    }

                    // Set selected button text as button description
                    _btnDimensions.SetDescription(dimension);


                    // Dismiss dialog
                    dialog.cancel();
                }
            });
        }
        catch (Exception ex) {

        }
    }

}
