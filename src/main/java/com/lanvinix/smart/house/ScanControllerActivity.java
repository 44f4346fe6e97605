/*
 * Reads a QR code with the camera and registers the scanned text as a controller for the tab whose
 * id arrives as the "tabId" extra. The root layout holds either the label and action button or the
 * scanner view, and whether the label is found in it tells the back and up handlers which mode is
 * shown. A scan starts ScanControllerAsync; the "controller-scanned-events" broadcast then starts
 * LoadControllerAsync with the same text, and "controller-loaded-events" puts its
 * "controlsCreated" text on the label. Each step shows a Loading dialog that the next broadcast or
 * "cancel-loading-events" dismisses. Receivers and the camera are active only between onResume and
 * onPause.
 */
package com.lanvinix.smart.house;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.Result;

import essentials.HelperClasses.Loading;
import essentials.HttpMethtods.LoadControllerAsync;
import essentials.HttpMethtods.ScanControllerAsync;
import essentials.SettingsSaver.SharedPreferenceProperties;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScanControllerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
        /**
         * Matched in onRequestPermissionsResult to start scanning once the camera is allowed.
         */
        private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1000;

        private ScanControllerActivity _instance;

        private ZXingScannerView mScannerView;
        private LinearLayout _rootLayout;
        private TextView _lblQR;
        private TextView _btnAction;
        /**
         * 0 when the extra is absent; passed on to ScanControllerAsync.
         */
        private long _tabId;
        private Loading _loading;
        /**
         * Holds the scanned text between ScanControllerAsync and the later LoadControllerAsync
         * call.
         */
        private String _scannedResult;

@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_controller_scan);


          getSupportActionBar().setDisplayHomeAsUpEnabled(true);
          getSupportActionBar().setTitle(R.string.scan_controller);

          _instance = this;
          _tabId = getIntent().getLongExtra("tabId", 0);

          _rootLayout = findViewById(R.id.rootLayout);
          _lblQR = findViewById(R.id.lblQR);
          _btnAction = findViewById(R.id.btnAction);

          _btnAction.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
        // Without permission on API 23 or higher the request is made and scanning starts later
        // from onRequestPermissionsResult; below 23 haveCameraPermission is always true.
        if (!haveCameraPermission()) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(new String[]{Manifest.permission.CAMERA},
        MY_PERMISSIONS_REQUEST_CAMERA);
        }

        return;
        }

        StartScan();

        }
        });
        }

@Override
protected void onResume() {
        super.onResume();

        try {
        // The camera released in onPause is taken again while the scanner is shown.
        if (mScannerView != null && mScannerView.getParent() != null) mScannerView.startCamera();
        LocalBroadcastManager.getInstance(this).registerReceiver(_controllerLoadedReceiver, new IntentFilter("controller-loaded-events"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_controllerScannedReceiver, new IntentFilter("controller-scanned-events"));
        LocalBroadcastManager.getInstance(this).registerReceiver(_cancelLoadingReceiver, new IntentFilter("cancel-loading-events"));

        } catch (Exception e) {

        }
        }

@Override
protected void onPause() {
        try {
        if (mScannerView != null) mScannerView.stopCamera();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_controllerLoadedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_controllerScannedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_cancelLoadingReceiver);
        } catch (Exception e) {

        }
        super.onPause();
        }


/**
 * Swaps the scanner out for the label and button and stops the camera, so no further result
 * arrives until StartScan runs again, then keeps the text and starts ScanControllerAsync behind a
 * loading dialog.
 */
@Override
public void handleResult(Result rawResult) {
        String scannedText = rawResult.getText();

        _rootLayout.removeAllViews();
        _rootLayout.addView(_lblQR);
        _rootLayout.addView(_btnAction);

        mScannerView.stopCamera();
        _scannedResult = scannedText;

        _loading =  new Loading();
        _loading.ShowLoading(_instance, "Scanning controller..");

        (new ScanControllerAsync(_instance, _tabId)).execute(scannedText);
        }

@Override
public boolean onOptionsItemSelected(MenuItem item)
        {

        // A null lookup means the scanner is shown; up then returns to the label view instead of
        // leaving.
        TextView lblQR = ((TextView)_rootLayout.findViewById(R.id.lblQR));

        if (lblQR == null) {
        _rootLayout.removeAllViews();
        _rootLayout.addView(_lblQR);
        _rootLayout.addView(_btnAction);

        mScannerView.stopCamera();
        } else {
        Intent i = new Intent();
        setResult(RESULT_OK, i);
        finish();
        }

        return super.onOptionsItemSelected(item);
        }

@Override
public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // An interrupted request arrives with empty arrays and is ignored.
        if (permissions.length == 0 || grantResults.length == 0) return;

        switch (requestCode) {

        case MY_PERMISSIONS_REQUEST_CAMERA: {
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        StartScan();
        } else {
        // Denying the camera closes the activity.
        finish();
        }
        }
        }
        }

        @Override
        public void onBackPressed() {

        TextView lblQR = ((TextView)_rootLayout.findViewById(R.id.lblQR));

        if(lblQR == null){
                _rootLayout.removeAllViews();
                _rootLayout.addView(_lblQR);
                _rootLayout.addView(_btnAction);

                mScannerView.stopCamera();
        }else{
                Intent i = new Intent();
                setResult(RESULT_OK, i);
                finish();

                super.onBackPressed();
        }
        }

        /**
         * On API 23 or higher checks the runtime camera grant; lower levels grant it at install,
         * so true is returned.
         */
        private boolean haveCameraPermission() {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        boolean result = false;

        if (currentApiVersion >= android.os.Build.VERSION_CODES.M) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
        result = false;
        } else {
        result = true;
        }
        } else {
        result = true;
        }

        return result;
        }

        /**
         * Creates the scanner view once and reuses it, puts it alone in the root layout, then sets
         * the handler before starting the camera so results reach handleResult.
         */
        private void StartScan(){

        try {
        if (mScannerView ==  null) {
        mScannerView = new ZXingScannerView(_instance);
        }

        _rootLayout.removeAllViews();
        _rootLayout.addView(mScannerView);

        mScannerView.setResultHandler(_instance);
        mScannerView.startCamera();
        }catch(Exception e){
                Log.e("StartScanError", e.getMessage());
        }
        }

private void SetScanResult(String text){
        _lblQR.setText(text);
        }

/**
 * Clears the reference so a second cancel broadcast does nothing.
 */
private void CancelLoading() {
        try {
        if (_loading != null) {
        _loading.CancelLoading();
        }

        _loading = null;
        } catch (Exception e) {

        }
        }

/**
 * Loads controls for the stored scan text behind a new loading dialog.
 */
private void LoadScannedController() {
        try {

        _loading =  new Loading();
        _loading.ShowLoading(_instance, "Loading controls..");

        (new LoadControllerAsync(_instance)).execute(_scannedResult);

        } catch (Exception e) {

        }
        }


/**
 * Shows the text from the "controlsCreated" extra and flags the project as changed.
 */
private BroadcastReceiver _controllerLoadedReceiver = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
        String info = intent.getStringExtra("controlsCreated");

        SetScanResult(info);
        SharedPreferenceProperties.SaveProjectChanged(context, true);
        }
        };

/**
 * Ends the scanning dialog before LoadScannedController opens its own.
 */
private BroadcastReceiver _controllerScannedReceiver = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
        CancelLoading();
        LoadScannedController();
        }
        };

private BroadcastReceiver _cancelLoadingReceiver = new BroadcastReceiver() {
@Override
public void onReceive(Context context, Intent intent) {
        CancelLoading();
        }
        };
}
