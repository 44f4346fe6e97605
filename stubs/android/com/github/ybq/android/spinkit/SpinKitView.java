/*
 * Stand-in for com.github.ybq.android.spinkit.SpinKitView (the Android-SpinKit library).
 * Why: the library is not on Maven Central. The app only shows and hides it, so a plain
 * indeterminate ProgressBar takes its place.
 */
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpinKitView extends ProgressBar
{
    public SpinKitView(Context context)
    {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setIndeterminate(true);
    }
}
