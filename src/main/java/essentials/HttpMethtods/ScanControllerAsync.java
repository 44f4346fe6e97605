/*
 * Sends the scanned serial number to the ScanController endpoint in the background, together with
 * the target tab, the stored user id and the active project id. On the main thread it then shows
 * an offline alert or an API-code toast, or broadcasts controller-scanned-events with the new
 * controller id. doInBackground yields null for no connectivity or any exception, the
 * InternalError number for a non-200 status, or the body otherwise. cancel-loading-events is
 * broadcast after every outcome.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server to put the controller with the given serial number into the active project and
 * to add its widgets to the given tab. Success is broadcast as "controller-scanned-events".
 */
public class ScanControllerAsync extends AsyncTask<String, Void, String> {

    private Context _ctx;
    /**
     * The target tab is fixed per task instance, while the serial number arrives later as
     * execute's first parameter.
     */
    private long _tabId;
    private Connectivity _connectivity = new Connectivity();

    public ScanControllerAsync(Context context, long tabId) {
        _ctx = context;
        _tabId = tabId;
    }

    @Override
    protected String doInBackground(String... params) {
        _connectivity.CheckConnectivity();
        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable())  return null;

        HttpURLConnection connection = null;
        String json = null;
        // params[0] is required. With no arguments, the index exception is caught and the task
        // returns null.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("SN", params[0]);
            jsonObject.put("TabId", _tabId);
            jsonObject.put("UserID", SharedPreferenceProperties.GetUserId(_ctx));
            // Both ids are read from preferences at send time, so the controller lands in
            // whichever project is active when the task runs.
            jsonObject.put("ProjectID", SharedPreferenceProperties.GetActiveProjectId(_ctx));

            String data = jsonObject.toString();

            String jsonUrl = HttpParams.SERVER_ADDRESS + "/api/Controllers/ScanController";
            URL url = new URL(jsonUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            connection.setReadTimeout(HttpParams.READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            int HttpResult = connection.getResponseCode();
            // Example: a 200 reply with body {"id":7} becomes that string after trim, while a 404
            // becomes the InternalError number and so a toast.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
            } else {
                // Any other status is the server's failure, shown as its internal error.
                sb.append(HttpApiEnum.InternalError.GetNumber());
            }
            json = sb.toString().trim();
        }
        catch (JSONException jsonEx){
            Log.e("ErrorAsync", jsonEx.getMessage());
        }
        catch (IOException ioEx){
            Log.e("ErrorAsync", ioEx.getMessage());
        }
        catch (Exception e){
            Log.e("ErrorAsync", e.getMessage());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Null when an exception was caught, which onPostExecute treats the same as no
        // connectivity.
        return json;
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            if (response == null)
            {
                _connectivity.OfflineAlert(_ctx);
                return;
            }
            // A known number is checked before any JSON parsing, since API error codes are plain
            // number strings.
            HttpApiEnum item = HttpApiEnum.FindByTypeNumber(response.trim());
            if (item != null)
            {
                CustomToast.MakeInfoToast(_ctx, item.GetMessage()).show();
            }
            else
            {
                JSONObject obj = new JSONObject(response);
                Intent i = new Intent("controller-scanned-events");
                // A missing or non-numeric id throws and the exception is swallowed, so receivers
                // get only the cancel-loading event.
                i.putExtra("id", obj.getLong("id"));
                LocalBroadcastManager.getInstance(_ctx).sendBroadcast(i);
            }
        }
        catch (Exception e)
        {

        }
        finally {
            // The finally block also covers the early return, so the offline case sends this event
            // too.
            Intent intent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
        }
    }
}
