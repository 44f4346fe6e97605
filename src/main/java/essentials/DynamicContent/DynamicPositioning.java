/*
 * Keeps one shared instance that records which grid cells a tab's widgets cover and finds a free
 * spot for a widget of a given span. Each Instance call replaces the context, column count, widget
 * list and excepted row, then rebuilds the covered cells, so later FindPlace calls see the state
 * of the latest call. FindPlace walks a row left to right, wraps to column 0 of the next row, and
 * asks HasEnoughSpace whether every cell under the span is free.
 */
package essentials.DynamicContent;

import android.content.Context;
import android.util.Log;

import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.HelperClasses.Global;
import essentials.HelperClasses.WidgetHelper;

import java.util.ArrayList;
import java.util.List;

public class DynamicPositioning {
    private static DynamicPositioning _instance;
    private Context _context;

    private int _columnCount;
    private List<GridRowColumn> _usedCells = new ArrayList<>();

    private List<BaseWidgetRow> _dynamicControls = new ArrayList<>();
    private BaseWidgetRow _exceptedRow;

    public static DynamicPositioning Instance(Context context, long tabId, BaseWidgetRow exceptedRow)
    {
        if(_instance == null)
        {
            _instance = new DynamicPositioning();
        }
        _instance._context = context;
        _instance._columnCount = Global.GetGridColumnCount(context);

        _instance._dynamicControls = WidgetHelper.GetTabWidgetsFromDB(context, tabId);
        _instance._exceptedRow = exceptedRow;

        _instance.FillUsedCells();

        return _instance;
    }

    private void FillUsedCells() {
        try {
            _usedCells.clear();

            for (BaseWidgetRow item : _dynamicControls) {
                // With an excepted row, this skips only the item with the same widget type and
                // parent id, so the cells that widget covers stay free; with no excepted row
                // nothing is skipped.
                if(_exceptedRow != null && !(_exceptedRow != null && item.GetWidgetType() == _exceptedRow.GetWidgetType() && item.GetIdParent() != _exceptedRow.GetIdParent()) && !(_exceptedRow != null && item.GetWidgetType() != _exceptedRow.GetWidgetType()))
                {
                    continue;
                }

                BaseWidgetRow control = WidgetHelper.GetDynamicInstanceByWidgetType(_context, item.GetWidgetType(), item.GetIdParent());

                int curX = control.GetX();
                int curY = control.GetY();
                int rowSpan = control.GetRowSpan();
                int columnSpan = control.GetColumnSpan();

                // X counts as the row and Y as the column: X 1, Y 2, row span 2, column span 1
                // marks (1,2) and (2,2).
                for (int i = curX; i < curX + rowSpan; i++) {
                    for (int j = curY; j < curY + columnSpan; j++) {
                        _usedCells.add(new GridRowColumn(i, j));
                    }
                }
            }

        }catch (Exception e)
        {
            Log.e("FillUsedCellsErrors", e.getMessage());
        }
    }

    /*check if expected cell is empty*/
    private boolean IsCellEmpty(int row, int col) {
        try {
            for (GridRowColumn item : _usedCells) {
                if (item.GetRow() == row && item.GetCol() == col) {
                    return false;
                }
            }
        }catch (Exception e)
        {
            Log.e("IsCellEmptyErrors", e.getMessage());
        }
        return true;
    }

    /**
     * Example with 4 columns and column span 2 from (0,0): it tries columns 0, 1 and 2 of row 0,
     * then moves to (1,0).
     */
    public GridRowColumn FindPlace(int row, int col, int rowSpan, int columnSpan) {
        try {
            GridRowColumn place = HasEnoughSpace(row, col, rowSpan, columnSpan);

            if (place != null) {
                return place;
            }
            if (col + 1 <= _columnCount - columnSpan) {
                return FindPlace(row, col + 1, rowSpan, columnSpan);
            } else {
                return FindPlace(row + 1, 0, rowSpan, columnSpan);
            }
        }catch (Exception e)
        {
            Log.e("FindPlaceErrors", e.getMessage());
        }
        return null;
    }

    /**
     * Returns the requested cell only when the span stays inside the grid width and no cell under
     * it is covered, otherwise null.
     */
    public GridRowColumn HasEnoughSpace(int row, int col, int rowSpan, int columnSpan) {
        GridRowColumn returnValue = new GridRowColumn(row, col);
        try {
            //check column width
            int columnCount = Global.GetGridColumnCount(_context);

            // With 4 columns, column 3 and span 2 gives 5 > 4, so it is rejected.
            if (col + columnSpan > columnCount) {
                return null;
            }
            for (int i = row; i < row + rowSpan; i++) {
                for (int j = col; j < col + columnSpan; j++) {
                    if (!IsCellEmpty(i, j)) {
                        return null;
                    }
                }
            }
        }catch (Exception e)
        {
        }
        return returnValue;
    }
}
