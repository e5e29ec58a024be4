package com.braralin;

import com.braralin.player.VodPlayerActivity;

/**
 * The player of Starz episodes (EpisodesAdapter starts it for "starzepisode"): the VOD player, with
 * the same extras.
 */
public class StarzPlayerActivity extends VodPlayerActivity {
}
