/*
 * Account settings screen with an up arrow. Its change-password button starts
 * ChangePasswordActivity, and any options-menu selection finishes the activity.
 */
package com.lanvinix.smart.house;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;

/**
 * Account screen. Its one button opens the password change screen; any menu item closes it.
 */
public class AccountSettingsActivity extends AppCompatActivity {
    /**
     * Kept so the anonymous click listener can pass the activity as the Intent's Context, because
     * inside that listener "this" refers to the listener itself.
     */
    private AccountSettingsActivity _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account_settings);

        _instance = this;
        DescriptiveButton btnChangePassword = (DescriptiveButton)findViewById(R.id.btnChangePassword);
        btnChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(_instance, ChangePasswordActivity.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Every item closes the screen, not only home, and the superclass result is still
        // returned.
        finish();
        return super.onOptionsItemSelected(item);
    }
}
