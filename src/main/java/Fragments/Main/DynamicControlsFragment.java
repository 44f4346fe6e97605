/*
 * Shows one tab's widgets on a grid: onCreate reads the tab id, and onCreateView sets up the
 * scroll view and grid, colours the background and draws. Drawing fills the grid with enough empty
 * cells for the widgets and then adds one view per widget read from the database. Each grid child
 * carries tags for its widget id and type, which the update methods read to refresh a single
 * widget, all widgets or only the empty cells. The widget list, scroll view, grid, animator and
 * scrolling flag are exposed through a public field and getters.
 */
package Fragments.Main;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.lanvinix.smart.house.R;

import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.Enums.WidgetTypeEnum;
import essentials.HelperClasses.DragListener;
import essentials.HelperClasses.Global;
import essentials.HelperClasses.WidgetHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DynamicControlsFragment extends Fragment {
    /**
     * A result with this request code and RESULT_OK refreshes the widget whose id comes back in
     * the "id" extra.
     */
    public static final int START_ACTIVITY_WIDGET_SETTINGS = 1000;
    private View _dynamicControlsView;
    private Context _context;
    private LayoutInflater _inflater;

    private long _tabId;

    public long GetTabId() {
        return _tabId;
    }

    private ScrollView _scrollWidgets;
    private GridLayout _widgetsGridControl;

    public ScrollView GetScrollView() {
        return _scrollWidgets;
    }

    public GridLayout GetGridLayout() {
        return _widgetsGridControl;
    }

    /**
     * Widget rows of this tab, replaced on each full redraw by DrawControls; both draw steps read
     * it.
     */
    public List<BaseWidgetRow> dynamicControls = new ArrayList<>();

    private ValueAnimator _animator;

    public ValueAnimator GetAnimator(){
        return _animator;
    }

    public void SetAnimator(ValueAnimator _animator){
        this._animator = _animator;
    }

    /**
     * Returned by reference, so every caller sets and reads this same flag; it starts false.
     */
    private AtomicBoolean _isScrolling = new AtomicBoolean(false);

    public AtomicBoolean GetIsScrolling(){
        return _isScrolling;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // Without arguments the tab id stays 0.
            _tabId = args.getLong("tabId");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        _context = getContext();
        _inflater = inflater;

        //Gets the Fragment view
        _dynamicControlsView = inflater.inflate(R.layout.fragment_dynamic_controls, container, false);

        try {
            _scrollWidgets = (ScrollView) _dynamicControlsView.findViewById(R.id.scrollWidgets);
            _scrollWidgets.setSmoothScrollingEnabled(true);

            _widgetsGridControl = (GridLayout) _dynamicControlsView.findViewById(R.id.widgetsGridControl);
            // The column count comes from the same setting DrawEmptyCells uses, so the empty cells
            // fill whole rows.
            _widgetsGridControl.setColumnCount(Global.GetGridColumnCount(_context));
            _widgetsGridControl.setOnDragListener(new DragListener(_context));

            // Needs _dynamicControlsView, which is assigned above; SetBackGroundColor does nothing
            // while it is null.
            SetBackGroundColor();
            DrawControls();
        } catch (Exception e) {
            Log.e("onCreateView", e.getMessage());
        }


        //Checks if fragment is null, then creates a new one
        if (_dynamicControlsView == null) {
            _dynamicControlsView = new View(getContext());
        }
        return _dynamicControlsView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == START_ACTIVITY_WIDGET_SETTINGS)) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // -1 stands for a missing id, which UpdateWidget ignores.
                    long widgetId = data.getLongExtra("id", -1);
                    UpdateWidget(widgetId);
                } catch (Exception ex) {
                    Log.e("onActivityResult", ex.getMessage());
                }
            }
        }
    }

    // <editor-fold desc="Draw Controls">
    public void DrawControls() {
        try {
            // DrawEmptyCells clears the grid first, and the widgets are then added after the empty
            // cells. Reversing the two calls would wipe the widgets. Both draw the tab's widgets as
            // stored now, so the cells reach below the lowest of them.
            dynamicControls = WidgetHelper.GetTabWidgetsFromDB(_context, _tabId);
            DrawEmptyCells();
            DrawWidgets();
        } catch (Exception ex) {
            Log.e("DrawControls", ex.getMessage());
        }
    }

    public void DrawEmptyCells() {
        try {
            _widgetsGridControl.removeAllViews();
            int gridColumns = Global.GetGridColumnCount(_context);

            int rowSize = WidgetHelper.GetOptimalRowCount(_context, dynamicControls);
            // One empty cell per grid position, e.g. 4 columns and 3 rows give 12 cells; widget
            // views added afterwards follow these children.
            int emptyCellCount = gridColumns * rowSize;

            for (int i = 0; i < emptyCellCount; i++) {
                View view = WidgetHelper.DrawEmptyCellView(_context);
                // A null cell is skipped, leaving fewer children than emptyCellCount.
                if (view != null) {
                    _widgetsGridControl.addView(view);
                }
            }

        } catch (Exception ex) {
            Log.e("DrawEmptyCells", ex.getMessage());
        }
    }

    private void DrawWidgets() {
        try {
            for (int i = 0; i < dynamicControls.size(); i++) {
                BaseWidgetRow widgetRow = dynamicControls.get(i);
                // Passing null as the existing view asks for a new one; UpdateWidget passes the
                // grid child instead so it is updated in place.
                View dynamicControlView = WidgetHelper.GetOrUpdateWidget(_context, _inflater, this, widgetRow, null);

                _widgetsGridControl.addView(dynamicControlView);
            }
        } catch (Exception ex) {
            Log.e("DrawPositionedControls", ex.getMessage());
        }
    }
    // </editor-fold>

    public void UpdateWidget(long widgetId) {
        if ((widgetId != -1)) {
            try {
                for (int i = 0; i < _widgetsGridControl.getChildCount(); i++) {
                    View gridChild = _widgetsGridControl.getChildAt(i);
                    // Every grid child, empty cells included, needs a long id tag here; otherwise
                    // the cast throws and the loop ends in the catch.
                    long viewWidgetId = (long)gridChild.getTag(R.id.viewId);
                    if (viewWidgetId == widgetId) {
                        WidgetTypeEnum widgetType = (WidgetTypeEnum)gridChild.getTag(R.id.widgetType);
                        // Reloads the widget by its type and id, so the refresh shows what is
                        // stored now.
                        BaseWidgetRow dynamicInstance = WidgetHelper.GetDynamicInstanceByWidgetType(_context, widgetType, widgetId);

                        // If the widget now reaches past the grid's rows, e.g. x 5 with row span 2
                        // on a 6-row grid gives 7 > 6, the whole grid is rebuilt so the empty
                        // cells cover more rows; otherwise only the existing view is updated.
                        if ((dynamicInstance.GetX() + dynamicInstance.GetRowSpan()) > _widgetsGridControl.getRowCount()) {
                            DrawControls();
                        } else {
                            WidgetHelper.GetOrUpdateWidget(_context, _inflater, this, dynamicInstance, gridChild);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("UpdateWidget", ex.getMessage());
            }
        }
    }

    public void UpdateAllWidgets() {
        try {
            for (int i = 0; i < _widgetsGridControl.getChildCount(); i++) {
                View gridChild = _widgetsGridControl.getChildAt(i);
                long viewWidgetId = (long)gridChild.getTag(R.id.viewId);
                // Empty cells are recognised by an id tag equal to the Empty type id; every other
                // child is reloaded and redrawn in place.
                if (viewWidgetId != WidgetTypeEnum.Empty.GetTypeId()) {
                    WidgetTypeEnum widgetType = (WidgetTypeEnum)gridChild.getTag(R.id.widgetType);
                    BaseWidgetRow dynamicInstance = WidgetHelper.GetDynamicInstanceByWidgetType(_context, widgetType, viewWidgetId);
                    WidgetHelper.GetOrUpdateWidget(_context, _inflater, this, dynamicInstance, gridChild);
                }
            }
        } catch (Exception ex){
            Log.e("UpdateAllWidget", ex.getMessage());
        }
    }

    public void UpdateEmptyCells() {
        try {
            // Read once and applied to each empty cell; a string that Color.parseColor rejects
            // ends the loop in the catch.
            String emptyCellColor = Global.GetEmptyCellColor(_context);
            for (int i = 0; i < _widgetsGridControl.getChildCount(); i++) {
                View gridChild = _widgetsGridControl.getChildAt(i);
                long viewWidgetId = (long)gridChild.getTag(R.id.viewId);
                if (viewWidgetId == WidgetTypeEnum.Empty.GetTypeId()) {
                    gridChild.setBackgroundColor(Color.parseColor(emptyCellColor));
                }
            }
        }catch (Exception ex){
        }
    }

    public void SetBackGroundColor(){
        if(_dynamicControlsView != null){
            _dynamicControlsView.setBackgroundColor(Color.parseColor(Global.GetActiveProjectBackgroundColor(_context)));
        }
    }
}
