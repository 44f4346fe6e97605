/*
 * Edits a single gauge widget record loaded by the parent id from the launching intent, holding
 * the changes in memory until the user saves. Init copies the record into the text fields, seek
 * bars, colour buttons and dimension label. The seek bar, colour and dimension handlers write
 * straight into that same record. Save checks and copies the text fields into it, persists it, and
 * returns the parent id as the activity result. Set-defaults resets the record and reruns Init to
 * refresh every control.
 */
package com.lanvinix.smart.house;

import android.app.Activity;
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

import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DynamicContent.DynamicPositioning;
import essentials.DynamicContent.GridRowColumn;
import essentials.HelperClasses.CustomToast;
import essentials.HelperClasses.Global;
import essentials.HelperClasses.WidgetHelper;

import java.util.List;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

/**
 * Acts as its own colour-picker listener, so every picker shown with show(_instance) reports back
 * through onColorSelected, routed by the dialog id it was built with.
 */
public class WidgetGaugeSettingsActivity extends AppCompatActivity implements ColorPickerDialogListener {

    private TextInputEditText _gaugeName;
    private TextInputEditText _gaugePort;
    private TextInputEditText _gaugeMin;
    private TextInputEditText _gaugeMax;
    private TextInputEditText _gaugeBottomText;
    private TextInputEditText _gaugeSuffix;
    private TextView _txSave;
    private TextView _txSetDefaults;
    private DescriptiveButton _btnDimensions;
    private NamedSeparator _separatorNameTextSize;
    private DiskreteSeekBar _seekNameTextSize;
    private NamedSeparator _separatorBottomTextSize;
    private DiskreteSeekBar _seekBottomTextSize;
    private NamedSeparator _separatorProgressTextSize;
    private DiskreteSeekBar _seekProgressTextSize;
    private NamedSeparator _separatorStrokeWidth;
    private DiskreteSeekBar _seekStrokeWidth;
    private DescriptiveColorPickerButton _btnTextColor;
    private DescriptiveColorPickerButton _btnFinishedStrokeColor;
    private DescriptiveColorPickerButton _btnUnFinishedStrokeColor;
    private DescriptiveColorPickerButton _btnBackgroundColor;

    /**
     * The single record every control reads from and writes to; it stays null if loading fails,
     * and most handlers then do nothing.
     */
    private GaugeRow _editingRow = null;
    /**
     * Holds this activity so anonymous listeners, where this means the listener, can pass it as a
     * Context or as the colour-picker host.
     */
    private WidgetGaugeSettingsActivity _instance ;
    /**
     * Filled by Init from WidgetHelper and used by ShowDimensionsDialog, one radio button per
     * entry; entries are compared as text such as "2x3".
     */
    private List<String> _dimensList;
    /**
     * Dialog ids passed to ColorPickerDialog and read back in onColorSelected to decide which
     * colour button and record field to update; they must stay distinct.
     */
    private final static int TEXT_COLOR = 0;
    private final static int FINISHED_STROKE_COLOR = 1;
    private final static int UNFINISHED_STROKE_COLOR = 2;
    private final static int BACKGROUND_COLOR = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_gauge_settings);
        //Setting up toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.gauge_settings);

        _instance = this;
        _gaugeName = (TextInputEditText)findViewById(R.id.gaugeName);
        _gaugePort = (TextInputEditText)findViewById(R.id.gaugePort);
        _gaugeBottomText = (TextInputEditText)findViewById(R.id.gaugeBottomText);
        _gaugeMin = (TextInputEditText)findViewById(R.id.gaugeMin);
        _gaugeMax = (TextInputEditText)findViewById(R.id.gaugeMax);
        _gaugeSuffix = (TextInputEditText)findViewById(R.id.gaugeSuffix);
        _btnDimensions = (DescriptiveButton)findViewById(R.id.btnDimensions);
        _separatorNameTextSize = (NamedSeparator)findViewById(R.id.separatorNameTextSize);
        _separatorBottomTextSize = (NamedSeparator)findViewById(R.id.separatorBottomTextSize);
        _separatorProgressTextSize = (NamedSeparator)findViewById(R.id.separatorProgressTextSize);
        _separatorStrokeWidth = (NamedSeparator)findViewById(R.id.separatorStrokeWidth);

        _seekNameTextSize = (DiskreteSeekBar)findViewById(R.id.seekNameTextSize);
        _seekBottomTextSize = (DiskreteSeekBar)findViewById(R.id.seekBottomTextSize);
        _seekProgressTextSize = (DiskreteSeekBar)findViewById(R.id.seekProgressTextSize);
        _seekStrokeWidth = (DiskreteSeekBar)findViewById(R.id.seekStrokeWidth);

        _btnTextColor = (DescriptiveColorPickerButton)findViewById(R.id.btnTextColor);
        _btnFinishedStrokeColor = (DescriptiveColorPickerButton)findViewById(R.id.btnFinishedStrokeColor);
        _btnUnFinishedStrokeColor = (DescriptiveColorPickerButton)findViewById(R.id.btnUnFinishedStrokeColor);
        _btnBackgroundColor = (DescriptiveColorPickerButton)findViewById(R.id.btnBackgroundColor);
        _txSave = (TextView)findViewById(R.id.txSave);
        _txSetDefaults = (TextView)findViewById(R.id.txSetDefaults);

        // Loading and Init share one try, so an exception from either is only logged and the
        // screen stays open with whatever was filled so far.
        try{
            //Trying to get gauge id from intent
            Intent intent = getIntent();
            // A missing "id" extra yields -1, which is still passed to the lookup.
            long id = intent.getLongExtra("id", -1);
            //Loading the gauge row being edited
            _editingRow = GaugeRow.GetByIdParent(_instance,id);

            // Runs before any listener below is attached, so the first fill of the seek bars
            // happens with no listener in place.
            Init();
        }catch(Exception ex){
            Log.e("Errror",ex.getMessage());
        }

        _btnDimensions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowDimensionsDialog();
            }
        });

        // Each seek bar handler writes the new value into the record and repeats it in its
        // separator label, e.g. a value of 14 shows "Name text size: 14"; nothing is persisted
        // until Save.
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
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        _seekBottomTextSize.SetOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                _editingRow.SetBottomTextSize(value);
                _separatorBottomTextSize.SetName("Bottom text size: "+ value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        _seekProgressTextSize.SetOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                _editingRow.SetLastProgressTextSize(value);
                _separatorProgressTextSize.SetName("Progress text size: " + value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        _seekStrokeWidth.SetOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {

                _editingRow.SetStrokeWidth(value);
                _separatorStrokeWidth.SetName("Stroke width: " + value);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

            }
        });

        // All four colour buttons follow one pattern: hide the keyboard, then open a custom picker
        // with presets and alpha, seeded with the record's stored hex colour and tagged with that
        // button's dialog id.
        _btnTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        _btnFinishedStrokeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(FINISHED_STROKE_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetFinishedStrokeColor()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        _btnUnFinishedStrokeColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.HideSoftKeyboard(_instance);
                ColorPickerDialog.newBuilder()
                        .setDialogType(ColorPickerDialog.TYPE_CUSTOM)
                        .setAllowPresets(true)
                        .setDialogId(UNFINISHED_STROKE_COLOR)
                        .setColor(Color.parseColor(_editingRow.GetUnFinishedStrokeColor()))
                        .setShowAlphaSlider(true)
                        .show(_instance);
            }
        });

        _btnBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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

        _txSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Save();
            }
        });

        // Resets the record in memory and reruns Init so every control shows the new values; this
        // does not persist anything until Save.
        _txSetDefaults.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (_editingRow!= null){
                    _editingRow.SetDefaultValues(_instance);
                    Init();
                }
            }
        });
    }

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    /**
     * Updates the button swatch, its RGB caption and the record field, storing the button's hex
     * form rather than the raw int. An id outside the four constants matches no case and is
     * ignored.
     */
    @Override
    public void onColorSelected(int dialogId, @ColorInt int color) {

        try{
            switch (dialogId) {
                case TEXT_COLOR: {
                    _btnTextColor.SetColor(color);
                    _btnTextColor.SetDescription(RGB(color));
                    _editingRow.SetTextColor(_btnTextColor.GetHexColor());
                    break;
                }
                case FINISHED_STROKE_COLOR: {
                    _btnFinishedStrokeColor.SetColor(color);
                    _btnFinishedStrokeColor.SetDescription(RGB(color));
                    _editingRow.SetFinishedStrokeColor(_btnFinishedStrokeColor.GetHexColor());
                    break;
                }
                case UNFINISHED_STROKE_COLOR: {
                    _btnUnFinishedStrokeColor.SetColor(color);
                    _btnUnFinishedStrokeColor.SetDescription(RGB(color));
                    _editingRow.SetUnFinishedStrokeColor(_btnUnFinishedStrokeColor.GetHexColor());
                    break;
                }
                case BACKGROUND_COLOR: {
                    _btnBackgroundColor.SetColor(color);
                    _btnBackgroundColor.SetDescription(RGB(color));
                    _editingRow.SetBackgroundColor(_btnBackgroundColor.GetHexColor());
                    break;
                }
            }
        }catch(Exception ex){
            Log.e("onColorSelectedError",ex.getMessage());
        }
    }

    /**
     * Every menu item, including the toolbar up arrow, closes the screen without saving and sets
     * no result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors the record into every control; it is called from onCreate and after set-defaults.
     * The float sizes are cast to int, so 13.7 shows as 13 on both the seek bar and the label.
     */
    private void Init() {
        if (_editingRow!= null) {
            _gaugeName.setText(_editingRow.GetName());
            _gaugePort.setText(Integer.toString(_editingRow.GetPort()));
            _gaugeBottomText.setText(_editingRow.GetBottomText());
            _gaugeMin.setText(Integer.toString(_editingRow.GetMin()));
            _gaugeMax.setText(Integer.toString(_editingRow.GetMax()));
            _gaugeSuffix.setText(_editingRow.GetSuffix());
            // The dimension caption uses the same "rows x columns" form, e.g. "2x3", that
            // ShowDimensionsDialog matches against.
            _btnDimensions.SetDescription(_editingRow.GetRowSpan() + "x" + _editingRow.GetColumnSpan());
            _seekNameTextSize.SetProgress((int)_editingRow.GetNameTextSize());
            _separatorNameTextSize.SetName("Name text size: " + (int)_editingRow.GetNameTextSize());
            _seekBottomTextSize.SetProgress((int)_editingRow.GetBottomTextSize());
            _separatorBottomTextSize.SetName("Bottom text size: " + (int)_editingRow.GetBottomTextSize());
            _seekProgressTextSize.SetProgress((int)_editingRow.GetLastProgressTextSize());
            _separatorProgressTextSize.SetName("Progress text size: " + (int)_editingRow.GetLastProgressTextSize());
            _seekStrokeWidth.SetProgress((int)_editingRow.GetStrokeWidth());
            _separatorStrokeWidth.SetName("Stroke width: " + (int)_editingRow.GetStrokeWidth());
            _btnTextColor.SetColor(Color.parseColor(_editingRow.GetTextColor()));
            _btnTextColor.SetDescription(RGB(Color.parseColor(_editingRow.GetTextColor())));
            _btnFinishedStrokeColor.SetColor(Color.parseColor(_editingRow.GetFinishedStrokeColor()));
            _btnFinishedStrokeColor.SetDescription(RGB(Color.parseColor(_editingRow.GetFinishedStrokeColor())));
            _btnUnFinishedStrokeColor.SetColor(Color.parseColor(_editingRow.GetUnFinishedStrokeColor()));
            _btnUnFinishedStrokeColor.SetDescription(RGB(Color.parseColor(_editingRow.GetUnFinishedStrokeColor())));
            _btnBackgroundColor.SetColor(Color.parseColor(_editingRow.GetBackgroundColor()));
            _btnBackgroundColor.SetDescription(RGB(Color.parseColor(_editingRow.GetBackgroundColor())));

            // Refreshed on every Init so the dimension dialog always offers sizes computed for the
            // current record.
            _dimensList = WidgetHelper.GetWidgetAllowedDimensions(_instance,_editingRow);
        }
    }

    /**
     * Only name, bottom text, min, max and suffix are taken from the text fields here. Sizes,
     * colours and dimensions were already written into the record by their handlers. Any
     * exception, including an unparsable number, ends in the catch, so nothing is saved and the
     * screen stays open.
     */
    private void Save() {
        try{
            String name = _gaugeName.getText().toString();
            String bottomText = _gaugeBottomText.getText().toString();
            String min = _gaugeMin.getText().toString();
            String max = _gaugeMax.getText().toString();
            String suffix = _gaugeSuffix.getText().toString();


            // All checks run before returning, so several errors can show at once. Each empty
            // field takes focus in turn, so the last empty one among name, min and max ends up
            // focused.
            Boolean isValid = true;
            if (name.length() == 0) {
                _gaugeName.setError("Please fill name");
                _gaugeName.requestFocus();
                isValid = false;
            }
            if (min.length() == 0) {
                _gaugeMin.setError("Please fill minimum value");
                _gaugeMin.requestFocus();
                isValid = false;
            }

            if (max.length() == 0) {
                _gaugeMax.setError("Please fill maximum value");
                _gaugeMax.requestFocus();
                isValid = false;
            }

            // The text is parsed here; text that is not a number throws into the catch below.
            Integer minimum = Integer.valueOf(min);
            Integer maximum = Integer.valueOf(max);

            // Example: min 10 and max 5 trigger this toast; min 5 and max 5 skip it and trigger
            // the equality toast below instead.
            if (minimum > maximum){
                CustomToast.MakeWarningToast(_instance,"Minimum can not be more than maximum").show();
                isValid = false;
            }

            // Compared via intValue because == on two Integer objects compares references, not
            // numbers.
            if (minimum.intValue() == maximum.intValue()){
                CustomToast.MakeWarningToast(_instance,"Minimum can not be equal to maximum").show();
                isValid = false;
            }

            if (!isValid)
                return;

            // Written only after every check passes, so a rejected save leaves these record fields
            // unchanged.
            _editingRow.SetName(name);
            _editingRow.SetBottomText(bottomText);
            _editingRow.SetMin(minimum);
            _editingRow.SetMax(maximum);
            _editingRow.SetSuffix(suffix);

            //Saving row
            _editingRow.Save(_instance, true);

            // Runs only if saving threw nothing.
            FinishActivity();
        }catch (Exception ex){
            Log.e("GaugeSettingsError", ex.getMessage());
        }
    }

    /**
     * Parses a colour string such as "#FF0000" and paints the root content view; it does nothing
     * if that view is absent.
     */
    public void SetBackgroundColor(String color){
        View layout = findViewById(android.R.id.content);
        if (layout != null) {
            layout.setBackgroundColor(Color.parseColor(color));
        }
    }

    /**
     * Hands the record's parent id back to the caller under "id" with RESULT_OK, then closes.
     */
    public void FinishActivity() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("id", _editingRow.GetIdParent());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Drops the alpha channel: 0xFF3366CC gives "RGB(51, 102, 204)". The extra plus signs are
     * unary plus on the int and do not change the value.
     */
    private String RGB(int color){
        return "RGB(" + Color.red(color) + ", " +
                + Color.green(color) + ", " +
                +Color.blue(color) + ")";
    }

    /**
     * Shows the allowed sizes as radio buttons with the current size preselected. OK applies a
     * changed size to the record and moves the widget if needed, while Cancel or a tap outside
     * changes nothing. Exceptions are swallowed.
     */
    private void ShowDimensionsDialog(){
        try{
            if (_editingRow == null)
                return;

            // Density converts dp to pixels, and adding 0.5f before the int cast rounds: 20 dp at
            // density 2.0 gives 40.5, which becomes 40 px.
            final float scale = getResources().getDisplayMetrics().density;

            String defaultDimensions = _editingRow.GetRowSpan() + "x" + _editingRow.GetColumnSpan();

            final RadioGroup radioGroup = new RadioGroup(this);
            LinearLayout.LayoutParams rprms = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            );

            rprms.setMargins((int)(20 * scale + 0.5f),0,0,0);
            radioGroup.setLayoutParams(rprms);
            radioGroup.setPadding((int)(10 * scale + 0.5f),0,0,0);
            for (String value : _dimensList){
                RadioButton radioButton = new RadioButton(this);
                ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                );
                radioButton.setLayoutParams(p);
                radioButton.setText(value);
                radioGroup.addView(radioButton);
                // Only an entry whose text equals the current "rows x columns" is preselected; if
                // none matches, the dialog opens with nothing checked.
                if (value.equals(defaultDimensions)){
                    radioButton.setChecked(true);
                }
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
            alert.setView(radioGroup);
            alert.setTitle("Dimension");

            // The null listener is replaced after show() with a plain view listener, which stops
            // the dialog from closing on its own when OK is tapped.
            alert.setPositiveButton("Ok", null);

            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            final AlertDialog dialog = alert.create();
            dialog.setCancelable(true);
            dialog.show();

            // getButton returns the button only once the dialog has been shown, so this must
            // follow show().
            Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int selectedId = radioGroup.getCheckedRadioButtonId();
                    RadioButton radioButton = (RadioButton)radioGroup.findViewById(selectedId);
                    // Nothing checked: the dialog stays open until a size is picked or it is cancelled.
                    if (radioButton == null) return;
                    String result = radioButton.getText().toString();
                    // "2x3" splits into ["2", "3"], giving 2 rows and 3 columns; text without
                    // exactly one "x" skips the resize but still updates the caption.
                    String[] values = result.split("x");
                    if (values.length == 2) {
                        int row = Integer.valueOf(values[0]);
                        int col = Integer.valueOf(values[1]);

                        //Checking if row and col is enough in case of resizing
                        if (row != _editingRow.GetRowSpan() || col != _editingRow.GetColumnSpan()) {
                            // Positioning is worked out within the record's tab. The widget first
                            // tries to keep its current origin at the new size; if that fails, the
                            // search for a free spot starts from the top-left cell.
                            DynamicPositioning dynamicPositioning = DynamicPositioning.Instance(_instance, _editingRow.GetTabId(), _editingRow);
                            GridRowColumn rowcol = dynamicPositioning.HasEnoughSpace(_editingRow.GetX(), _editingRow.GetY(), row, col);
                            if (rowcol == null) {
                                rowcol = dynamicPositioning.FindPlace(0, 0, row, col);
                            }
                            // The record's X takes the grid row and its Y takes the grid column.
                            // These and the spans are changed in memory only until Save.
                            _editingRow.SetX(rowcol.GetRow());
                            _editingRow.SetY(rowcol.GetCol());
                            _editingRow.SetRowSpan(row);
                            _editingRow.SetColumnSpan(col);
                        }
                    }
                    // The caption is updated even when the size did not change; cancel then closes
                    // the dialog from the custom OK handler.
                    _btnDimensions.SetDescription(result);
                    dialog.cancel();
                }
            });

        }catch (Exception ex){

        }
    }
}
