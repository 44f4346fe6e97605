/*
 * Exercises the ways controllers reach a project and the screen that removes them: the
 * step-by-step wifi wizard, the QR scan, and the controllers list with its delete action. Each
 * test runs against the backend server from the base class and a device server that the wizard
 * reaches through HttpParams.SERVER_ARDUINO, with a remembered user owning a Home project and its
 * Kitchen tab. Wifi scan results, the joined network and connectivity changes are faked through
 * Robolectric shadows. The wizard is driven by pressing its single next button, whose label names
 * the stage it will run. Results are checked on screen, in the server's user tree and in the local
 * database.
 */
package com.lanvinix.smart.house;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.Result;
import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;

import me.dm7.barcodescanner.core.BarcodeScannerView;
import me.dm7.barcodescanner.core.CameraWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import Fragments.Main.DynamicControlsFragment;
import essentials.DB.DBRows.ControllerRow;
import essentials.HelperClasses.WidgetHelper;
import essentials.HelperClasses.WifiHelper;
import essentials.HttpMethtods.HttpParams;
import standin.ControllerDeviceServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ControllersTest extends AppTestBase
{
    /**
     * Serial that tests register on the server; one test also feeds it in as a scanned QR code.
     */
    private static final String SN = "3f2a9c1e-0b7d-4e5f-8a6b-1c2d3e4f5a6b";

    /**
     * Reassigned in wizardStagesShowTheirFailureAndRetry, so stopDevice stops whichever device
     * server is current.
     */
    private ControllerDeviceServer _device;
    private long _user;
    private long _home;
    private long _kitchen;

    @Before
    public void startDevice() throws Exception
    {
        // Device server of type THERMO. Its address replaces the static device address so the
        // wizard's send reaches it.
        _device = new ControllerDeviceServer("THERMO").start();
        HttpParams.SERVER_ARDUINO = _device.url();
        // WifiHelper keeps a static instance too. Clearing it gives each test one bound to this
        // test's application and its shadowed WifiManager.
        Field wifiHelper = WifiHelper.class.getDeclaredField("_instance");
        wifiHelper.setAccessible(true);
        wifiHelper.set(null, null);
        _user = rememberedUser("ann@example.com", "secret");
        // These are the same requests seedProject and seedTab send: ID 0 creates a Home project
        // for the user and a Kitchen tab in it, and both ids are kept for later assertions.
        _home = new JSONObject(call("POST", "/api/Projects/SaveProject", new JSONObject().put("ID", 0).put("UserID", _user).put("ProjectName", "Home"))).getLong("id");
        _kitchen = new JSONObject(call("POST", "/api/Tabs/SaveTab", new JSONObject().put("ID", 0).put("ProjectId", _home).put("TabName", "Kitchen"))).getLong("id");
    }

    @After
    public void stopDevice()
    {
        _device.stop();
    }

    @Test
    public void addControllerWizardInitializesTheControllerOnTheSelectedTab() throws Exception
    {
        // The wizard's wifi scan runs with coarse location granted, which Android requires before
        // it returns scan results.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The home network and the controller's setup network are both in range, and the phone
        // starts on the home network.
        wifiInRange("HomeNet", "ESPWiFiSetup");
        joinWifi("HomeNet");
        MainActivity main = startApp();
        AddControllerActivity wizard = open(main, R.id.btnAddController, AddControllerActivity.class);
        TextView progress = wizard.findViewById(R.id.lblCurrentProgress);
        Button next = wizard.findViewById(R.id.btnNextAction);

        press(next, "Search");
        // Each stage reports through the progress label. The waits match its text because the
        // stages finish on other threads.
        waitFor("the search", () -> progress.getText().toString().startsWith("Searching successful."));
        press(next, "Connect");
        joinWifi("ESPWiFiSetup");
        waitFor("the connection", () -> progress.getText().toString().startsWith("Connected successfully."));
        // The network field is filled with HomeNet, the network the phone was on before it
        // switched.
        assertEquals("HomeNet", ((TextView) wizard.findViewById(R.id.txID)).getText().toString());
        ((TextView) wizard.findViewById(R.id.txPassword)).setText("home-pass");
        press(next, "Send");
        waitFor("the device's answer", () -> progress.getText().toString().startsWith("Parameters sent successfully."));
        // The device server recorded the credentials exactly as typed.
        assertEquals("HomeNet", _device.getSsid());
        assertEquals("home-pass", _device.getPassword());
        // The user leaves the app to join the home network, then comes back
        _screens.get(wizard).pause();
        joinWifi("HomeNet");
        _screens.get(wizard).resume();
        // Back on the home network, the next stage is offered only once the button is enabled and
        // relabelled Initialize.
        waitFor("the backend", () -> next.isEnabled() && next.getText().toString().equals("Initialize"));

        press(next, "Initialize");
        waitFor("the initialization", () -> next.getText().toString().equals("Done"));
        // A THERMO controller yields two controls, the same count later shown on the Kitchen tab.
        assertEquals("Controller initialized successfully..\n2 controls created.", progress.getText().toString());
        JSONObject controller = serverController(0);
        assertEquals(_device.getSn(), controller.getString("sn"));
        assertEquals("THERMO", controller.getString("typeName"));
        // The created widgets carry Kitchen's id, the test's only tab.
        assertEquals(_kitchen, controller.getJSONArray("userWidgetsDTO").getJSONObject(0).getLong("tabId"));

        press(next, "Done");
        back(main, wizard);
        // After back delivers the wizard's result, the main screen shows both new widgets on
        // Kitchen.
        assertEquals(2, widgetsShown(main, _kitchen));
    }

    @Test
    public void wizardStagesShowTheirFailureAndRetry() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the home network is in range, so the first search fails.
        wifiInRange("HomeNet");
        joinWifi("HomeNet");
        AddControllerActivity wizard = open(startApp(), R.id.btnAddController, AddControllerActivity.class);
        TextView progress = wizard.findViewById(R.id.lblCurrentProgress);
        Button next = wizard.findViewById(R.id.btnNextAction);

        press(next, "Search");
        waitFor("the search", () -> progress.getText().toString().equals("Cannot find controller's wifi. Please try again!"));
        // A scan that brings no results broadcast (refused, nothing in range): the stage still ends
        wifiInRange();
        press(next, "Search");
        waitFor("the search to time out", () -> progress.getText().toString().equals("Cannot find controller's wifi. Please try again!"));
        wifiInRange("HomeNet", "ESPWiFiSetup");
        press(next, "Search");
        waitFor("the search", () -> progress.getText().toString().startsWith("Searching successful."));
        press(next, "Connect");
        // Staying on the home network after Connect makes the connection stage fail.
        joinWifi("HomeNet");
        waitFor("the connection", () -> progress.getText().toString().equals("Cannot connect to controller's wifi. Please try again!"));
        press(next, "Connect");
        joinWifi("ESPWiFiSetup");
        waitFor("the connection", () -> progress.getText().toString().startsWith("Connected successfully."));
        // The second try replaced the first one's saved network
        assertEquals(1, ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks().size());

        // With the device server stopped, nothing answers the send.
        _device.stop();
        press(next, "Send");
        waitFor("the send", () -> progress.getText().toString().equals("Cannot send credentials to controller. Please try again!"));
        // On failure the credential fields stay visible so they can be sent again.
        assertEquals(View.VISIBLE, wizard.findViewById(R.id.linearCredentials).getVisibility());
        // Waiting 3.5 s, past the 3 s poll named in the wait, shows that a later poll does not
        // replace the failure message.
        long end = System.currentTimeMillis() + 3500;
        waitFor("longer than the stage's 3 s connectivity poll", () -> System.currentTimeMillis() > end);
        assertEquals("Cannot send credentials to controller. Please try again!", progress.getText().toString());
        // A new device server on a new address. Assigning it to _device lets stopDevice stop it;
        // the first one is already stopped.
        _device = new ControllerDeviceServer("RELAY2").start();
        HttpParams.SERVER_ARDUINO = _device.url();
        press(next, "Send");
        waitFor("the device's answer", () -> progress.getText().toString().startsWith("Parameters sent successfully."));
        assertEquals("HomeNet", _device.getSsid());
    }

    @Test
    public void scannedQrCodePutsTheControllersWidgetsOnTheSelectedTab() throws Exception
    {
        // The serial must be registered as a RELAY2 device before the scan looks it up.
        server.registerDevice(SN, "RELAY2");
        // Camera permission is granted so the scanner can open the camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = startApp();
        // Kitchen shows nothing before the scan.
        assertEquals(0, widgetsShown(main, _kitchen));

        ScanControllerActivity scan = open(main, R.id.btnScanController, ScanControllerActivity.class);
        // Starts scanning; the scanner view is then the first child of rootLayout.
        scan.findViewById(R.id.btnAction).performClick();
        // Away from the screen while it scans, the app gives the camera back; it takes it again on return
        View scanner = ((ViewGroup) scan.findViewById(R.id.rootLayout)).getChildAt(0);
        Camera camera = camera(scanner);
        _screens.get(scan).pause();
        assertTrue(shadowOf(camera).isReleased());
        _screens.get(scan).resume();
        // Waits again until the camera is open after the resume.
        camera(scanner);
        // Results are fed straight to handleResult. An unknown serial gives the toast awaited
        // next.
        scan.handleResult(new Result("no-such-serial", null, null, null));
        waitForToast("Wrong serial number.");

        scan.findViewById(R.id.btnAction).performClick();
        scan.handleResult(new Result(SN, null, null, null));
        // A RELAY2 controller yields three controls; the count is read from the QR screen's label.
        waitFor("the controls", () -> "3 controls created.".equals(((TextView) scan.findViewById(R.id.lblQR)).getText().toString()));
        JSONArray widgets = serverController(0).getJSONArray("userWidgetsDTO");
        assertEquals(3, widgets.length());
        assertEquals(_kitchen, widgets.getJSONObject(0).getLong("tabId"));

        // onBackPressed finishes the scan screen so back can deliver its result.
        scan.onBackPressed();
        back(main, scan);
        assertEquals(3, widgetsShown(main, _kitchen));
    }

    @Test
    public void controllersListShowsAndDeletesTheProjectsControllers() throws Exception
    {
        server.registerDevice(SN, "THERMO");
        // The controller is created through the API directly, so the app first sees it in the main
        // screen's sync.
        call("POST", "/api/Controllers/ScanController", new JSONObject().put("SN", SN).put("TabId", _kitchen).put("ProjectID", _home));
        MainActivity main = startApp();
        assertEquals(2, widgetsShown(main, _kitchen));

        ControllersActivity controllers = open(main, R.id.btnControllers, ControllersActivity.class);
        GridLayout grid = controllers.findViewById(R.id.grid_layout);
        // One tile for the one controller.
        assertEquals(1, grid.getChildCount());
        assertEquals("THERMO", item(grid, 0).GetName());
        // The description is the serial with most characters masked, a newline, then the names of
        // its control types.
        assertEquals("****-******-e4f5a6b\ngauge, led", item(grid, 0).GetDescription());
        // Server id kept so the test can check later that both the server and local records are
        // gone.
        long id = serverController(0).getLong("id");

        // With the server answering 500 the delete fails: a toast appears and the tile stays.
        server.answerWith(500);
        choose(item(grid, 0), R.id.action_delete);
        // The delete asks for confirmation; its positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Server internal error.");
        assertEquals(1, grid.getChildCount());
        // The server answers normally again for the retry.
        server.answerWith(200);
        choose(item(grid, 0), R.id.action_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitLoading();
        assertEquals(0, grid.getChildCount());
        // Gone from the project in the server's user tree.
        assertEquals(0, server.userTree(_user).getJSONArray("projectsDTO").getJSONObject(0).getJSONArray("controllersDTO").length());
        // Once the controller is deleted, the lookup by serial returns the raw body 201.
        assertEquals("201", call("GET", "/api/controllers/GetControllerBySerialNumber/" + SN, null));
        // Neither the server fetch nor the local widget table still knows the controller.
        assertNull(ControllerRow.GetByIdFromServer(app, id));
        assertEquals(0, WidgetHelper.GetControllerWidgetsFromDB(app, id).size());

        controllers.onBackPressed();
        back(main, controllers);
        assertEquals(0, widgetsShown(main, _kitchen));
    }

    // region Helpers

    private static void press(Button button, String label)
    {
        // Label and enabled state are asserted first, so a test fails at the stage it expected
        // instead of clicking a button meant for another stage.
        assertEquals(label, button.getText().toString());
        assertTrue(button.isEnabled());
        button.performClick();
    }

    private void wifiInRange(String... ssids)
    {
        // Builds one scan result per SSID, each with WPA2 capabilities. No arguments give an empty
        // scan.
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids)
        {
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            result.capabilities = "[WPA2-PSK-CCMP][ESS]";
            results.add(result);
        }
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
    }

    /** The phone is on that network now: the system says so and the app's connectivity check answers. */
    private void joinWifi(String ssid)
    {
        // The shadowed WifiManager now reports this network as the current connection.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Counter array so the anonymous receiver can report to the waiting lambda.
        int[] checks = {0};
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                checks[0]++;
            }
        };
        // Registered before the system broadcast is sent so the app's answer on
        // connectivity-events is not missed. It is unregistered afterwards so later calls count
        // afresh.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("connectivity-events"));
        // The system connectivity broadcast is what makes the app run its check.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("the connectivity check", () -> checks[0] > 0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /** The camera the scanner view opened, once it has. */
    private Camera camera(View scanner) throws Exception
    {
        // The camera sits in BarcodeScannerView's private wrapper field, which is read by
        // reflection.
        Field wrapper = BarcodeScannerView.class.getDeclaredField("mCameraWrapper");
        wrapper.setAccessible(true);
        // The field is polled until the scanner has set it.
        waitFor("the camera", () -> {
            try
            {
                return wrapper.get(scanner) != null;
            }
            catch (IllegalAccessException e)
            {
                // Wrapped because BooleanSupplier cannot throw a checked exception.
                throw new IllegalStateException(e);
            }
        });
        return ((CameraWrapper) wrapper.get(scanner)).mCamera;
    }

    private JSONObject serverController(int index) throws Exception
    {
        // Index into the first project's controllersDTO array in the server's user tree.
        return server.userTree(_user).getJSONArray("projectsDTO").getJSONObject(0).getJSONArray("controllersDTO").getJSONObject(index);
    }

    /** The widgets (grid children other than empty cells) the main screen shows on the tab. */
    private static int widgetsShown(MainActivity main, long tabId)
    {
        // Lets pending main-thread work run before counting.
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments())
        {
            // Only DynamicControlsFragment pages for the given tab are counted.
            if (!(fragment instanceof DynamicControlsFragment) || ((DynamicControlsFragment) fragment).GetTabId() != tabId)
                continue;
            GridLayout grid = ((DynamicControlsFragment) fragment).GetGridLayout();
            for (int i = 0; i < grid.getChildCount(); i++)
            {
                // Cells whose viewId tag is -2 are the empty cells left out of the count.
                if ((Long) grid.getChildAt(i).getTag(R.id.viewId) != -2L)
                    count++;
            }
        }
        return count;
    }

    // endregion
}
