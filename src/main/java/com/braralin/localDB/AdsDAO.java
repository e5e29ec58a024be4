/*
 * Room access to the ads table, keyed by slot id: inserting an ad for a slot already held replaces
 * the old row.
 */
package com.braralin.localDB;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AdsDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(ADs... ads);

    @Query("DELETE FROM ads")
    void clearAll();

    /** Null when the slot has no ad. */
    @Query("SELECT * FROM ads where id = :id")
    ADs findByID(int id);
}
