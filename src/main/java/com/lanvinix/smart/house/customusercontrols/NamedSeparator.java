/*
 * Draws a labelled divider. The constructor reads an optional name from XML, inflates the
 * separator layout into this view, and writes the name into its label. SetName stores a new name
 * and calls invalidate(), whose override reapplies it, replacing a null or empty name with
 * "Separator" at that point. Measuring fits the superclass's measured size to the parent's spec.
 */
package com.lanvinix.smart.house.customusercontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class NamedSeparator extends RelativeLayout
{
    /**
     * Shown when the name is null or empty.
     */
    private final String default_name = "Separator";
    private String _name;

    private TextView _lblName;

    private View _rootView;

    public void SetName(String name)
    {
        _name = name;
        invalidate();
    }

    public NamedSeparator(Context context) {
        super(context);
        init(context);
    }

    public NamedSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When the name attribute is absent, getString returns null, and AssignView later turns
        // that into the default.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NamedSeparatorAttributes, 0, 0);

        //Get values from XML
        this._name = a.getString(R.styleable.NamedSeparatorAttributes_name);
        a.recycle();
        init(context);
    }

    private void init(Context context)
    {
        _rootView = inflate(context, R.layout.layout_named_separator, this);

        //Get elements
        _lblName = (TextView)_rootView.findViewById(R.id.lblName);

        AssignView();
    }

    /**
     * Writes the default back into _name, so after SetName("") or SetName(null) the field itself
     * holds "Separator" and the label never shows empty text.
     */
    private void AssignView()
    {
        //Add default values to properties in case null or empty
        if(_name == null || _name.equals("")){_name = default_name;}
        //Assign values to elements
        _lblName.setText(_name);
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

        setMeasuredDimension(MeasureDimension(desiredWidth, widthMeasureSpec), MeasureDimension(desiredHeight, heightMeasureSpec));
    }

    /**
     * Every invalidate() re-runs AssignView, so the default substitution also covers names set
     * after construction.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();
        AssignView();
    }

    /**
     * For example, a desired width of 400 under AT_MOST 320 gives 320 and logs that the content
     * may be cut.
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

        if (result < desiredSize){
            Log.e("RowButton", "The view is too small, the content might get cut");
        }
        return result;
    }
}
