/*
 * Wraps the app's default shared preferences in typed put/get pairs for strings, booleans and
 * ints, and subclasses supply the keys. Each put opens its own editor and commits synchronously,
 * so the value is on disk before the call returns.
 */
package dalnevan;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BasePreferenceUtil {
    /**
     * Bound once in the constructor to the context's default preferences file, and every get and
     * put goes through it.
     */
    private SharedPreferences _sharedPreferences;

    protected BasePreferenceUtil(Context context) {
        _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    protected void put(String key, String value) {
        SharedPreferences.Editor e = _sharedPreferences.edit();
        e.putString(key, value);

        e.commit();
    }

    /**
     * Returns null when the key was never stored, because null is the default passed.
     */
    protected String get(String key) {
        return _sharedPreferences.getString(key, null);
    }

    protected void put(String key, boolean value) {
        SharedPreferences.Editor e = _sharedPreferences.edit();
        e.putBoolean(key, value);

        e.commit();
    }

    protected boolean get(String key, boolean defaultValue) {
        return _sharedPreferences.getBoolean(key, defaultValue);
    }

    protected void put(String key, int value) {
        SharedPreferences.Editor e = _sharedPreferences.edit();
        e.putInt(key, value);
        e.commit();
    }

    protected int get(String key, int defaultValue) {
        return _sharedPreferences.getInt(key, defaultValue);
    }
}
