/*
 * Mutable row and column pair for one grid cell, used by DynamicPositioning both for covered cells
 * and for a found position.
 */
package essentials.DynamicContent;

public class GridRowColumn {
    public int GetRow() {
        return _row;
    }

    public void SetRow(int _row) {
        this._row = _row;
    }

    public int GetCol() {
        return _col;
    }

    public void SetCol(int _col) {
        this._col = _col;
    }

    private int _row;
    private int _col;

    public GridRowColumn() {
    }

    public GridRowColumn(int row, int col ) {
        _row = row;
        _col = col;
    }
}
