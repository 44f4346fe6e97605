/*
 * Stand-in for com.github.lzyzsd.circleprogress.ArcProgress (the circleprogress library).
 * Why: the only version on Maven Central (1.1.0) has no setMin and no setProgress(float), both of
 * which the app calls. This view draws the same kind of gauge: a 270 degree arc filled by
 * (progress - min) / (max - min), the value and suffix in the centre, the bottom text under it.
 * Like the library's view, it has getters for what it shows.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View
{
    private static final float ARC_ANGLE = 270f;

    private final Paint _arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _rect = new RectF();

    private String _bottomText = "";
    private float _bottomTextSize;
    private float _textSize;
    private int _textColor = Color.WHITE;
    private int _min = 0;
    private int _max = 100;
    private float _progress = 0f;
    private float _strokeWidth;
    private int _finishedStrokeColor = Color.WHITE;
    private int _unfinishedStrokeColor = Color.rgb(72, 106, 176);
    private String _suffixText = "";

    public ArcProgress(Context context)
    {
        this(context, null);
    }

    public ArcProgress(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * This constructor ignores the AttributeSet's arc attributes, so values set in layout XML are
     * not read, unlike the library's view, which reads them; only the setters change what is
     * drawn.
     */
    public ArcProgress(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        _strokeWidth = 4 * density;
        _textSize = 40 * density;
        _bottomTextSize = 10 * density;
        _arcPaint.setStyle(Paint.Style.STROKE);
        _arcPaint.setStrokeCap(Paint.Cap.ROUND);
        _textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBottomText(String bottomText)
    {
        _bottomText = bottomText;
        invalidate();
    }

    public void setBottomTextSize(float bottomTextSize)
    {
        _bottomTextSize = bottomTextSize;
        invalidate();
    }

    public void setTextSize(float textSize)
    {
        _textSize = textSize;
        invalidate();
    }

    public void setTextColor(int textColor)
    {
        _textColor = textColor;
        invalidate();
    }

    public void setMin(int min)
    {
        _min = min;
        invalidate();
    }

    public void setMax(int max)
    {
        _max = max;
        invalidate();
    }

    public void setProgress(float progress)
    {
        _progress = progress;
        invalidate();
    }

    public void setStrokeWidth(float strokeWidth)
    {
        _strokeWidth = strokeWidth;
        invalidate();
    }

    public void setFinishedStrokeColor(int finishedStrokeColor)
    {
        _finishedStrokeColor = finishedStrokeColor;
        invalidate();
    }

    public void setUnfinishedStrokeColor(int unfinishedStrokeColor)
    {
        _unfinishedStrokeColor = unfinishedStrokeColor;
        invalidate();
    }

    public void setSuffixText(String suffixText)
    {
        _suffixText = suffixText;
        invalidate();
    }

    public String getBottomText()
    {
        return _bottomText;
    }

    public int getMin()
    {
        return _min;
    }

    public int getMax()
    {
        return _max;
    }

    public float getProgress()
    {
        return _progress;
    }

    public String getSuffixText()
    {
        return _suffixText;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height) - _strokeWidth;
        if (diameter <= 0)
            return;
        float centerX = left + width / 2f;
        float centerY = top + height / 2f;
        float radius = diameter / 2f;
        _rect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // The arc opens at the bottom: it starts at 135 degrees (lower left) and runs clockwise.
        float startAngle = 90f + (360f - ARC_ANGLE) / 2f;
        float fraction = _max == _min ? 0f : (_progress - _min) / (float) (_max - _min);
        fraction = Math.max(0f, Math.min(1f, fraction));
        float finishedSweep = fraction * ARC_ANGLE;

        _arcPaint.setStrokeWidth(_strokeWidth);
        _arcPaint.setColor(_unfinishedStrokeColor);
        canvas.drawArc(_rect, startAngle + finishedSweep, ARC_ANGLE - finishedSweep, false, _arcPaint);
        if (finishedSweep > 0f)
        {
            _arcPaint.setColor(_finishedStrokeColor);
            canvas.drawArc(_rect, startAngle, finishedSweep, false, _arcPaint);
        }

        _textPaint.setColor(_textColor);
        _textPaint.setTextSize(_textSize);
        String text = FormatProgress() + (_suffixText == null ? "" : _suffixText);
        float textBaseline = centerY - (_textPaint.descent() + _textPaint.ascent()) / 2f;
        canvas.drawText(text, centerX, textBaseline, _textPaint);

        if (_bottomText != null && _bottomText.length() > 0)
        {
            // Centred on the height of the arc's two open ends.
            _textPaint.setTextSize(_bottomTextSize);
            float endsY = centerY + radius * (float) Math.sin(Math.toRadians(startAngle));
            float bottomBaseline = endsY - (_textPaint.descent() + _textPaint.ascent()) / 2f;
            canvas.drawText(_bottomText, centerX, bottomBaseline, _textPaint);
        }
    }

    /**
     * Whole values are shown without a fraction, e.g. 25 rather than 25.0.
     */
    private String FormatProgress()
    {
        if (_progress == (long) _progress)
            return Long.toString((long) _progress);
        return Float.toString(_progress);
    }
}
