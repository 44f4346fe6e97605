/*
 * Downloads the stored user's whole account tree with a GET and hands each part to the matching
 * row type's ParseJson. doInBackground checks connectivity and returns the raw body, or null on
 * any failure. onPostExecute shows the offline alert for null and a toast when the body is a known
 * API code. Otherwise it parses the tree and broadcasts "sync-events". "cancel-loading-events" is
 * sent in the finally block after every outcome. Parsing walks projects, then each project's tabs
 * and controllers, then each controller's widgets, and finally the top-level formulas.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.FormulaRow;
import essentials.DB.DBRows.ProjectRow;
import essentials.DB.DBRows.TabRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;
import essentials.Enums.HttpApiEnum;
import essentials.HelperClasses.CustomToast;
import essentials.Network.Connectivity;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class Synchronize extends AsyncTask<Void, Void, String>
{
    /**
     * Used to read the user id and, on the UI thread, for the alert, toasts, broadcasts and every
     * row parser.
     */
    private Context _ctx;
    private Connectivity _connectivity = new Connectivity();

    public Synchronize(Context context)
    {
        this._ctx = context;
    }

    @Override
    protected String doInBackground(Void... params)
    {
        // CheckConnectivity refreshes the flags that the next two checks read, so it must be called
        // first.
        _connectivity.CheckConnectivity();
        if (!_connectivity.GetGlobalAvailable())
            return null;
        if (!_connectivity.GetServiceAvailable())
            return null;

        // These two variables need to be declared outside the try/catch
        // so that they can be closed in the finally block.
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;

        // Will contain the raw JSON response as a string.
        String rowsJson = null;

        // The id is concatenated into the path, so a null Long becomes the text "null" in the URL.
        Long userId = SharedPreferenceProperties.GetUserId(_ctx);
        String urlParam = HttpParams.SERVER_ADDRESS + "/api/Users/GetUser/" + userId;

        try
        {
            URL url = new URL(urlParam);

            // Create the request and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            // A GET with no body, so the connection is opened directly without setDoOutput.
            urlConnection.setRequestMethod("GET");

            urlConnection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HttpParams.READ_TIMEOUT);

            urlConnection.connect();

            // Read the input stream into a String
            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream == null)
            {
                // Nothing to do.
                return null;
            }
            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            StringBuilder buffer = new StringBuilder();
            while ((line = reader.readLine()) != null)
            {
                // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                // But it does make debugging a *lot* easier if you print out the completed
                // buffer for debugging.
                buffer.append(line);
                buffer.append('\n');
            }

            rowsJson = buffer.toString();
        }
        catch (Exception e)
        {
            // Any failure, including a bad URL or a timeout, returns null; the finally block still
            // runs.
            return null;
        }
        finally
        {
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (final IOException e)
                {
                    Log.e("PlaceholderFragment", "Error closing stream", e);
                }
            }
        }

        // Returned untrimmed with trailing newlines; onPostExecute trims only for the code lookup,
        // and JSON parsing ignores the whitespace.
        return rowsJson;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            if (result == null)
            {
                _connectivity.OfflineAlert(_ctx);
                return;
            }

            // A body that matches a known code is shown as a message and not parsed, so no sync
            // event is sent for it.
            HttpApiEnum apiEnum = HttpApiEnum.FindByTypeNumber(result.trim());
            if (apiEnum != null)
            {
                CustomToast.MakeInfoToast(_ctx, apiEnum.GetMessage()).show();
            }
            else
            {
                ParseJson(result);

                // Sent after any non-code reply, even if ParseJson stopped early, because
                // ParseJson swallows its own errors.
                Intent executeIntent = new Intent("sync-events");
                LocalBroadcastManager.getInstance(_ctx).sendBroadcast(executeIntent);
            }
        }
        catch (Exception e)
        {

        }
        finally
        {
            Intent finishLoadingEvent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(finishLoadingEvent);
        }
    }

    /**
     * The JSON is walked top-down, and each object is passed with the context to its row type's
     * ParseJson, whose return values are discarded except for the project's server id; the first
     * exception ends the walk, so objects handled before it stay processed and the rest are
     * skipped.
     */
    private void ParseJson(String json)
    {
        if (json == null)
            return;

        try
        {
            JSONObject obj = new JSONObject(json);
            if (obj == null)
                return;
            // getJSONArray throws when the key is missing or not an array, which aborts the whole
            // parse, formulas included.
            JSONArray projectsJsonArray = obj.getJSONArray("projectsDTO");

            if (projectsJsonArray != null)
            {
                // The first project whose server id is positive becomes the saved active project.
                // For ids 0, 7, 9: the first saves 0, the second is still checked because 0 <= 0
                // and saves 7, and the third is skipped.
                long activeProjectId = 0;
                for (int i = 0; i < projectsJsonArray.length(); i++)
                {
                    JSONObject projectJson = projectsJsonArray.getJSONObject(i);

                    ProjectRow project = ProjectRow.ParseJson(_ctx, projectJson);

                    if (activeProjectId <= 0)
                    {
                        activeProjectId = project.GetIdFromServer();
                        SharedPreferenceProperties.SaveActiveProjectId(_ctx, activeProjectId);
                    }

                    if (projectJson != null)
                    {
                        // Every project must carry both tabsDTO and controllersDTO arrays, or
                        // parsing stops here.
                        JSONArray tabsJsonArray = projectJson.getJSONArray("tabsDTO");

                        if (tabsJsonArray != null)
                        {
                            for (int t = 0; t < tabsJsonArray.length(); t++)
                            {
                                JSONObject tabJson = tabsJsonArray.getJSONObject(t);

                                TabRow.ParseJson(_ctx, tabJson);
                            }
                        }

                        JSONArray controllersJsonArray = projectJson.getJSONArray("controllersDTO");

                        if (controllersJsonArray != null)
                        {
                            for (int t = 0; t < controllersJsonArray.length(); t++)
                            {
                                JSONObject controllerJson = controllersJsonArray.getJSONObject(t);

                                ControllerRow.ParseJson(_ctx, controllerJson);

                                if (controllerJson != null)
                                {
                                    // Every controller must carry a userWidgetsDTO array, or
                                    // parsing stops here.
                                    JSONArray widgetJsonArray = controllerJson.getJSONArray("userWidgetsDTO");

                                    if (widgetJsonArray != null)
                                    {
                                        for (int k = 0; k < widgetJsonArray.length(); k++)
                                        {
                                            JSONObject widgetJson = widgetJsonArray.getJSONObject(k);

                                            // Each widget object is offered to all three view-row
                                            // parsers in turn, and what each one does with it is
                                            // decided inside that parser.
                                            GaugeRow.ParseJson(_ctx, widgetJson);
                                            SwitchRow.ParseJson(_ctx, widgetJson);
                                            LedRow.ParseJson(_ctx, widgetJson);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Formulas are read only after every project has parsed, so an error anywhere above
            // skips them.
            JSONArray formulasJsonArray = obj.getJSONArray("formulasDTO");

            if (formulasJsonArray != null)
            {
                for (int i = 0; i < formulasJsonArray.length(); i++)
                {
                    JSONObject formulaJson = formulasJsonArray.getJSONObject(i);

                    if (formulaJson != null)
                    {
                        FormulaRow.ParseJson(_ctx, formulaJson);
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }
}
