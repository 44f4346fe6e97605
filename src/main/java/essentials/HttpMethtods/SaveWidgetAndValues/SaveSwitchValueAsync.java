/*
 * Sends one switch's on/off value to the server with an HTTP PUT off the UI thread, then records a
 * value in the local widget store on the UI thread according to the outcome. doInBackground keeps
 * the row in _row, checks connectivity, sends a JSON body with the parent ID and value, and
 * returns the trimmed response body on HTTP 200. It returns null when offline, on a non-200
 * status, and on I/O, JSON or any other exception. onPostExecute reads the same _row, so it relies
 * on doInBackground having set it.
 */
package essentials.HttpMethtods.SaveWidgetAndValues;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import essentials.DB.DBRows.ViewRows.SwitchRow;
import essentials.HelperClasses.CustomToast;
import essentials.HelperClasses.WidgetHelper;
import essentials.HttpMethtods.HttpParams;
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

public class SaveSwitchValueAsync extends AsyncTask<SwitchRow, Void, String> {

    private Context _ctx;
    /**
     * Shared by both phases: CheckConnectivity fills the availability flags read in
     * doInBackground, and OfflineAlert is called from onPostExecute.
     */
    private Connectivity _connectivity = new Connectivity();
    private SwitchRow _row;

    public SaveSwitchValueAsync(Context ctx) {
        _ctx = ctx;
    }

    @Override
    protected String doInBackground(SwitchRow... params) {
        try {
            // Only the first row is used; with no rows params[0] throws, the outer catch returns
            // null, and onPostExecute's own catch absorbs the null _row.
            _row = params[0];
            _connectivity.CheckConnectivity();
            if (_connectivity.GetGlobalAvailable() && _connectivity.GetServiceAvailable()) {

                long userId = SharedPreferenceProperties.GetUserId(_ctx);
                String androidId = SharedPreferenceProperties.GetAndroidId(_ctx);
                String data = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ID", _row.GetIdParent());
                    jsonObject.put("Value", _row.GetOnOff());
                    data = jsonObject.toString();
                    // The user ID and Android ID from shared preferences form the last two path
                    // segments, so user 7 gives ".../PutSwitchValue/7/" followed by the Android
                    // ID.
                    URL url = new URL(HttpParams.SERVER_ADDRESS + "/api/Values/PutSwitchValue/" + userId + "/" + androidId);
                    HttpURLConnection connection = null;

                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
                        connection.setReadTimeout(HttpParams.READ_TIMEOUT);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        connection.setRequestMethod("PUT");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
                        outputStream.write(data);
                        // The body must be flushed before getResponseCode, which completes the
                        // request and waits for the status.
                        outputStream.flush();

                        StringBuilder response = new StringBuilder();
                        // A non-200 status returns null, so onPostExecute reports the failure.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line;
                            while ((line = input.readLine()) != null) {
                                // Each line gets a trailing newline that the trim below removes,
                                // so a one-line body "ok" is collected as "ok\n" and returned as
                                // "ok".
                                response.append(line + "\n");
                            }
                            input.close();
                        } else {
                            return null;
                        }
                        // A 200 response with an empty body returns "" rather than null, so it
                        // still counts as a success in onPostExecute.
                        data = response.toString().trim();
                        return data;
                    } catch (IOException e) {
                        e.getMessage();
                        return null;
                    } finally {
                        // Runs on the success return, the non-200 return and the IOException path
                        // alike, so the connection is released on each.
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (JSONException ex) {
                    return null;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result == null) {
                _connectivity.OfflineAlert(_ctx);

                // the save failed, so store the previous switch state locally
                WidgetHelper.UpdateDBWidgetValue(_ctx, _row.GetWidgetType(), _row.GetIdParent(), _row.GetOnOff() == 0 ? "1" : "0");

                Toast customToast = CustomToast.MakeErrorToast(_ctx, "Operation failed");
                customToast.show();
            } else {

                // On success the row's own value is stored: GetOnOff() of 0 gives "0" and any
                // other value gives "1".
                WidgetHelper.UpdateDBWidgetValue(_ctx, _row.GetWidgetType(), _row.GetIdParent(), _row.GetOnOff() == 0 ? "0" : "1");
            }
        } catch (Exception e) {
        }
    }
}
