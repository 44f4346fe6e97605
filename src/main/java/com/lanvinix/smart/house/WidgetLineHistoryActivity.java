/*
 * Shows a line chart of one widget's value history over a chosen day range. onCreate reads the
 * controller, port and widget type from the launching intent, sets the range to today and calls
 * LoadHistory, which shows a Loading dialog and starts LoadWidgetHistoryAsync with this activity.
 * Rows come back through the public DrawHistory. DrawHistory normalizes them by widget type,
 * builds the main and preview charts, and frames the preview. Picking a new range in the date
 * dialog reloads the history, and a local "cancel-loading-events" broadcast closes the Loading
 * dialog while the activity is resumed.
 */
package com.lanvinix.smart.house;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment;

import essentials.DB.DBRows.WidgetHistoryRow;
import essentials.Enums.WidgetTypeEnum;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.LoadWidgetHistoryAsync;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.ViewportChangeListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.LineChartView;
import lecho.lib.hellocharts.view.PreviewLineChartView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class WidgetLineHistoryActivity extends AppCompatActivity {
    /**
     * Receives the local cancel broadcast. It is registered only between onResume and onPause, so
     * a cancel sent while paused is not seen.
     */
    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            CancelLoading();
        }
    };
    /**
     * Set in onCreate and never cleared, so it points at the most recently created activity.
     * Helpers and the loader use it as their Context.
     */
    private static WidgetLineHistoryActivity _instance;
    public static WidgetLineHistoryActivity Instance() {
        return _instance;
    }

    private LineChartView _lineChart;
    private PreviewLineChartView _previewLineChart;
    private LineChartData _lineData;
    private LineChartData _previewData;
    private TextView _btnDates;

    private Loading _loading;
    private WidgetTypeEnum _widgetType;
    private long _controllerId;
    /**
     * Held as a long, but it is read from an int extra; a missing extra gives 0, which makes
     * LoadHistory do nothing.
     */
    private long _port;

    private DateTime _dateStart;
    private DateTime _dateEnd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_line_history);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String name = getIntent().getStringExtra("name");
        if (name == null)
            getSupportActionBar().setTitle(R.string.widget_history);
        else
            getSupportActionBar().setTitle(name);

        _instance = this;
        _lineChart = (LineChartView) findViewById(R.id.lineChart);
        _lineChart.setOnValueTouchListener(new ValueTouchListenerLineChart());
        _previewLineChart = (PreviewLineChartView) findViewById(R.id.previewLineChart);

        _btnDates = (TextView) findViewById(R.id.btnDates);
        _btnDates.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDateRangePicker();
            }
        });
        // Null arguments make both ends today, so _dateStart and _dateEnd are set before the
        // picker or LoadHistory reads them.
        GenerateDatesAndText(null,null);

        // With zoom and scroll off on the main chart, the preview chart's viewport is the only way
        // to move it; ViewportListener copies it over.
        _lineChart.setZoomEnabled(false);
        _lineChart.setScrollEnabled(false);

        _controllerId = getIntent().getLongExtra("controllerId", 0);
        _port = getIntent().getIntExtra("port", 0);
        int widgetTypeId = getIntent().getIntExtra("typeId", 0);
        _widgetType = WidgetTypeEnum.FindByTypeId(widgetTypeId);

        LoadHistory();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // LocalBroadcastManager - cancel loading
        try { LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver, new IntentFilter("cancel-loading-events")); }
        catch (Exception e) { }
    }

    @Override
    protected void onPause() {
        // LocalBroadcastManager - cancel loading
        try  { LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver); }
        catch (Exception e) { }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, not only Up, returns RESULT_OK and closes the activity.
        setResult(RESULT_OK,new Intent());
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the main and preview chart data. Each row becomes one point whose x is seconds since
     * the first row plus 1. Each x also gets an axis label with the row's timestamp.
     */
    private void GenerateLineData(List<WidgetHistoryRow> data){
        List<PointValue> values = new ArrayList<PointValue>();
        int hexColor = ContextCompat.getColor(_instance, R.color.colorPrimary);
        String sColor = Integer.toHexString(hexColor);
        // Turns the ARGB int into a "#aarrggbb" string and parses it back into a color int for the
        // line and axes.
        int color = Color.parseColor("#" + sColor);
        List<AxisValue> labels = new ArrayList<>();

        float xCounter = 1f;
        WidgetHistoryRow lastRow = null;
        for (WidgetHistoryRow row : data){
            if (lastRow != null){
                DateTime start = lastRow.GetDateCreated();
                DateTime end = row.GetDateCreated();
                long dif = new Period(start, end, PeriodType.millis()).getMillis();
                // Adds the elapsed time in seconds to the x position. For rows at 10:00:00,
                // 10:00:30 and 10:02:00 the x values are 1, 31 and 121. Rows must be in ascending
                // date order, or x moves backwards.
                xCounter += ((float) dif / 1000);
            }

            // Each value must parse as a number (gauges send decimals). Otherwise
            // NumberFormatException propagates, since nothing here catches it.
            float val = Float.parseFloat(row.GetValue());
            values.add(new PointValue(xCounter, val));

            // Axis labels use month/day order, while the date button text uses day/month.
            DateTimeFormatter fmt = DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss");
            String dateString = row.GetDateCreated().toString(fmt);
            labels.add(new AxisValue(xCounter).setLabel(dateString));

            lastRow = row;
        }

        Line line = new Line(values);
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(false);
        line.setHasLabels(false);
        line.setHasLabelsOnlyForSelected(false);
        line.setHasLines(true);
        line.setHasPoints(true);
        line.setColor(color);

        List<Line> lines = new ArrayList<>();
        lines.add(line);

        _lineData = new LineChartData(lines);

        Axis axisX = new Axis(labels);
        axisX.setTextColor(color);
        axisX.setMaxLabelChars(18);
        axisX.setTextSize(9);
        axisX.setHasLines(true);
        _lineData.setAxisXBottom(axisX);

        Axis axisY = new Axis();
        axisY.setTextColor(color);
        axisY.setMaxLabelChars(5);
        axisY.setTextSize(9);
        axisY.setHasLines(true);
        _lineData.setAxisYLeft(axisY);

        _lineChart.setLineChartData(_lineData);

        // Preview chart data
        _previewData =  new LineChartData(_lineData);
        _previewData.getLines().get(0).setColor(ChartUtils.DEFAULT_DARKEN_COLOR);
        _previewLineChart.setLineChartData(_previewData);
        // Moving or resizing the preview window updates the main chart's visible range through
        // ViewportListener.
        _previewLineChart.setViewportChangeListener(new ViewportListener());
    }

    /**
     * Sets the preview's selected window to the middle half of the full data range. For x from 1
     * to 121 the width is 120, dx is 30, and the window is 31 to 91. The preview can then be
     * zoomed only horizontally.
     */
    private void PreviewX(boolean animate) {
        Viewport tempViewport = new Viewport(_lineChart.getMaximumViewport());
        float dx = tempViewport.width() / 4;
        tempViewport.inset(dx, 0);
        if (animate)
            _previewLineChart.setCurrentViewportWithAnimation(tempViewport);
        else
            _previewLineChart.setCurrentViewport(tempViewport);
        _previewLineChart.setZoomType(ZoomType.HORIZONTAL);
    }

    // Inserts a point at each next row's time holding the previous value, so the line is drawn as steps
    private List<WidgetHistoryRow> AddOnOffPoints(List<WidgetHistoryRow> data){
        List<WidgetHistoryRow> newList = new ArrayList<>();
        try {
            for (int i=0 ; i<data.size() ; ){
                WidgetHistoryRow current = data.get(i);
                newList.add(current);

                i++;
                if (i < data.size()){
                    WidgetHistoryRow next = data.get(i);
                    WidgetHistoryRow newPoint = new WidgetHistoryRow();
                    newPoint.SetDateCreated(next.GetDateCreated());
                    newPoint.SetValue(current.GetValue());
                    newList.add(newPoint);
                }
            }
        }
        catch (Exception e){ }
        return newList;
    }


    /*
    PUBLIC CALLS
     */
    public void DrawHistory(List<WidgetHistoryRow> historyRows){
       // A null list leaves the current chart as it is. An empty list still rebuilds the chart
       // with no points.
       if (historyRows == null)
           return;

        List<WidgetHistoryRow> newList = GetDataNormalized(historyRows);
        GenerateLineData(newList);
        PreviewX(false);
    }


    /**
     * Chooses the point shaping by widget type. Switch and Led get step points added. Other types
     * get the same list back unchanged. An unknown (null) widget type gives an empty list, so the
     * chart is drawn with no points.
     */
    public List<WidgetHistoryRow> GetDataNormalized(List<WidgetHistoryRow> data){
        List<WidgetHistoryRow> newList = new ArrayList<>();

        if (_widgetType == null)
            return newList;


        switch (_widgetType){
            case Switch:
            case Led:
                newList = AddOnOffPoints(data);
                break;
            case Gauge:
                newList = data;
                break;
            default:
                newList = data;
                break;
        }

        return newList;
    }

    private void CancelLoading(){
        // _loading is null until the first LoadHistory call. Any failure while closing the dialog
        // is ignored.
        try { if (_loading != null) _loading.CancelLoading(); } catch (Exception e){}
    }

    private void ShowDateRangePicker(){
        // The picker works with months from 0 to 11 while Joda uses 1 to 12. Values are reduced by
        // 1 going in and increased by 1 coming back.
        final SmoothDateRangePickerFragment smoothDateRangePickerFragment = SmoothDateRangePickerFragment.newInstance(
                new SmoothDateRangePickerFragment.OnDateRangeSetListener() {

                    @Override
                    public void onDateRangeSet(SmoothDateRangePickerFragment view,
                                               int yearStart, int monthStart,
                                               int dayStart, int yearEnd,
                                               int monthEnd, int dayEnd) {
                        try{
                            DateTime dtStart = new DateTime(yearStart, monthStart+1, dayStart, 0, 0, 0);
                            // The end day is stretched to 23:59:59 so the whole last day is
                            // included. A valid range updates the button and reloads at once.
                            DateTime dtEnd = new DateTime(yearEnd, monthEnd+1, dayEnd, 23, 59, 59);
                            GenerateDatesAndText(dtStart, dtEnd);
                            LoadHistory();
                        }
                        catch (Exception e){ }
                    }
                },
                _dateStart.getYear(), _dateStart.getMonthOfYear()-1, _dateStart.getDayOfMonth(),
                _dateEnd.getYear(), _dateEnd.getMonthOfYear()-1, _dateEnd.getDayOfMonth());
        smoothDateRangePickerFragment.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Snaps the range to whole days in the default time zone, from 00:00:00 on the start day to
     * 23:59:59 on the end day. A null end falls back to today. The range is then shown on the date
     * button.
     */
    private void GenerateDatesAndText(DateTime dateStart, DateTime dateEnd){
        try{
            DateTime dtStart = dateStart == null ? DateTime.now() : dateStart;
            DateTime dtEnd = dateEnd == null ? DateTime.now() : dateEnd;
            _dateStart = new DateTime(dtStart.getYear(), dtStart.getMonthOfYear(), dtStart.getDayOfMonth(), 0, 0, 0);
            _dateEnd = new DateTime(dtEnd.getYear(), dtEnd.getMonthOfYear(), dtEnd.getDayOfMonth(), 23, 59, 59);
            DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
            String start = _dateStart.toString(fmt);
            String end = _dateEnd.toString(fmt);
            String text = "From: "+start+"  To: "+end;
            _btnDates.setText(text);
        }
        catch (Exception e){ }
    }

    private void LoadHistory(){
        try {
            // Check
            if (_controllerId == 0 || _port == 0)
                return;

            // Dates
            if (_dateStart == null || _dateEnd == null){
                LocalDateTime dateStart = LocalDateTime.now();
                dateStart = dateStart.withHourOfDay(0);
                dateStart = dateStart.withMinuteOfHour(0);
                dateStart = dateStart.withSecondOfMinute(0);
                LocalDateTime dateEnd = LocalDateTime.now();
                dateEnd = dateEnd.withHourOfDay(23);
                dateEnd = dateEnd.withMinuteOfHour(59);
                dateEnd = dateEnd.withSecondOfMinute(59);

                _dateStart = dateStart.toDateTime(DateTimeZone.UTC);
                _dateEnd = dateEnd.toDateTime(DateTimeZone.UTC);
            }
            // The loader is given Unix seconds. For example, 1,700,000,000,000 ms becomes
            // 1,700,000,000.
            long start = _dateStart.getMillis() / 1000;
            long end = _dateEnd.getMillis() / 1000;

            // Loading
            _loading = new Loading();
            _loading.ShowLoading(_instance, "Loading history..");
            // Load
            LoadWidgetHistoryAsync loadWidgetHistoryAsync = new LoadWidgetHistoryAsync(_instance);
            loadWidgetHistoryAsync.execute(_controllerId, _port, start, end);
        }
        catch (Exception e){ }
    }

    private class ViewportListener implements ViewportChangeListener {
        @Override
        public void onViewportChanged(Viewport newViewport) {
            // The main chart follows the preview window exactly. This is its only source of
            // viewport changes while zoom and scroll are off.
            _lineChart.setCurrentViewport(newViewport);
        }
    }

    private class ValueTouchListenerLineChart implements LineChartOnValueSelectListener{

        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue value) {
            // The toast shows the point's own text form, which includes the seconds-based x value
            // rather than the date label.
            Toast.makeText(_instance, "Selected: " + value, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onValueDeselected() {
        }
    }
}
