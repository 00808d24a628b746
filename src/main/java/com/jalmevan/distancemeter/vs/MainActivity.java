/*
 * Inflates the home layout and gives each of its two buttons a click listener that starts another
 * activity with an explicit intent carrying no extras. The home screen does not finish, so it
 * stays beneath the screen it opens.
 */
package com.jalmevan.distancemeter.vs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Home screen: one button opens the measuring screen, the other the saved screenshots.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_measure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from this activity's context, so the new screen opens in the same task
                // above the home screen.
                startActivity(new Intent(MainActivity.this, DistanceCameraActivity.class));
            }
        });
        findViewById(R.id.btn_my_work).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, MyWorkActivity.class));
            }
        });
    }
}
