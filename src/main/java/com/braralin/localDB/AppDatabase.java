package com.braralin.localDB;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The local tables: EPG, VOD resume/watched/My list, and the ads of each screen. Several screens
 * query it on the main thread.
 */
@Database(entities = {EPG.class, VOD.class, ADs.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase INSTANCE;

    /** The EPG DAO is the committed EpgDAO_Impl; Room generates the others. */
    public EpgDAO epgDao() {
        // Each call returns a new DAO object over this database.
        return new EpgDAO_Impl(this);
    }

    public abstract VodDAO vodDao();

    public abstract AdsDAO adsDao();

    public static synchronized AppDatabase getAppDatabase(Context context) {
        if (INSTANCE == null) {
            // The application context keeps the singleton from holding an activity. Room rejects
            // an entity change made without a new version and a migration.
            INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "braralin-database")
                    .allowMainThreadQueries()
                    .build();
        }
        return INSTANCE;
    }

    public static synchronized void destroyInstance() {
        // This only drops the reference; the next getAppDatabase builds a new instance.
        INSTANCE = null;
    }
}
