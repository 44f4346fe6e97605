/*
 * Names the keys the app keeps in its preferences file and wraps each in a static get and save
 * pair that goes through SettingsManager.Instance, so callers pass only a Context. The first call
 * anywhere needs a non-null context, because Instance otherwise returns null and the method call
 * on it throws. Unset values read back as SettingsManager's defaults: 0 for numbers, false for
 * flags and null for strings.
 */
package essentials.SettingsSaver;

import android.content.Context;

public class SharedPreferenceProperties
{
    /**
     * Name of the file that every key below lives in; changing it makes all reads look in a
     * different file.
     */
    public static final String MYPREFS = "JupiterAppPreferences";

    /**
     * The public keys can also be passed straight to SettingsManager; the private ones are reached
     * only through the methods here.
     */
    public static final String FCM_DEVICE_TOKEN = "fcmDeviceToken";
    public static final String ANDROID_ID = "androidId";
    public static final String GRID_COLUMN_COUNT = "gridColumnCount";
    private static final String USER_ID = "userId";
    private static final String USER_EMAIL = "userEmail";
    private static final String USER_STAY_LOGGED_IN = "userStayLoggedIn";
    private static final String USER_WIDGET_SETTINGS_ENABLED = "widgetSettingsEnabled";
    private static final String PROJECT_ID = "projectId";
    private static final String PROJECT_CHANGED = "projectChanged";
    private static final String VIBRATE_ON_NOTIFICATION = "vibrateOnNotification";
    private static final String SERVER_ADDRESS = "serverAddress";

    public static String GetFcmToken(Context context)
    {
        return SettingsManager.Instance(context).GetString(FCM_DEVICE_TOKEN);
    }

    public static String GetAndroidId(Context context)
    {
        return SettingsManager.Instance(context).GetString(ANDROID_ID);
    }

    public static void SaveFcmToken(Context context, String token)
    {
        SettingsManager.Instance(context).SavePreferences(FCM_DEVICE_TOKEN, token);
    }

    public static void SaveAndroidId(Context context, String androidId)
    {
        SettingsManager.Instance(context).SavePreferences(ANDROID_ID, androidId);
    }


    public static int GetGridColumnCount(Context context)
    {
        // An unset count reads as 0 and a read error as -1.
        return SettingsManager.Instance(context).GetInt(GRID_COLUMN_COUNT);
    }
    public static void SaveGridColumnCount(Context context, int columnCount)
    {
        SettingsManager.Instance(context).SavePreferences(GRID_COLUMN_COUNT, columnCount);
    }

    public static long GetUserId(Context context)
    {
        // Returns 0 when no user id is stored and -1 on a read error; GetActiveProjectId follows
        // the same rule.
        return SettingsManager.Instance(context).GetLong(USER_ID);
    }

    public static void SaveUserId(Context context, long userId)
    {
        SettingsManager.Instance(context).SavePreferences(USER_ID, userId);
    }

    public static String GetUserEmail(Context context)
    {
        return SettingsManager.Instance(context).GetString(USER_EMAIL);
    }

    public static void SaveUserEmail(Context context, String userEmail)
    {
        SettingsManager.Instance(context).SavePreferences(USER_EMAIL, userEmail);
    }

    public static boolean GetStayLoggedIn(Context context)
    {
        return SettingsManager.Instance(context).GetBoolean(USER_STAY_LOGGED_IN);
    }

    /**
     * The value is a boxed Boolean, so a null is not stored; the same holds for the other Boolean
     * savers.
     */
    public static void SaveStayLoggedIn(Context context, Boolean stayLoggedIn)
    {
        SettingsManager.Instance(context).SavePreferences(USER_STAY_LOGGED_IN, stayLoggedIn);
    }

    public static boolean GetWidgetSettingsEnabled(Context context)
    {
        return SettingsManager.Instance(context).GetBoolean(USER_WIDGET_SETTINGS_ENABLED);
    }

    public static void SaveWidgetSettingsEnabled(Context context, Boolean isWidgetSettingsEnabled)
    {
        SettingsManager.Instance(context).SavePreferences(USER_WIDGET_SETTINGS_ENABLED, isWidgetSettingsEnabled);
    }

    public static long GetActiveProjectId(Context context)
    {
        return SettingsManager.Instance(context).GetLong(PROJECT_ID);
    }

    public static void SaveActiveProjectId(Context context, long activeProjectId)
    {
        SettingsManager.Instance(context).SavePreferences(PROJECT_ID, activeProjectId);
    }

    public static boolean GetProjectChanged(Context context)
    {
        return SettingsManager.Instance(context).GetBoolean(PROJECT_CHANGED);
    }

    /**
     * Takes a primitive boolean, so unlike the Boolean savers it cannot receive null.
     */
    public static void SaveProjectChanged(Context context, boolean projectChanged)
    {
        SettingsManager.Instance(context).SavePreferences(PROJECT_CHANGED, projectChanged);
    }

    /**
     * Returns null when no address is stored, but the empty string on a read error.
     */
    public static String GetServerAddress(Context context)
    {
        return SettingsManager.Instance(context).GetString(SERVER_ADDRESS);
    }

    public static void SaveServerAddress(Context context, String serverAddress)
    {
        SettingsManager.Instance(context).SavePreferences(SERVER_ADDRESS, serverAddress);
    }

    /**
     * Returns false both when unset and on a read error.
     */
    public static boolean GetVibrateOnNotification(Context context)
    {
        return SettingsManager.Instance(context).GetBoolean(VIBRATE_ON_NOTIFICATION);
    }

    public static void SaveVibrateOnNotification(Context context, Boolean vibrateOnNotification)
    {
        SettingsManager.Instance(context).SavePreferences(VIBRATE_ON_NOTIFICATION, vibrateOnNotification);
    }

}
