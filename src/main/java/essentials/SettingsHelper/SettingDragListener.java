/*
 * Reorders the children of a GridLayout while one of them is dragged, and auto-scrolls the
 * enclosing ScrollView when the drag nears its top or bottom edge. On each drag-location event,
 * the dragged view (the event's local state) is removed and reinserted at the cell index computed
 * from the drag point. A drop, or a drag that ends without one, makes the view visible again.
 * Scrolling runs through at most one ValueAnimator at a time, and the AtomicBoolean shared with
 * the caller reports whether a scroll is running.
 */
package essentials.SettingsHelper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.support.v7.widget.GridLayout;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;

import java.util.concurrent.atomic.AtomicBoolean;

public class SettingDragListener implements View.OnDragListener {
    private ScrollView mScrollView;
    private GridLayout mGrid;
    /**
     * Null means no scroll is running. startScrolling starts one only then, and the end listener
     * of an animator it created resets this to null.
     */
    private ValueAnimator mAnimator;
    private AtomicBoolean mIsScrolling = new AtomicBoolean(false);

    public SettingDragListener(ScrollView scrollView, GridLayout grid, ValueAnimator valueAnimator, AtomicBoolean isScrolling) {
        mScrollView = scrollView;
        mGrid = grid;
        mAnimator = valueAnimator;
        mIsScrolling = isScrolling;
    }

    public boolean onDrag(View v, DragEvent event) {
        final View view = (View) event.getLocalState();
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                if (view == v) {
                    return true;
                }
                int newPosition = calculateNewIndex(event.getX(), event.getY());
                Rect visibleRect = new Rect();
                mScrollView.getHitRect(visibleRect);
                int currentScrollPosition = mScrollView.getScrollY();
                // Auto-scroll when the drag nears the bottom or top edge
                if (event.getY() - currentScrollPosition > mScrollView.getBottom() - 250) {
                    startScrolling(currentScrollPosition, mGrid.getHeight());
                } else if (event.getY() - currentScrollPosition < mScrollView.getTop() + 250) {
                    startScrolling(currentScrollPosition, 0);
                } else {
                    stopScrolling();
                }
                // The index was clamped while the view was still a child, so after removal it is
                // at most the new child count and is valid for addView.
                mGrid.removeView(view);
                mGrid.addView(view, newPosition);
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                view.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // A false result means no drop was accepted, so the view is restored here as well
                // as on ACTION_DROP.
                if (!event.getResult()) {
                    view.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void startScrolling(int scrollFrom, int scrollTo) {
        if (scrollFrom != scrollTo && mAnimator == null) {
            mIsScrolling.set(true);
            mAnimator = new ValueAnimator();
            mAnimator.setInterpolator(new OvershootInterpolator());
            // The duration is the distance in pixels taken as milliseconds; for example, scrolling
            // from 400 to 0 takes 400 ms.
            mAnimator.setDuration(Math.abs(scrollTo - scrollFrom));
            mAnimator.setIntValues(scrollFrom, scrollTo);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    mScrollView.smoothScrollTo(0, (int) animator.getAnimatedValue());
                }
            });
            mAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // onAnimationEnd also fires after cancel, so stopScrolling clears the flag and
                    // the animator too.
                    mIsScrolling.set(false);
                    mAnimator = null;
                }
            });
            mAnimator.start();
        }
    }

    private void stopScrolling() {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
    }

    /**
     * Maps a point to a row-major cell. A 900-wide grid with 3 columns has 300-pixel columns, so
     * with 200-pixel rows the point (650, 420) gives column 2, row 2 and index 8, lowered to the
     * last child if there are fewer. Zero columns or rows make the integer division throw.
     */
    private int calculateNewIndex(float dragX, float dragY) {
        int columnWidth = mGrid.getWidth() / mGrid.getColumnCount();
        int columnNumber = (int) (dragX / columnWidth);
        int rowHeight = mGrid.getHeight() / mGrid.getRowCount();
        int rowNumber = (int) Math.floor(dragY / rowHeight);
        int newIndex = (rowNumber * mGrid.getColumnCount()) + columnNumber;
        if (newIndex >= mGrid.getChildCount()) {
            newIndex = mGrid.getChildCount() - 1;
        }
        return newIndex;
    }
}
