/*
 * Defines the SQLite schema for the app database: two tables with the same columns, one for
 * selected apps and one for apps whose events are ignored. Each row has an autoincrement id, a
 * package string, a display name and a millisecond timestamp. onCreate builds both tables on a
 * fresh install. onUpgrade adds only the second table, and only for databases created below
 * version 2.
 */
package com.calsatec.mute.apps;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calsatec.mute.util.LogUtil;

public class AppDbHelper extends SQLiteOpenHelper {

    public AppDbHelper(
            Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE select_apps(" +
                " _id INTEGER primary key autoincrement, " +
                "service TEXT ," +
                "message TEXT ," +
                "red_date LONG " +
                ");");

        db.execSQL("CREATE TABLE ignore_event_apps(" +
                " _id INTEGER primary key autoincrement, " +
                "service TEXT ," +
                "message TEXT ," +
                "red_date LONG " +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A version 1 database already has select_apps, so only ignore_event_apps is created here;
        // a version 2 database skips this branch and keeps its rows.
        if (oldVersion < 2) {
            Log.i("autoset", "db upgrade 1.3.7");
            LogUtil.logDebug("onUpgrade 2");
            db.execSQL("CREATE TABLE ignore_event_apps(" +
                    " _id INTEGER primary key autoincrement, " +
                    "service TEXT ," +
                    "message TEXT ," +
                    "red_date LONG " +
                    ");");
        }

    }
}
