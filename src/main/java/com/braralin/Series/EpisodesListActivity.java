package com.braralin.Series;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class EpisodesListActivity extends AppCompatActivity {
}
