/*
 * Holds a notification setting: the message text and two on/off flags, named application and
 * email. GetJsonObject writes the three values under Message, Application and Email. The
 * Parcelable methods carry them between components in a fixed order.
 */
package essentials.Formulas;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FormulaNotificationItem implements Parcelable {
    private String _message;
    private boolean _application;
    private boolean _email;

    public String GetMessage() {
        return _message;
    }

    public void SetMessage(String message) {
        this._message = message;
    }

    public boolean GetApplication() {
        return _application;
    }

    public void SetApplication(boolean application) {
        _application = application;
    }

    public boolean GetEmail() {
        return _email;
    }

    public void SetEmail(boolean email) {
        _email = email;
    }


    /**
     * A null message leaves out the Message key, because org.json drops null values; both booleans
     * are always written.
     */
    public JSONObject GetJsonObject(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Message", _message);
            jsonObject.put("Application", _application);
            jsonObject.put("Email", _email);
        } catch (Exception e){}

        return jsonObject;
    }

    public FormulaNotificationItem() {
    }

    public static final Creator<FormulaNotificationItem> CREATOR = new Creator<FormulaNotificationItem>() {
        @Override
        public FormulaNotificationItem createFromParcel(Parcel in) {
            return new FormulaNotificationItem(in);
        }

        @Override
        public FormulaNotificationItem[] newArray(int size) {
            return new FormulaNotificationItem[size];
        }
    };

    /**
     * Each flag travels as a byte, 1 for true and 0 for false, and any non-zero byte reads back as
     * true. The order must match writeToParcel: message, application, email.
     */
    protected FormulaNotificationItem(Parcel in) {
        _message = in.readString();
        _application = in.readByte() != 0;
        _email = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_message);
        dest.writeByte((byte) (_application ? 1 : 0));
        dest.writeByte((byte) (_email ? 1 : 0));
    }
}
