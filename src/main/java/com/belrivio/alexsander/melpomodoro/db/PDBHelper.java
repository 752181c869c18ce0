package com.belrivio.alexsander.melpomodoro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the pomodoro log. Each row is one finished work phase: its task name and its end time as
 * "yyyy-MM-dd HH:mm".
 */
public class PDBHelper extends SQLiteOpenHelper {

    public PDBHelper(Context context) {
        super(context, PomodoroStat.DB_NAME, null, PomodoroStat.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + PomodoroStat.TABLE + " ("
                + PomodoroStat.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + PomodoroStat.Columns.NAME + " TEXT, "
                + PomodoroStat.Columns.PMDATE + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists.
    }
}
