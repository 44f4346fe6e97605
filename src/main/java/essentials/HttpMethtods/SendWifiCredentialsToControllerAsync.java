/*
 * Form-encodes the Wi-Fi ssid, password and serial number, POSTs them to the controller's /setup
 * address, and broadcasts its trimmed reply as ControllerType. A non-200 reply gives an empty
 * string and any exception gives null. Either way the broadcast is sent.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the home network's ssid and password and the new serial number to the controller, while
 * the phone is on the controller's own Wi-Fi (so there is no connectivity check). The controller
 * answers its type name, broadcast as "controller-type-events" ("ControllerType" is null or empty
 * on failure).
 */
public class SendWifiCredentialsToControllerAsync extends AsyncTask<String, Void, String> {

    private Context _ctx;

    public SendWifiCredentialsToControllerAsync(Context context) {
        _ctx = context;
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        // Starts as null, so an exception before the reply is read leaves it null.
        String type = null;
        try {
            // Uri.encode percent-escapes each value, so characters such as & or = inside a
            // password cannot split the form fields.
            String data = "ssid=" + Uri.encode(params[0]) + "&password=" + Uri.encode(params[1]) + "&sn=" + Uri.encode(params[2]);

            URL url = new URL(HttpParams.SERVER_ARDUINO + "/setup");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            connection.setReadTimeout(HttpParams.READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            // Only the form content type is declared, and the reply is read as plain text.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, so a reply of two lines "A" and "B"
                    // becomes "AB".
                    sb.append(line);
                }
                br.close();
            }
            type = sb.toString().trim();
        }
        catch (Exception e){
            Log.e("ErrorAsync", String.valueOf(e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return type;
    }

    @Override
    protected void onPostExecute(String type) {
        Intent i = new Intent("controller-type-events");
        i.putExtra("ControllerType", type);
        LocalBroadcastManager.getInstance(_ctx).sendBroadcast(i);
    }
}
