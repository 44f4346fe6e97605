/*
 * Kinds of push notification, each with a name, a display description and a numeric type id; the
 * messaging service matches notification titles against the description and the data payload's
 * NotificationType against the id.
 */
package essentials.Enums;

public enum NotificationTypeEnum {
    WidgetUpdateValue("WidgetUpdateValue", "Widget update value", 1),
    ControllerNotification("ControllerNotification", "Controller notification", 2),
    FormulaNotification("FormulaNotification", "Formula notification", 3);

    private final String _name;
    private final String _desc;
    private final int _typeId;

    NotificationTypeEnum(String name, String desc, int typeId) {
        this._name = name;
        this._desc = desc;
        this._typeId = typeId;
    }

    public String GetName() {
        return _name;
    }
    public String GetDesc() {
        return _desc;
    }
    public int GetTypeId() {
        return _typeId;
    }

    /**
     * Returns null for an id no constant carries, such as 0.
     */
    public static NotificationTypeEnum FindByTypeId(int typeId) {
        for (NotificationTypeEnum e : values()) {
            if(e.GetTypeId() == typeId) {
                return e;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match; a null desc matches nothing and gives null.
     */
    public static NotificationTypeEnum FindByDesc(String desc) {
        for (NotificationTypeEnum e : values())
            if(e.GetDesc().equals(desc))
                return e;
        return null;
    }
}
