package com.lanrorex.firewall.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.lanrorex.firewall.database.applog.AppLogDao;
import com.lanrorex.firewall.database.filterlist.FilterDao;
import com.lanrorex.firewall.database.resourcerecord.ResourceRecordDao;

import needle.BackgroundThreadExecutor;
import needle.Needle;

/**
 * The app's Room database with the tables AppLog, AppLogConnection, FilterList and ResourceRecord.
 * Its implementation is DatabaseChooser_Impl, which Room finds by name. Queries may run on the
 * main thread, since the Logs screen reads counts and deletes rows from its UI callbacks.
 */
public abstract class DatabaseChooser extends RoomDatabase {
    private static final String DATABASE_NAME = "firewall_database";
    private static volatile DatabaseChooser INSTANCE = null;

    // Each executor runs one task at a time, in the order given, on its own thread. Work on one of
    // them never waits for work on the other.
    private final BackgroundThreadExecutor generalExecutor = Needle.onBackgroundThread().withTaskType("database_general").serially();
    private final BackgroundThreadExecutor logExecutor = Needle.onBackgroundThread().withTaskType("database_log").serially();

    public abstract AppLogDao appLogDao();

    public abstract FilterDao filterDao();

    public abstract ResourceRecordDao resourceRecordDao();

    /**
     * Double-checked locking on a volatile field, so only one instance is ever built. It is built
     * on the application context.
     */
    public static DatabaseChooser getDatabase(Context context) {
        if (DatabaseChooser.INSTANCE == null) {
            synchronized (DatabaseChooser.class) {
                if (DatabaseChooser.INSTANCE == null)
                    DatabaseChooser.INSTANCE = Room.databaseBuilder(context.getApplicationContext(), DatabaseChooser.class, DATABASE_NAME)
                            .allowMainThreadQueries()
                            .build();
            }
        }

        return DatabaseChooser.INSTANCE;
    }

    /**
     * The general executor: clean-ups, resource records and filter-list rows.
     */
    public BackgroundThreadExecutor getGeneralExecutor() {
        return generalExecutor;
    }

    /**
     * The log executor: app logs and loading the filter lists. Being serial, a packet's log is
     * looked up and written before the next packet's lookup starts, so a second packet to the same
     * destination finds the first one's row.
     */
    public BackgroundThreadExecutor getLogExecutor() {
        return logExecutor;
    }
}
