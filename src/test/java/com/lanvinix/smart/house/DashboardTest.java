/*
 * Drives the main screen's dashboard against the backend server. It covers widgets drawn at their
 * grid cells and restored from the local database, switch commands and their rollback on failure,
 * and edit mode, where taps open settings and drags move widgets to other cells or tabs. It also
 * covers the gauge, switch and LED settings screens with their validation, and the value history
 * chart. The helpers at the top do the system's or the user's part that Robolectric does not do by
 * itself: the drag event sequence, the colour picker and size dialogs, seek bar touches, and
 * returning a settings result. Checks read the drawn views, the local rows and the server's widget
 * records, in which x is the row and y is the column.
 */
package com.lanvinix.smart.house;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;

import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DashboardTest extends HomeTestBase
{
    // region Helpers

    private static int LedColor(View led)
    {
        // The LED's colour is the default colour of the GradientDrawable behind its lblLed view.
        return ((GradientDrawable) led.findViewById(R.id.lblLed).getBackground()).getColor().getDefaultColor();
    }

    private static SwitchCompat Switch(MainActivity main, long widgetId)
    {
        return Drawn(main, widgetId).findViewById(R.id.switchButton);
    }

    /** The system's part of a drag and drop: the events it delivers to the grid, in order. */
    private static void Drag(View grid, View widget, float x, float y)
    {
        // Started, location, drop, ended is the order the system delivers a drag. Each event
        // carries the widget as local state and a true result.
        int[] actions = {DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED};
        for (int action : actions)
        {
            grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(widget).setResult(true).build());
            // Idled after each event so whatever the grid posts runs before the next event.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens the widget's settings screen by tapping it in edit mode. */
    private <T extends Activity> T Settings(MainActivity main, long widgetId, Class<T> type)
    {
        // A tap in edit mode starts the settings activity; next then builds it from that intent.
        Drawn(main, widgetId).performClick();
        return next(main, type);
    }

    /** Save on the settings screen; its result goes back to the dashboard as the system would. */
    private void Save(MainActivity main, Activity settings)
    {
        settings.findViewById(R.id.txSave).performClick();
        assertTrue(settings.isFinishing());
        // The result code is always RESULT_OK; the data is whatever the settings screen set.
        shadowOf(main).receiveResult(settings.getIntent(), Activity.RESULT_OK, shadowOf(settings).getResultIntent());
    }

    private static void Type(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The colour picker: the colour typed as hex, then its Select button. */
    private static void Pick(Activity activity, int buttonId, int color)
    {
        // Opens the picker dialog. Idling lets it show before it is read as the newest dialog.
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText hex = dialog.findViewById(com.jaredrummler.android.colorpicker.R.id.cpv_hex);
        hex.requestFocus();
        // Eight hex digits including alpha, so 0xff00ff00 is typed as FF00FF00.
        hex.setText(String.format("%08X", color));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The size dialog: the size's radio button, then Ok. */
    private static void Size(Activity activity, String size)
    {
        activity.findViewById(R.id.btnDimensions).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the RadioGroup. The button whose text equals size is
        // clicked; if none matches, only Ok is pressed.
        RadioGroup group = (RadioGroup) shadowOf(dialog).getView();
        for (int i = 0; i < group.getChildCount(); i++)
        {
            if (((RadioButton) group.getChildAt(i)).getText().toString().equals(size))
                group.getChildAt(i).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** A finger put down and lifted at the seek bar's right end. */
    private static void SlideToMax(Activity activity, int seekId)
    {
        // The seek bar is found inside the settings row with the given id.
        View bar = activity.findViewById(seekId).findViewById(R.id.discreteSeekBar);
        // Down, then up, at x equal to the bar's width and half its height, the middle of its
        // right end.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.getWidth(), bar.getHeight() / 2f, 0));
    }

    /** The values the chart's line plots, or null before it has data. */
    private static String Values(LineChartView chart)
    {
        List<Float> values = new ArrayList<>();
        // Returns null while the chart has no line, so a wait keeps polling. Otherwise it returns
        // the first line's y values as a list string such as [21.5, 23.5].
        if (chart.getLineChartData().getLines().isEmpty())
            return null;
        for (PointValue value : chart.getLineChartData().getLines().get(0).getValues())
            values.add(value.getY());
        return values.toString();
    }

    // endregion

    @Test
    public void everyTabDrawsItsWidgetsAtTheirCells() throws Exception
    {
        SeedHome();
        long gauge = Id("SN-T", 1), ledOn = Id("SN-T", 2), switchOn = Id("SN-R", 1), switchOff = Id("SN-R", 2), ledOff = Id("SN-R", 3);
        // The gauge's look is set on the server before the app loads; a null BottomText is later
        // drawn as an empty string.
        call("POST", "/api/Widgets/SaveWidget", new JSONObject().put("ID", gauge).put("GaugeDTO", new JSONObject()
                .put("Name", "Hall temp").put("Min", -10).put("Max", 40).put("Suffix", "°C").put("BottomText", JSONObject.NULL)));
        // Values are recorded with timestamps in epoch seconds; switchOff and ledOff get none.
        server.recordValue(gauge, "23.5", System.currentTimeMillis() / 1000);
        server.recordValue(ledOn, "1", System.currentTimeMillis() / 1000);
        server.recordValue(switchOn, "1", System.currentTimeMillis() / 1000);
        // Moves ledOff to row 20.
        call("POST", "/api/Widgets/SaveWidget", new JSONObject().put("ID", ledOff).put("X", 20));

        MainActivity main = Open(ledOff);

        ArcProgress arc = Drawn(main, gauge).findViewById(R.id.arc_progress);
        // Progress is the recorded value; min, max and suffix come from the saved gauge settings.
        assertEquals(23.5f, arc.getProgress(), 0f);
        assertEquals(-10, arc.getMin());
        assertEquals(40, arc.getMax());
        assertEquals("°C", arc.getSuffixText());
        assertEquals("", arc.getBottomText());
        assertEquals("Hall temp", ((TextView) Drawn(main, gauge).findViewById(R.id.lblGaugeName)).getText().toString());
        assertTrue(Switch(main, switchOn).isChecked());
        assertFalse(Switch(main, switchOff).isChecked());
        // #fff44336 is the lit LED's ON colour, the default asserted in a later test. #ffe0e0e0 is
        // shown for the LED with no value recorded.
        assertEquals(Color.parseColor("#fff44336"), LedColor(Drawn(main, ledOn)));
        assertEquals(Color.parseColor("#ffe0e0e0"), LedColor(Drawn(main, ledOff)));
        // The gauge fills rows 0-3 and columns 0-3, its LED the next free cell of the first row
        View led = Drawn(main, ledOn);
        // Twelve columns span the screen width, so one cell is widthPixels / 12. Positions become
        // cell indexes by subtracting one pixel and rounding. For example, with 1080 px a cell is
        // 90 px, and a left of 361 gives (361 - 1) / 90 = 4.
        float cell = main.getResources().getDisplayMetrics().widthPixels / 12f;
        assertEquals(4, Math.round((led.getLeft() - 1) / cell));
        assertEquals(0, Math.round((led.getTop() - 1) / cell));
        // The gauge's width plus one pixel is within one pixel of four cells.
        assertEquals(Math.round(4 * cell), Drawn(main, gauge).getWidth() + 1, 1);
        // The Garage's LED is on row 20: its page has empty cells down to that row
        GridLayout garage = Page(main, 1).GetGridLayout();
        int emptyCells = 0;
        for (int i = 0; i < garage.getChildCount(); i++)
            emptyCells += (long) garage.getChildAt(i).getTag(R.id.viewId) == -2 ? 1 : 0;
        // 12 columns × 21 rows (rows 0 to 20) = 252 cells counted as empty.
        assertEquals(12 * 21, emptyCells);

        // Opened again with the server down: the widgets come from the local database
        server.stop();
        // Built directly rather than through startApp, so it is not recorded in _screens and no
        // sync broadcast is awaited.
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("drawn from the local DB", () -> Drawn(again.get(), ledOff) != null && Drawn(again.get(), gauge) != null);
        assertEquals(Color.parseColor("#ffe0e0e0"), LedColor(Drawn(again.get(), ledOff)));
        assertEquals(23.5f, ((ArcProgress) Drawn(again.get(), gauge).findViewById(R.id.arc_progress)).getProgress(), 0f);

        // Turned sideways: the activity is made again and each switch keeps its own state
        MainActivity turned = again.recreate().get();
        waitFor("drawn again", () -> Drawn(turned, switchOff) != null);
        assertTrue(Switch(turned, switchOn).isChecked());
        assertFalse(Switch(turned, switchOff).isChecked());
        // and its drawer's controller buttons still know the tab shown
        turned.findViewById(R.id.btnScanController).performClick();
        // Only the started intent is checked; the scan screen itself is not built.
        assertEquals(_tab1, shadowOf(turned).getNextStartedActivity().getLongExtra("tabId", 0));
    }

    @Test
    public void switchSendsItsValueAndFlipsBackWhenTheServerIsDown() throws Exception
    {
        SeedHome();
        long relay = Id("SN-R", 1);
        MainActivity main = Open(relay);
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);

        Switch(main, relay).performClick();
        // Both the server's value and the local SwitchRow must show on (1) before the drawn state
        // is checked.
        waitFor("switch stored", () -> "1".equals(server.widgetValue(relay)) && SwitchRow.GetByIdParent(app, relay).GetOnOff() == 1f);
        assertTrue(Switch(main, relay).isChecked());

        // With 500 answers the tap fails: the switch flips back to checked and the local row keeps
        // 1.
        server.answerWith(500);
        Switch(main, relay).performClick();
        waitForToast("Operation failed");
        assertTrue(Switch(main, relay).isChecked());
        assertEquals(1f, SwitchRow.GetByIdParent(app, relay).GetOnOff(), 0f);

        // Clearing the earlier Operation failed toast makes the next wait need a new one. With the
        // server stopped, the request cannot connect at all.
        ShadowToast.reset();
        server.stop();
        Switch(main, relay).performClick();
        waitForToast("Operation failed");
        assertTrue(Switch(main, relay).isChecked());
        assertEquals(1f, SwitchRow.GetByIdParent(app, relay).GetOnOff(), 0f);
    }

    @Test
    public void editModeOpensSettingsAndDragsWidgetsToOtherCellsAndTabs() throws Exception
    {
        SeedHome();
        long gauge = Id("SN-T", 1), led = Id("SN-T", 2);
        MainActivity main = Open(led);
        // Turns edit mode on through the options menu item.
        shadowOf(main).clickMenuItem(R.id.checkboxWidgetSettings);

        Drawn(main, gauge).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(WidgetGaugeSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The settings intent carries the widget's id under id.
        assertEquals(gauge, settings.getLongExtra("id", 0));

        // Long press, then drop the LED with its centre on row 6, column 9
        GridLayout grid = Page(main, 0).GetGridLayout();
        View view = Drawn(main, led);
        assertTrue(view.performLongClick());
        // A cell is one twelfth of the grid's width wide and the grid's height divided by its row
        // count tall.
        float cellX = grid.getWidth() / 12f, cellY = grid.getHeight() / (float) grid.getRowCount();
        // The drop point is the centre of column 9, row 6, shifted by half the LED's width and
        // height. For example, with 90 px cells and a 90 px wide LED, x = 855 + 45 = 900.
        float x = 9.5f * cellX + view.getWidth() / 2f, y = 6.5f * cellY + view.getHeight() / 2f;
        // Near the bottom edge the page scrolls, one animation at a time
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION})
            grid.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action).setX(x).setY(y).setLocalState(view).build());
        assertTrue(Page(main, 0).GetAnimator().isRunning());
        Drag(grid, view, x, y);
        // Row 6 is stored as x and column 9 as y.
        waitFor("new place on the server", () -> Widget("SN-T", 2).optInt("x") == 6 && Widget("SN-T", 2).optInt("y") == 9);
        assertEquals(grid, view.getParent());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(6, LedRow.GetByIdParent(app, led).GetX());
        // Advances the main looper clock 100 ms before the LED's left edge is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The left edge maps back to column 9 with the same minus-one rounding.
        assertEquals(9, Math.round((view.getLeft() - 1) / cellX));

        // Past the right edge: the next tab page comes up and the LED lands on it
        view.performLongClick();
        // Dropped at the grid's width plus the LED's width on row 6, which is past the right edge.
        Drag(grid, view, grid.getWidth() + view.getWidth(), 6.5f * cellY);
        waitFor("moved to the next tab", () -> Widget("SN-T", 2).optLong("tabId") == _tab2);
        // The pager moved to page 1 and the LED's view now sits in that page's grid.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(Page(main, 1).GetGridLayout(), view.getParent());
    }

    @Test
    public void gaugeSettingsAreSavedLocallyAndOnTheServerAndRedrawn() throws Exception
    {
        SeedHome();
        long gauge = Id("SN-T", 1);
        MainActivity main = Open(gauge);
        shadowOf(main).clickMenuItem(R.id.checkboxWidgetSettings);

        WidgetGaugeSettingsActivity settings = Settings(main, gauge, WidgetGaugeSettingsActivity.class);
        Type(settings, R.id.gaugeName, "Hall");
        Type(settings, R.id.gaugeBottomText, "Living");
        Type(settings, R.id.gaugeMin, "-20");
        Type(settings, R.id.gaugeMax, "50");
        Type(settings, R.id.gaugeSuffix, "C");
        Size(settings, "6x6");
        SlideToMax(settings, R.id.seekNameTextSize);
        settings.findViewById(R.id.seekNameTextSize).invalidate();
        // Sets the finished stroke colour to #ff00ff00.
        Pick(settings, R.id.btnFinishedStrokeColor, 0xff00ff00);
        Save(main, settings);

        // The test waits on the name because the save reaches the server after the settings screen
        // has finished.
        waitFor("saved on the server", () -> "Hall".equals(Widget("SN-T", 1).optJSONObject("gaugeDTO").optString("name")));
        JSONObject widget = Widget("SN-T", 1), look = widget.getJSONObject("gaugeDTO");
        // The slider at its maximum gives a name text size of 30; the colour comes back as
        // #ff00ff00.
        assertEquals("-20 50 C Living #ff00ff00 30", look.getInt("min") + " " + look.getInt("max") + " " + look.getString("suffix") + " "
                + look.getString("bottomText") + " " + look.getString("finishedStrokeColor") + " " + look.getInt("nameTextSize"));
        // 6x6 does not fit at (0,0) beside the LED at (0,4): it moves to the first place it fits
        assertEquals("0 5 6 6", widget.getInt("x") + " " + widget.getInt("y") + " " + widget.getInt("spanX") + " " + widget.getInt("spanY"));
        // The local row has the new name as well.
        assertEquals("Hall", GaugeRow.GetByIdParent(app, gauge).GetName());
        ArcProgress arc = Drawn(main, gauge).findViewById(R.id.arc_progress);
        assertEquals("-20 50 C Living", arc.getMin() + " " + arc.getMax() + " " + arc.getSuffixText() + " " + arc.getBottomText());
        // The drawn view's col tag holds the new column, 5.
        assertEquals(5, (int) Drawn(main, gauge).getTag(R.id.col));
    }

    @Test
    public void switchColoursGoToTheirOwnFieldsAndLedSettingsResetToDefaults() throws Exception
    {
        SeedHome();
        long relay = Id("SN-R", 1), led = Id("SN-T", 2);
        // Before the dashboard opens, the LED is made two rows tall and given a name and an ON
        // colour on the server.
        call("POST", "/api/Widgets/SaveWidget", new JSONObject().put("ID", led).put("SpanY", 2).put("LedDTO", new JSONObject().put("Name", "Door").put("ColorON", "#ff0000ff")));
        MainActivity main = Open(relay);
        shadowOf(main).clickMenuItem(R.id.checkboxWidgetSettings);

        WidgetSwitchSettingsActivity switchSettings = Settings(main, relay, WidgetSwitchSettingsActivity.class);
        // The five colour buttons get consecutive colours: i = 0 gives #ff000010 and i = 4, the
        // background, gives #ff000014.
        int[] buttons = {R.id.btnLineColorOn, R.id.btnLineColorOff, R.id.btnCircleColorOn, R.id.btnCircleColorOff, R.id.btnBackgroundColor};
        for (int i = 0; i < buttons.length; i++)
            Pick(switchSettings, buttons[i], 0xff000010 + i);
        Save(main, switchSettings);
        // The background is picked last, so its arrival shows that the save reached the server.
        waitFor("switch saved", () -> "#ff000014".equals(Widget("SN-R", 1).optJSONObject("switchDTO").optString("backgroundColor")));
        JSONObject look = Widget("SN-R", 1).getJSONObject("switchDTO");
        // Each colour landed in its own field and not in another button's.
        assertEquals("#ff000010 #ff000011 #ff000012 #ff000013", look.getString("lineColorON") + " " + look.getString("lineColorOFF")
                + " " + look.getString("circleColorON") + " " + look.getString("circleColorOFF"));
        // The redrawn switch's frame uses the background colour.
        assertEquals(0xff000014, ((ColorDrawable) Drawn(main, relay).findViewById(R.id.frameMain).getBackground()).getColor());

        WidgetLedSettingsActivity ledSettings = Settings(main, led, WidgetLedSettingsActivity.class);
        // The settings screen loads the saved name, Door.
        assertEquals("Door", ((TextView) ledSettings.findViewById(R.id.name)).getText().toString());
        // Its 1x2 size is none of the sizes offered: Ok with none picked keeps the dialog open
        ledSettings.findViewById(R.id.btnDimensions).performClick();
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(sizes.isShowing());
        sizes.cancel();
        // Set defaults resets the name to led and the ON colour to #fff44336.
        ledSettings.findViewById(R.id.txSetDefaults).performClick();
        assertEquals("led", ((TextView) ledSettings.findViewById(R.id.name)).getText().toString());
        Save(main, ledSettings);
        waitFor("LED reset on the server", () -> "led".equals(Widget("SN-T", 2).optJSONObject("ledDTO").optString("name")));
        assertEquals("#fff44336", Widget("SN-T", 2).getJSONObject("ledDTO").getString("colorON"));
        assertEquals("led", ((TextView) Drawn(main, led).findViewById(R.id.lblName)).getText().toString());
    }

    @Test
    public void settingsRefuseAnEmptyNameAndAMinimumNotBelowTheMaximum() throws Exception
    {
        SeedHome();
        long gauge = Id("SN-T", 1);
        MainActivity main = Open(gauge);
        shadowOf(main).clickMenuItem(R.id.checkboxWidgetSettings);
        WidgetGaugeSettingsActivity settings = Settings(main, gauge, WidgetGaugeSettingsActivity.class);

        // An empty name sets an error on the field and nothing is saved.
        Type(settings, R.id.gaugeName, "");
        settings.findViewById(R.id.txSave).performClick();
        assertEquals("Please fill name", ((TextView) settings.findViewById(R.id.gaugeName)).getError().toString());
        Type(settings, R.id.gaugeName, "Hall");
        Type(settings, R.id.gaugeMax, "50");
        Type(settings, R.id.gaugeMin, "60");
        settings.findViewById(R.id.txSave).performClick();
        // Read straight after the click with no wait, so the toast is shown during the click
        // itself. A max of 50 and a min of 60 give the more-than message.
        assertEquals("Minimum can not be more than maximum", toastText());
        Type(settings, R.id.gaugeMin, "50");
        settings.findViewById(R.id.txSave).performClick();
        // A min of 50 equal to the max of 50 gives the equal message.
        assertEquals("Minimum can not be equal to maximum", toastText());

        // After three refused saves the screen is still open, and neither the local row nor the
        // server has changed from the default name, gauge.
        assertFalse(settings.isFinishing());
        assertEquals("gauge", GaugeRow.GetByIdParent(app, gauge).GetName());
        assertEquals("gauge", Widget("SN-T", 1).getJSONObject("gaugeDTO").getString("name"));
    }

    @Test
    public void historyChartsTodaysValuesAndReloadsForAPickedRange() throws Exception
    {
        SeedHome();
        long gauge = Id("SN-T", 1);
        // Start of today in the device's time zone, in epoch seconds. Values are recorded one hour
        // before it and one and two minutes after it.
        long midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        server.recordValue(gauge, "19", midnight - 3600);
        server.recordValue(gauge, "21.5", midnight + 60);
        server.recordValue(gauge, "23.5", midnight + 120);
        MainActivity main = Open(gauge);

        // A long press outside edit mode opens the history screen.
        assertTrue(Drawn(main, gauge).performLongClick());
        WidgetLineHistoryActivity history = next(main, WidgetLineHistoryActivity.class);
        LineChartView chart = history.findViewById(R.id.lineChart);
        // By default only the two values after midnight are charted.
        waitFor("today's values charted", () -> "[21.5, 23.5]".equals(Values(chart)));

        history.findViewById(R.id.btnDates).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The from DatePicker is the second child of the first child of the dialog's view.
        DatePicker from = (DatePicker) ((ViewGroup) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0)).getChildAt(1);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // DatePicker months start at 0, hence the minus one.
        from.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Starting from yesterday, the value from the hour before midnight, 19, joins the chart in
        // time order.
        waitFor("the picked range charted", () -> "[19.0, 21.5, 23.5]".equals(Values(chart)));
    }
}
