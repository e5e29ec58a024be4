/*
 * Callbacks GenresAdapter uses to report and load a clicked genre.
 */
package com.braralin.Adapters;

public interface GenresInterface {
    void prepareItems(int id, boolean reload, boolean resetAdapter);
    void setgenreID(int id);
}
