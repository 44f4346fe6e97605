/*
 * Sends one tab row to the server's SaveTab endpoint in the background and applies the answer on
 * the UI thread. doInBackground posts the row as JSON and returns the trimmed body, the
 * InternalError number for a non-200 status, or null when offline or on any failure. onPostExecute
 * turns null into an offline alert and a known API number into a toast. Otherwise it parses the
 * tab, deletes it locally if the server marked it deleted, and broadcasts "tab-saved-events". A
 * "cancel-loading-events" broadcast always follows, whatever the outcome.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import essentials.DB.DBRows.TabRow;
import essentials.Enums.HttpApiEnum;
import essentials.HelperClasses.CustomToast;
import essentials.Network.Connectivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveTabAsync extends AsyncTask<TabRow, Void, String> {

    /**
     * Each task owns its own Connectivity; CheckConnectivity must run before its availability
     * getters are read.
     */
    private Connectivity _connectivity = new Connectivity();
    /**
     * Used on the UI thread for alerts, toasts and broadcasts, and by ParseJson to delete the
     * local row.
     */
    private Context _ctx;

    public SaveTabAsync(Context ctx) {
        this._ctx = ctx;
    }

    @Override
    protected String doInBackground(TabRow... tabRows) {

        // When either the network or the service is unavailable, null is returned and shown as the
        // offline alert.
        _connectivity.CheckConnectivity();

        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable()){
            return null;
        }

        String urlString = null;
        String response = null;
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
            // Only the first row is sent; a call with no rows throws here and ends in the generic
            // catch as null.
            TabRow tabRowClass = tabRows[0];

            if (tabRowClass == null) {
                return null;
            }

            JSONObject postDataJson = new JSONObject();
            // org.json drops keys whose value is null, so an unset DateDeleted is simply absent
            // from the request.
            postDataJson.put("ID", tabRowClass.GetIdFromServer());
            postDataJson.put("ProjectId", tabRowClass.GetProjectId());
            postDataJson.put("TabName", tabRowClass.GetTabName());
            postDataJson.put("OrderNumber", tabRowClass.GetOrderNumber());
            postDataJson.put("DateDeleted", tabRowClass.GetDateDeleted());

            postData = postDataJson.toString();
            urlString = HttpParams.SERVER_ADDRESS + "/api/Tabs/SaveTab";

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
            wr.flush();
            responseOutput = new StringBuilder();
            // getResponseCode sends the flushed body and waits for the status within the
            // configured timeouts.
            statusCode = urlConnection.getResponseCode();

            // A non-200 status is the server's failure, shown as its internal error.
            if(statusCode ==  200) {
                isw = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(isw);

                while((line = reader.readLine()) != null) {
                    // Lines are joined with "\n" and the trailing one is trimmed off below.
                    responseOutput.append(line + "\n");
                }

                reader.close();
            } else {
                responseOutput.append(HttpApiEnum.InternalError.GetNumber());
            }
            response = responseOutput.toString().trim();

        } catch (JSONException ex) {
            // JSON building errors return null without logging, while I/O and other errors are
            // logged first; the finally block still disconnects in each case.
            return null;
        } catch (IOException ex) {
            Log.e("ExceptionTabs", ex.getMessage());
            return null;
        } catch (Exception ex) {
            Log.e("ExceptionTabs", ex.getMessage());
            return null;
        }
        finally {
            if(urlConnection!=null)
                urlConnection.disconnect();
        }
        return response;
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
            // non-200 status, is shown as a toast and not parsed.
            HttpApiEnum httpApi = HttpApiEnum.FindByTypeNumber(s.trim());

            if (httpApi != null) {
                CustomToast.MakeInfoToast(_ctx, httpApi.GetMessage()).show();
            }
            else {
                TabRow tabRow = ParseJson(s);
                if (tabRow != null) {
                    Intent intent = new Intent("tab-saved-events");
                    intent.putExtra("id", tabRow.GetIdFromServer());
                    // True only when ParseJson set a deletion date because the server's
                    // dateDeleted was not null.
                    intent.putExtra("deleted", tabRow.GetDateDeleted() != null);
                    LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
                }
            }

        }
        catch (Exception ex) {

        }
        finally {
            // Sent after every outcome, including exceptions swallowed by the empty catch above.
            Intent cancelIntent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(cancelIntent);
        }

    }

    /**
     * Builds a TabRow through TabRow.ParseJson. Returns null for a null string, a missing
     * "dateDeleted" key or any error, without logging it.
     */
    private TabRow ParseJson(String json) {
        JSONObject jsonObj;
        TabRow currentTabRow = null;

        try {
            if (json != null) {
                jsonObj = new JSONObject(json);

                // A JSON null comes back from getString as the text "null", hence the string
                // comparison below.
                String dateDeleted = jsonObj.getString("dateDeleted");

                currentTabRow = TabRow.ParseJson(_ctx, jsonObj);
                if (currentTabRow != null) {
                    if (!dateDeleted.equals("null")) {
                        // The local deletion date is the device's current time, not the server's
                        // value.
                        currentTabRow.SetDateDeleted(DateTime.now());
                        currentTabRow.Delete(_ctx);
                    }
                }
            }
        }
        catch (Exception ex) {
            currentTabRow = null;
        }

        return  currentTabRow;
    }

}
