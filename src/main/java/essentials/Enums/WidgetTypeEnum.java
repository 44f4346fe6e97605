/*
 * Widget kinds, each with a lowercase name and a type id; Empty uses -2 while the others use 1 to
 * 3.
 */
package essentials.Enums;

public enum WidgetTypeEnum {
    Empty("empty", -2),
    Gauge("gauge", 1),
    Switch("switch", 2),
    Led("led", 3);

    private final String _name;
    private final int _typeId;

    WidgetTypeEnum(String name, int typeId) {
        this._name = name;
        this._typeId = typeId;
    }

    public String GetName() {
        return _name;
    }
    public int GetTypeId() {
        return _typeId;
    }

    /**
     * Returns null for an id no constant has, such as 0.
     */
    public static WidgetTypeEnum FindByTypeId(int typeId) {
        for (WidgetTypeEnum e : values()) {
            if(e.GetTypeId() == typeId) {
                return e;
            }
        }
        return null;
    }
}
