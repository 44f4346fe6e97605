/*
 * Stores and reads typed values in one private SharedPreferences file named by
 * SharedPreferenceProperties.MYPREFS, reached through a process-wide instance. Every save commits
 * synchronously and drops any exception. Every getter returns a default for a missing key and a
 * fixed fallback when an exception occurs.
 */
package essentials.SettingsSaver;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsManager
{
    private Context _context = null;
    private static SettingsManager _instance;

    /**
     * Creates the instance on the first call that has a non-null context, and returns it to every
     * later caller whatever context they pass. Before that, a null context returns null.
     */
    public static SettingsManager Instance(Context context)
    {
        if(_instance == null &&  context != null)
        {
            _instance = new SettingsManager(context);
        }
        return _instance;
    }

    public SettingsManager(Context context)
    {
        // The application's context, so the process-wide instance holds no activity.
        this._context = context.getApplicationContext();
        // The constructor also overwrites the shared instance, so creating one directly replaces
        // what Instance returns.
        _instance = this;
    }

    public void SavePreferences(String key, int value)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor Ed = sp.edit();
            Ed.putInt(key, value);
            // commit writes to disk before returning. Its success result is ignored, and a failure
            // is swallowed like any exception.
            Ed.commit();
        } catch(Exception e)
        {
            return;
        }
    }

    public void SavePreferences(String key, long value)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor Ed = sp.edit();
            Ed.putLong(key, value);
            Ed.commit();
        } catch(Exception e)
        {
            return;
        }
    }

    /**
     * A null Float fails with a NullPointerException when unboxed, which the catch absorbs, so
     * nothing is stored; the Boolean overload behaves the same way.
     */
    public void SavePreferences(String key, Float value)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor Ed = sp.edit();
            Ed.putFloat(key, value);
            Ed.commit();
        } catch(Exception e)
        {
            return;
        }
    }

    public void SavePreferences(String key, String value)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor Ed = sp.edit();
            Ed.putString(key, value);
            Ed.commit();
        } catch(Exception e)
        {
            return;
        }
    }

    public void SavePreferences(String key, Boolean value)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor Ed = sp.edit();
            Ed.putBoolean(key, value);
            Ed.commit();
        } catch(Exception e)
        {
            return;
        }
    }

    public Integer GetInt(String key)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            // A missing key gives 0 and a read error gives -1, for example a ClassCastException
            // when the key holds another type.
            return sp.getInt(key, 0);
        } catch(Exception e)
        {
            return -1;
        }
    }

    public long GetLong(String key)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            return sp.getLong(key, 0);
        } catch(Exception e)
        {
            return -1;
        }
    }

    public float GetFloat(String key)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            return sp.getFloat(key, 0);
        } catch(Exception e)
        {
            return -1;
        }
    }

    public String GetString(String key)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            // A missing key gives null, while a read error gives the empty string.
            return sp.getString(key, null);
        } catch(Exception e)
        {
            return "";
        }
    }

    public boolean GetBoolean(String key)
    {
        try
        {
            SharedPreferences sp = _context.getSharedPreferences(SharedPreferenceProperties.MYPREFS, Context.MODE_PRIVATE);
            // Returns false both for a missing key and for a read error, so the two cannot be told
            // apart.
            return sp.getBoolean(key, false);
        } catch(Exception e)
        {
            return false;
        }
    }
}
