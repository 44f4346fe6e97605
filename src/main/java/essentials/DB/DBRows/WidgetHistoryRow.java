/*
 * Holds one history entry: a string value tied to a controller id and a user widget id, with the
 * time it was created.
 */
package essentials.DB.DBRows;

import org.joda.time.DateTime;

/**
 * Unlike ProjectRow and TabRow, it has no table script or query methods, and each field is 0 or
 * null until a setter runs.
 */
public class WidgetHistoryRow {
  private long _id;
  private long _controllerId;
  private long _userWidgetId;
  private String _value;
  private DateTime _dateCreated;

  public long GetId() {
    return _id;
  }

  public void SetId(long id) {
    _id = id;
  }

  public long GetControllerId() {
    return _controllerId;
  }

  public void SetControllerId(long controllerId) {
    _controllerId = controllerId;
  }

  public long GetUserWidgetId() {
    return _userWidgetId;
  }

  public void SetUserWidgetId(long userWidgetId) {
    _userWidgetId = userWidgetId;
  }

  public String GetValue() {
    return _value;
  }

  public void SetValue(String value) {
    _value = value;
  }

  public DateTime GetDateCreated() {
    return _dateCreated;
  }

  public void SetDateCreated(DateTime dateCreated) {
    _dateCreated = dateCreated;
  }
}
