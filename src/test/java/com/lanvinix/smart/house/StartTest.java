/*
 * Checks that the package's launcher intent starts the login form with its fields, and that the
 * app's server address is the test server's url.
 */
package com.lanvinix.smart.house;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.AppCompatCheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTestBase
{
    @Test
    public void launcherOpensTheLoginForm() throws Exception
    {
        // The activity class comes from the launcher intent rather than being named, so the test
        // follows whatever the manifest marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertTrue(activity instanceof LoginActivity);
        assertNotNull((TextInputEditText) activity.findViewById(R.id.txID));
        assertNotNull((TextInputEditText) activity.findViewById(R.id.txPassword));
        assertNotNull((AppCompatCheckBox) activity.findViewById(R.id.chRemember));
        assertNotNull((TextView) activity.findViewById(R.id.btnAction));
        assertNotNull((TextView) activity.findViewById(R.id.lblNotRegistered));
        // The app's requests go to the test server only when this constant equals its url.
        assertEquals(server.url(), essentials.HttpMethtods.HttpParams.SERVER_ADDRESS);
    }
}
