package com.fenlenia.drinkphone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Saved settings. Values are kept in SharedPreferences, so they outlast a restart.
 */
public class SFun {
    private SharedPreferences preferences;

    public SFun(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Returns the saved value, or "" where none is saved.
     */
    public String getVar(String name) {
        return preferences.getString(name, "");
    }

    public void setVar(String name, String value) {
        preferences.edit().putString(name, value).apply();
    }
}
