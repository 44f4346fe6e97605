/*
 * A TextView that is always measured as a square: after normal measuring it sets its height to the
 * width it measured. Any exception here is logged and the normal measurement stays.
 */
package essentials.HelperClasses;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class MyButton extends TextView {

    /**
     * Unlike the other two constructors, this one does not call init.
     */
    public MyButton(Context context) {
        super(context);
    }

    public MyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MyButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        try {
            int width = getMeasuredWidth();
            // Takes the width after super.onMeasure has applied the parent's constraints, so a
            // button measured 120 wide becomes 120 by 120.
            this.setMeasuredDimension(width, width);
        }
        catch (Exception ex) {
            Log.e("GenerateGaugeView", ex.getMessage());
        }
    }

    private void init(Context context) {
    }
}
