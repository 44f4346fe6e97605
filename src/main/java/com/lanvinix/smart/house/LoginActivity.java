/*
 * Login screen that decides at startup whether to skip straight to the main screen, and otherwise
 * collects an email and password for a login or a registration request. In onCreate it reads the
 * saved user id, email, stay-logged-in flag and server address, then sets the shared
 * HttpParams.SERVER_ADDRESS before any request is made. Requests run as LogInAsync or
 * SaveUserAsync tasks, and the activity reacts to the "login-events", "user-saved-events" and
 * "cancel-loading-events" local broadcasts only between onResume and onPause. The _loading and
 * _registerDialog fields are the state those broadcast receivers act on.
 */
package com.lanvinix.smart.house;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import essentials.HelperClasses.Global;
import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.HttpParams;
import essentials.HttpMethtods.LogInAsync;
import essentials.HttpMethtods.SaveUserAsync;
import essentials.SettingsSaver.SharedPreferenceProperties;

public class LoginActivity extends AppCompatActivity
{
    /**
     * Holds this activity so anonymous listeners, where "this" means the listener, can pass the
     * activity as a Context.
     */
    private LoginActivity _instance;
    private TextInputEditText _txID;
    private TextInputLayout _txIDLayout;
    private TextInputEditText _txPassword;
    private AppCompatCheckBox _chRemember;
    private TextView _btnAction;
    private TextView _lblNotRegistered;
    /**
     * Replaced by a new Loading on each valid submit, so CancelLoading only closes the most recent
     * one.
     */
    private Loading _loading;
    /**
     * Kept so the registration broadcast can close the dialog that started the request.
     */
    private AlertDialog _registerDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        _instance = this;
        try
        {
            _txID = (TextInputEditText) findViewById(R.id.txID);
            _txIDLayout = (TextInputLayout) findViewById(R.id.txIDLayout);
            _txPassword = (TextInputEditText) findViewById(R.id.txPassword);
            _chRemember = (AppCompatCheckBox) findViewById(R.id.chRemember);
            _btnAction = (TextView) findViewById(R.id.btnAction);
            _lblNotRegistered = (TextView) findViewById(R.id.lblNotRegistered);
            _txIDLayout.setHint("Email");
            long userId = SharedPreferenceProperties.GetUserId(_instance);
            String userEmail = SharedPreferenceProperties.GetUserEmail(_instance);
            boolean remember = SharedPreferenceProperties.GetStayLoggedIn(_instance);
            // The server address must be set here, before any request can be fired from the
            // buttons below.
            String serverAddress = SharedPreferenceProperties.GetServerAddress(_instance);
            // set server address
            if(serverAddress == null || serverAddress.equals("null") || serverAddress.equals(""))
                HttpParams.SERVER_ADDRESS = Global.DEFAULT_SERVER_ADDRESS;
            else
                HttpParams.SERVER_ADDRESS = serverAddress;
            // check if is logged in
            if(userId > 0)
            {
                if(remember)
                    StartMainActivity();
                else
                    Global.SaveUserDevice(_instance, userId, null, null, false);
            }
            // The string "null" is checked because a missing email can be stored as that text, and
            // it should not prefill the field.
            if(userEmail != null && !userEmail.equals("null"))
            {
                _txID.setText(userEmail);
            }
            _btnAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Input is trimmed first, so a password of only spaces counts as empty.
                    String id = _txID.getText().toString().trim();
                    String password = _txPassword.getText().toString().trim();
                    // All three checks run, so every failing field shows its error. Each check
                    // calls requestFocus in turn, so the last failing check ends up with focus.
                    boolean valid = true;
                    if(id.length() == 0)
                    {
                        _txID.setError("Please fill email");
                        _txID.requestFocus();
                        valid = false;
                    }
                    if(password.length() == 0)
                    {
                        _txPassword.setError("Please fill password");
                        _txPassword.requestFocus();
                        valid = false;
                    }
                    if(!Global.IsValidEmail(id))
                    {
                        _txID.setError("Please enter valid email!");
                        _txID.requestFocus();
                        valid = false;
                    }
                    if(valid)
                    {
                        // The Loading is shown before the task starts. It is closed only by a
                        // "cancel-loading-events" broadcast or by leaving the screen.
                        _loading = new Loading();
                        _loading.ShowLoading(_instance, "Logging in..");
                        new LogInAsync(_instance).execute(id, password);
                    }
                }
            });
            _lblNotRegistered.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowRegisterPopup();
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try
        {
            // Receivers are registered in onResume and removed in onPause, so a broadcast sent
            // while the activity is paused is not delivered to them.
            LocalBroadcastManager.getInstance(this).registerReceiver(_logInReceiver, new IntentFilter("login-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_registerReceiver, new IntentFilter("user-saved-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        }catch (Exception ex){}

    }

    @Override
    protected void onPause() {
        try {
            // Unregistering happens before super.onPause so no receiver callback touches the views
            // after the activity stops being visible.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_logInReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_registerReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        }
        catch (Exception ignored){}
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Settings is reachable from the login screen so the server address can be changed before
        // logging in. The change is read again only when onCreate next runs.
        if (id == R.id.action_settings)
        {
            startActivity(new Intent(_instance, AppSettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void StartMainActivity()
    {
        try
        {
            Intent mainIntent = new Intent(this, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing back on the
            // main screen does not return to the login screen.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainIntent);
        }
        catch (Exception ignored) {}
        finally {Global.SaveUserDevice(_instance, SharedPreferenceProperties.GetUserId(_instance), null, null, true);}
    }

    private void LoginOk()
    {
        try
        {
            // The checkbox value is saved only after a successful login broadcast. This is what
            // lets onCreate skip this screen on the next launch.
            SharedPreferenceProperties.SaveStayLoggedIn(_instance, _chRemember.isChecked());
            StartMainActivity();
        }
        catch (Exception ex)
        {
        }
    }

    private void ShowRegisterPopup()
    {
        try
        {
            // dialog
            LayoutInflater inflater = _instance.getLayoutInflater();
            // Reuses the credentials layout from the login screen. Its own checkbox and action
            // button are hidden because the dialog's buttons take their place.
            View dialogView = inflater.inflate(R.layout.layout_credentials, null);
            final TextInputEditText txID = (TextInputEditText) dialogView.findViewById(R.id.txID);
            final TextInputLayout txIDLayout = (TextInputLayout) dialogView.findViewById(R.id.txIDLayout);
            final TextInputEditText txPassword = (TextInputEditText) dialogView.findViewById(R.id.txPassword);
            AppCompatCheckBox chRemember = (AppCompatCheckBox) dialogView.findViewById(R.id.chRemember);
            TextView btnAction = (TextView) dialogView.findViewById(R.id.btnAction);
            txIDLayout.setHint("Email");
            chRemember.setVisibility(View.GONE);
            btnAction.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(_instance, R.style.AppCompatAlertDialogStyle);
            builder.setTitle("User registration");
            // The positive button gets a null listener here and a real one after show(). getButton
            // returns the button only once the dialog is shown. A listener set directly on the
            // button keeps the dialog open when validation fails.
            builder.setPositiveButton("Register", null);
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setView(dialogView);
            // Each call builds a new dialog and overwrites _registerDialog, so only the latest
            // dialog is closed by the registration broadcast.
            _registerDialog = builder.create();
            _registerDialog.setCancelable(true);
            _registerDialog.show();
            // button listener
            Button b = _registerDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = txID.getText().toString().trim();
                    String password = txPassword.getText().toString().trim();
                    boolean valid = true;
                    if(id.length() == 0)
                    {
                        txID.setError("Please enter email!");
                        txID.requestFocus();
                        valid = false;
                    }
                    if(password.length() == 0)
                    {
                        txPassword.setError("Please enter password!");
                        txPassword.requestFocus();
                        valid = false;
                    }
                    if(!Global.IsValidEmail(id))
                    {
                        txID.setError("Please enter valid email!");
                        txID.requestFocus();
                        valid = false;
                    }
                    if(valid)
                    {
                        _loading = new Loading();
                        _loading.ShowLoading(_instance, "Registering..");
                        // The second argument is passed as null. Registration reuses the same
                        // trimmed-input validation as login, except for the error texts.
                        new SaveUserAsync(_instance).execute(id, null, password);
                    }
                }
            });
        }
        catch (Exception ignored) {}
    }

    private void CancelLoading()
    {
        try
        {
            // A cancel broadcast can arrive before any submit, when _loading is still null.
            if(_loading != null)
                _loading.CancelLoading();
        }
        catch (Exception ignored){}
    }

    /**
     * Every "login-events" broadcast is handled as a successful login, because the intent's
     * contents are not read.
     */
    private BroadcastReceiver _logInReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            LoginOk();
        }
    };

    private BroadcastReceiver _registerReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The registered email, when the intent carries one, is copied into the login field so
            // the user only has to type the password.
            String email = intent.getStringExtra("email");
            if(email != null)
                _txID.setText(email);
            // The dialog is closed whether or not an email came back.
            if(_registerDialog != null)
                _registerDialog.cancel();
        }
    };

    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            CancelLoading();
        }
    };
}
