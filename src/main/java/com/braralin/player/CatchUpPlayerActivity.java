package com.braralin.player;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class CatchUpPlayerActivity extends AppCompatActivity {
}
