package com.braralin.Adapters;

public interface GenresInterface {
    void prepareItems(int Id, boolean clearOL, boolean b);
    void setgenreID(int id);
}
