/*
 * Builds and refreshes the grid-cell views for gauge, switch and LED widgets from their database
 * rows, and answers sizing questions about the dashboard grid. Cells are square: their side is the
 * screen width divided by the configured column count, and a widget's pixel size is its span times
 * that side, less one pixel and its margins. GetOrUpdateWidget picks a per-type drawer, which
 * inflates a layout when no view is passed and otherwise rebinds the given one, then places the
 * view in the GridLayout by row and column spec. UpdateDBWidgetValue parses an incoming value,
 * saves it to the row and asks the selected fragment to redraw that widget. Most methods catch
 * exceptions, log them and return a partial or default result instead of throwing.
 */
package essentials.HelperClasses;

import Fragments.Main.DynamicControlsFragment;
import Fragments.Main.DynamicFragmentsCustomAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.lanvinix.smart.house.R;
import com.lanvinix.smart.house.WidgetGaugeSettingsActivity;
import com.lanvinix.smart.house.WidgetLedSettingsActivity;
import com.lanvinix.smart.house.WidgetSwitchSettingsActivity;

import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;
import essentials.Enums.WidgetTypeEnum;
import essentials.HttpMethtods.SaveWidgetAndValues.SaveSwitchValueAsync;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Stateless static helpers; the only shared inputs are the grid column count and screen size read
 * through Global on each call.
 */
public class WidgetHelper {

    /**
     * Builds the placeholder for a grid cell with no widget, sized to exactly one cell. Returns
     * null if anything throws, for example when the configured empty-cell colour is not a string
     * Color.parseColor accepts.
     */
    @Nullable
    public static View DrawEmptyCellView(Context context) {
        try {
            float gridCellWidth = GetCellWidth(context);

            MyButton myButton = new MyButton(context);
            // An empty cell has no row, so its view id tag is the Empty type's own id, boxed as a
            // Long.
            myButton.setTag(R.id.viewId, Long.valueOf(WidgetTypeEnum.Empty.GetTypeId()));
            myButton.setTag(R.id.widgetType, WidgetTypeEnum.Empty);
            GridLayout.LayoutParams param = new GridLayout.LayoutParams();

            // One pixel is taken off each side and given back as the 1px top and left margin,
            // leaving a 1px line between cells. For example, a 1080 px wide screen with 6 columns
            // gives 180 px cells: the button is 179x179 and still fills 180 px with its margin.
            param.height = (int) gridCellWidth - 1;
            param.width = (int) gridCellWidth - 1;
            // UNDEFINED row and column specs let GridLayout put the cell in the next free
            // position, so empty cells only fill the gaps left by placed widgets.
            param.rowSpec = GridLayout.spec(GridLayout.UNDEFINED);
            param.columnSpec = GridLayout.spec(GridLayout.UNDEFINED);

            param.setMargins(1, 1, 0, 0);
            myButton.setBackgroundColor(Color.parseColor(Global.GetEmptyCellColor(context)));
            myButton.setLayoutParams(param);

            return myButton;
        } catch (Exception err) {
            Log.d("DrawEmptyCell", err.getMessage());

            return null;
        }
    }

    /**
     * Binds a GaugeRow onto an ArcProgress layout. If a step throws, the error is logged and the
     * view is returned with only the steps before it applied.
     */
    private static View DrawOrUpdateGaugeView(final Context context, LayoutInflater layoutInflater, final DynamicControlsFragment dynamicControlsFragment, final GaugeRow gaugeRow, View v) {
        if (v == null)
            v = layoutInflater.inflate(R.layout.widget_arc_gauge, null);

        try {

            // The row tag holds GetX and the column tag holds GetY, the same axes
            // GetOrUpdateWidget uses for the grid specs. These tags let other code find a widget's
            // view by its parent id and position.
            v.setTag(R.id.viewId, gaugeRow.GetIdParent());
            v.setTag(R.id.widgetType, gaugeRow.GetWidgetType());
            v.setTag(R.id.row, gaugeRow.GetX());
            v.setTag(R.id.col, gaugeRow.GetY());

            float density = context.getResources().getDisplayMetrics().density;
            float gridCellWidth = GetCellWidth(context);
            String bottomText = gaugeRow.GetBottomText();
            // Stored sizes are multiplied by screen density. For example, 10 at density 3.0 gives
            // 30.5, and the value stays a float.
            float bottomTextSize = gaugeRow.GetBottomTextSize() * density + 0.5f;
            float lastProgressTextSize = gaugeRow.GetLastProgressTextSize() * density + 0.5f;
            String textColor = gaugeRow.GetTextColor();
            Integer min = gaugeRow.GetMin();
            Integer max = gaugeRow.GetMax();
            float lastProgress = gaugeRow.GetLastProgress();
            float strokeWidth = gaugeRow.GetStrokeWidth() * density + 0.5f;
            String finishedStrokeColor = gaugeRow.GetFinishedStrokeColor();
            String unFinishedStrokeColor = gaugeRow.GetUnFinishedStrokeColor();
            String backgroundColor = gaugeRow.GetBackgroundColor();
            String suffix = gaugeRow.GetSuffix();
            float marginLeft = context.getResources().getDimension(R.dimen.gauge_margin_left);
            float marginRight = context.getResources().getDimension(R.dimen.gauge_margin_right);
            float marginTop = context.getResources().getDimension(R.dimen.gauge_margin_top);
            float marginBottom = context.getResources().getDimension(R.dimen.gauge_margin_bottom);

            // Both dimensions use the cell width because cells are square. For example, a 2x2
            // gauge on 180 px cells is 360x360 px.
            float widgetWidth = gaugeRow.GetColumnSpan() * gridCellWidth;
            float widgetHeight = gaugeRow.GetRowSpan() * gridCellWidth;

            FrameLayout frameLayout = v.findViewById(R.id.frameMain);
            frameLayout.setBackgroundColor(Color.parseColor(backgroundColor));

            ArcProgress arcProgress = v.findViewById(R.id.arc_progress);
            // The arc gets the footprint minus the 1px grid line and both margins. With 360 px and
            // 8 px margins on each side, that is 360 - 1 - 16 = 343 px.
            FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams((int) (widgetWidth - 1 - marginLeft - marginRight), (int) (widgetHeight - 1 - marginTop - marginBottom));
            frameLayoutParam.setMargins((int) marginLeft, (int) marginTop, (int) marginRight, (int) marginBottom);
            arcProgress.setLayoutParams(frameLayoutParam);
            arcProgress.setBottomText(bottomText);
            arcProgress.setBottomTextSize(bottomTextSize);
            arcProgress.setTextSize(lastProgressTextSize);
            arcProgress.setTextColor(Color.parseColor(textColor));
            arcProgress.setMin(min);
            arcProgress.setMax(max);
            arcProgress.setProgress(lastProgress);
            arcProgress.setStrokeWidth(strokeWidth);
            arcProgress.setFinishedStrokeColor(Color.parseColor(finishedStrokeColor));
            arcProgress.setUnfinishedStrokeColor(Color.parseColor(unFinishedStrokeColor));
            arcProgress.setSuffixText(suffix);

            TextView lblGaugeName = v.findViewById(R.id.lblGaugeName);
            lblGaugeName.setText(gaugeRow.GetName());
            lblGaugeName.setTextColor(Color.parseColor(textColor));
            lblGaugeName.setTextSize(gaugeRow.GetNameTextSize());
            // The name label is capped at the arc's inner width, so a long name cannot widen the
            // cell.
            lblGaugeName.setMaxWidth((int) (widgetWidth - 1 - marginLeft - marginRight));

            // A long press is handed to LongPressForWidgetListener. A tap opens the settings
            // screen only while widget settings are enabled in preferences, and its result comes
            // back to the fragment under START_ACTIVITY_WIDGET_SETTINGS.
            v.setOnLongClickListener(new LongPressForWidgetListener(context, gaugeRow));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SharedPreferenceProperties.GetWidgetSettingsEnabled(context)) {
                        Intent intent = new Intent(context, WidgetGaugeSettingsActivity.class);
                        // The settings screen receives the row's parent id under "id", the same id
                        // stored in the view's viewId tag.
                        intent.putExtra("id", gaugeRow.GetIdParent());
                        dynamicControlsFragment.startActivityForResult(intent, DynamicControlsFragment.START_ACTIVITY_WIDGET_SETTINGS);
                    }
                }
            });
        } catch (Exception err) {
            Log.e("DrawOrUpdateGaugeView", err.getMessage());
        }

        return v;
    }

    /**
     * Binds a SwitchRow onto the switch layout. Local changes are sent out on click, and each bind
     * sets the colours and listeners again.
     */
    private static View DrawOrUpdateSwitchView(final Context context, LayoutInflater layoutInflater, final DynamicControlsFragment dynamicControlsFragment, final SwitchRow switchRow, View v) {
        if (v == null)
            v = layoutInflater.inflate(R.layout.widget_switch, null);

        try {
            float gridCellWidth = GetCellWidth(context);
            v.setTag(R.id.viewId, switchRow.GetIdParent());
            v.setTag(R.id.widgetType, switchRow.GetWidgetType());
            v.setTag(R.id.row, switchRow.GetX());
            v.setTag(R.id.col, switchRow.GetY());

            float marginLeft = context.getResources().getDimension(R.dimen.switch_margin_left);
            float marginRight = context.getResources().getDimension(R.dimen.switch_margin_right);
            float marginTop = context.getResources().getDimension(R.dimen.switch_margin_top);
            float marginBottom = context.getResources().getDimension(R.dimen.switch_margin_bottom);
            float widgetWidth = switchRow.GetColumnSpan() * gridCellWidth;
            float widgetHeight = switchRow.GetRowSpan() * gridCellWidth;

            // The inner layout is sized like the gauge's arc: span times cell width, less 1 px and
            // the switch margins.
            LinearLayout linearLayout = v.findViewById(R.id.linearParent);
            FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams((int) (widgetWidth - 1 - marginLeft - marginRight), (int) (widgetHeight - 1 - marginTop - marginBottom));
            frameLayoutParam.setMargins((int) marginLeft, (int) marginTop, (int) marginRight, (int) marginBottom);
            linearLayout.setLayoutParams(frameLayoutParam);

            String name = switchRow.GetName();
            float nameTextSize = switchRow.GetNameTextSize();
            String textColor = switchRow.GetTextColor();
            String lineColorOn = switchRow.GetLineColorOn();
            String lineColorOff = switchRow.GetLineColorOff();
            String circleColorOn = switchRow.GetCircleColorOn();
            String circleColorOff = switchRow.GetCircleColorOff();
            String backgroundColor = switchRow.GetBackgroundColor();
            float onOff = switchRow.GetOnOff();

            FrameLayout frameLayout = v.findViewById(R.id.frameMain);
            frameLayout.setBackgroundColor(Color.parseColor(backgroundColor));

            SwitchCompat switchCompat = v.findViewById(R.id.switchButton);
            // Any positive value counts as on, while zero or a negative value counts as off; the
            // LED drawer is stricter.
            switchCompat.setChecked(!(onOff <= 0));
            // The row is the switch's state: every switch of a page shares one view id, so a
            // state restored by id would give them all the same position.
            switchCompat.setSaveEnabled(false);
            // The change listener only updates the in-memory row. A tap toggles the switch before
            // its click listener runs, so the row already holds the new value when
            // SaveSwitchValueAsync sends it.
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    switchRow.SetOnOff(b ? 1 : 0);
                }
            });
            // Only a user tap sends the value. The programmatic setChecked above fires no click,
            // so redraws caused by incoming values are not sent back out.
            switchCompat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SaveSwitchValueAsync(context).execute(switchRow);
                }
            });
            // A negative attribute means "not checked". The colour arrays below must keep the same
            // order: off first, then on.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };
            int[] circleColor = new int[]{
                    Color.parseColor(circleColorOff),
                    Color.parseColor(circleColorOn)
            };
            int[] lineColor = new int[]{
                    Color.parseColor(lineColorOff),
                    Color.parseColor(lineColorOn),
            };

            // The drawables are wrapped so tinting works through DrawableCompat on every API
            // level. The thumb takes the circle colours and the track takes the line colours.
            DrawableCompat.setTintList(DrawableCompat.wrap(switchCompat.getThumbDrawable()), new ColorStateList(states, circleColor));
            DrawableCompat.setTintList(DrawableCompat.wrap(switchCompat.getTrackDrawable()), new ColorStateList(states, lineColor));

            TextView lblName = v.findViewById(R.id.lblName);
            lblName.setText(name);
            lblName.setTextSize(nameTextSize);
            lblName.setTextColor(Color.parseColor(textColor));

            v.setOnLongClickListener(new LongPressForWidgetListener(context, switchRow));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SharedPreferenceProperties.GetWidgetSettingsEnabled(context)) {
                        Intent intent = new Intent(context, WidgetSwitchSettingsActivity.class);
                        intent.putExtra("id", switchRow.GetIdParent());
                        dynamicControlsFragment.startActivityForResult(intent, DynamicControlsFragment.START_ACTIVITY_WIDGET_SETTINGS);
                    }
                }
            });
        } catch (Exception err) {
            Log.e("DrawOrUpdateSwitchView", err.getMessage());
        }

        return v;
    }

    /**
     * Binds an LedRow onto the LED layout, where a label with a rounded background acts as the
     * lamp.
     */
    private static View DrawOrUpdateLedView(final Context context, LayoutInflater layoutInflater, final DynamicControlsFragment dynamicControlsFragment, final LedRow ledRow, View v) {
        if (v == null)
            v = layoutInflater.inflate(R.layout.widget_led, null);

        try {
            float gridCellWidth = GetCellWidth(context);
            v.setTag(R.id.viewId, ledRow.GetIdParent());
            v.setTag(R.id.widgetType, ledRow.GetWidgetType());
            v.setTag(R.id.row, ledRow.GetX());
            v.setTag(R.id.col, ledRow.GetY());

            float marginLeft = context.getResources().getDimension(R.dimen.led_margin_left);
            float marginRight = context.getResources().getDimension(R.dimen.led_margin_right);
            float marginTop = context.getResources().getDimension(R.dimen.led_margin_top);
            float marginBottom = context.getResources().getDimension(R.dimen.led_margin_bottom);

            float widgetWidth = ledRow.GetColumnSpan() * gridCellWidth;
            float widgetHeight = ledRow.GetRowSpan() * gridCellWidth;

            // The lamp fills the footprint less 1 px and the LED margins. For example, a 1x1 LED
            // on 180 px cells with 10 px margins is 159x159 px.
            int ledWidth = (int) (widgetWidth - 1 - marginLeft - marginRight);
            int ledHeight = (int) (widgetHeight - 1 - marginTop - marginBottom);

            String name = ledRow.GetName();
            float nameTextSize = ledRow.GetNameTextSize();
            String textColor = ledRow.GetTextColor();
            String ledColorOn = ledRow.GetLedColorOn();
            String ledColorOff = ledRow.GetLedColorOff();
            String backgroundColor = ledRow.GetBackgroundColor();
            // Only exactly 1 is on. Any other stored value, including 2, shows the off colour.
            boolean onOff = ledRow.GetOnOff() == 1;

            TextView lblLed = v.findViewById(R.id.lblLed);
            FrameLayout.LayoutParams frameLayoutParam = new FrameLayout.LayoutParams(ledWidth, ledHeight);
            frameLayoutParam.setMargins((int) marginLeft, (int) marginTop, (int) marginRight, (int) marginBottom);
            lblLed.setLayoutParams(frameLayoutParam);

            // The layout's LED background must be a GradientDrawable. Otherwise the cast throws,
            // the error is logged, and the name label and click listeners are left unbound. It is
            // mutated first: every LED's background shares one state, so each needs its own colour.
            GradientDrawable gradientDrawable = (GradientDrawable) lblLed.getBackground().mutate();
            if (onOff)
                gradientDrawable.setColor(Color.parseColor(ledColorOn));
            else
                gradientDrawable.setColor(Color.parseColor(ledColorOff));

            FrameLayout frameLayout = v.findViewById(R.id.frameMain);
            frameLayout.setBackgroundColor(Color.parseColor(backgroundColor));

            TextView lblName = v.findViewById(R.id.lblName);
            lblName.setText(name);
            lblName.setTextSize(nameTextSize);
            lblName.setTextColor(Color.parseColor(textColor));

            v.setOnLongClickListener(new LongPressForWidgetListener(context, ledRow));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (SharedPreferenceProperties.GetWidgetSettingsEnabled(context)) {
                        Intent intent = new Intent(context, WidgetLedSettingsActivity.class);
                        intent.putExtra("id", ledRow.GetIdParent());
                        dynamicControlsFragment.startActivityForResult(intent, DynamicControlsFragment.START_ACTIVITY_WIDGET_SETTINGS);
                    }
                }
            });
        } catch (Exception err) {
            Log.e("DrawOrUpdateSwitchView", err.getMessage());
        }

        return v;
    }


    /**
     * Cell side in pixels, computed as screen width divided by column count, for example 1080 / 6
     * = 180.0. Float division keeps the fraction, and callers truncate only at the end.
     */
    private static float GetCellWidth(Context context) {
        int gridNumber = Global.GetGridColumnCount(context);
        Point screen = Global.GetScreenDimens(context);

        return ((float) screen.x / gridNumber);
    }

    /**
     * Returns the number of grid rows to lay out: the larger of the rows that fit on screen and
     * the furthest row end of any widget. If something throws, it returns the screen row count
     * computed so far, which is 0 when the failure came first.
     */
    public static int GetOptimalRowCount(Context context, List<BaseWidgetRow> baseWidgetRows) {
        int screenRowCount = 0;
        int elementRowCount = 0;

        try {
            float screenHeight = Global.GetScreenDimens(context).y;
            float gridCellWidth = GetCellWidth(context);

            // A partial row is dropped. For example, a 1920 px screen height with 180 px cells
            // gives 10 rows, not 10.67.
            screenRowCount = (int) (screenHeight / gridCellWidth);

            // A null list counts as no widgets, so only the screen row count applies.
            if (baseWidgetRows != null) {
                for (BaseWidgetRow element : baseWidgetRows) {
                    int rowPosition = element.GetX();
                    int rowEnd = rowPosition + element.GetRowSpan();

                    // FROM THIS WE GET THE MAX ROW
                    if (elementRowCount < rowEnd) {
                        elementRowCount = rowEnd;
                    }
                }
            }

            // IF SCROLL EXISTS SET IT IN COUNT
            if (elementRowCount > screenRowCount) {
                return elementRowCount;
            }
            // IF SCROLL NOT EXISTS, TAKE MAX SCREEN ROW COUNT
            else
                return screenRowCount;
        } catch (Exception err) {
            Log.e("GetOptimalRowCount", err.getMessage());

            return screenRowCount;
        }
    }

    /**
     * Loads the row of the given type by its parent id. For Empty or any other type no case
     * matches and the result is null, as it is when a lookup finds nothing.
     */
    @Nullable
    public static BaseWidgetRow GetDynamicInstanceByWidgetType(Context context, WidgetTypeEnum widgetTypeEnum, long controlParentId) {
        BaseWidgetRow baseWidgetRow = null;

        switch (widgetTypeEnum) {
            case Gauge:
                baseWidgetRow = GaugeRow.GetByIdParent(context, controlParentId);
                break;
            case Switch:
                baseWidgetRow = SwitchRow.GetByIdParent(context, controlParentId);
                break;
            case Led:
                baseWidgetRow = LedRow.GetByIdParent(context, controlParentId);
                break;
        }

        return baseWidgetRow;
    }

    /**
     * Returns the drawn view placed at its grid position. For a type with no drawer, the passed
     * view is returned unchanged, and if it is not null it still gets the layout params.
     */
    public static View GetOrUpdateWidget(Context context, LayoutInflater layoutInflater, DynamicControlsFragment dynamicControlsFragment, BaseWidgetRow baseWidgetRow, View v) {
        try {
            switch (baseWidgetRow.GetWidgetType()) {
                case Gauge:
                    v = DrawOrUpdateGaugeView(context, layoutInflater, dynamicControlsFragment, (GaugeRow) baseWidgetRow, v);
                    break;
                case Switch:
                    v = DrawOrUpdateSwitchView(context, layoutInflater, dynamicControlsFragment, (SwitchRow) baseWidgetRow, v);
                    break;
                case Led:
                    v = DrawOrUpdateLedView(context, layoutInflater, dynamicControlsFragment, (LedRow) baseWidgetRow, v);
                    break;
            }

            if (v != null) {
                // GridLayout.spec(start, size): the row starts at X and covers RowSpan rows, and
                // the column starts at Y and covers ColumnSpan columns.
                GridLayout.Spec row = GridLayout.spec(baseWidgetRow.GetX(), baseWidgetRow.GetRowSpan());
                GridLayout.Spec col = GridLayout.spec(baseWidgetRow.GetY(), baseWidgetRow.GetColumnSpan());
                GridLayout.LayoutParams param = new GridLayout.LayoutParams();

                param.rowSpec = row;
                param.columnSpec = col;
                // This is the same 1px top and left margin as empty cells, which is why every
                // drawer takes 1 px off the widget's size.
                param.setMargins(1, 1, 0, 0);

                v.setLayoutParams(param);
            }
        } catch (Exception err) {
            Log.e("GetOrUpdateWidget", err.getMessage());
        }

        return v;
    }

    /**
     * Applies a text value received for one widget to its stored row and, once the save succeeds,
     * redraws that widget on the selected fragment.
     */
    public static void UpdateDBWidgetValue(Context context, WidgetTypeEnum widgetTypeEnum, Long controlParentId, String message) {
        try {
            // Scanner splits the message on whitespace and reads numbers in the default locale's
            // format, so "0.5" and "0,5" parse differently depending on the device.
            Scanner scanner = new Scanner(message);

            // each case falls through to the handlers below it
            switch (widgetTypeEnum) {
                // For example, a Gauge message "42.5" is consumed here. The Switch and Led cases
                // that follow find no token left and do nothing, so a single-token message is
                // handled by one case only.
                case Gauge:
                    if (scanner.hasNextFloat()) {
                        float lastProgress = scanner.nextFloat();
                        GaugeRow gaugeRow = GaugeRow.GetByIdParent(context, controlParentId);

                        if (gaugeRow != null) {
                            gaugeRow.SetLastProgress(lastProgress);

                            // Save runs with false as its second argument. The redraw happens only
                            // when Save reports success, so the view never shows a value that was
                            // not stored.
                            if (gaugeRow.Save(context, false))
                                DynamicFragmentsCustomAdapter.GetSelectedFragment().UpdateWidget(controlParentId);
                        }
                    }

                case Switch:
                    if (scanner.hasNextFloat()) {
                        float onOff = scanner.nextFloat();
                        SwitchRow switchRow = SwitchRow.GetByIdParent(context, controlParentId);

                        if (switchRow != null) {
                            switchRow.SetOnOff(onOff);

                            if (switchRow.Save(context, false))
                                DynamicFragmentsCustomAdapter.GetSelectedFragment().UpdateWidget(controlParentId);
                        }
                    }
                case Led:
                    // LED values must be whole numbers, so a value such as "1.0" fails hasNextInt
                    // and is ignored.
                    if (scanner.hasNextInt()) {
                        int onOff = scanner.nextInt();

                        // Only 0 and 1 are stored; for example, "2" leaves the row unchanged.
                        if (onOff == 0 || onOff == 1) {
                            LedRow ledRow = LedRow.GetByIdParent(context, controlParentId);

                            if (ledRow != null) {
                                ledRow.SetOnOff(onOff);

                                if (ledRow.Save(context, false))
                                    DynamicFragmentsCustomAdapter.GetSelectedFragment().UpdateWidget(controlParentId);
                            }
                        }
                    }
            }

        } catch (Exception err) {
            Log.e("Exddd", err.getMessage());
        }
    }

    /**
     * Lists the sizes, as "rowsxcolumns" strings, that keep the widget type's default aspect
     * ratio, are whole in both spans and fit within the column count. For example, a 2x3 default
     * on 6 columns gives ["2x3", "4x6"]: 3 rows needs 4.5 columns and is skipped, and 5 rows needs
     * 7.5 columns, so the loop stops.
     */
    public static List<String> GetWidgetAllowedDimensions(Context context, BaseWidgetRow baseWidgetRow) {
        List<String> dimensions = new ArrayList<>();

        // A row that is none of the three types keeps 1x1, which yields square sizes from "1x1" up
        // to the column count.
        int defaultRowSpan = 1;
        int defaultColumnSpan = 1;

        try {
            if (baseWidgetRow instanceof GaugeRow) {
                defaultRowSpan = GaugeRow.DEFAULT_ROW_SPAN;
                defaultColumnSpan = GaugeRow.DEFAULT_COLUMN_SPAN;
            } else if (baseWidgetRow instanceof SwitchRow) {
                defaultRowSpan = SwitchRow.DEFAULT_ROW_SPAN;
                defaultColumnSpan = SwitchRow.DEFAULT_COLUMN_SPAN;
            } else if (baseWidgetRow instanceof LedRow) {
                defaultRowSpan = LedRow.DEFAULT_ROW_SPAN;
                defaultColumnSpan = LedRow.DEFAULT_COLUMN_SPAN;
            }

            int numberOfColumns = Global.GetGridColumnCount(context);

            // The loop steps the row span one at a time, starting from the default. Sizes smaller
            // than the default are never listed.
            float checkingRatio = defaultRowSpan;

            while (true) {
                // The row span is also limited by the column count, so no listed size is taller
                // than the grid is wide.
                if (checkingRatio > numberOfColumns)
                    break;

                float rowSpan = checkingRatio;
                // The column span scales by the same factor as the row span: default columns times
                // (candidate rows / default rows).
                float columnSpan = (defaultColumnSpan * checkingRatio / (float) defaultRowSpan);

                if (rowSpan > numberOfColumns
                        || columnSpan > numberOfColumns)
                    break;

                // Dividing by 1 leaves a zero remainder only for whole numbers, so sizes with a
                // fractional span are skipped without ending the loop.
                if (rowSpan % 1 == 0 && columnSpan % 1 == 0)
                    dimensions.add((int) rowSpan + "x" + (int) (defaultColumnSpan * checkingRatio / (float) defaultRowSpan));

                checkingRatio++;
            }

        } catch (Exception err) {
            Log.e("Exddd", err.getMessage());
        }

        return dimensions;
    }

    /**
     * Gathers every widget row of one tab into a single list: gauges first, then switches, then
     * LEDs. All three queries run before anything is added, so a query that throws leaves the list
     * empty.
     */
    public static List<BaseWidgetRow> GetTabWidgetsFromDB(Context context, Long tabId) {
        List<BaseWidgetRow> baseWidgetRows = new ArrayList<>();

        try {
            List<GaugeRow> gaugeRows = GaugeRow.GetByTabId(context, tabId);
            List<SwitchRow> switchRows = SwitchRow.GetByTabId(context, tabId);
            List<LedRow> ledRows = LedRow.GetByTabId(context, tabId);

            for (GaugeRow item : gaugeRows)
                baseWidgetRows.add(item);

            for (SwitchRow item : switchRows)
                baseWidgetRows.add(item);

            for (LedRow item : ledRows)
                baseWidgetRows.add(item);
        } catch (Exception err) {
            Log.e("LoadDynamicControls", err.getMessage());
        }

        return baseWidgetRows;
    }

    /**
     * Same as the tab lookup, but selects rows by controller id, in the same type order and with
     * the same failure behaviour.
     */
    public static List<BaseWidgetRow> GetControllerWidgetsFromDB(Context context, Long controllerId) {
        List<BaseWidgetRow> baseWidgetRows = new ArrayList<>();

        try {
            List<GaugeRow> gaugeRows = GaugeRow.GetByControllerId(context, controllerId);
            List<SwitchRow> switchRows = SwitchRow.GetByControllerId(context, controllerId);
            List<LedRow> ledRows = LedRow.GetByControllerId(context, controllerId);

            for (GaugeRow item : gaugeRows)
                baseWidgetRows.add(item);

            for (SwitchRow item : switchRows)
                baseWidgetRows.add(item);

            for (LedRow item : ledRows)
                baseWidgetRows.add(item);
        } catch (Exception err) {
            Log.e("LoadDynamicControls", err.getMessage());
        }
        return baseWidgetRows;
    }

}
