package com.lanvinix.smart.house;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayout;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import Fragments.Main.DynamicControlsFragment;
import Fragments.Main.DynamicFragmentsCustomAdapter;

/**
 * The dashboard and formula tests' shared start: a user's home seeded through the backend's own
 * HTTP API, and the app opened on it as the user would.
 */
public abstract class HomeTestBase extends AppTestBase
{
    protected long _user;
    protected long _tab1;
    protected long _tab2;

    protected long Post(String path, JSONObject body) throws Exception
    {
        return new JSONObject(call("POST", path, body)).getLong("id");
    }

    /** A remembered user with project "Home", tabs "Hall" (a THERMO) and "Garage" (a RELAY2). */
    protected void SeedHome() throws Exception
    {
        _user = rememberedUser("ann@example.com", "secret");
        long project = Post("/api/Projects/SaveProject", new JSONObject().put("UserID", _user).put("ProjectName", "Home"));
        _tab1 = Post("/api/Tabs/SaveTab", new JSONObject().put("ProjectId", project).put("TabName", "Hall"));
        _tab2 = Post("/api/Tabs/SaveTab", new JSONObject().put("ProjectId", project).put("TabName", "Garage"));
        server.registerDevice("SN-T", "THERMO");
        server.registerDevice("SN-R", "RELAY2");
        Post("/api/Controllers/ScanController", new JSONObject().put("SN", "SN-T").put("TabId", _tab1).put("ProjectID", project));
        Post("/api/Controllers/ScanController", new JSONObject().put("SN", "SN-R").put("TabId", _tab2).put("ProjectID", project));
    }

    /** The server's widget on the controller's port, as GetUser returns it. */
    protected JSONObject Widget(String sn, int port)
    {
        try
        {
            JSONArray controllers = server.userTree(_user).getJSONArray("projectsDTO").getJSONObject(0).getJSONArray("controllersDTO");
            for (int i = 0; i < controllers.length(); i++)
            {
                JSONArray widgets = controllers.getJSONObject(i).getJSONArray("userWidgetsDTO");
                for (int k = 0; k < widgets.length() && controllers.getJSONObject(i).getString("sn").equals(sn); k++)
                {
                    if (widgets.getJSONObject(k).getInt("port") == port)
                        return widgets.getJSONObject(k);
                }
            }
            return null;
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
    }

    protected long Id(String sn, int port)
    {
        return Widget(sn, port).optLong("id");
    }

    /** The user opens the app: the login screen goes on to the dashboard, which syncs and draws. */
    protected MainActivity Open(long widgetId)
    {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity main = next(login, MainActivity.class);
        waitFor("widget " + widgetId + " drawn", () -> Drawn(main, widgetId) != null);
        return main;
    }

    protected static DynamicControlsFragment Page(MainActivity main, int position)
    {
        DynamicFragmentsCustomAdapter pages = (DynamicFragmentsCustomAdapter) ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter();
        return pages == null ? null : (DynamicControlsFragment) pages.getRegisteredFragment(position);
    }

    /** The widget's view on whichever tab page draws it, or null. */
    protected static View Drawn(MainActivity main, long widgetId)
    {
        for (int p = 0; p < 2; p++)
        {
            DynamicControlsFragment page = Page(main, p);
            GridLayout grid = page == null ? null : page.GetGridLayout();
            for (int i = 0; grid != null && i < grid.getChildCount(); i++)
            {
                if (widgetId == (long) grid.getChildAt(i).getTag(R.id.viewId))
                    return grid.getChildAt(i);
            }
        }
        return null;
    }
}
