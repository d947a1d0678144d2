/*
 * Keeps the package names of the apps the user has selected, one row per package in the
 * select_apps table of app.db. A single instance opens the database on first use through
 * AppDbHelper and keeps it open. add, remove, exists and getCount all use that handle directly, so
 * getInstance must have returned non-null first. add skips packages already stored and stamps new
 * rows with the current time.
 */
package com.calsatec.mute.apps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SelectAppDao {
    private Context context;
    private static SelectAppDao instance;
    private SQLiteDatabase database;

    private SelectAppDao(Context context) {
        this.context = context;
    }

    /**
     * Rebuilds when no instance exists or the previous one holds no database; on failure null is
     * returned and a later call retries. Synchronized so only one instance is created at a time.
     */
    public synchronized static SelectAppDao getInstance(Context context) {

        if (instance == null || instance.database == null) {
            instance = new SelectAppDao(context);
            if (!instance.openDatabase(context)) {
                instance = null;
            }
        }

        return instance;
    }

    private boolean openDatabase(Context context) {

        // Opens app.db at version 2, exactly as IgnoreAppDao does, so both DAOs read and write the
        // same file.
        SQLiteOpenHelper openHelper = new AppDbHelper(context, "app.db", null, 2);

        try {

            database = openHelper.getWritableDatabase();

            if (database == null) {
                database = openHelper.getWritableDatabase();
            }

        } catch (Exception e) {

            // Make sure the databases directory exists, then retry
            File dbdir = new File(this.context.getApplicationInfo().dataDir + "/databases");
            dbdir.mkdirs();

            // If this retry also throws, the exception leaves getInstance uncaught.
            database = openHelper.getWritableDatabase();
        }

        return (database != null);
    }

    public int getCount() {
        int rtn = 0;
        String sql = "SELECT * FROM select_apps";
        // Counts the stored packages by walking the whole result set; 0 when none are selected.
        Cursor c = database.rawQuery(sql, null);
        if (c != null) {
            rtn = c.getCount();
        }
        c.close();

        return rtn;
    }

    public void remove(String packageName) {
        String where = "service = ? ";
        String[] args = new String[]{packageName};
        // Matches the service column exactly; removing a package that is not stored changes
        // nothing.
        database.delete("select_apps", where, args);
    }

    public void add(String packageName, String appName) {

        // exists runs first, so adding one package twice leaves a single row.
        if (exists(packageName)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("service", packageName);
        values.put("message", appName);
        // Timestamp in epoch milliseconds taken at insertion.
        values.put("red_date", System.currentTimeMillis());
        database.insert("select_apps", null, values);
    }

    public boolean exists(String packageName) {

        String sql = "SELECT * FROM select_apps WHERE service = ?";
        // A null packageName becomes the text "null" through String.valueOf and matches only a row
        // stored with that text.
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(packageName)});
        int rtn = 0;

        if (c != null) {
            rtn = c.getCount();
        }
        c.close();

        return (rtn > 0);
    }

}
