/*
 * Reads the device's Android ID, stores it in preferences, and POSTs it with the user id, token
 * type, token and stay-logged-in flag to the server's SaveUserDevice endpoint. Only doInBackground
 * is overridden, so the result string is never read and nothing is broadcast or shown.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import essentials.Network.Connectivity;
import essentials.SettingsSaver.SharedPreferenceProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Registers this device for the user's push messages: (userId, tokenType, token, stayLoggedIn).
 * It runs behind other screens' loading dialogs, so it shows nothing and cancels no loading.
 */
public class SaveUserDeviceAsync extends AsyncTask<String, Void, String> {

    private Context _ctx;
    private Connectivity _connectivity = new Connectivity();

    public SaveUserDeviceAsync(Context context) {
        _ctx = context;
    }

    @Override
    protected String doInBackground(String... params) {
        _connectivity.CheckConnectivity();
        // Without connectivity the task returns null before reading or storing the Android ID.
        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable())  return null;

        HttpURLConnection connection = null;
        String json = null;
        try {
            // SaveSwitchValueAsync builds its address from the stored android id.
            String androidId = Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            SharedPreferenceProperties.SaveAndroidId(_ctx, androidId);

            JSONObject jsonObject = new JSONObject();
            // params[0] must be a decimal user id. Otherwise a NumberFormatException is caught
            // below and the device is not saved.
            jsonObject.put("UserID", Long.parseLong(params[0]));
            jsonObject.put("AndroidID", androidId);
            jsonObject.put("TokenType", params[1]);
            jsonObject.put("Token", params[2]);
            // Boolean.parseBoolean gives true only for "true" in any letter case. Anything else,
            // null included, sends false.
            jsonObject.put("StayLoggedIn", Boolean.parseBoolean(params[3]));

            URL url = new URL(HttpParams.SERVER_ADDRESS + "/api/Users/SaveUserDevice");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            connection.setReadTimeout(HttpParams.READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");

            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(jsonObject.toString());
            wr.flush();

            StringBuilder sb = new StringBuilder();
            // A non-200 reply leaves the builder empty, so the result is an empty string rather
            // than null.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();
            }
            json = sb.toString().trim();
        }
        catch (Exception e){
            // String.valueOf turns a null exception message into the text "null" before logging.
            Log.e("ErrorAsync", String.valueOf(e.getMessage()));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return json;
    }
}
