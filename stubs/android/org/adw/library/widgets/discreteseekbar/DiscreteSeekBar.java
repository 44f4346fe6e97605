/*
 * Stand-in for org.adw.library.widgets.discreteseekbar.DiscreteSeekBar (the discreteSeekBar
 * library).
 * Why: the library is not on Maven Central. This is a plain working seek bar with the same API
 * the app uses: an integer progress kept within [min, max], a listener told of every change, and
 * a thumb the user drags along a track.
 */
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public class DiscreteSeekBar extends View
{
    public interface OnProgressChangeListener
    {
        void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar seekBar);

        void onStopTrackingTouch(DiscreteSeekBar seekBar);
    }

    private final Paint _trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float _thumbRadius;

    private int _min = 0;
    private int _max = 100;
    private int _progress = 0;
    private OnProgressChangeListener _listener;

    public DiscreteSeekBar(Context context)
    {
        this(context, null);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public DiscreteSeekBar(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        _thumbRadius = 8 * density;
        _trackPaint.setColor(Color.rgb(189, 189, 189));
        _trackPaint.setStrokeWidth(2 * density);
        _trackPaint.setStrokeCap(Paint.Cap.ROUND);
        _progressPaint.setColor(Color.rgb(0, 150, 136));
        _progressPaint.setStrokeWidth(4 * density);
        _progressPaint.setStrokeCap(Paint.Cap.ROUND);
        setFocusable(true);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener)
    {
        _listener = listener;
    }

    /**
     * A min above max moves max up to it. The progress is clamped into the new range.
     */
    public void setMin(int min)
    {
        _min = min;
        if (_max < _min)
            _max = _min;
        SetProgressInternal(_progress, false);
        invalidate();
    }

    /**
     * A max below min moves min down to it. The progress is clamped into the new range.
     */
    public void setMax(int max)
    {
        _max = max;
        if (_min > _max)
            _min = _max;
        SetProgressInternal(_progress, false);
        invalidate();
    }

    public void setProgress(int progress)
    {
        SetProgressInternal(progress, false);
    }

    /**
     * Clamps to [min, max]; the listener hears only of real changes.
     */
    private void SetProgressInternal(int progress, boolean fromUser)
    {
        int value = Math.max(_min, Math.min(_max, progress));
        if (value == _progress)
            return;
        _progress = value;
        invalidate();
        if (_listener != null)
            _listener.onProgressChanged(this, value, fromUser);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int desiredWidth = (int) Math.ceil(_thumbRadius * 8) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = (int) Math.ceil(_thumbRadius * 3) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(desiredWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(desiredHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        float start = TrackStart();
        float end = TrackEnd();
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        float thumbX = start + Fraction() * (end - start);

        canvas.drawLine(start, centerY, end, centerY, _trackPaint);
        canvas.drawLine(start, centerY, thumbX, centerY, _progressPaint);
        canvas.drawCircle(thumbX, centerY, _thumbRadius, _progressPaint);
    }

    /**
     * DOWN starts tracking and moves the thumb to the touch, MOVE follows the finger, UP and
     * CANCEL end tracking. Values set here reach the listener with fromUser true.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
            return false;
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                ViewParent parent = getParent();
                if (parent != null)
                    parent.requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (_listener != null)
                    _listener.onStartTrackingTouch(this);
                SetProgressInternal(ValueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                SetProgressInternal(ValueAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
                SetProgressInternal(ValueAt(event.getX()), true);
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (_listener != null)
                    _listener.onStopTrackingTouch(this);
                return true;
            default:
                return true;
        }
    }

    private float TrackStart()
    {
        return getPaddingLeft() + _thumbRadius;
    }

    private float TrackEnd()
    {
        return getWidth() - getPaddingRight() - _thumbRadius;
    }

    private float Fraction()
    {
        return _max == _min ? 0f : (_progress - _min) / (float) (_max - _min);
    }

    private int ValueAt(float x)
    {
        float length = TrackEnd() - TrackStart();
        float fraction = length <= 0 ? 0f : (x - TrackStart()) / length;
        fraction = Math.max(0f, Math.min(1f, fraction));
        return _min + Math.round(fraction * (_max - _min));
    }
}
