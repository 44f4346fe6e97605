/*
 * Builds a row view from an inflated layout with an optional image, a name, a description, a
 * divider, and a holder for an extra control that starts hidden. The constructor reads styled
 * attributes into fields, inflates the layout into this view, and copies the fields to the
 * children. Every setter stores one field and calls invalidate(), and the invalidate() override
 * copies all fields to the children again. Measuring takes the size the superclass measured and
 * fits it to the parent's spec, logging when it has to shrink.
 */
package com.lanvinix.smart.house.customusercontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DescriptiveButton extends LinearLayout
{

    private Drawable _image;
    /**
     * Applied to the image holder only while _image is non-null; without an image the holder is
     * GONE whatever this holds.
     */
    private int _imageVisibility;
    private String _name;
    private String _description;
    private int _descriptionColor;
    private int _descriptionVisibility;
    private int _dividerVisibility;

    //Default values
    private final String default_name = "";
    private final String default_description = "";
    private final int default_image_visibility = View.VISIBLE;
    /**
     * Mid grey, used when the XML gives no description color.
     */
    private final int default_description_color = Color.rgb(128, 128, 128);
    private final int default_description_visibility = View.VISIBLE;
    private final int default_divider_visibility = View.VISIBLE;

    //Child views
    private LinearLayout _layoutImageHolder;
    private View _viewImage;
    private TextView _lblName;
    private TextView _lblDescription;
    private View _viewDivider;
    /**
     * Holder that subclasses fill with their own control. init() sets it GONE, and a subclass can
     * make it VISIBLE because its own init() runs after this constructor has finished.
     */
    protected LinearLayout _layoutAdditionalButton;

    private View _rootView;

    public Drawable GetImage()
    {
        return _image;
    }

    public void SetImage(Drawable image)
    {
        _image = image;
        invalidate();
    }

    public int GetImageVisibility()
    {
        return _imageVisibility;
    }

    public void SetImageVisibility(int visibility)
    {
        _imageVisibility = visibility;
        invalidate();
    }

    public String GetName()
    {
        return _name;
    }

    public void SetName(String name)
    {
        _name = name;
        invalidate();
    }

    public String GetDescription()
    {
        return _description;
    }

    public void SetDescription(String description)
    {
        _description = description;
        invalidate();
    }

    public int GetDescriptionColor()
    {
        return _descriptionColor;
    }

    public void SetDescriptionColor(int color)
    {
        _descriptionColor = color;
        invalidate();
    }

    public int GetDescriptionVisibility()
    {
        return _descriptionVisibility;
    }

    public void SetDescriptionVisibility(int visibility)
    {
        _descriptionVisibility = visibility;
        invalidate();
    }

    public int GetDividerVisibility()
    {
        return _dividerVisibility;
    }

    public void SetDividerVisibility(int visibility)
    {
        _dividerVisibility = visibility;
        invalidate();
    }

    public DescriptiveButton(Context context)
    {
        // Without attributes every field takes its default.
        this(context, null);
    }

    public DescriptiveButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // With null attrs, as the one-argument constructor passes, every lookup below falls back
        // to its default. The TypedArray must be recycled once it has been read.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.DescriptiveButtonAttributes, 0, 0);

        //Get values from XML
        this._image = a.getDrawable(R.styleable.DescriptiveButtonAttributes_image);
        // The integer goes to setVisibility unchanged, so the XML value has to match View.VISIBLE,
        // INVISIBLE or GONE.
        this._imageVisibility = a.getInt(R.styleable.DescriptiveButtonAttributes_imageVisibility, default_image_visibility);
        // getString returns null when the attribute is absent; TextView.setText in AssignView then
        // shows empty text.
        this._name = a.getString(R.styleable.DescriptiveButtonAttributes_name);
        this._description = a.getString(R.styleable.DescriptiveButtonAttributes_description);
        this._descriptionColor = a.getColor(R.styleable.DescriptiveButtonAttributes_descriptionColor, default_description_color);
        this._descriptionVisibility = a.getInt(R.styleable.DescriptiveButtonAttributes_descriptionVisibility, default_description_visibility);
        this._dividerVisibility = a.getInt(R.styleable.DescriptiveButtonAttributes_dividerVisibility, default_divider_visibility);

        a.recycle();
        init(context);
    }

    private void init(Context context)
    {
        //Inflate the view
        _rootView = inflate(context, R.layout.layout_descriptive_button, this);
        //Get layout
        _layoutImageHolder = (LinearLayout) _rootView.findViewById(R.id.layoutImageHolder);
        //Get views
        _viewImage = (View)_rootView.findViewById(R.id.viewImage);
        _lblName = (TextView)_rootView.findViewById(R.id.lblName);
        _lblDescription = (TextView)_rootView.findViewById(R.id.lblDescription);
        _viewDivider = (View)_rootView.findViewById(R.id.viewDivider);
        _layoutAdditionalButton= (LinearLayout)_rootView.findViewById(R.id.layoutAdditionalButton);
        // Hidden by default, so a plain row shows no extra control.
        _layoutAdditionalButton.setVisibility(GONE);

        // Must run after every child lookup above, since AssignView writes to all of them.
        AssignView();
    }

    /**
     * Copies every field to its child view in one pass, so a call to any one setter re-applies all
     * the others too.
     */
    private void AssignView()
    {
        //Hide the image holder when there is no image
        if(_image != null) {
            _viewImage.setBackground(_image);
            _layoutImageHolder.setVisibility(_imageVisibility);
        }
        else
        {
            _layoutImageHolder.setVisibility(GONE);
        }

        _lblName.setText(_name);
        _lblDescription.setText(_description);
        _lblDescription.setTextColor(_descriptionColor);
        _lblDescription.setVisibility(_descriptionVisibility);
        _viewDivider.setVisibility(_dividerVisibility);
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

        // Each axis is fitted on its own; for example, a measured width of 300 under an AT_MOST
        // 200 spec becomes 200.
        setMeasuredDimension(MeasureDimension(desiredWidth, widthMeasureSpec), MeasureDimension(desiredHeight, heightMeasureSpec));
    }

    /**
     * Overridden so that any invalidate(), from a setter or elsewhere, refreshes the children from
     * the fields before the next draw.
     */
    @Override
    public void invalidate()
    {
        super.invalidate();
        AssignView();
    }

    /**
     * EXACTLY takes the parent's size, AT_MOST the smaller of desired and allowed, and UNSPECIFIED
     * the desired size. A desired 150 under EXACTLY 100 yields 100 and logs the warning.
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
}
