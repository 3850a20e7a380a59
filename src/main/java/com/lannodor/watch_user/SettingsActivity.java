/*
 * Settings screen with buttons that open the alert screen or sign the user out; signing out clears
 * the saved token and brings back MainActivity.
 */
package com.lannodor.watch_user;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class SettingsActivity extends AppCompatActivity {
    private MySharedPreferences mSp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Button alertButton = findViewById(R.id.alert_button);
        alertButton.setOnClickListener(v -> openAlertActivity());

        Button profileButton = findViewById(R.id.profile_button);
        profileButton.setOnClickListener(v -> openProfileActivity());

        Button aboutButton = findViewById(R.id.about_button);
        // The button with the about_button id triggers sign-out.
        aboutButton.setOnClickListener(v -> SignOut());

        mSp = new MySharedPreferences(this);
        // Keeps the display awake while this activity's window is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void openAlertActivity() {
        Intent intent = new Intent(this, AlertActivity.class);
        startActivity(intent);
    }

    private void openProfileActivity() {
    }

    private void openNotificationsActivity() {
    }

    private void openSoundSettingsActivity() {
    }

    private void SignOut() {
        // Clears the token that the refresh worker reads, so later refresh runs find no stored
        // token.
        mSp.putStringIntoSharedPrefernces("token", null);
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing this activity keeps Back from returning to settings after sign-out.
        finish();
    }
}
