/*
 * Builds the screen from activity_settings and makes its toolbar the action bar, with the
 * toolbar's navigation arrow sending the user back just as the back key would.
 */
package com.jaldeza.wallpapers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * The settings screen. The app reads no setting, so it shows only its toolbar.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Called after setSupportActionBar, because getSupportActionBar only returns this toolbar
        // once it has been set.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
