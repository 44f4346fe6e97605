/*
 * Wraps a discrete seek bar library widget and adds labels for its bounds. Min, max and progress
 * live in fields read from XML, each defaulting to 0. Each setter stores one field and calls
 * invalidate(), whose override pushes all three to the inner bar and rewrites the "Min: " and
 * "Max: " labels. The inner bar's events pass through a listener set in init(), which records
 * user-chosen values in _progress and forwards each event to the optional outer listener, so
 * GetProgress reflects drags.
 */
package com.lanvinix.smart.house.customusercontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class DiskreteSeekBar extends RelativeLayout
{
    private int _min;
    private int _max;
    /**
     * Last value set in code or dragged by the user; AssignView writes it back to the bar on every
     * invalidate().
     */
    private int _progress;

    private DiscreteSeekBar _seekBar;
    /**
     * May be null. It is read when each event arrives, so it can be set at any time after
     * construction.
     */
    private DiscreteSeekBar.OnProgressChangeListener _listener;
    private TextView _lblMin;
    private TextView _lblMax;

    private View _rootView;

    public int GetMin(){return _min;}

    public void SetMin(int min)
    {
        _min = min;
        invalidate();
    }

    public int GetMax(){return _max;}

    public void SetMax(int max)
    {
        _max = max;
        invalidate();
    }

    public int GetProgress(){return _progress;}

    public void SetProgress(int progress)
    {
        _progress = progress;
        invalidate();
    }

    /**
     * The listener hears every change of the inner bar, which init() passes on.
     */
    public void SetOnProgressChangeListener(@Nullable DiscreteSeekBar.OnProgressChangeListener listener)
    {
        _listener = listener;
    }

    /**
     * Without attributes, min, max and progress stay at the int default 0.
     */
    public DiskreteSeekBar(Context context) {
        super(context);
        init(context);
    }

    public DiskreteSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Each absent attribute falls back to 0, so a bar declared without min and max has a range
        // of 0 to 0 until SetMin and SetMax are called.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DiskreteSeekBarAttributes, 0, 0);

        //Get values from XML
        _min = a.getInt(R.styleable.DiskreteSeekBarAttributes_min, 0);
        _max = a.getInt(R.styleable.DiskreteSeekBarAttributes_max, 0);
        _progress = a.getInt(R.styleable.DiskreteSeekBarAttributes_progress, 0);

        a.recycle();
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // _rootView is this view, since inflate returns the given root. Its measured size from
        // super.onMeasure above already holds the padding and is the desired size.
        int desiredWidth = _rootView.getMeasuredWidth();
        int desiredHeight = _rootView.getMeasuredHeight();

        // For example, a measured height of 120 under an UNSPECIFIED spec stays 120.
        setMeasuredDimension(MeasureDimension(desiredWidth, widthMeasureSpec), MeasureDimension(desiredHeight, heightMeasureSpec));
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        AssignView();
    }

    /**
     * Same rule as the row views: EXACTLY wins outright, AT_MOST caps the desired size, and
     * UNSPECIFIED keeps it. Any shrink below the desired size is logged.
     */
    private int MeasureDimension(int desiredSize, int measureSpec)
    {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.EXACTLY)
            result = specSize;
        else if (specMode == MeasureSpec.AT_MOST)
            result = Math.min(desiredSize, specSize);
        else
            result = desiredSize;

        if(result < desiredSize){
            Log.e("RowButton", "The view is too small, the content might get cut");
        }
        return result;
    }

    private void init(Context context)
    {
        //Inflate layout
        _rootView = inflate(context, R.layout.layout_diskrete_seek_bar, this);
        //Get views
        _seekBar = (DiscreteSeekBar)_rootView.findViewById(R.id.discreteSeekBar);
        _lblMin = (TextView)_rootView.findViewById(R.id.lblMin);
        _lblMax = (TextView)_rootView.findViewById(R.id.lblMax);
        // A value the user drags to becomes _progress, so a later invalidate() keeps it.
        _seekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener()
        {
            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser)
            {
                // Changes reported with fromUser false leave _progress as it is.
                if (fromUser)
                    _progress = value;
                if (_listener != null)
                    _listener.onProgressChanged(seekBar, value, fromUser);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar)
            {
                if (_listener != null)
                    _listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar)
            {
                if (_listener != null)
                    _listener.onStopTrackingTouch(seekBar);
            }
        });

        // Applies the XML or default values once here; later updates come through invalidate().
        AssignView();
    }

    private void AssignView()
    {
        // Bounds are set before progress so the progress goes to a bar that already has its new
        // range. With _min 0 and _max 10, the labels then read "Min: 0" and "Max: 10".
        _seekBar.setMin(_min);
        _seekBar.setMax(_max);
        _seekBar.setProgress(_progress);
        _lblMin.setText("Min: " + _min);
        _lblMax.setText("Max: " + _max);
    }
}
