/*
 * Constants that name the statistics database, its version, its table and its columns, shared by
 * the code that queries pomodoro records.
 */
package com.belrivio.alexsander.melpomodoro.db;

public class PomodoroStat {
    public final static String DB_NAME = "com.example.devuser.myapplication.pomodorostat1";
    public final static int DB_VERSION = 1;
    public final static String TABLE = "pomodorostat";

    /**
     * Column names of the pomodoro table; _ID is selected wherever a cursor adapter needs a row
     * id.
     */
    public class Columns {
        public final static String NAME = "name";
        public final static String _ID = "_id";
        public final static String PMDATE = "pm_date";
    }
}
