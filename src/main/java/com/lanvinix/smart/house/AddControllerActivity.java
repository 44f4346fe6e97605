/*
 * Walks the user through adding a controller in four stages: Search, Connect, Send and Initialize.
 * Each stage has a Run method that sets _runningStageNumber, updates the four stage labels and the
 * spinner, and starts background work. It also arms a timeout through StartNextPageDelay. The
 * matching Completed method is called either by a broadcast receiver that checks the stage number,
 * or by the timeout runnable. It rebinds the single action button to retry the stage or to start
 * the next one. Stage three fills _editingController, and stage four drives a chain of save, scan
 * and load tasks through local broadcasts.
 */
package com.lanvinix.smart.house;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.ybq.android.spinkit.SpinKitView;

import essentials.DB.DBRows.ControllerRow;
import essentials.HelperClasses.WifiHelper;
import essentials.HttpMethtods.CheckConnectivityAsync;
import essentials.HttpMethtods.HttpParams;
import essentials.HttpMethtods.LoadControllerAsync;
import essentials.HttpMethtods.SaveControllerAsync;
import essentials.HttpMethtods.ScanControllerAsync;
import essentials.HttpMethtods.SendWifiCredentialsToControllerAsync;
import essentials.Network.NetworkManager;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

@SuppressLint({"SetTextI18n", "HardwareIds", "InlinedApi"})
public class AddControllerActivity extends AppCompatActivity
{
    // Holds this activity so the anonymous listeners, receivers and runnables can pass it as a
    // Context without qualifying this.
    private AddControllerActivity _instance;
    private WifiManager _wifiManager;
    private int _completedStageColor;
    private int _notCompletedStageColor;
    private LinearLayout _credentialsView;
    private TextView _lblCurrentProgress;
    private TextView _lblSearch;
    private TextView _lblConnect;
    private TextView _lblSend;
    private TextView _lblInitialize;
    private SpinKitView _spinKit;
    private Button _btnNextAction;
    private TextInputEditText _txPassword;
    private TextInputEditText _txID;
    private TextInputLayout _txIDLayout;
    // Zero until the user first clicks Search. Every receiver compares it with its own stage, so a
    // late broadcast from an earlier or later stage is ignored.
    private int _runningStageNumber = 0;//1 => search, 2=> connect, 3=>send, 4=> initialize
    // Comes from the starting intent and is 0 when the extra is absent. It is only passed on to
    // ScanControllerAsync in stage four.
    private long _tabId;
    // Built up across stages. Stage three sets the project id and serial, the controller-type
    // broadcast sets the type name, and stage four saves this object.
    private ControllerRow _editingController = new ControllerRow();
    private static final int REQUEST_ACCESS_COARSE_LOCATION = 1000;//Location permission request
    // Set from a permission check or a request result. It decides whether the action button is
    // enabled after the permission flow.
    private boolean _isAccessCoarseLocationGranted = false;

    // Binds views, hides the credential panel's remember box and its own button, and turns Wi-Fi
    // on if needed. It records the current network name and shows stage one. The permission
    // request comes last, after StageFirst has disabled the button, so a permission already
    // granted can enable it again.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_add);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.add_controller);

        _instance = this;
        Intent intent = getIntent();
        _tabId = intent.getLongExtra("tabId", 0);

        _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _notCompletedStageColor = ContextCompat.getColor(_instance, R.color.colorPrimary_50);
        _completedStageColor = ContextCompat.getColor(_instance, R.color.colorPrimary_600);

        _credentialsView = (LinearLayout) findViewById(R.id.linearCredentials);
        _spinKit = (SpinKitView) findViewById(R.id.spinKit);
        _lblCurrentProgress = (TextView) findViewById(R.id.lblCurrentProgress);
        _lblSearch = (TextView) findViewById(R.id.lblSearch);
        _lblConnect = (TextView) findViewById(R.id.lblConnect);
        _lblSend = (TextView) findViewById(R.id.lblSend);
        _lblInitialize = (TextView) findViewById(R.id.lblInitialize);
        _btnNextAction = (Button) findViewById(R.id.btnNextAction);

        AppCompatCheckBox chRememberMe = (AppCompatCheckBox) _credentialsView.findViewById(R.id.chRemember);
        _txID = (TextInputEditText) _credentialsView.findViewById(R.id.txID);
        _txIDLayout = (TextInputLayout) _credentialsView.findViewById(R.id.txIDLayout);
        _txPassword = (TextInputEditText) _credentialsView.findViewById(R.id.txPassword);
        TextView btnAction = (TextView) _credentialsView.findViewById(R.id.btnAction);

        // The panel's ID field is used here for the name of the home network that the controller
        // should join.
        _txIDLayout.setHint("SSID");
        chRememberMe.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);

        // Asks NetworkManager to enable Wi-Fi when it is off. StageFirstRun later refuses to start
        // while Wi-Fi is still not enabled.
        if (_wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
        {
            NetworkManager.EnableWifi(_instance);
        }

        // The network the phone is on before the wizard switches it. StageSecondCompleted later
        // uses it to prefill the SSID field.
        String currentSSID = WifiHelper.Instance(_instance, _wifiManager).GetCurrentWifiSSID();
        if(currentSSID != null)
        {
            // Drops the first and last character, which strips the surrounding quotes. For
            // example, "Home" becomes Home. If no SSID is reported, _ssidOld stays empty.
            _ssidOld = currentSSID.substring(1, currentSSID.length() - 1);
        }

        StageFirst();
        askForPermission(Manifest.permission.ACCESS_COARSE_LOCATION, REQUEST_ACCESS_COARSE_LOCATION);
    }


    // Any menu item, including the Up arrow enabled above, closes the wizard.
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return super.onOptionsItemSelected(item);
    }

    // Registered as a global receiver for scan results. Only while stage one runs does it cancel
    // the timeout and check whether the fixed controller SSID appears in the results.
    private BroadcastReceiver _wifiScanResultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_runningStageNumber == 1)
            {
                _timerNextPageDelay.cancel();
                // Checks the scan results for _ssid, and the result decides whether stage one
                // succeeded.
                boolean isSuccessful = WifiHelper.Instance(_instance, _wifiManager).SearchInScanResult(_ssid);
                StageFirstCompleted(isSuccessful);
            }
        }
    };

    // Listens on the app's local network-change-events. In stage two it treats any change as the
    // end of the connect attempt and compares the current SSID with the controller's.
    private BroadcastReceiver _networkChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_runningStageNumber == 2)
            {
                _timerNextPageDelay.cancel();
                String currentSsid = WifiHelper.Instance(_instance, _wifiManager).GetCurrentWifiSSID();

                // A null SSID, or one that differs once quotes are stripped, counts as a failed
                // connect. The user can then retry Connect.
                if (currentSsid != null && currentSsid.substring(1, currentSsid.length() - 1).equals(_ssid))
                {
                    StageSecondCompleted(true);
                }
                else
                {
                    StageSecondCompleted(false);
                }
            }
        }
    };

    // Answers the credential send in stage three. Its ControllerType extra marks success, and at
    // that point the phone is not yet back on a network with internet access.
    private BroadcastReceiver _controllerTypeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_runningStageNumber == 3)
            {
                _timerNextPageDelay.cancel();
                String controllerType = intent.getStringExtra("ControllerType");
                // Success needs a non-null, non-empty type. It is passed on with
                // isServiceAvailable false, so StageThirdCompleted starts connectivity polling.
                if (controllerType != null && !controllerType.equals(""))
                {
                    _editingController.SetTypeName(controllerType);
                    StageThirdCompleted(true, false);
                }
                else
                {
                    StageThirdCompleted(false, false);
                }
            }
        }
    };

    // Answers each CheckConnectivityAsync poll in stage three. A missing IsServiceAvailable extra
    // is read as false, which keeps the polling going.
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_runningStageNumber == 3)
            {
                _timerNextPageDelay.cancel();
                // The send itself already succeeded, so only the service flag varies. True enables
                // the Initialize button, and false schedules another check 3 s later.
                boolean isServiceAvailable = intent.getBooleanExtra("IsServiceAvailable", false);
                StageThirdCompleted(true, isServiceAvailable);
            }
        }
    };

    // First link of the stage-four chain: once the controller is saved, a scan for it starts,
    // keyed by the serial set in stage three.
    private BroadcastReceiver _controllerSavedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_runningStageNumber == 4)
            {
                // The timer is left running, so the 30 s timeout from StageFourthRun covers the
                // save, scan and load together.
                ScanControllerAsync scanControllerAsync = new ScanControllerAsync(_instance, _tabId);
                scanControllerAsync.execute(_editingController.GetSn());
            }
        }
    };

    // Second link: after the scan, the controller is loaded by the same serial.
    private BroadcastReceiver _controllerScannedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_runningStageNumber == 4)
            {
                LoadControllerAsync loadControllerAsync = new LoadControllerAsync(_instance);
                loadControllerAsync.execute(_editingController.GetSn());
            }
        }
    };

    // Last link: only here is the stage-four timeout cancelled and success shown, along with the
    // text from the controlsCreated extra.
    private BroadcastReceiver _controllerLoadedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (_runningStageNumber == 4)
            {
                _timerNextPageDelay.cancel();
                String message = intent.getStringExtra("controlsCreated");
                StageFourthCompleted(true, message);
                // Records in shared preferences that the project changed.
                SharedPreferenceProperties.SaveProjectChanged(context, true);
            }
        }
    };

    // Registers the six local receivers by action name, plus the global scan-results receiver. Any
    // exception during registration is swallowed, and super.onResume runs afterwards.
    @Override
    protected void onResume()
    {
        try
        {
            LocalBroadcastManager.getInstance(this).registerReceiver(_networkChangeReceiver, new IntentFilter("network-change-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_controllerTypeReceiver, new IntentFilter("controller-type-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_connectivityReceiver, new IntentFilter("connectivity-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_controllerSavedReceiver, new IntentFilter("controller-saved-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_controllerScannedReceiver, new IntentFilter("controller-scanned-events"));
            LocalBroadcastManager.getInstance(this).registerReceiver(_controllerLoadedReceiver, new IntentFilter("controller-loaded-events"));

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(_wifiScanResultReceiver, filter);
            // Any timeout still pending is dropped on resume. A stage that was running when the
            // activity was paused then waits only for its broadcast, but after a successful send
            // the connectivity polling starts again, as its answers were lost while paused.
            _timerNextPageDelay.cancel();
            if (_runningStageNumber == 3 && _btnNextAction.getText().toString().equals("Initialize"))
                StartNextPageDelay(3000);
        }
        catch (Exception ex)
        {
        }
        super.onResume();
    }

    // Unregisters everything registered in onResume. Broadcasts sent while the activity is paused
    // are lost, which the resume logic allows for. The pending timeout is not cancelled here.
    @Override
    protected void onPause()
    {
        try
        {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_networkChangeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_controllerTypeReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_connectivityReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_controllerSavedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_controllerScannedReceiver);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(_controllerLoadedReceiver);
            unregisterReceiver(_wifiScanResultReceiver);
        }
        catch (Exception ex)
        {
        }
        super.onPause();
    }

    // Returns RESULT_OK with an empty intent whatever stage was reached.
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    // Handles only the location request from askForPermission. The button ends up enabled exactly
    // when the permission is held.
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Empty arrays arrive when the request was interrupted. The button then keeps its current
        // state.
        if (permissions.length == 0 || grantResults.length == 0)
            return;

        if (requestCode == REQUEST_ACCESS_COARSE_LOCATION)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                _isAccessCoarseLocationGranted = true;
            }
            else
            {
                // Refusing location closes the wizard, since stage one's Wi-Fi scan depends on it.
                finish();
            }
        }
        // For another request code the flag is unchanged, so the button reflects the last known
        // grant.
        _btnNextAction.setEnabled(_isAccessCoarseLocationGranted);
    }

    // Resets all four labels to the not-completed colour and shows the Search button. Each stage
    // method expects every label background to be a GradientDrawable.
    private void StageFirst()
    {
        try
        {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            String lblText = "Click Search button to start searching..";
            // When the SDK is above 21 and both GPS and network location are off, a hint about
            // location services is added before the usual prompt.
            if (Build.VERSION.SDK_INT > 21 && !gps_enabled && !network_enabled)
            {
                lblText = "On android versions Marshmallow and above wifi scan needs location services to be turned on.\n" +
                        "Click Search button to start searching..";
            }

            _spinKit.setVisibility(View.GONE);
            _credentialsView.setVisibility(View.GONE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_notCompletedStageColor);

            _lblCurrentProgress.setText(lblText);

            _btnNextAction.setText("Search");
            _btnNextAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    StageFirstRun();
                }
            });
            // The button starts disabled. Only a granted location permission, from
            // askForPermission or onRequestPermissionsResult, enables it.
            _btnNextAction.setEnabled(false);
        }
        catch (Exception ex)
        {
        }
    }

    // Starts a Wi-Fi scan and waits for either the scan-results broadcast or a 15 s fallback. Both
    // paths end in StageFirstCompleted.
    private void StageFirstRun()
    {
        try
        {
            // With Wi-Fi still off the click does nothing, and the UI stays on the previous
            // prompt.
            if (_wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
                return;

            // Set before the scan starts, so the scan receiver accepts the results that follow.
            _runningStageNumber = 1;
            _spinKit.setVisibility(View.VISIBLE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_notCompletedStageColor);

            _lblCurrentProgress.setText("Searching..");
            _btnNextAction.setEnabled(false);

            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            registerReceiver(_wifiScanResultReceiver, filter);
            // Results come back asynchronously through SCAN_RESULTS_AVAILABLE_ACTION, which
            // _wifiScanResultReceiver handles.
            _wifiManager.startScan();

            // Fallback in case no scan-results broadcast arrives, as when the scan is refused:
            // after 15 s the last scan results are checked directly.
            _updateRunnableNextPageDelay = new Runnable()
            {
                public void run()
                {
                    StageFirstCompleted(WifiHelper.Instance(_instance, _wifiManager).SearchInScanResult(_ssid));
                }
            };
            StartNextPageDelay(15000);
        }
        catch (Exception ex)
        {
        }
    }

    // Shows the search outcome. On success the button moves on to Connect, and on failure it
    // repeats the search.
    private void StageFirstCompleted(final boolean isSuccessful)
    {
        try
        {
            String lblCurrentProgressText = isSuccessful ? "Searching successful. Click Connect button to connect to the controller.." :
                    "Cannot find controller's wifi. Please try again!";
            String lblNextActionText = isSuccessful ? "Connect" : "Search";
            int lblSearchColor = isSuccessful ? _completedStageColor : _notCompletedStageColor;

            _spinKit.setVisibility(View.GONE);
            ((GradientDrawable) _lblSearch.getBackground()).setColor(lblSearchColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_notCompletedStageColor);

            _lblCurrentProgress.setText(lblCurrentProgressText);
            _btnNextAction.setText(lblNextActionText);
            _btnNextAction.setEnabled(true);
            // The listener captures isSuccessful, so each click acts on the outcome shown at that
            // moment.
            _btnNextAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (isSuccessful)
                    {
                        StageSecondRun();
                    }
                    else
                    {
                        StageFirstRun();
                    }
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    // Joins the controller's access point using the fixed credentials. Either a network-change
    // broadcast or a 15 s check of the current SSID decides the result.
    private void StageSecondRun()
    {
        try
        {
            _runningStageNumber = 2;
            _spinKit.setVisibility(View.VISIBLE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_notCompletedStageColor);

            _lblCurrentProgress.setText("Connecting..");
            _btnNextAction.setEnabled(false);

            // The outcome is reported later through network-change-events or the timeout below,
            // not by this call's return.
            WifiHelper.Instance(_instance, _wifiManager).ConnectToAP(_ssid, _password);

            // The fallback runs the same SSID comparison as _networkChangeReceiver, for the case
            // where no change broadcast arrives.
            _updateRunnableNextPageDelay = new Runnable()
            {
                public void run()
                {
                    String currentSsid = WifiHelper.Instance(_instance, _wifiManager).GetCurrentWifiSSID();
                    if (currentSsid != null && currentSsid.substring(1, currentSsid.length() - 1).equals(_ssid))
                    {
                        StageSecondCompleted(true);
                    }
                    else
                    {
                        StageSecondCompleted(false);
                    }
                }
            };

            StartNextPageDelay(15000);
        }
        catch (Exception ex)
        {
        }
    }

    // On success it opens the credential panel for the home network. On failure the button retries
    // Connect.
    private void StageSecondCompleted(final boolean isSuccessful)
    {
        try
        {
            String lblCurrentProgressText = isSuccessful ? "Connected successfully. Enter credentials and click Send button to continue.." :
                    "Cannot connect to controller's wifi. Please try again!";
            String lblNextActionText = isSuccessful ? "Send" : "Connect";
            int lblConnectColor = isSuccessful ? _completedStageColor : _notCompletedStageColor;

            if(isSuccessful)
            {
                _credentialsView.setVisibility(View.VISIBLE);
                // If no network was known when the wizard opened, the user types the SSID.
                // Otherwise it is prefilled and focus goes to the password.
                if(_ssidOld.equals(""))
                {
                    _txID.requestFocus();
                }
                else
                {
                    _txID.setText(_ssidOld);
                    _txPassword.requestFocus();
                }
            }

            _spinKit.setVisibility(View.GONE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(lblConnectColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_notCompletedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_notCompletedStageColor);

            _lblCurrentProgress.setText(lblCurrentProgressText);
            _btnNextAction.setText(lblNextActionText);
            _btnNextAction.setEnabled(true);
            _btnNextAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (isSuccessful)
                    {
                        StageThirdRun();
                    }
                    else
                    {
                        StageSecondRun();
                    }
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    // Sends the typed SSID and password to the controller along with a fresh serial. Without an
    // answer within 15 s, the stage is shown as failed.
    private void StageThirdRun()
    {
        try
        {
            _runningStageNumber = 3;
            _spinKit.setVisibility(View.VISIBLE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_notCompletedStageColor);

            _lblCurrentProgress.setText("Sending..");
            _btnNextAction.setEnabled(false);

            String id = _txID.getText().toString();
            String password = _txPassword.getText().toString();
            // The random UUID is sent to the controller and stored as _editingController's serial.
            // Stage four's scan and load then look the controller up by that same value.
            UUID uuid = UUID.randomUUID();
            _editingController.SetProjectId(SharedPreferenceProperties.GetActiveProjectId(_instance));
            // A retry of Send creates a new UUID and overwrites this serial.
            _editingController.SetSn(uuid.toString());

            SendWifiCredentialsToControllerAsync sendWifiCredentialsToControllerAsync = new SendWifiCredentialsToControllerAsync(_instance);
            sendWifiCredentialsToControllerAsync.execute(id, password, uuid.toString());

            // Only the controller-type broadcast cancels this timeout. Without it, after 15 s the
            // send is reported as failed and the credentials reappear.
            _updateRunnableNextPageDelay = new Runnable()
            {
                public void run()
                {
                    StageThirdCompleted(false, false);
                }
            };

            StartNextPageDelay(15000);
        }
        catch (Exception ex)
        {
        }
    }

    // Handles three outcomes of the send. On failure Send is offered again, on success with the
    // service reachable Initialize is enabled, and on success without it Initialize stays disabled
    // while connectivity is polled.
    private void StageThirdCompleted(final boolean isSuccessful, final boolean isServiceAvailable)
    {
        try
        {
            // For example, (true, false) gives the message asking the user to join an available
            // network, while (true, true) gives the Click Initialize message.
            String lblCurrentProgressText = !isSuccessful ? "Cannot send credentials to controller. Please try again!" :
                    isServiceAvailable ? "Parameters sent successfully. Click Initialize button to continue.." :
                            "Parameters sent successfully. Connect to available network to initialize controller..";
            String lblNextActionText = isSuccessful ? "Initialize" :
                    "Send";
            int lblSendColor = isSuccessful ? _completedStageColor : _notCompletedStageColor;
            // The credential panel is hidden once sent and shown again after a failure, so the
            // user can correct it.
            _credentialsView.setVisibility(isSuccessful ? View.GONE : View.VISIBLE);

            _spinKit.setVisibility(View.GONE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(lblSendColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_notCompletedStageColor);

            _lblCurrentProgress.setText(lblCurrentProgressText);
            _btnNextAction.setText(lblNextActionText);
            // Initialize can be clicked only once the server is reachable. While the phone is
            // still on the controller's network, it must first move to a network with internet
            // access. After a failed send, Send is clickable at once.
            _btnNextAction.setEnabled(!isSuccessful || isServiceAvailable);
            _btnNextAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (isSuccessful)
                    {
                        StageFourthRun();
                    }
                    else
                    {
                        StageThirdRun();
                    }
                }
            });

            // After a successful send, polls every 3 s: the check answers on connectivity-events,
            // which calls this method again. Polling continues until the service is available or
            // the wizard leaves stage three.
            if (isSuccessful && !isServiceAvailable)
            {
                _updateRunnableNextPageDelay = new Runnable()
                {
                    public void run()
                    {
                        if(_runningStageNumber == 3)
                        {
                            CheckConnectivityAsync checkConnectivityAsync = new CheckConnectivityAsync(_instance);
                            checkConnectivityAsync.execute(HttpParams.SERVER_ADDRESS);
                        }
                    }
                };
                StartNextPageDelay(3000);
            }
        }
        catch (Exception ex)
        {
        }
    }

    // Saves _editingController and waits for the saved, scanned and loaded broadcasts. A 30 s
    // timeout reports failure if the chain does not finish.
    private void StageFourthRun()
    {
        try
        {
            _runningStageNumber = 4;
            _spinKit.setVisibility(View.VISIBLE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(_completedStageColor);

            _lblCurrentProgress.setText("Initializing..");
            _btnNextAction.setEnabled(false);

            // Its completion arrives as controller-saved-events, which _controllerSavedReceiver
            // turns into the scan step.
            SaveControllerAsync saveControllerAsync = new SaveControllerAsync(_instance);
            saveControllerAsync.execute(_editingController);

            // Fires only if _controllerLoadedReceiver has not cancelled the timer within 30 s.
            // Failure shows no extra text.
            _updateRunnableNextPageDelay = new Runnable()
            {
                public void run()
                {
                    StageFourthCompleted(false,"");
                }
            };

            StartNextPageDelay(30000);
        }
        catch (Exception ex)
        {
        }
    }

    // Shows the result of initializing. Done closes the wizard, and after a failure the button
    // reruns stage four with the same controller data.
    private void StageFourthCompleted(final boolean isSuccessful, final String controlsCreated)
    {
        try
        {
            // controlsCreated comes from the load broadcast and is shown on its own line below the
            // success text.
            String lblCurrentProgressText = isSuccessful ? "Controller initialized successfully..\n" + controlsCreated :
                    "Cannot initialize controller. Please try again!";
            String lblNextActionText = isSuccessful ? "Done" :
                    "Initialize";
            int lblInitializeColor = isSuccessful ? _completedStageColor : _notCompletedStageColor;
            _credentialsView.setVisibility(View.GONE);

            _spinKit.setVisibility(View.GONE);

            ((GradientDrawable) _lblSearch.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblConnect.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblSend.getBackground()).setColor(_completedStageColor);
            ((GradientDrawable) _lblInitialize.getBackground()).setColor(lblInitializeColor);

            _lblCurrentProgress.setText(lblCurrentProgressText);
            _btnNextAction.setText(lblNextActionText);
            _btnNextAction.setEnabled(true);
            _btnNextAction.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (isSuccessful)
                    {
                        finish();
                    }
                    else
                    {
                        StageFourthRun();
                    }
                }
            });
        }
        catch (Exception ex)
        {
        }
    }

    // Empty unless onCreate found a current SSID.
    private String _ssidOld = "";
    // Fixed SSID and password of the controller's own access point, used by the search and connect
    // stages.
    private String _ssid = "ESPWiFiSetup";
    private String _password = "ESPWiFi@";

    // A cancelled java.util.Timer cannot be scheduled again, so StartNextPageDelay replaces it on
    // every call.
    private Timer _timerNextPageDelay = new Timer();
    // Created with the activity on the main thread. Runnables posted to it therefore run on the UI
    // thread, even though the Timer fires on its own background thread.
    private final Handler _myHandlerNextPageDelay = new Handler();
    // The timeout action. Each stage replaces it before arming a delay, and the initial no-op only
    // guards a timer that fires before any stage has set one.
    private Runnable _updateRunnableNextPageDelay = new Runnable()
    {
        public void run()
        {
        }
    };

    // Keeps at most one timeout pending. Any earlier timer is cancelled, and the new one posts to
    // the main handler after the given delay, e.g. 15000 ms. The runnable field is read when the
    // timer fires, not when it is scheduled.
    private void StartNextPageDelay(int millisecond)
    {
        _timerNextPageDelay.cancel();
        _timerNextPageDelay = new Timer();
        _timerNextPageDelay.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // Posting through the handler moves the stage code, which touches views, off the
                // Timer thread.
                _myHandlerNextPageDelay.post(_updateRunnableNextPageDelay);
            }

        }, millisecond);
    }

    // Below SDK 17 it returns and leaves the flag and button unchanged. Otherwise it records the
    // grant, requests the permission when it is missing, and sets the button to match.
    private void CheckSelfPermission()
    {
        if (Build.VERSION.SDK_INT < 17)
            return;

        _isAccessCoarseLocationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!_isAccessCoarseLocationGranted)
        {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACCESS_COARSE_LOCATION);
        }
        _btnNextAction.setEnabled(_isAccessCoarseLocationGranted);
    }

    // Requests the permission when it is not held, and the outcome arrives in
    // onRequestPermissionsResult. When it is already held, the button is enabled directly.
    private void askForPermission(String permission, Integer requestCode)
    {
        if (ContextCompat.checkSelfPermission(_instance, permission) != PackageManager.PERMISSION_GRANTED)
        {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(_instance, permission))
            {

                //This is called if user has denied the permission before
                //In this case I am just asking the permission again
                ActivityCompat.requestPermissions(_instance, new String[]{permission}, requestCode);

            }
            else
            {
                ActivityCompat.requestPermissions(_instance, new String[]{permission}, requestCode);
            }
        }
        else
        {
            // Undoes the disable done by StageFirst, so Search can be clicked at once.
            _btnNextAction.setEnabled(true);
        }
    }
}
