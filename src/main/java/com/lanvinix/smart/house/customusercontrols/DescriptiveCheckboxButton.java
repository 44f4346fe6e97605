/*
 * Turns the descriptive row into a checkable item: init() puts an AppCompat checkbox into the base
 * class's extra-control holder, and a click anywhere on the row flips it. setChecked and isChecked
 * act on that checkbox, so its state is the row's state. A listener given through
 * setOnCheckedChangeListener hears both row clicks and direct taps on the box.
 */
package com.lanvinix.smart.house.customusercontrols;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;

public class DescriptiveCheckboxButton extends DescriptiveButton implements Checkable
{
    private AppCompatCheckBox _checkbox;

    public void setOnCheckedChangeListener(@Nullable CompoundButton.OnCheckedChangeListener listener)
    {
        _checkbox.setOnCheckedChangeListener(listener);
        invalidate();
    }

    public DescriptiveCheckboxButton(Context context) {
        super(context);
        init(context);
    }

    public DescriptiveCheckboxButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        _layoutAdditionalButton.setVisibility(VISIBLE);

        // 10 dp converted to pixels and rounded to nearest. Density 2.0 gives 20.5, so 20; density
        // 0.75 gives 8.
        final int margin = (int)(10 * getResources().getDisplayMetrics().density + 0.5f);
        _checkbox = new AppCompatCheckBox(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        params.setMargins(0, margin, 0, 0);
        // setBackgroundTintList exists only from API 21, so older devices keep the default tint.
        if (Build.VERSION.SDK_INT >= 21) {
            _checkbox.setBackgroundTintList(context.getResources().getColorStateList(R.color.colorPrimary));
        }
        _layoutAdditionalButton.removeAllViews();
        _layoutAdditionalButton.addView(_checkbox, params);

        // A later setOnClickListener on this row replaces this toggling.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view)
            {
                _checkbox.setChecked(!_checkbox.isChecked());
            }
        });
    }

    public void toggle()
    {

    }

    @Override
    public void setChecked(boolean checked)
    {
        _checkbox.setChecked(checked);
    }

    @Override
    public boolean isChecked()
    {
        return _checkbox.isChecked();
    }
}
