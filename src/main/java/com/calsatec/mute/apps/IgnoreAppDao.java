/*
 * Stores the package names whose events the app ignores, in the ignore_event_apps table of app.db.
 * One lazily opened instance holds a writable database that every method uses directly, so
 * getInstance must have returned non-null first. add checks exists before inserting, so a package
 * is stored once when rows come only through add. remove deletes by package, and getCount counts
 * rows.
 */
package com.calsatec.mute.apps;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class IgnoreAppDao {
    private Context context;
    private static IgnoreAppDao instance;
    private SQLiteDatabase database;

    private IgnoreAppDao(Context context) {
        this.context = context;
    }

    /**
     * A new instance is built when none exists or its database is null. If opening fails, the
     * method returns null and the next call tries again. Synchronized so two threads cannot build
     * separate instances.
     */
    public synchronized static IgnoreAppDao getInstance(Context context) {

        if (instance == null || instance.database == null) {
            instance = new IgnoreAppDao(context);
            if (!instance.openDatabase(context)) {
                instance = null;
            }
        }

        return instance;
    }

    private boolean openDatabase(Context context) {

        // Same file name and version as SelectAppDao, so both share one database, and whichever
        // opens first triggers AppDbHelper's create or upgrade for both tables.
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

            // A second failure here is not caught and propagates out of getInstance.
            database = openHelper.getWritableDatabase();
        }

        return (database != null);
    }

    public int getCount() {
        int rtn = 0;
        String sql = "SELECT * FROM ignore_event_apps";
        Cursor c = database.rawQuery(sql, null);
        if (c != null) {
            // Counts every row of the full result set; an empty table gives 0.
            rtn = c.getCount();
        }
        c.close();

        return rtn;
    }


    public void remove(String packageName) {
        String where = "service = ? ";
        String[] args = new String[]{packageName};
        // Deletes every row whose service equals packageName; an absent package deletes nothing
        // and raises no error.
        database.delete("ignore_event_apps", where, args);
    }

    public void add(String packageName, String appName) {

        // Repeated adds of the same package stop here and insert no second row.
        if (exists(packageName)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("service", packageName);
        values.put("message", appName);
        // Insertion time in milliseconds since the epoch.
        values.put("red_date", System.currentTimeMillis());
        database.insert("ignore_event_apps", null, values);
    }

    public boolean exists(String packageName) {

        String sql = "SELECT * FROM ignore_event_apps WHERE service = ?";
        // String.valueOf turns a null packageName into the text "null", so the query runs and
        // matches only a row stored with that text.
        Cursor c = database.rawQuery(sql, new String[]{String.valueOf(packageName)});
        int rtn = 0;

        if (c != null) {
            rtn = c.getCount();
        }
        c.close();

        return (rtn > 0);
    }


}
