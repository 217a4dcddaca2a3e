package com.solvenor.photoediter.common;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the photo editor's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
