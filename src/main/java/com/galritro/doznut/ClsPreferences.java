/*
 * Thin helpers over Android SharedPreferences that write, remove or read one string per call in a
 * named private preferences file. Each method opens the file from the Context passed to it. Writes
 * go through apply, which updates memory at once and saves to disk in the background.
 */
package com.galritro.doznut;

import android.content.Context;
import android.content.SharedPreferences;

public class ClsPreferences {
    private Context referencesCon = null;

    public ClsPreferences(Context con) {
        if( referencesCon == null ) {
            referencesCon = con;
        }
    }

    public void setPreferences(Context con, String prefName, String key, String value) {
        SharedPreferences pref = con.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void delPreferences(Context con, String prefName, String key) {
        SharedPreferences pref = con.getSharedPreferences(prefName, con.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.apply();
    }

    public String getPreferences(Context con, String prefName, String key, String defVal) {
        SharedPreferences pref = con.getSharedPreferences(prefName, con.MODE_PRIVATE);
        // A missing key is first written with the default, so later contains checks find it; the
        // value returned is then that default.
        if(!pref.contains(key)) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, defVal);
            editor.apply();
        }
        return pref.getString(key, defVal);
    }
}
