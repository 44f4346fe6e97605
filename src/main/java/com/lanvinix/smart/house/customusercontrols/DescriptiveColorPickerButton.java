/*
 * Shows a color swatch in the descriptive row. init() adds a square view to the extra-control
 * holder, with a GradientDrawable background loaded from a drawable resource. The overridden
 * invalidate() first lets the base class refresh its labels, then recolors that drawable from
 * _color. SetColor stores the color and triggers that refresh, and GetHexColor formats the same
 * value as text.
 */
package com.lanvinix.smart.house.customusercontrols;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class DescriptiveColorPickerButton extends DescriptiveButton
{
    private View _square;
    private int _color;
    private String _hexColor;

    public void SetColor(int color){
        _color = color;
        invalidate();
    }

    public String GetHexColor(){
        // toHexString prints the ARGB int without leading zeros. Opaque red 0xFFFF0000 gives
        // "#ffff0000", while 0x00FF0000 gives "#ff0000".
        return "#" + Integer.toHexString(_color);
    }

    public DescriptiveColorPickerButton(Context context) {
        super(context);
        init(context);
    }

    public DescriptiveColorPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        _layoutAdditionalButton.setVisibility(VISIBLE);

        float s = getResources().getDisplayMetrics().density;
        // The 30 dp side and 10 dp top margin in pixels, rounded to nearest; at density 1.5 these
        // are 45 and 15.
        final int square_side = (int)(30 * s + 0.5f);
        final int square_margin = (int)(10 * s + 0.5f);

        _square = new View(context);
        LayoutParams params = new LayoutParams(square_side, square_side);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, square_margin, 0, 0);
        _square.setLayoutParams(params);

        //Load the background of the square
        Drawable square_background = context.getResources().getDrawable(R.drawable.view_square);
        //Assign the color for the drawable
        GradientDrawable square_background_grd = (GradientDrawable)square_background;
        // Unless SetColor has run, _color is still 0 here, so the square starts fully transparent.
        // The cast requires the resource to be a GradientDrawable.
        square_background_grd.setColor(_color);
        //Assign the backgournd to the square view
        _square.setBackground(square_background);
        //Remove any view that has been added so far
        _layoutAdditionalButton.removeAllViews();
        //Add the square view
        _layoutAdditionalButton.addView(_square);
    }

    @Override
    public void invalidate()
    {
        super.invalidate();
        AssignView();
    }

    /**
     * Relies on init() having given _square its GradientDrawable background.
     */
    private void AssignView()
    {
        GradientDrawable square_background_grd = (GradientDrawable)_square.getBackground();
        square_background_grd.setColor(_color);
    }
}
