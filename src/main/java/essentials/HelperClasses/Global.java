/*
 * Holds shared app-wide helpers as static members: default colours, grid column count, screen
 * size, keyboard hiding, email checks, and registering or signing out the user's device. Default
 * colours are resolved lazily from resources into static strings by SetDefaults, which every
 * colour getter calls first. The project-specific colour getters then try to load the active
 * project, whose id is read from shared preferences, and fall back to those defaults. Sign-out
 * works through SaveUserDevice and must run before the stored user id is cleared.
 */
package essentials.HelperClasses;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.util.Patterns;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanvinix.smart.house.R;

import essentials.DB.DBRows.ProjectRow;
import essentials.HttpMethtods.SaveUserDeviceAsync;
import essentials.SettingsSaver.SharedPreferenceProperties;

public class Global {
    /**
     * These three defaults stay null until SetDefaults runs with a Context, so read them through
     * the getters rather than directly.
     */
    public static String DEFAULT_PROJECT_BACKGROUND_COLOR;
    public static String DEFAULT_EMPTY_CELL_COLOR;
    public static String DEFAULT_EMPTY_CELL_COLOR_TRANSPARENT;

    // server
    public static String DEFAULT_SERVER_ADDRESS = "http://service.example";

    /**
     * Each default is set only while null, so resources are read once per process;
     * Integer.toHexString gives the ARGB value, so opaque white becomes "#ffffffff".
     */
    public static void SetDefaults(Context context) {
        if (DEFAULT_PROJECT_BACKGROUND_COLOR == null) {
            DEFAULT_PROJECT_BACKGROUND_COLOR = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_grey_100));
        }

        if (DEFAULT_EMPTY_CELL_COLOR == null) {
            DEFAULT_EMPTY_CELL_COLOR = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.md_blue_grey_100));
        }

        if (DEFAULT_EMPTY_CELL_COLOR_TRANSPARENT == null) {
            DEFAULT_EMPTY_CELL_COLOR_TRANSPARENT = "#" + Integer.toHexString(ContextCompat.getColor(context, R.color.empty_cell_transparent));
        }
    }

    public static Point GetScreenDimens(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point dimens = new Point();
        display.getSize(dimens);
        return dimens;
    }

    public static String GetActiveProjectBackgroundColor(Context context) {
        // check if background chosen, set background
        SetDefaults(context);

        String backColor = DEFAULT_PROJECT_BACKGROUND_COLOR;
        long activeProjectId = SharedPreferenceProperties.GetActiveProjectId(context);
        // If no project row comes back for the stored id, the default background colour is kept.
        ProjectRow row = ProjectRow.GetByIdFromServer(context, activeProjectId);
        if (row != null) {
            backColor = row.GetBackgroundColor();
        }

        return backColor;
    }

    public static String GetEmptyCellColor(Context context) {
        SetDefaults(context);
        // Empty cells use the transparent colour unless widget settings are enabled, and only then
        // is the project's own empty-cell colour looked up.
        String emptyCellColor = DEFAULT_EMPTY_CELL_COLOR_TRANSPARENT;
        if (SharedPreferenceProperties.GetWidgetSettingsEnabled(context)) {
            long activeProjectId = SharedPreferenceProperties.GetActiveProjectId(context);
            ProjectRow row = ProjectRow.GetByIdFromServer(context, activeProjectId);
            if (row != null) {
                emptyCellColor = row.GetEmptyCellColor();
            }
        }

        return emptyCellColor;
    }

    public static int DEFAULT_GRID_COLUMN_COUNT = 12;

    public static int GetGridColumnCount(Context context) {
        int result = SharedPreferenceProperties.GetGridColumnCount(context);
        // A stored value of 0 is taken to mean no count was saved, so the default of 12 columns is
        // used.
        if (result == 0) {
            return DEFAULT_GRID_COLUMN_COUNT;
        } else {
            return result;
        }
    }

    public static String GetDefaultProjectBackgroundColor(Context context) {
        SetDefaults(context);
        return DEFAULT_PROJECT_BACKGROUND_COLOR;
    }

    public static String GetDefaultEmptyCellColor(Context context) {
        SetDefaults(context);
        return DEFAULT_EMPTY_CELL_COLOR;
    }

    public static String GetDefaultEmptyCellColorTransparent(Context context) {
        SetDefaults(context);
        return DEFAULT_EMPTY_CELL_COLOR_TRANSPARENT;
    }

    public static void HideSoftKeyboard(Activity activity) {
        // Without a focused view there is no window token to pass, so nothing is done.
        if (activity.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static boolean IsValidEmail(CharSequence target) {
        if (target == null) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    public static void SaveUserDevice(Context context, long userId, String type, String token, boolean stayLoggedIn) {
        String tokenType = type;
        String tokenValue = token;

        // When both token type and value are null, the device's FCM token is stored and sent.
        // The request always uses the stored user id, not the userId argument.
        if (tokenValue == null && tokenType == null) {
            tokenType = "FCM";
            SharedPreferenceProperties.SaveFcmToken(context, FirebaseInstanceId.getInstance().getToken());
            tokenValue = SharedPreferenceProperties.GetFcmToken(context);
        }

        SaveUserDeviceAsync saveUserDeviceAsync = new SaveUserDeviceAsync(context);

        // The stored id is read here, synchronously, before the task runs, and the boolean is sent
        // as the text "true" or "false".
        saveUserDeviceAsync.execute(String.valueOf(SharedPreferenceProperties.GetUserId(context)), tokenType, tokenValue, stayLoggedIn ? "true" : "false");
    }

    public static void SignOut(Context context) {
        long userId = SharedPreferenceProperties.GetUserId(context);
        // Must come before SaveUserId(0) because SaveUserDevice reads the stored id at once; with
        // the order reversed the request would carry 0.
        Global.SaveUserDevice(context, userId, null, null, false);
        SharedPreferenceProperties.SaveUserId(context, 0L);
        SharedPreferenceProperties.SaveStayLoggedIn(context, false);
    }
}
