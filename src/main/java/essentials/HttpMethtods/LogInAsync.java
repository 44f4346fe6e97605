/*
 * Signs a user in. doInBackground sends the user name and password as path segments of a GET
 * request and returns the response text, or null when offline or on any failure. onPostExecute
 * shows the offline alert for null and a toast for a body matching a HttpApiEnum code. Otherwise
 * it tries to store the user's id and email in shared preferences and broadcasts "login-events".
 * "cancel-loading-events" is sent last in every case.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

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

import org.json.JSONObject;

public class LogInAsync extends AsyncTask<String, Void, String> {

    private Context _ctx;
    private Connectivity _connectivity = new Connectivity();

    public LogInAsync(Context context) {
        _ctx = context;
    }

    @Override
    protected String doInBackground(String... params) {
        _connectivity.CheckConnectivity();
        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable())  return null;

        // Expects the user name first and the password second; fewer than two values throws before
        // the try block.
        String user = params[0];
        String pass = params[1];
        // Uri.encode percent-escapes reserved characters, so a '/' or space stays inside its own
        // path segment; for example, the user "a b" becomes "a%20b".
        String jsonUrl = HttpParams.SERVER_ADDRESS + "/api/Users/GetUser/" + Uri.encode(user) + "/" + Uri.encode(pass);
        HttpURLConnection urlConnection = null;
        String finalJson = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(jsonUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HttpParams.READ_TIMEOUT);
            urlConnection.connect();

            // An HTTP error status makes getInputStream throw, which the catch turns into null, so
            // onPostExecute shows it as the offline alert.
            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder stringBuffer = new StringBuilder();
            if (inputStream == null) return null;

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line).append('\n');
            }

            finalJson = stringBuffer.toString();
            return finalJson;
        }
        catch (Exception e)
        {
            // Any exception, including a timeout from the limits set above, ends here as null.
            return null;
        }
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {

                }
            }
        }
    }


    @Override
    protected void onPostExecute(String response) {
        try {
            if (response == null)
            {
                _connectivity.OfflineAlert(_ctx);
                return;
            }

            HttpApiEnum item = HttpApiEnum.FindByTypeNumber(response.trim());
            if (item != null)
            {
                CustomToast.MakeInfoToast(_ctx, item.GetMessage()).show();
            }
            else
            {
                // "login-events" is broadcast even when ParseUserJson catches an exception, so
                // receivers cannot rely on the preferences having changed.
                ParseUserJson(response);
                Intent i = new Intent("login-events");
                LocalBroadcastManager.getInstance(_ctx).sendBroadcast(i);
            }
        }
        catch (Exception e)
        {

        }
        finally {
            Intent intent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
        }
    }

    /**
     * Expects one JSON object with a numeric "id" and an "email". The id is saved before the email
     * is read, so a reply lacking "email" updates only the stored id.
     */
    private void ParseUserJson(String response){
        try {
            if (response != null) {
                JSONObject obj = new JSONObject(response);
                if (obj != null) {
                    SharedPreferenceProperties.SaveUserId(_ctx, obj.getLong("id"));
                    SharedPreferenceProperties.SaveUserEmail(_ctx, obj.getString("email"));
                }
            }
        }
        catch (Exception ex){

        }
    }
}
