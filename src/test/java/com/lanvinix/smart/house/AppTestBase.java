package com.lanvinix.smart.house;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import essentials.DB.SQLite;
import essentials.DynamicContent.DynamicPositioning;
import essentials.HttpMethtods.HttpParams;
import essentials.SettingsSaver.SettingsManager;
import essentials.SettingsSaver.SharedPreferenceProperties;
import standin.BackendServer;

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
    protected BackendServer server;

    @Before
    public void startBackend() throws Exception
    {
        for (Class<?> c : new Class<?>[]{SettingsManager.class, SQLite.class, DynamicPositioning.class, LocalBroadcastManager.class})
        {
            Field f = c.getDeclaredField(c == LocalBroadcastManager.class ? "mInstance" : "_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = new BackendServer().start();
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
        long id = server.addUser(email, password);
        SharedPreferenceProperties.SaveUserId(app, id);
        SharedPreferenceProperties.SaveUserEmail(app, email);
        SharedPreferenceProperties.SaveStayLoggedIn(app, true);
        return id;
    }

    /** Runs the main looper until the condition holds (the app's calls run on other threads). */
    protected void waitFor(String what, BooleanSupplier condition)
    {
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
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The message of the newest CustomToast, or null. */
    protected static String toastText()
    {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null)
            return null;
        return ((TextView) toast.getView().findViewById(android.support.v4.R.id.text)).getText().toString();
    }

    protected void waitForToast(String text)
    {
        waitFor("toast \"" + text + "\"", () -> text.equals(toastText()));
    }

    /** Starts the activity that the given one started, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type)
    {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
