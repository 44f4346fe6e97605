/*
 * Collects the old password and the new one twice, and checks them locally. When every check
 * passes, it shows a loading dialog and starts SaveUserAsync with the old and new passwords; while
 * any check fails, nothing is sent. Results arrive through local broadcasts, registered only
 * between onResume and onPause. A user-saved-events broadcast shows a confirmation toast and
 * closes the screen, and a cancel-loading-events broadcast dismisses the loading dialog.
 */
package com.lanvinix.smart.house;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import essentials.HelperClasses.CustomToast;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.SaveUserAsync;

public class ChangePasswordActivity extends AppCompatActivity {
    private TextInputEditText _lblOldPassword;
    private TextInputEditText _lblNewPassword;
    private TextInputEditText _lblNewPasswordRepeat;
    private TextView _txSave;
    private Loading _loading;
    /**
     * Self reference used as the Context inside the click listener, where this would name the
     * listener object.
     */
    private ChangePasswordActivity _instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.change_password);

        _instance = this;

        _lblOldPassword = (TextInputEditText)findViewById(R.id.lblOldPassword);
        _lblNewPassword = (TextInputEditText)findViewById(R.id.lblNewPassword);
        _lblNewPasswordRepeat = (TextInputEditText)findViewById(R.id.lblNewPasswordRepeat);

        _txSave = (TextView)findViewById(R.id.txSave);
        _txSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isvalidated;
                String oldPassword = _lblOldPassword.getText().toString();
                String newPassword = _lblNewPassword.getText().toString();
                String newPasswordRepeat = _lblNewPasswordRepeat.getText().toString();

                // Checks run in order and stop at the first failure, so each tap marks at most one
                // field with an error and moves focus to it. Whitespace-only input counts as empty
                // because of trim.
                if (oldPassword == null || oldPassword.trim().equals("")) {
                    _lblOldPassword.setError("Field is required!");
                    _lblOldPassword.requestFocus();
                    isvalidated = false;
                } else if (newPassword == null || newPassword.trim().equals("")) {
                    _lblNewPassword.setError("Field is required!");
                    _lblNewPassword.requestFocus();
                    isvalidated = false;
                } else if (newPasswordRepeat == null || newPasswordRepeat.trim().equals("")) {
                    _lblNewPasswordRepeat.setError("Field is required!");
                    _lblNewPasswordRepeat.requestFocus();
                    isvalidated = false;
                } else if (!newPassword.equals(newPasswordRepeat)) {
                    _lblNewPasswordRepeat.setError("New passwords do not match!");
                    _lblNewPasswordRepeat.requestFocus();
                    isvalidated = false;
                } else if (newPassword.equals(oldPassword)) {
                    _lblNewPassword.setError("Old passwords and new password are the same!");
                    _lblNewPassword.requestFocus();
                    isvalidated = false;
                } else {
                    isvalidated = true;
                }

                if(isvalidated) {
                    _loading = new Loading();
                    _loading.ShowLoading(_instance, "Changing password..");
                    // The first argument is passed as null, followed by the old and new passwords
                    // in that order.
                    new SaveUserAsync(_instance).execute(null, oldPassword, newPassword);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Both receivers exist only while resumed, so a save that finishes while the activity
            // is paused sends its broadcast to no receiver here.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _passwordChangedReceiver, new IntentFilter("user-saved-events"));

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_passwordChangedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        } catch (Exception ex) {

        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Any menu item, including Up, closes the screen without saving.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CancelLoading();
        }
    };

    /**
     * _loading stays null until a tap passes every check, so a cancel event arriving before that
     * does nothing.
     */
    private void CancelLoading(){
        try {
            if(_loading != null)
                _loading.CancelLoading();
        } catch (Exception ex){
        }
    }

    /**
     * Reacts to any user-saved-events broadcast without reading its extras, so it shows the
     * success toast and finishes whatever the intent carries.
     */
    private BroadcastReceiver _passwordChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CustomToast.MakeInfoToast(context,"Password changed successfully").show();
            finish();
        }
    };
}
