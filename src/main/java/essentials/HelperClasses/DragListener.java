/*
 * Moves widgets around the grid of the selected dynamic-controls page by drag and drop. A long
 * press elsewhere starts the drag and passes the widget's View as local state; onDrag then uses it
 * to compute the target cell. While the pointer moves, the page auto-scrolls near its top or
 * bottom edges and asks the main screen to switch pages near its left or right edges. On drop the
 * new row, column and tab are saved to the widget's database row and the view is re-added to the
 * grid at that cell. Scrolling state (animator and flag) lives on the fragment, so each event
 * refreshes the fragment reference first.
 */
package essentials.HelperClasses;

import Fragments.Main.DynamicControlsFragment;
import Fragments.Main.DynamicFragmentsCustomAdapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.DragEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ScrollView;

import com.lanvinix.smart.house.R;

import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.DynamicContent.GridRowColumn;
import essentials.Enums.WidgetTypeEnum;

import java.util.concurrent.atomic.AtomicBoolean;

public class DragListener implements View.OnDragListener {

    private Context _context;
    private DynamicControlsFragment _dynamicControlsFragment;

    public DragListener(Context context) {
        _context = context;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        View view = (View) event.getLocalState();
        // Re-read on every event because the user can change page during a drag; the grid and
        // scroll view must belong to the page now shown.
        _dynamicControlsFragment = DynamicFragmentsCustomAdapter.GetSelectedFragment();
        ScrollView scrollView = _dynamicControlsFragment.GetScrollView();
        GridLayout grid = _dynamicControlsFragment.GetGridLayout();

        int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Location events arriving at the dragged view itself are ignored so it does not
                // reposition relative to its own bounds.
                if (view == v) {
                    return true;
                }

                try {
                    // Converts the pointer to the view's top-left corner by subtracting half its
                    // size; a touch at x=500 on a 200-pixel-wide widget gives newX=400.
                    float newX = event.getX() - view.getWidth() / 2;
                    float newY = event.getY() - view.getHeight() / 2;

                    Rect hitRect = new Rect();
                    scrollView.getHitRect(hitRect);
                    int scrollY = scrollView.getScrollY();

                    // Scrolling
                    if (event.getY() - scrollY > (scrollView.getBottom() - 250)) {
                        startScrolling(_dynamicControlsFragment, scrollY, grid.getHeight());
                    } else if (event.getY() - scrollY < (scrollView.getTop() + 250)) {
                        startScrolling(_dynamicControlsFragment, scrollY, 0);
                    } else {
                        stopScrolling(_dynamicControlsFragment);
                    }

                    GridRowColumn gridRowColumn = calculateNewIndex(grid, newX, newY, view);
                    // The chosen cell is kept in the view's tags so the drop step can read it back
                    // without recomputing.
                    view.setTag(R.id.row, gridRowColumn.GetRow());
                    view.setTag(R.id.col, gridRowColumn.GetCol());
                    // The dragged view is taken out of the grid while it moves; ACTION_DRAG_ENDED
                    // adds it back at the cell stored in its tags.
                    grid.removeView(view);
                } catch (Exception ex) {
                    Log.e("Positioning", "#2 " + ex.getMessage());
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // If no drop target accepted the drag, the hidden original is made visible again;
                // the code below makes it visible in every case too.
                if (!event.getResult()) {
                    view.setVisibility(View.VISIBLE);
                }

                try {
                    // Removing item from grid
                    grid.removeView(view);
                    view.setVisibility(View.VISIBLE);

                    // Saving new widget position
                    long viewId = (long) view.getTag(R.id.viewId);
                    WidgetTypeEnum widgetTypeEnum = (WidgetTypeEnum) view.getTag(R.id.widgetType);
                    int row = (int) view.getTag(R.id.row);
                    int col = (int) view.getTag(R.id.col);
                    long tabId = _dynamicControlsFragment.GetTabId();

                    // Updating widget position in DB
                    BaseWidgetRow widgetRow = WidgetHelper.GetDynamicInstanceByWidgetType(null, widgetTypeEnum, viewId);
                    widgetRow.SetX(row);
                    widgetRow.SetY(col);
                    widgetRow.SetTabId(tabId);
                    widgetRow.Save(_context, true);

                    // Adding item to new pos
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                    // Row and column spans come from the saved widget, so a widget that spans
                    // several cells keeps its size at the new position.
                    params.rowSpec = GridLayout.spec(row, widgetRow.GetRowSpan());
                    params.columnSpec = GridLayout.spec(col, widgetRow.GetColumnSpan());

                    params.setMargins(1, 1, 0, 0);
                    grid.addView(view, params);
                } catch (Exception ex) {
                    Log.e("Positioning", "#1 " + ex.getMessage());
                }

        }
        return true;
    }

    /**
     * Starts at most one animated scroll per fragment: a new animator is made only when none is
     * stored and the start and end points differ. Duration equals the distance in milliseconds, so
     * scrolling from 300 to 1500 takes 1200 ms. When the animation ends or is cancelled, the end
     * listener clears the flag and the stored animator, so a later call can start a new one.
     */
    private void startScrolling(DynamicControlsFragment dynamicControlsFragment, int startPoint, int finalPoint) {
        final ScrollView scroll = dynamicControlsFragment.GetScrollView();
        ValueAnimator valueAnimator = dynamicControlsFragment.GetAnimator();
        final AtomicBoolean isScrolling = dynamicControlsFragment.GetIsScrolling();

        if (startPoint != finalPoint && valueAnimator == null) {
            isScrolling.set(true);
            valueAnimator = new ValueAnimator();
            valueAnimator.setInterpolator(new OvershootInterpolator());
            valueAnimator.setDuration(Math.abs(finalPoint - startPoint));
            valueAnimator.setIntValues(startPoint, finalPoint);
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scroll.smoothScrollTo(0, (int) animation.getAnimatedValue());
                }
            });
            valueAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    isScrolling.set(false);
                    dynamicControlsFragment.SetAnimator(null);
                }
            });
            dynamicControlsFragment.SetAnimator(valueAnimator);
            valueAnimator.start();
        }
    }

    /**
     * Cancelling a ValueAnimator also calls its end listener, which resets the fragment's
     * scrolling flag and animator.
     */
    private void stopScrolling(DynamicControlsFragment dynamicControlsFragment) {
        ValueAnimator valueAnimator = dynamicControlsFragment.GetAnimator();
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
    }

    /**
     * Maps the widget's top-left corner to a grid cell by dividing by the integer cell size,
     * clamps it to the grid and sends page-change commands near the side edges. Example: a grid
     * 1200 wide with 12 columns has 100-pixel cells, so newX=350 gives column 3; a 4-column widget
     * is clamped to column 8 at most. Any exception is logged and null is returned.
     */
    private GridRowColumn calculateNewIndex(GridLayout grid, float newX, float newY, View view) {
        try {
            GridRowColumn data = new GridRowColumn();

            int newXColIndex = (int) (newX / (grid.getWidth() / grid.getColumnCount()));
            int newYRowIndex = (int) Math.floor(newY / (grid.getHeight() / grid.getRowCount()));

            // Negative positions, from dragging past the top or left edge, are clamped to the
            // first row or column.
            if (newYRowIndex < 0) {
                newYRowIndex = 0;
            }
            if (newXColIndex < 0) {
                newXColIndex = 0;
            }

            // The edge threshold is a quarter of the widget's width; with a 400-pixel-wide widget,
            // the left page change fires once newX is below -100.
            float factor = view.getWidth() / 4;
            float rightPoint = newX + view.getWidth();

            long viewId = (long) view.getTag(R.id.viewId);
            WidgetTypeEnum widgetTypeEnum = (WidgetTypeEnum) view.getTag(R.id.widgetType);

            if (newX < -factor) {
                Intent intent = new Intent("main-action-events");
                intent.putExtra("command", "ChangeSelectedPageLeft");
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            // Sends the right page change when the widget's right edge is more than the same
            // threshold past the grid's width.
            if (rightPoint - grid.getWidth() > factor) {
                Intent intent = new Intent("main-action-events");
                intent.putExtra("command", "ChangeSelectedPageRight");
                LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
            }

            BaseWidgetRow baseWidgetRow = WidgetHelper.GetDynamicInstanceByWidgetType(_context, widgetTypeEnum, viewId);

            // Limits the start column so the whole column span fits; the row check below does the
            // same for the row span.
            if (newXColIndex > (grid.getColumnCount() - baseWidgetRow.GetColumnSpan())) {
                newXColIndex = (grid.getColumnCount() - baseWidgetRow.GetColumnSpan());
            }

            if (newYRowIndex > (grid.getRowCount() - baseWidgetRow.GetRowSpan())) {
                newYRowIndex = (grid.getRowCount() - baseWidgetRow.GetRowSpan());
            }

            data.SetRow(newYRowIndex);
            data.SetCol(newXColIndex);
            return data;
        }
        catch (Exception ex) {
            Log.e("Positioning", ex.getMessage());
            return null;
        }
    }
}
