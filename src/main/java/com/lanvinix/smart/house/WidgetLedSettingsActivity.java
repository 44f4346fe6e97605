/*
 * Edits one LED widget's stored row, looked up from the "id" extra, through a form that Init fills
 * from that row. The seek bar, the four color pickers and the dimensions dialog each write their
 * choice into the in-memory row as soon as it is made, and the pickers share one callback,
 * onColorSelected, which uses the dialog id to tell which color came back. Save checks that the
 * name is filled, stores the name on the row, persists the row and returns the parent id to the
 * caller with RESULT_OK. "Set defaults" resets the row and reruns Init so that the form shows the
 * reset values again.
 */
package com.lanvinix.smart.house;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DynamicContent.DynamicPositioning;
import essentials.DynamicContent.GridRowColumn;
import essentials.HelperClasses.Global;
import essentials.HelperClasses.WidgetHelper;

import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class WidgetLedSettingsActivity extends AppCompatActivity implements ColorPickerDialogListener {
    /**
     * Holds this activity so the anonymous listeners can pass it as context and as the picker
     * dialog host.
     */
    private WidgetLedSettingsActivity _instance;

    private TextInputEditText _name;
    private TextInputEditText _port;
    private DescriptiveButton _btnDimensions;
    private NamedSeparator _separatorNameTextSize;
    private DiskreteSeekBar _seekNameTextSize;
    private DescriptiveColorPickerButton _btnTextColor;
    private DescriptiveColorPickerButton _btnColorOn;
    private DescriptiveColorPickerButton _btnColorOff;
    private DescriptiveColorPickerButton _btnBackgroundColor;

    private TextView _txSave;
    private TextView _txSetDefaults;

    /**
     * The listeners here write their edits to this row, and Save persists it.
     */
    private LedRow _editingRow = null;
    /**
     * Allowed sizes as "rowSpan x colSpan" strings without spaces, such as "2x1". Init fills this
     * list and ShowDimensionsDialog turns it into radio buttons, so the entries must use the same
     * format as the current-size string built there.
     */
    private List<String> _dimensList;

    /**
     * Dialog ids for the four pickers. They must stay distinct because onColorSelected switches on
     * them to route the chosen color.
     */
    private static final int TEXT_COLOR = 0;
    private static final int LED_COLOR_ON = 1;
    private static final int LED_COLOR_OFF = 2;
    private static final int BACKGROUND_COLOR = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_led_settings);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true); //init back button.
        this.getSupportActionBar().setTitle(R.string.led_settings);

        _instance = this;
        _name = this.findViewById(R.id.name);
        _port = this.findViewById(R.id.port);
        _btnDimensions = this.findViewById(R.id.btnDimensions);
        _separatorNameTextSize = this.findViewById(R.id.separatorNameTextSize);
        _seekNameTextSize = this.findViewById(R.id.seekNameTextSize);
        _btnTextColor = this.findViewById(R.id.btnTextColor);
        _btnColorOn = this.findViewById(R.id.btnColorOn);
        _btnColorOff = this.findViewById(R.id.btnColorOff);
        _btnBackgroundColor = this.findViewById(R.id.btnBackgroundColor);

        _txSave = this.findViewById(R.id.txSave);
        _txSetDefaults = this.findViewById(R.id.txSetDefaults);

        // Falls back to -1 when the caller sent no "id" extra.
        long id = this.getIntent().getLongExtra("id", -1);
        // The row is found by its parent id, and Save sends the same parent id back in the result.
        _editingRow = LedRow.GetByIdParent(_instance, id);

        // Init runs before the seek bar listener is attached, so its first SetProgress cannot
        // reach that listener.
        Init();

        _btnDimensions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDimensionsDialog();
            }
        });

        _seekNameTextSize.SetOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // fromUser is ignored, so any progress change, including one made in code, sets
                // the row's size and relabels the separator.
                _editingRow.SetNameTextSize(value);
                _separatorNameTextSize.SetName("Name text size: " + value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        _btnTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the keyboard left open by the name or port field before the dialog is
                // shown.
                Global.HideSoftKeyboard(_instance);
                // Opens on the row's current text color. Color.parseColor throws
                // IllegalArgumentException if the stored string is not a parsable color. The
                // result returns through onColorSelected with the TEXT_COLOR id.
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(TEXT_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetTextColor()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        _btnColorOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                // Same picker, seeded from the "on" LED color and routed back under LED_COLOR_ON.
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(LED_COLOR_ON)
                        .setColor(Color.parseColor(_editingRow.GetLedColorOn()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        _btnColorOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                // Same picker, seeded from the "off" LED color and routed back under
                // LED_COLOR_OFF.
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(LED_COLOR_OFF)
                        .setColor(Color.parseColor(_editingRow.GetLedColorOff()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        _btnBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Global.HideSoftKeyboard(_instance);
                // Same picker, seeded from the background color and routed back under
                // BACKGROUND_COLOR.
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(BACKGROUND_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetBackgroundColor()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        _txSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });

        _txSetDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_editingRow != null) {
                    // After the row is reset, Init refreshes every field and also rebuilds the
                    // allowed-size list for the reset row.
                    _editingRow.SetDefaultValues(_instance);
                    Init();
                }
            }
        });
    }

    /**
     * Of the two text fields, only the name is copied to the row here. The other edits were
     * already applied to the row by their listeners.
     */
    private void Save() {
        try {
            boolean canSave = true;

            String name = _name.getText().toString();
            // An empty name shows an error on the field, moves focus to it and returns before
            // anything is stored.
            if (name.length() == 0) {
                canSave = false;
                _name.setError("Please fill name");
                _name.requestFocus();
            }

            if (!canSave) return;

            _editingRow.SetName(name);

            // Persists the row. Only after this does the activity report success and close.
            _editingRow.Save(_instance, true);

            Intent returnIntent = new Intent();
            // The caller gets back the parent id, not the row's own id.
            returnIntent.putExtra("id", _editingRow.GetIdParent());
            setResult(RESULT_OK, returnIntent);
            this.finish();
        }
        catch (Exception ex){
            // Any failure is only logged, and the activity stays open with its edits still in
            // memory.
            Log.e("GaugeSettingsError", ex.getMessage());
        }
    }

    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {
        switch (dialogId) {
            case TEXT_COLOR:
                try {
                    _btnTextColor.SetColor(color);
                    _btnTextColor.SetDescription(RGB(color));
                    _editingRow.SetTextColor(_btnTextColor.GetHexColor());
                }
                catch (Exception ex){
                    Log.e("onColorSelectedError", ex.getMessage());
                }
                break;
            case LED_COLOR_ON:
                try {
                    _btnColorOn.SetColor(color);
                    _btnColorOn.SetDescription(RGB(color));
                    _editingRow.SetLedColorOn(_btnColorOn.GetHexColor());
                }
                catch (Exception ex){
                    Log.e("onColorSelectedError", ex.getMessage());
                }
                break;
            case LED_COLOR_OFF:
                try {
                    _btnColorOff.SetColor(color);
                    _btnColorOff.SetDescription(RGB(color));
                    _editingRow.SetLedColorOff(_btnColorOff.GetHexColor());
                }
                catch (Exception ex){
                    Log.e("onColorSelectedError", ex.getMessage());
                }
                break;
            case BACKGROUND_COLOR:
                try {
                    _btnBackgroundColor.SetColor(color);
                    _btnBackgroundColor.SetDescription(RGB(color));
                    _editingRow.SetBackgroundColor(_btnBackgroundColor.GetHexColor());
                }
                catch (Exception ex){
                    Log.e("onColorSelectedError", ex.getMessage());
                }
                break;
        }
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is handled as back. The only one this activity sets up is the up arrow
        // enabled in onCreate.
        this.finish(); //back button.
        return super.onOptionsItemSelected(item);
    }

    //Initialize fields in UI.
    private void Init(){
        // Does nothing when no row was found, which leaves the layout's initial values in place.
        if (_editingRow != null){
            _name.setText(_editingRow.GetName());
            _port.setText(Integer.toString(_editingRow.GetPort()));
            // Builds the size as row span, "x", column span, for example 2 and 3 give "2x3", the
            // same format the dialog compares against.
            _btnDimensions.SetDescription(_editingRow.GetRowSpan() + "x" + _editingRow.GetColumnSpan());
            // The size is cast to int for both the label and the seek bar, so a value of 14.7
            // shows and seeks as 14.
            _separatorNameTextSize.SetName("Name text size: " + (int)_editingRow.GetNameTextSize());
            _seekNameTextSize.SetProgress((int)_editingRow.GetNameTextSize());
            // Each color string is parsed twice, once to paint the button and once for its RGB
            // text.
            _btnTextColor.SetColor(Color.parseColor(_editingRow.GetTextColor()));
            _btnTextColor.SetDescription(RGB(Color.parseColor(_editingRow.GetTextColor())));
            _btnColorOn.SetColor(Color.parseColor(_editingRow.GetLedColorOn()));
            _btnColorOn.SetDescription(RGB(Color.parseColor(_editingRow.GetLedColorOn())));
            _btnColorOff.SetColor(Color.parseColor(_editingRow.GetLedColorOff()));
            _btnColorOff.SetDescription(RGB(Color.parseColor(_editingRow.GetLedColorOff())));
            _btnBackgroundColor.SetColor(Color.parseColor(_editingRow.GetBackgroundColor()));
            _btnBackgroundColor.SetDescription(RGB(Color.parseColor(_editingRow.GetBackgroundColor())));
            // The allowed sizes depend on the row, so they are recomputed every time Init runs.
            _dimensList = WidgetHelper.GetWidgetAllowedDimensions(_instance, _editingRow);
        }
    }

    /**
     * Alpha is left out of the text. For example, 0x803366CC gives "RGB(51, 102, 204)".
     */
    private String RGB(int color){
        return "RGB(" + Color.red(color) + ", " + Color.green(color) + ", " + Color.blue(color) + ")";
    }

    /**
     * Builds a radio list of the allowed sizes with the current one checked. OK applies the chosen
     * size and moves the widget if needed.
     */
    private void ShowDimensionsDialog(){
        try {
            if (_editingRow == null) return;

            // Screen density converts dp to pixels. At density 2.0, 20dp becomes 20*2+0.5 = 40.5,
            // which truncates to 40px, and the +0.5 rounds to the nearest pixel.
            final float scale = this.getResources().getDisplayMetrics().density;

            String currentDimension = _editingRow.GetRowSpan() + "x" + _editingRow.GetColumnSpan();

            final RadioGroup rGroup = new RadioGroup(this);

            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layout.setMargins((int) (20*scale+0.5f), 0, 0, 0);
            rGroup.setLayoutParams(layout);
            rGroup.setPadding((int)(10 * scale + 0.5f), 0, 0, 0);

            for (String dimension: _dimensList) {
                RadioButton radioBtn = new RadioButton(this);
                radioBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                radioBtn.setText(dimension);
                rGroup.addView(radioBtn);

                // If the current size is not in the allowed list, no button starts checked.
                if (dimension.equals(currentDimension)) radioBtn.setChecked(true);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
            builder.setView(rGroup);
            builder.setTitle("Dimension");
            // The OK listener is null here and is replaced after show(). A listener set through
            // the builder would close the dialog on every tap, and getButton returns the button
            // only once the dialog is shown.
            builder.setPositiveButton("Ok", null);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setCancelable(true);
            dialog.show();

            Button buttonOk = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns -1 when no button is checked, and findViewById then gives null.
                    int selectedId = rGroup.getCheckedRadioButtonId();
                    RadioButton radioBtn = rGroup.findViewById(selectedId);
                    // Nothing checked: the dialog stays open until a size is picked or it is cancelled.
                    if (radioBtn == null) return;

                    String selectedDimension = radioBtn.getText().toString();

                    // "2x3" splits into ["2", "3"]. Any other shape skips the resize, but the
                    // label below is still set to the selected text.
                    String[] split = selectedDimension.split("x");
                    if (split.length == 2){
                        int rowSpan = Integer.valueOf(split[0]);
                        int colSpan = Integer.valueOf(split[1]);

                        //Find place for new dimension.
                        if (rowSpan != _editingRow.GetRowSpan() || colSpan != _editingRow.GetColumnSpan()) {
                            // First tries to keep the widget at its current X,Y with the new
                            // spans. If that does not fit, it searches for a place starting at 0,0
                            // on the row's tab.
                            DynamicPositioning dp = DynamicPositioning.Instance(_instance, _editingRow.GetTabId(), _editingRow);
                            GridRowColumn position = dp.HasEnoughSpace(_editingRow.GetX(), _editingRow.GetY(), rowSpan, colSpan);
                            if (position == null)
                                position = dp.FindPlace(0, 0, rowSpan, colSpan); // search from start.

                            //set new position.
                            _editingRow.SetX(position.GetRow());
                            // X is taken from the grid row and Y from the grid column.
                            _editingRow.SetY(position.GetCol());

                            _editingRow.SetRowSpan(rowSpan);
                            _editingRow.SetColumnSpan(colSpan);
                        }
                    }

                    // The label is updated even when the size did not change, then cancel closes
                    // the dialog.
                    _btnDimensions.SetDescription(selectedDimension);
                    dialog.cancel();
                }
            });
        }
        catch (Exception ex){
        }
    }

    /**
     * Parses a color string and paints the activity's root content view with it. Nothing is
     * painted when that view is not found.
     */
    public void SetBackgroundColor(String hexColor){
        View view = findViewById(android.R.id.content);
        if(view != null){
            view.setBackgroundColor(Color.parseColor(hexColor));
        }
    }
}
