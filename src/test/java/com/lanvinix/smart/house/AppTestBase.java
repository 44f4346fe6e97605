/*
 * Prepares each Robolectric test of the app against a local backend server and gives tests ways to
 * drive screens as a user and the system would. Before each test the static singletons are cleared
 * and the server's loopback address is written both to preferences and to HttpParams; after it the
 * server is stopped. Screens started through startApp, open and child record their controller in
 * _screens, so a parent can be paused while its child runs and resumed by back once the child
 * finishes. Because the app does its network work off the main thread, assertions wait through
 * waitFor, which keeps draining the main looper until a condition holds or 20 seconds pass.
 */
package com.lanvinix.smart.house;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayout;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvinix.smart.house.customusercontrols.DescriptiveButton;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import essentials.DB.SQLite;
import essentials.DynamicContent.DynamicPositioning;
import essentials.HttpMethtods.HttpParams;
import essentials.SettingsSaver.SettingsManager;
import essentials.SettingsSaver.SharedPreferenceProperties;
import standin.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a fresh app (the app's own singletons and the local broadcast receivers dropped), the backend stand-in on loopback
 * as the "serverAddress" preference, and ways to wait for the app's background calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
    protected Application app;
    /**
     * Controller of each screen started through startApp or child, keyed by its activity. child
     * and back look the parent up here, so a screen started any other way (next, or Robolectric
     * directly) cannot be paused or resumed by them.
     */
    protected final Map<Activity, ActivityController<? extends Activity>> _screens = new HashMap<>();
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception
    {
        // Clearing these static instance fields makes every test build fresh singletons bound to
        // this test's application. For LocalBroadcastManager this also drops receivers an earlier
        // test registered, which would otherwise still see this test's broadcasts.
        for (Class<?> c : new Class<?>[]{SettingsManager.class, SQLite.class, DynamicPositioning.class, LocalBroadcastManager.class})
        {
            Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer().start();
        // The address is stored in two places, the saved preference and the static HttpParams
        // field, so code reading either one reaches this test's server.
        SharedPreferenceProperties.SaveServerAddress(app, server.url());
        HttpParams.SERVER_ADDRESS = server.url();
    }

    @After
    public void stopBackend()
    {
        server.stop();
    }

    /** A user that exists on the server and is remembered on this device, as after a log in. */
    protected long rememberedUser(String email, String password)
    {
        // The server user is created first because its id is what gets remembered. With
        // stay-logged-in saved, startApp expects LoginActivity to start MainActivity on its own.
        long id = server.addUser(email, password);
        SharedPreferenceProperties.SaveUserId(app, id);
        SharedPreferenceProperties.SaveUserEmail(app, email);
        SharedPreferenceProperties.SaveStayLoggedIn(app, true);
        return id;
    }

    /** Runs the main looper until the condition holds (the app's calls run on other threads). */
    protected void waitFor(String what, BooleanSupplier condition)
    {
        // Deadline of 20 seconds. Each pass runs everything queued on the main looper, so results
        // posted back from background threads get handled, then tests the condition and sleeps 20
        // ms before trying again.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end)
        {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                // Rethrown unchecked so callers need not declare InterruptedException.
                throw new RuntimeException(e);
            }
        }
        // Reached only after the deadline; the message names what was awaited so the failing step
        // is clear.
        fail("timed out waiting for " + what);
    }

    /** The message of the newest CustomToast, or null. */
    protected static String toastText()
    {
        Toast toast = ShadowToast.getLatestToast();
        // Returns null when no toast was shown or the toast has no view. Otherwise it reads the
        // text view with the support library's text id, so the toast's layout must use that id.
        if (toast == null || toast.getView() == null)
            return null;
        return ((TextView) toast.getView().findViewById(android.support.v4.R.id.text)).getText().toString();
    }

    protected void waitForToast(String text)
    {
        // Compares with the newest toast only, so a matching toast left from earlier in the test
        // satisfies the wait at once. Callers reset ShadowToast when they need a new one.
        waitFor("toast \"" + text + "\"", () -> text.equals(toastText()));
    }

    /** Starts the activity that the given one started, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type)
    {
        // Unlike child, the started activity is not recorded in _screens and from is not paused,
        // so back cannot be used with screens obtained here.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails both when nothing was started and when a different activity was; the message shows
        // the intent, or null.
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The user opens the app and the main screen's first sync finishes. The connectivity check of
     * onResume also closes the loading dialog, so the sync's own broadcast is what is waited for.
     */
    protected MainActivity startApp()
    {
        // A one-element array lets the anonymous receiver set a flag that the waiting lambda can
        // read.
        boolean[] synced = {false};
        // Registered before LoginActivity is built so the first sync-events broadcast cannot
        // arrive before anyone listens.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                synced[0] = true;
            }
        }, new IntentFilter("sync-events"));
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // LoginActivity goes into _screens so child can pause it when MainActivity starts.
        _screens.put(login.get(), login);
        MainActivity main = child(login.get(), MainActivity.class);
        waitFor("the first sync", () -> synced[0]);
        // Waiting for the loading dialog to close as well leaves the main screen idle before the
        // test goes on.
        waitLoading();
        return main;
    }

    protected <T extends Activity> T open(Activity from, int buttonId, Class<T> type)
    {
        // Clicks the button, then hands over to child, which checks that the expected activity was
        // started.
        from.findViewById(buttonId).performClick();
        return child(from, type);
    }

    /** Starts the activity the given one started, pausing the given one as the system would. */
    protected <T extends Activity> T child(Activity from, Class<T> type)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Asserts that the started class matches type before the parent is touched.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The parent is paused before the child is set up, the order the system uses; from must
        // already be recorded in _screens.
        _screens.get(from).pause();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        _screens.put(controller.get(), controller);
        return controller.get();
    }

    /** The child finished: its result goes back to the parent, which then resumes. */
    protected void back(Activity parent, Activity child)
    {
        // The child must already have called finish. Its result code and data are delivered to the
        // parent with the child's own intent as the request, and only then is the parent resumed.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        _screens.get(parent).resume();
    }

    protected void waitLoading()
    {
        waitFor("the loading dialog to close", () ->
        {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Done when the newest dialog is not a ProgressDialog (including when no dialog was
            // ever shown) or when it is no longer showing.
            return !(dialog instanceof ProgressDialog) || !dialog.isShowing();
        });
    }

    protected static DescriptiveButton item(GridLayout grid, int index)
    {
        // Each grid child is a cell layout; the tile itself is its btnItem view.
        return grid.getChildAt(index).findViewById(R.id.btnItem);
    }

    /** Opens the tile's options menu and picks the item, as a tap on the popup's row would. */
    @SuppressWarnings("unchecked")
    protected static void choose(DescriptiveButton tile, int itemId) throws Exception
    {
        ((ViewGroup) tile.findViewById(R.id.layoutAdditionalButton)).getChildAt(0).performClick();
        // Lets the popup be attached before its window is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        // Reflection on WindowManagerGlobal's list of window root views. The last root is taken as
        // the popup just opened.
        Class<?> type = Class.forName("android.view.WindowManagerGlobal");
        Field views = type.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(type.getMethod("getInstance").invoke(null));
        ListView list = findList(roots.get(roots.size() - 1));
        // Every row whose menu item id matches is clicked; the loop does not stop at the first
        // match.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId)
                list.performItemClick(null, i, i);
        }
        // Runs the chosen item's handler and anything it posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ListView findList(View view)
    {
        // Depth-first search returning the first ListView found, or null when the tree has none.
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    protected long seedProject(long userId, String name) throws Exception
    {
        // ID 0 makes the server create a new project; the new id is read from the response's id
        // field.
        return new JSONObject(call("POST", "/api/Projects/SaveProject", new JSONObject().put("ID", 0).put("UserID", userId).put("ProjectName", name))).getLong("id");
    }

    protected long seedTab(long projectId, String name) throws Exception
    {
        return new JSONObject(call("POST", "/api/Tabs/SaveTab", new JSONObject().put("ID", 0).put("ProjectId", projectId).put("TabName", name))).getLong("id");
    }

    /** A request to the backend stand-in's HTTP API, as any client would send it. */
    protected String call(String method, String path, JSONObject body) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + path).openConnection();
        connection.setRequestMethod(method);
        // A body is written only when given, so calls passing null, such as GET requests, open no
        // output stream.
        if (body != null)
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws IOException for error status codes, so a failing call ends the
        // test with that exception. The \A delimiter makes next return the whole response at once.
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8"))
        {
            return scanner.useDelimiter("\\A").next();
        }
    }
}
