/*
 * Reads and writes the default shared preferences by string-resource id: each call turns the id
 * into its key text through the stored Context and then reads or writes that key. One shared
 * instance keeps a single Editor, and putBoolean commits synchronously, returning whether the
 * write reached storage.
 */
package com.calsatec.mute.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {
    private Context context;

    private static PrefsStore instance;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private PrefsStore(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = preferences.edit();
    }

    public synchronized static PrefsStore getInstance(Context context) {

        if (instance != null) {
            return instance;
        }

        // Only the first Context passed is kept; contexts given on later calls are ignored.
        instance = new PrefsStore(context);

        return instance;
    }

    public String getString(int resid, String defValue) {
        String key = context.getString(resid);
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(int resid) {
        return getBoolean(resid, false);
    }

    public boolean getBoolean(int resid, boolean defValue) {
        String key = context.getString(resid);
        return preferences.getBoolean(key, defValue);
    }

    public boolean putBoolean(int resid, boolean value) {
        String key = context.getString(resid);
        editor.putBoolean(key, value);
        // commit blocks the calling thread until the write finishes and returns false if it fails.
        return editor.commit();
    }


}
