/*
 * Lets the user edit the server address. The field starts from the stored address, or from
 * HttpParams.SERVER_ADDRESS when none is stored. Save shows a loading dialog and starts
 * CheckConnectivityAsync with the typed text. While resumed, the activity listens for local
 * broadcasts: a connectivity result either stores the address and closes the screen or shows an
 * offline alert, and a cancel-loading event dismisses the dialog.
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

import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.CheckConnectivityAsync;
import essentials.HttpMethtods.HttpParams;
import essentials.Network.Connectivity;
import essentials.SettingsSaver.SharedPreferenceProperties;

public class AppSettingsActivity extends AppCompatActivity {
	/**
	 * Self reference used as the Context inside the anonymous listener and receivers, where this
	 * would name the inner object instead.
	 */
	private AppSettingsActivity _instance;
	private TextInputEditText _txServer;
    private TextView _txSave;
    /**
     * Created afresh on each Save tap and null until the first one, which is why CancelLoading
     * null-checks it.
     */
    private Loading _loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.app_settings);

        _instance = this;
        _txServer = (TextInputEditText)findViewById(R.id.txServer);
        _txSave = (TextView)findViewById(R.id.txSave);

        // A stored value of null, the literal text "null" or an empty string counts as unset, so
        // the field falls back to the current HttpParams.SERVER_ADDRESS.
        String address = SharedPreferenceProperties.GetServerAddress(_instance);
        if(address == null || address.equals("null") || address.equals(""))
            _txServer.setText(HttpParams.SERVER_ADDRESS);
        else
            _txServer.setText(address);

        _txSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String address = _txServer.getText().toString();
                if(address != null) {
                    _loading = new Loading();
                    _loading.ShowLoading(_instance,"Please wait..");
                    // The address is not stored here; storing happens only in
                    // _connectivityReceiver, once a connectivity-events broadcast reports success.
                    new CheckConnectivityAsync(_instance).execute(address);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Any menu item, including the Up arrow enabled in onCreate, closes the screen without
        // saving.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isServiceAvailable = intent.getBooleanExtra("IsServiceAvailable",false);
            boolean isGlobalAvailable = intent.getBooleanExtra("IsGlobalAvailable",false);
            String address = intent.getStringExtra("Address");

            // All three conditions must hold to accept the address. For example, IsGlobalAvailable
            // true with IsServiceAvailable false, or either extra missing and so read as false,
            // takes the alert branch and keeps the old setting.
            if(isGlobalAvailable && isServiceAvailable && address != null) {
                SharedPreferenceProperties.SaveServerAddress(_instance, address);
                // Assigning the static field lets code that reads HttpParams.SERVER_ADDRESS see
                // the new address without reading preferences again.
                HttpParams.SERVER_ADDRESS = address;
                finish();
            } else{
                Connectivity connectivity = new Connectivity();
                connectivity.SetGlobalAvailable(isGlobalAvailable);
                connectivity.SetServiceAvailable(isServiceAvailable);
                connectivity.OfflineAlert(_instance);
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Receivers are registered only while the activity is resumed and removed in onPause,
            // so broadcasts sent while it is paused or stopped are not delivered here.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _connectivityReceiver, new IntentFilter("connectivity-events"));

            LocalBroadcastManager.getInstance(this).registerReceiver(
                    _cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));
        } catch (Exception ex) {

        }
    }

    @Override
    protected void onPause() {
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_connectivityReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        } catch (Exception ex) {

        }
        super.onPause();
    }

    private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CancelLoading();
        }
    };

    /**
     * Can be called before any Save tap because _loading is null-checked; exceptions from
     * dismissing the dialog are swallowed.
     */
    private void CancelLoading(){
        try {
            if(_loading != null)
                _loading.CancelLoading();
        } catch (Exception ex){
        }
    }
}
