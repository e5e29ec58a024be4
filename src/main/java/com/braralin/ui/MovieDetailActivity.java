package com.braralin.ui;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON: to be written
public class MovieDetailActivity extends AppCompatActivity {
}
