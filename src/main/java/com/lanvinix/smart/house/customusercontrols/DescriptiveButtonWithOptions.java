/*
 * Adds an options label to the right side of the descriptive row. After the base constructor has
 * built and hidden the extra-control holder, init() shows it, replaces its contents with a text
 * view inflated from its own layout, and right-aligns it.
 */
package com.lanvinix.smart.house.customusercontrols;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class DescriptiveButtonWithOptions extends DescriptiveButton
{
    private TextView _textViewOptions;

    /**
     * Only taps on the options label reach this listener; passing null removes it.
     */
    public void setOnOptionsItemClickedListener(@Nullable OnClickListener listener)
    {
        _textViewOptions.setOnClickListener(listener);
        invalidate();
    }

    public DescriptiveButtonWithOptions(Context context) {
        super(context);
        init(context);
    }

    public DescriptiveButtonWithOptions(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        _layoutAdditionalButton.setVisibility(VISIBLE);
        // With a null root, inflate returns the layout's own root view, which is cast here to the
        // TextView.
        _textViewOptions = (TextView) inflate(context, R.layout.layout_options_menu, null);
        _layoutAdditionalButton.setGravity(Gravity.RIGHT);
        _layoutAdditionalButton.removeAllViews();
        _layoutAdditionalButton.addView(_textViewOptions);

    }
}
