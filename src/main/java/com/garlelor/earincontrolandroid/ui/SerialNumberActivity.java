package com.garlelor.earincontrolandroid.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelor.earincontrolandroid.Manager;
import com.garlelor.earincontrolandroid.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Change serial number activity class
 */
public class SerialNumberActivity extends FragmentActivity {

    private EditText txtSerialNumber;

    /**
     * Called when activity is created
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        //First check if Onboarding
        if ((getIntent() != null) &&
            (getIntent().getExtras() != null) &&
            (getIntent().getExtras().getBoolean("isOnboarding", false))) {

            // Onboarding gets its own layout with Done handling; missing extras or a false
            // isOnboarding flag fall through to the change layout.
            setContentView(R.layout.activity_serial_number);
            txtSerialNumber = (EditText)findViewById(R.id.txtSerialNumber);
            txtSerialNumber.setImeOptions(EditorInfo.IME_ACTION_DONE);
            txtSerialNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Handles the IME Done action or an action id equal to the Enter key code; any
                    // other action returns false and is left to the default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE || actionId == KeyEvent.KEYCODE_ENTER) {
                        saveNewSerialNumber();
                        handled = true;
                    }
                    return handled;
                }
            });

        } else {

            // Change mode pre-fills the serial number currently stored in the manager.
            setContentView(R.layout.activity_change_serial_number); //change number
            txtSerialNumber= (EditText)findViewById(R.id.txtSerialNumber);
            txtSerialNumber.setText(Manager.getSharedManager().getSerialNumber());
        }
    }

    /**
     * Wraps the context so custom fonts are applied
     * @param newBase context of the caller
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Called when user presses close button
     * @param v view object
     */
    public void closeWindow(View v) {
        this.finish();
    }

    /**
     * Validates and stores the entered serial number
     * @return true if saved successfully, false otherwise.
     */

    public boolean saveChangedSerialNumber() {

        boolean saved = false;
        String serialNumber = txtSerialNumber.getText().toString();

        // Validation happens in setSerialNumber; a false return shows a toast and the screen stays
        // open.
        if (!Manager.getSharedManager().setSerialNumber(serialNumber)) {
            Toast.makeText(this, "Invalid serial number", Toast.LENGTH_SHORT).show();
        } else {
            saved = true;
        }
        return saved;
    }

    public void saveNewSerialNumber() {
        // Onboarding moves on to MainActivity only after a successful save.
        if (saveChangedSerialNumber()) {
            //Open the main activity
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public void OnHelpClick(View v) {
        //Open serial number help activity
        Intent intent = new Intent(this, SerialNumberHelpActivity.class);
        startActivity(intent);
    }

    /**
     * Skipping opens MainActivity without storing any serial number.
     */
    public void OnSkipClick(View v) {
        //Skip onboarding
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    public void onOkClick(View v) {
        // Stays open on an invalid number so the user can correct it.
        if (saveChangedSerialNumber()) {
            finish();
        }
    }
}
