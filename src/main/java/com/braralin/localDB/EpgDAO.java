/*
 * Room data access for the epg table that updateEPG wipes and refills: bulk inserts that overwrite
 * conflicting rows, a count, a full listing, a single-row delete, and per-channel now/next
 * lookups.
 */
package com.braralin.localDB;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface EpgDAO {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(EPG... epgs);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<EPG> epgs);

    @Query("DELETE FROM epg")
    void clearAll();

    @Query("SELECT COUNT(*) from epg")
    int countEPGs();

    @Query("SELECT * FROM epg where epgChannelID = :channelid AND epgEnd > :timestamp AND epgStart < :timestamp ORDER BY epgEnd ASC LIMIT 1")
    EPG findNowByChannel(int channelid, long timestamp);

    /**
     * Next programme: the earliest-ending row starting strictly after timestamp and before
     * timestamp+43400, in timestamp's units.
     */
    @Query("SELECT * FROM epg where epgChannelID = :channelid AND epgStart > :timestamp AND epgStart < :timestamp+43400 ORDER BY epgEnd ASC LIMIT 1")
    EPG findNextByChannel(int channelid, long timestamp);

    @Query("SELECT * FROM epg")
    List<EPG> getAll();

    @Delete
    void delete(EPG epg);
}
