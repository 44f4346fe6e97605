/*
 * Long-press actions for a grid item, each carrying a fixed integer code returned by getNumber.
 */
package essentials.Enums;

public enum GridItemLongClick {
    None(0),
    Settings(1),
    DragAndDrop(2);

    private final int number;

    GridItemLongClick(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
