/*
 * Shows the tutorial start screen, where the user either starts the tutorial, which opens
 * TutorialActivity, or skips it, which stores firstrun as false in private shared preferences and
 * opens ScanActivity. Both handlers finish this activity, so Back does not return to it.
 */
package com.garlelor.earincontrolandroid.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garlelor.earincontrolandroid.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TutorialStartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_start);

        // underline
        Button title = (Button) findViewById(R.id.start_skip_button);
        // ORs in the underline flag so any paint flags already set stay set.
        title.setPaintFlags(title.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


    }

    @Override
    protected void attachBaseContext(Context newBase){
        // this is needed in order to change the font
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void start(View v){
        final Intent nextActivity = new Intent(this, TutorialActivity.class);
        startActivity(nextActivity);
        finish();
    }

    public void closeWindow(View v){
        SharedPreferences settings = getSharedPreferences("com.garlelor.earincontrolandroid", MODE_PRIVATE);
        // commit writes synchronously, so the flag is stored before ScanActivity starts.
        settings.edit().putBoolean("firstrun", false).commit();

        final Intent nextActivity = new Intent(this, ScanActivity.class);
        startActivity(nextActivity);
        finish();
    }
}
