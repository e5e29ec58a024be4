/*
 * Declares the queries and writes on the `vod` table that Room turns into a working DAO. The
 * methods come in three groups: lookups by id with type and section, a flag-based list, and
 * inserts that either replace or fail on a key conflict.
 */
package com.braralin.localDB;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface VodDAO {
    @Query("SELECT * FROM vod")
    List<VOD> getAll();




    @Query("SELECT * FROM vod where mylist = 1 ")
    List<VOD> selectALLinMyList();

    /**
     * Returns null when no row matches; since id is the key, at most one row can.
     */
    @Query("SELECT * FROM vod where id = :id AND type = :type AND section = :section")
    VOD select(long id, String type, String section);

    @Query("SELECT * FROM vod where id = :id AND type = :type")
    VOD select(long id, String type);

    /**
     * On a key conflict this throws instead of overwriting, and on success it returns the new row
     * ids.
     */
    @Insert(onConflict = OnConflictStrategy.FAIL)
    long[] insertFail(VOD... vod);

    /**
     * Replacing overwrites every column of an existing row with the same id, including its flags
     * and resume time.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(VOD... vod);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<VOD> vod);

    /**
     * Matches rows by id and returns how many changed; 0 means no row had that id.
     */
    @Update(onConflict = OnConflictStrategy.FAIL)
    int updateFail(VOD... vod);

    @Query("SELECT EXISTS(SELECT id FROM vod where id = :id AND type = :type AND section = :section)")
    boolean exists(long id, String type, String section);

    @Delete
    void delete(VOD vod);

    @Query("DELETE FROM vod")
    void clearAll();
}
