/*
 * Room entity for the `vod` table, holding one catalogue item per row. Each row carries a type,
 * section, title, thumbnail, resume position, and watched and my-list flags. The key is the id
 * alone, so two items with the same id but a different type or section occupy the same row.
 */
package com.braralin.localDB;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "vod")
public class VOD {


    @PrimaryKey
    @ColumnInfo(name = "id")
    private long id;


    @ColumnInfo(name = "type")
    private String type;

    @ColumnInfo(name = "section")
    private String section;

    @ColumnInfo(name = "title")
    private String title;

    @ColumnInfo(name = "thumbnail")
    private String thumbnail;

    @ColumnInfo(name = "resumeTime")
    private long resumeTime;

    /**
     * Room stores booleans as 0 or 1, which is what the `mylist = 1` query in VodDAO relies on.
     */
    @ColumnInfo(name = "watched")
    private  boolean watched;

    @ColumnInfo(name = "mylist")
    private  boolean mylist;


    /**
     * Each parameter name matches a field, which lets Room build instances through this
     * constructor when reading rows.
     */
    public VOD(long id, String type,String section,String title,String thumbnail, long resumeTime, boolean watched,boolean mylist) {
        this.id = id;
        this.type = type;
        this.section = section;
        this.title = title;
        this.thumbnail = thumbnail;
        this.resumeTime = resumeTime;
        this.watched = watched;
        this.mylist = mylist;
    }


    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public long getResumeTime() {
        return resumeTime;
    }

    public String getSection() {
        return section;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getTitle() {
        return title;
    }

    public boolean isWatched() {
        return watched;
    }

    public boolean isMylist() {
        return mylist;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMylist(boolean mylist) {
        this.mylist = mylist;
    }

    public void setResumeTime(long resumeTime) {
        this.resumeTime = resumeTime;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWatched(boolean watched) {
        this.watched = watched;
    }


    /**
     * Produces a compact form leaving out title, section, thumbnail and mylist. For example, id 5,
     * type "movie", watched true and resumeTime 120 give "I5/Tmovie/wtrue/R120;".
     */
    @Override
    public String toString(){
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("I");
        stringBuilder.append(id);
        stringBuilder.append("/");
        stringBuilder.append("T");
        stringBuilder.append(type);
        stringBuilder.append("/");
        stringBuilder.append("w");
        stringBuilder.append(watched);
        stringBuilder.append("/");
        stringBuilder.append("R");
        stringBuilder.append(resumeTime);
        stringBuilder.append(";");
        return stringBuilder.toString();
    }
}
