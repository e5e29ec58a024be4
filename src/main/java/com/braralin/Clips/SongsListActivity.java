package com.braralin.Clips;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class SongsListActivity extends AppCompatActivity {
}
