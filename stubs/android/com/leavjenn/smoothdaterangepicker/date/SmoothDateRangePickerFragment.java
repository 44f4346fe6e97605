/*
 * Stand-in for com.leavjenn.smoothdaterangepicker.date.SmoothDateRangePickerFragment (the
 * SmoothDateRangePicker library).
 * Why: the library is not on Maven Central. This is a plain working dialog with the same API the
 * app uses: two framework DatePickers (start and end) preset from newInstance's dates, and OK
 * hands both dates to the listener. Months are 0-based, as in java.util.Calendar and DatePicker.
 */
package com.leavjenn.smoothdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SmoothDateRangePickerFragment extends DialogFragment
{
    public interface OnDateRangeSetListener
    {
        void onDateRangeSet(SmoothDateRangePickerFragment view, int yearStart, int monthStart, int dayOfMonthStart,
                            int yearEnd, int monthEnd, int dayOfMonthEnd);
    }

    private static final String YEAR_START = "yearStart";
    private static final String MONTH_START = "monthStart";
    private static final String DAY_START = "dayStart";
    private static final String YEAR_END = "yearEnd";
    private static final String MONTH_END = "monthEnd";
    private static final String DAY_END = "dayEnd";

    // A listener cannot go into the arguments: after the fragment is recreated it is null and OK
    // only closes the dialog.
    private OnDateRangeSetListener _callBack;

    public static SmoothDateRangePickerFragment newInstance(OnDateRangeSetListener callBack,
                                                            int yearStart, int monthStart, int dayStart,
                                                            int yearEnd, int monthEnd, int dayEnd)
    {
        SmoothDateRangePickerFragment fragment = new SmoothDateRangePickerFragment();
        fragment._callBack = callBack;
        Bundle args = new Bundle();
        args.putInt(YEAR_START, yearStart);
        args.putInt(MONTH_START, monthStart);
        args.putInt(DAY_START, dayStart);
        args.putInt(YEAR_END, yearEnd);
        args.putInt(MONTH_END, monthEnd);
        args.putInt(DAY_END, dayEnd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Context context = getActivity();
        Bundle args = getArguments();

        final DatePicker pickerStart = NewPicker(context);
        pickerStart.updateDate(args.getInt(YEAR_START), args.getInt(MONTH_START), args.getInt(DAY_START));
        final DatePicker pickerEnd = NewPicker(context);
        pickerEnd.updateDate(args.getInt(YEAR_END), args.getInt(MONTH_END), args.getInt(DAY_END));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(NewLabel(context, "From"));
        layout.addView(pickerStart);
        layout.addView(NewLabel(context, "To"));
        layout.addView(pickerEnd);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);

        return new AlertDialog.Builder(context)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Commits a value still being typed into a spinner.
                        pickerStart.clearFocus();
                        pickerEnd.clearFocus();
                        if (_callBack != null)
                            _callBack.onDateRangeSet(SmoothDateRangePickerFragment.this,
                                    pickerStart.getYear(), pickerStart.getMonth(), pickerStart.getDayOfMonth(),
                                    pickerEnd.getYear(), pickerEnd.getMonth(), pickerEnd.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * A spinner-mode picker without the calendar, so both fit in one dialog.
     */
    private static DatePicker NewPicker(Context context)
    {
        DatePicker picker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        picker.setCalendarViewShown(false);
        return picker;
    }

    private static TextView NewLabel(Context context, String text)
    {
        TextView label = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, 0);
        label.setText(text);
        return label;
    }
}
