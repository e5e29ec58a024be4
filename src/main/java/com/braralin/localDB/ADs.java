package com.braralin.localDB;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * One ad from the server: its slot (1-4 player corners, 5 under the menu, 6 inside the channel
 * list, 7 above the info bar, 8 catch-up menu, 9 VOD menu, 10-13 VOD player corners, 14 splash,
 * 15 player watermark) and the URL of its image.
 */
@Entity(tableName = "ads")
public class ADs {

    /**
     * The id is the slot number, so each slot holds at most one ad, and a later ad for the same
     * slot replaces the row.
     */
    @PrimaryKey
    @SerializedName("id")
    @ColumnInfo(name = "id")
    private int id;

    @SerializedName("image")
    @ColumnInfo(name = "image")
    private String image;

    public ADs(int id, String image) {
        this.id = id;
        this.image = image;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }
}
