package com.braralin;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class StarzPlayerActivity extends AppCompatActivity {
}
