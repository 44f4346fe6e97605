/*
 * Sends one project row to the server's SaveProject endpoint in the background and applies the
 * answer on the UI thread. doInBackground posts the row as JSON and returns one of three things:
 * the trimmed body, the InternalError number for a non-200 status, or null when offline or on any
 * failure. onPostExecute shows null as an offline alert and a known API number as a toast.
 * Otherwise it parses the project and broadcasts "project-saved-events". A server-deleted project
 * is removed locally together with its tabs and controllers. A live one becomes the active project
 * when none is stored. A "cancel-loading-events" broadcast always follows.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.ProjectRow;
import essentials.DB.DBRows.TabRow;
import essentials.Enums.HttpApiEnum;
import essentials.HelperClasses.CustomToast;
import essentials.Network.Connectivity;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveProjectAsync extends AsyncTask<ProjectRow, Void, String>{

    /**
     * Each task owns its own Connectivity; CheckConnectivity must run before the availability
     * getters are read.
     */
    private Connectivity _connectivity = new Connectivity();
    /**
     * Used for the offline alert, toasts, broadcasts, shared preferences and the local deletions
     * in ParseJson.
     */
    private Context _ctx;

    public SaveProjectAsync(Context ctx) {
        this._ctx = ctx;
    }


    @Override
    protected String doInBackground(ProjectRow... projectRow) {

        _connectivity.CheckConnectivity();

        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable()){
            return null;
        }

        String urlString = null;
        String response = "";
        String postData = null;
        URL url;
        HttpURLConnection urlConnection = null;
        OutputStreamWriter wr;
        BufferedReader reader;
        StringBuilder responseOutput;
        int statusCode;
        String line;
        InputStreamReader isw;

        try {
            // Only the first row is sent; a call with no rows throws here and is caught as null.
            ProjectRow projectRowClass = projectRow[0];

            if (projectRowClass == null) {
                return null;
            }

            JSONObject postDataJson = new JSONObject();
            postDataJson.put("ID", projectRowClass.GetIdFromServer());
            // Null values are dropped by org.json's put, so an unset DateDeleted or Note is left
            // out of the request body.
            postDataJson.put("UserID", projectRowClass.GetUserId());
            postDataJson.put("ProjectName", projectRowClass.GetProjectName());
            postDataJson.put("OrderNumber", projectRowClass.GetOrderNumber());
            postDataJson.put("BackgroundColor", projectRowClass.GetBackgroundColor());
            postDataJson.put("EmptyCellColor", projectRowClass.GetEmptyCellColor());
            postDataJson.put("Note", projectRowClass.GetNote());
            postDataJson.put("DateDeleted", projectRowClass.GetDateDeleted());

            postData = postDataJson.toString();
            urlString = HttpParams.SERVER_ADDRESS + "/api/Projects/SaveProject";

            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HttpParams.READ_TIMEOUT);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(postData);
            // getResponseCode below sends the flushed body and blocks until the status arrives,
            // bounded by the connect and read timeouts.
            wr.flush();
            responseOutput = new StringBuilder();
            statusCode = urlConnection.getResponseCode();

            // A non-200 status is the server's failure, shown as its internal error.
            if(statusCode ==  200) {
                isw = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(isw);

                while((line = reader.readLine()) != null) {
                    // Lines are joined with "\n" and the trailing one is trimmed away below.
                    responseOutput.append(line + "\n");
                }

                reader.close();

            } else {
                responseOutput.append(HttpApiEnum.InternalError.GetNumber());
            }
            response = responseOutput.toString().trim();

        } catch (JSONException ex) {
            Log.e("ErrorAsync", ex.getMessage());
            // Every failure becomes null, which onPostExecute reports as offline.
            response = null;
        } catch (IOException ex) {
            Log.e("ErrorAsync", ex.getMessage());
            response = null;
        } catch (Exception ex) {
            Log.e("ErrorAsync", ex.getMessage());
            response = null;
        }
        finally {
            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return response ;
    }

    @Override
    protected void onPostExecute(String s) {

        try {
            // Returning here still runs the finally block, so loading is cancelled even when
            // offline.
            if (s == null) {
                _connectivity.OfflineAlert(_ctx);
                return;
            }
            // A body equal to a known HttpApiEnum number, such as the InternalError number from a
            // non-200 status, becomes a toast instead of being parsed.
            HttpApiEnum httpApi = HttpApiEnum.FindByTypeNumber(s.trim());

            if (httpApi != null) {
                CustomToast.MakeInfoToast(_ctx, httpApi.GetMessage()).show();
            }
            else {
                ProjectRow projectRow = ParseJson(s);
                if (projectRow != null) {
                    Intent intent = new Intent("project-saved-events");
                    intent.putExtra("id", projectRow.GetIdFromServer());
                    // True only when ParseJson set a deletion date, which it does when the
                    // server's dateDeleted is not null.
                    intent.putExtra("deleted", projectRow.GetDateDeleted() != null);
                    LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
                }
            }

        }
        catch (Exception ex) {

        }
        finally {
            // Sent after every outcome, including exceptions swallowed by the empty catch.
            Intent cancelIntent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(cancelIntent);
        }

    }

    /**
     * Turns the server JSON into a ProjectRow and applies its side effects locally. Returns null
     * for a null string, a missing "id" or "dateDeleted", an id of -1, or any exception.
     */
    private ProjectRow ParseJson(String json) {
        JSONObject jsonObj;
        ProjectRow currentProjectRow = null;

        try {
            if (json != null) {
                jsonObj = new JSONObject(json);

                // An id of -1 stops processing before any local change, so no saved event is
                // broadcast for it.
                long projectId = jsonObj.getLong("id");
                // getString yields the text "null" for a JSON null, which is why the comparison
                // below is against that string.
                String dateDeleted = jsonObj.getString("dateDeleted");

                if (projectId == -1) {
                    return null;
                }

                currentProjectRow = ProjectRow.ParseJson(_ctx, jsonObj);

                if (currentProjectRow != null) {
                    if (!dateDeleted.equals("null")) {
                        // The deletion date recorded locally is the device's current time rather
                        // than the server's value.
                        currentProjectRow.SetDateDeleted(DateTime.now());
                        currentProjectRow.Delete(_ctx);

                        //DELETE ALL TAB FOR THAT PROJECTID
                        //AND DELETE ALL CONTROLLERS FOR THAT PROJECTID
                        TabRow.DeleteByProject(_ctx, projectId);
                        // Tabs and controllers are removed by the project id from the response,
                        // alongside the project row itself.
                        ControllerRow.DeleteByProject(_ctx, projectId);

                    } else {
                        // A stored active project id of zero or less means none is selected; the
                        // freshly saved project then becomes the active one, and an existing
                        // selection is left as is.
                        long lastEditedProjectId = SharedPreferenceProperties.GetActiveProjectId(_ctx);
                        if (lastEditedProjectId <= 0) {
                            long idFromServer = currentProjectRow.GetIdFromServer();
                            SharedPreferenceProperties.SaveActiveProjectId(_ctx, idFromServer);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("##########", ex.getMessage());
            currentProjectRow = null;
        }

        return currentProjectRow;

    }

}
