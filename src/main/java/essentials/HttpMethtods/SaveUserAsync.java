/*
 * Builds a user JSON body and POSTs it to the server's SaveUser endpoint on a background thread.
 * On the main thread the reply becomes a toast, an offline alert or a local broadcast.
 * doInBackground returns one of three shapes: null for no connectivity or any exception, a numeric
 * code string for a non-200 status, or the response body. onPostExecute branches on exactly those
 * three shapes. Both branches end by broadcasting cancel-loading-events, so the caller's loading
 * indicator can close.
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
 * Saves a user on the server: registers a new one when an email is given (email, null, password),
 * or changes the stored user's password when the email is null (null, old password, new password).
 * Success is broadcast as "user-saved-events" with the user's email.
 */
public class SaveUserAsync extends AsyncTask<String, Void, String> {

    private Context _ctx;
    private Connectivity _connectivity = new Connectivity();

    public SaveUserAsync(Context context) {
        _ctx = context;
    }

    @Override
    protected String doInBackground(String... params) {
        _connectivity.CheckConnectivity();
        // If either check fails the result is null, which onPostExecute shows as the offline
        // alert, and no request is made.
        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable())  return null;

        HttpURLConnection connection = null;
        String json = null;
        try {
            String email = params[0];
            JSONObject jsonObject = new JSONObject();
            // An email marks registration, so ID is 0. A null email switches to the stored user's
            // id and email for a password change. params needs at least three entries, or the
            // index exception is caught and null is returned.
            jsonObject.put("ID", email != null ? 0 : SharedPreferenceProperties.GetUserId(_ctx));
            jsonObject.put("Email", email != null ? email : SharedPreferenceProperties.GetUserEmail(_ctx));
            jsonObject.put("Password", params[2]);
            jsonObject.put("OldPassword", params[1]);

            String data = jsonObject.toString();

            String jsonUrl = HttpParams.SERVER_ADDRESS + "/api/Users/SaveUser";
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
            // Example: a 200 reply is read line by line, while a 500 reply becomes the
            // InternalError number string, which onPostExecute maps back to its message.
            int HttpResult = connection.getResponseCode();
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
        // Stays null when any exception was caught, so a failed request looks offline to
        // onPostExecute.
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
            // API error codes are plain number strings. A body matching a known code is shown as
            // that code's message, and anything else is parsed as the saved user's JSON.
            HttpApiEnum item = HttpApiEnum.FindByTypeNumber(response.trim());
            if (item != null)
            {
                CustomToast.MakeInfoToast(_ctx, item.GetMessage()).show();
            }
            else
            {
                // A body that is not JSON or lacks "email" throws here and is swallowed, so no
                // user-saved event is sent.
                JSONObject obj = new JSONObject(response);
                Intent i = new Intent("user-saved-events");
                i.putExtra("email", obj.getString("email"));
                LocalBroadcastManager.getInstance(_ctx).sendBroadcast(i);
            }
        }
        catch (Exception e)
        {

        }
        finally {
            // The finally block also covers the early return for a null response.
            Intent intent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
        }
    }
}
