/*
 * Robolectric tests that drive the real screens against a local BackendServer, which records
 * users, projects and devices. The screens run from LoginActivity through MainActivity and its
 * settings, about and password screens. Each test seeds data through the base class helpers or the
 * server, clicks views as a user would and waits for the background requests to settle. It then
 * checks the widgets, toasts, shared preferences and the server's records. The private helpers
 * fill forms, read EditText errors, wait for a given activity to start, post raw JSON as a second
 * client, and list grid cells by whether they hold a widget.
 */
package com.lanvinix.smart.house;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import Fragments.Main.DynamicFragmentsCustomAdapter;
import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.ProjectRow;
import essentials.DB.DBRows.TabRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.HelperClasses.MyButton;
import essentials.SettingsSaver.SharedPreferenceProperties;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 3: the account and main-screen jobs, from the login screen on, against the backend stand-in. */
public class AccountTest extends AppTestBase
{
    /** A fresh process has no local receivers left by the previous test's screens. */
    private LoginActivity start()
    {
        // setup() runs the full create, start and resume cycle, so by the time it returns the
        // login screen has already decided whether to skip to the main screen.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text)
    {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static CharSequence error(Activity a, int id)
    {
        // Returns null when the field has no error set. Callers call toString on it, so a missing
        // error fails the test with an exception.
        return ((EditText) a.findViewById(id)).getError();
    }

    /** Fills the login form and presses "log in". */
    private void logIn(LoginActivity login, String email, String password)
    {
        type(login, R.id.txID, email);
        type(login, R.id.txPassword, password);
        // The click only starts the login request. Results arrive asynchronously, so callers wait
        // afterwards.
        login.findViewById(R.id.btnAction).performClick();
    }

    private void waitForStart(Activity from, Class<?> type)
    {
        // Polls because login runs in the background. peekNextStartedActivity leaves the intent
        // queued so next() can still open that screen, and the full class name is compared.
        waitFor(type.getSimpleName() + " started", () ->
        {
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
    }

    @Test
    public void rememberedUserGoesStraightToTheMainScreen()
    {
        rememberedUser("ann@example.com", "secret");

        // No form is filled: the remembered user alone must make the login screen start
        // MainActivity.
        MainActivity main = next(start(), MainActivity.class);

        assertEquals("ann@example.com", ((TextView) main.findViewById(R.id.lblUserName)).getText().toString());
    }

    @Test
    public void logInOpensTheMainScreen()
    {
        long id = server.addUser("ann@example.com", "secret");
        LoginActivity login = start();

        logIn(login, "ann@example.com", "secret");
        waitForStart(login, MainActivity.class);

        MainActivity main = next(login, MainActivity.class);
        assertEquals("ann@example.com", ((TextView) main.findViewById(R.id.lblUserName)).getText().toString());
        // The stored user id must be the one the server assigned in addUser.
        assertEquals(id, SharedPreferenceProperties.GetUserId(app));
    }

    @Test
    public void logInRefusesWrongOrMalformedCredentials()
    {
        server.addUser("ann@example.com", "secret");
        LoginActivity login = start();

        logIn(login, "ann@example.com", "wrong");
        // The wrong password reaches the server and comes back as a toast. The malformed email and
        // the empty password are refused locally as field errors.
        waitForToast("Wrong credentials.");

        logIn(login, "ann.example.com", "secret");
        assertEquals("Please enter valid email!", error(login, R.id.txID).toString());
        logIn(login, "ann@example.com", "");
        assertEquals("Please fill password", error(login, R.id.txPassword).toString());

        // Drains pending main-thread work so that a late activity start or a stored id would be
        // seen. The id stays 0 after all three attempts.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(0, SharedPreferenceProperties.GetUserId(app));
    }

    @Test
    public void registerSavesTheUserOrRefusesATakenEmail()
    {
        server.addUser("ann@example.com", "secret");
        LoginActivity login = start();

        login.findViewById(R.id.lblNotRegistered).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.txID)).setText("bob@example.com");
        ((EditText) dialog.findViewById(R.id.txPassword)).setText("pw1");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A successful registration closes the dialog and copies the email into the login form,
        // and the new account can then log in.
        waitFor("dialog closed", () -> !dialog.isShowing());

        assertEquals("bob@example.com", ((EditText) login.findViewById(R.id.txID)).getText().toString());
        logIn(login, "bob@example.com", "pw1");
        waitForStart(login, MainActivity.class);

        login.findViewById(R.id.lblNotRegistered).performClick();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) again.findViewById(R.id.txID)).setText("ann@example.com");
        ((EditText) again.findViewById(R.id.txPassword)).setText("other");
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("User already exists.");
        // A taken email keeps the dialog open with its fields, beside the server's message.
        assertTrue(again.isShowing());
    }

    @Test
    public void serverAddressIsSavedWhenReachableOnly() throws Exception
    {
        // A second server that the settings screen switches to. Only it knows ann, so the final
        // login proves requests go there.
        BackendServer other = new BackendServer().start();
        other.addUser("ann@example.com", "secret");
        LoginActivity login = start();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        AppSettingsActivity settings = next(login, AppSettingsActivity.class);
        assertEquals(server.url(), ((EditText) settings.findViewById(R.id.txServer)).getText().toString());

        // Port 1 on the loopback address serves as unreachable. The save must be refused with the
        // service warning, the screen stays open and the old address is kept.
        type(settings, R.id.txServer, "http://127.0.0.1:1");
        settings.findViewById(R.id.txSave).performClick();
        waitForToast(app.getString(R.string.service_warning_text));
        assertFalse(settings.isFinishing());
        assertEquals(server.url(), SharedPreferenceProperties.GetServerAddress(app));

        type(settings, R.id.txServer, other.url());
        settings.findViewById(R.id.txSave).performClick();
        waitFor("settings closed", settings::isFinishing);
        assertEquals(other.url(), SharedPreferenceProperties.GetServerAddress(app));
        LoginActivity again = start();
        logIn(again, "ann@example.com", "secret");
        waitForStart(again, MainActivity.class);
        other.stop();
    }

    /** POSTs JSON to the stand-in as another client of the server would, and returns the reply. */
    private JSONObject post(String path, String json) throws Exception
    {
        // The reply must itself be a JSON object, or the constructor throws and fails the test.
        return new JSONObject(call("POST", path, new JSONObject(json)));
    }

    private static List<View> cells(boolean empty)
    {
        GridLayout grid = DynamicFragmentsCustomAdapter.GetSelectedFragment().GetGridLayout();
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++)
        {
            // A viewId tag of -2 marks an empty cell in the selected tab's grid. cells(true) keeps
            // those cells and cells(false) keeps the ones holding a widget.
            if (((Long) grid.getChildAt(i).getTag(R.id.viewId) == -2L) == empty)
                cells.add(grid.getChildAt(i));
        }
        return cells;
    }

    @Test
    public void mainScreenSyncsTheServersProjectsAndResyncsOnRequest() throws Exception
    {
        long userId = rememberedUser("ann@example.com", "secret");
        long projectId = seedProject(userId, "Home");
        long tabId = seedTab(projectId, "Living");
        server.registerDevice("SN-1", "THERMO");
        // The controller is attached through the API before the app starts, so the first sync must
        // fetch it. The device registered as THERMO gives one gauge and one led, seen as two
        // filled cells.
        long controllerId = post("/api/Controllers/ScanController", "{\"SN\":\"SN-1\",\"TabId\":" + tabId + ",\"ProjectID\":" + projectId + "}").getLong("id");

        MainActivity main = startApp();

        assertEquals(projectId, SharedPreferenceProperties.GetActiveProjectId(app));
        assertEquals("Home", ProjectRow.GetByIdFromServer(app, projectId).GetProjectName());
        assertEquals(1, GaugeRow.GetByTabId(app, tabId).size());
        assertEquals(1, LedRow.GetByTabId(app, tabId).size());
        assertEquals("SN-1", ControllerRow.GetByIdFromServer(app, controllerId).GetSn());
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("Living", tabs.getTabAt(0).getText().toString());
        assertEquals(2, cells(false).size());
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());

        long kitchen = seedTab(projectId, "Kitchen");
        // The server gains a tab and the controller is marked deleted. Syncing from the menu must
        // then add the Kitchen tab, drop the controller and its widgets, and empty the grid.
        post("/api/Controllers/SaveController", "{\"ID\":" + controllerId + ",\"DateDeleted\":\"2024-01-01T00:00:00\"}");
        shadowOf(main).clickMenuItem(R.id.synchronize);
        // Sync runs in the background, so the test waits for the second tab instead of asserting
        // at once.
        waitFor("second tab", () -> tabs.getTabCount() == 2);
        assertEquals("Kitchen", tabs.getTabAt(1).getText().toString());
        assertEquals("Kitchen", TabRow.GetByIdFromServer(app, kitchen).GetTabName());
        assertNull(ControllerRow.GetByIdFromServer(app, controllerId));
        assertEquals(0, GaugeRow.GetByTabId(app, tabId).size());
        assertEquals(0, cells(false).size());
    }

    @Test
    public void mainScreenWithoutProjectsAsksForOne()
    {
        rememberedUser("ann@example.com", "secret");

        MainActivity main = startApp();

        TextView message = (TextView) main.findViewById(R.id.lblMessage);
        assertEquals(View.VISIBLE, message.getVisibility());
        // With no project, the message replaces the tab pager.
        assertTrue(message.getText().toString().startsWith("Create new project to start.."));
        assertEquals(View.GONE, main.findViewById(R.id.layoutTabPager).getVisibility());
    }

    @Test
    public void widgetEditModeRecoloursTheEmptyCells() throws Exception
    {
        long userId = rememberedUser("ann@example.com", "secret");
        seedTab(seedProject(userId, "Home"), "Living");
        MainActivity main = startApp();
        int transparent = ContextCompat.getColor(app, R.color.empty_cell_transparent);
        // Empty cells start transparent. Turning on widget edit mode stores the flag and gives
        // every empty cell the blue-grey colour.
        assertEquals(transparent, ((ColorDrawable) cells(true).get(0).getBackground()).getColor());

        shadowOf(main).clickMenuItem(R.id.checkboxWidgetSettings);

        assertTrue(SharedPreferenceProperties.GetWidgetSettingsEnabled(app));
        int emptyCell = ContextCompat.getColor(app, R.color.md_blue_grey_100);
        for (View cell : cells(true))
            assertEquals(emptyCell, ((ColorDrawable) cell.getBackground()).getColor());
    }

    @Test
    public void serviceWarningWhenTheServerIsDown()
    {
        rememberedUser("ann@example.com", "secret");
        MainActivity main = startApp();
        String warning = app.getString(R.string.service_warning_text);
        // Guards against a warning toast left over from startup, which would make the later wait
        // pass too early.
        assertFalse(warning.equals(toastText()));
        server.stop();

        // Pausing and resuming the main screen re-checks the service, which is now down.
        _screens.get(main).pause().resume();
        waitForToast(warning);

        // Clearing the toasts makes the second wait depend on the connectivity broadcast alone.
        ShadowToast.reset();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForToast(warning);
    }

    @Test
    public void deviceIsSavedWithTheTokenAndStayLoggedInFlag()
    {
        long id = server.addUser("ann@example.com", "secret");
        LoginActivity login = start();
        ((CheckBox) login.findViewById(R.id.chRemember)).setChecked(true);
        logIn(login, "ann@example.com", "secret");
        // Device saving follows login in the background, so the test polls the server until one
        // device record exists.
        waitFor("device saved", () -> server.devices(id).size() == 1);
        BackendServer.Device device = server.devices(id).get(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.token);
        assertEquals(device.token, SharedPreferenceProperties.GetFcmToken(app));
        assertTrue(device.stayLoggedIn);

        MainActivity main = next(login, MainActivity.class);
        main.findViewById(R.id.btnSignOut).performClick();
        // Sign-out, a new login and leaving with back each update the same record's flag. The
        // count stays at 1 and the token stays the same.
        waitFor("signed out", () -> !server.devices(id).get(0).stayLoggedIn);

        login = next(main, LoginActivity.class);
        logIn(login, "ann@example.com", "secret");
        waitFor("logged in again", () -> server.devices(id).get(0).stayLoggedIn);
        next(login, MainActivity.class).onBackPressed();
        waitFor("left without remember", () -> !server.devices(id).get(0).stayLoggedIn);
        assertEquals(1, server.devices(id).size());
        assertEquals(device.token, server.devices(id).get(0).token);
    }

    @Test
    public void signOutReturnsToTheLoginForm()
    {
        rememberedUser("ann@example.com", "secret");
        MainActivity main = next(start(), MainActivity.class);

        main.findViewById(R.id.btnSignOut).performClick();

        // Signing out finishes the main screen, prefills the email on a new login form, and clears
        // the stored id and the stay-logged-in flag.
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class);
        assertEquals("ann@example.com", ((EditText) login.findViewById(R.id.txID)).getText().toString());
        assertEquals(0, SharedPreferenceProperties.GetUserId(app));
        assertFalse(SharedPreferenceProperties.GetStayLoggedIn(app));
    }

    @Test
    public void changePasswordFromTheAccountSettings()
    {
        rememberedUser("ann@example.com", "secret");
        MainActivity main = next(start(), MainActivity.class);
        main.findViewById(R.id.btnAccountSettings).performClick();
        AccountSettingsActivity account = next(main, AccountSettingsActivity.class);
        account.findViewById(R.id.btnChangePassword).performClick();
        ChangePasswordActivity change = next(account, ChangePasswordActivity.class);

        type(change, R.id.lblOldPassword, "secret");
        type(change, R.id.lblNewPassword, "better");
        type(change, R.id.lblNewPasswordRepeat, "betterr");
        change.findViewById(R.id.txSave).performClick();
        // The mismatch is caught locally and the wrong old password is refused by the server. The
        // right one succeeds and closes the screen.
        assertEquals("New passwords do not match!", error(change, R.id.lblNewPasswordRepeat).toString());

        type(change, R.id.lblOldPassword, "wrong");
        type(change, R.id.lblNewPasswordRepeat, "better");
        change.findViewById(R.id.txSave).performClick();
        waitForToast("Wrong password.");
        assertFalse(change.isFinishing());

        type(change, R.id.lblOldPassword, "secret");
        change.findViewById(R.id.txSave).performClick();
        waitForToast("Password changed successfully");
        assertTrue(change.isFinishing());

        main.findViewById(R.id.btnSignOut).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        // Logging in with the new password proves the server stored it.
        logIn(login, "ann@example.com", "better");
        waitForStart(login, MainActivity.class);
    }

    @Test
    public void aboutShowsTheAppNameAndVersion()
    {
        rememberedUser("ann@example.com", "secret");
        MainActivity main = next(start(), MainActivity.class);

        main.findViewById(R.id.btnAbout).performClick();

        AboutActivity about = next(main, AboutActivity.class);
        assertEquals(app.getString(R.string.app_name), ((TextView) about.findViewById(R.id.lblAppName)).getText().toString());
        // Expects the build's versionName to be 1.0.
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.lblVersion)).getText().toString());
    }

    @Test
    public void testActivityShowsItsGridOfThirtyButtons()
    {
        TestActivity test = Robolectric.buildActivity(TestActivity.class).setup().get();

        GridLayout grid = (GridLayout) test.findViewById(R.id.widgetsGridControl);
        // TestActivity needs no login. Its grid must hold 30 children, the last of them a
        // MyButton.
        assertEquals(30, grid.getChildCount());
        assertTrue(grid.getChildAt(29) instanceof MyButton);
    }
}
