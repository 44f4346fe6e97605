/*
 * Sends one controller's fields to the server as JSON in a POST and applies the server's reply
 * locally. doInBackground returns the trimmed reply on HTTP 200 and InternalError's number for any
 * other status. It returns null when offline, when the row is null, or when an exception occurs.
 * onPostExecute maps null to the offline alert and a known HttpApiEnum code to a toast. Otherwise
 * it parses the reply as a controller, deletes it and its gauge, switch and led rows locally when
 * the server reports a deletion date, and broadcasts "controller-saved-events". Every run ends
 * with "cancel-loading-events".
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import essentials.DB.DBRows.ControllerRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;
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

public class SaveControllerAsync extends AsyncTask<ControllerRow, Void, String> {

    private Context _ctx;
    private Connectivity _connectivity = new Connectivity();

    public SaveControllerAsync(Context context) {
        _ctx = context;
    }

    @Override
    protected String doInBackground(ControllerRow... params) {
        _connectivity.CheckConnectivity();
        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable())  return null;

        HttpURLConnection connection = null;
        String json = null;
        try {
            // Only the first row is sent, and any further params are ignored.
            ControllerRow controller = params[0];
            if (controller == null) return null;

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ID", controller.GetIdFromServer());
            jsonObject.put("SN", controller.GetSn());
            // A project id of 0 leaves ProjectID out of the body entirely, so the server never
            // receives 0 for it.
            if (controller.GetProjectId() != 0) {
                jsonObject.put("ProjectID", controller.GetProjectId());
            }
            jsonObject.put("TypeName", controller.GetTypeName());
            // JSONObject.put with a null value removes the key, so a controller without a deletion
            // date sends no DateDeleted field.
            jsonObject.put("DateDeleted", controller.GetDateDeleted());

            String data = jsonObject.toString();

            String jsonUrl = HttpParams.SERVER_ADDRESS + "/api/Controllers/SaveController";
            URL url = new URL(jsonUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            connection.setReadTimeout(HttpParams.READ_TIMEOUT);
            // setDoOutput(true) must be set before getOutputStream is called, and with POST the
            // data written below becomes the request body.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");


            // The writer uses the platform default charset; getResponseCode below completes the
            // request and blocks until the status arrives.
            OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream());
            wr.write(data);
            wr.flush();

            StringBuilder sb = new StringBuilder();
            int HttpResult = connection.getResponseCode();
            // Only exactly 200 counts as success; for example, 201 or 204 also fall to the else
            // branch and are reported as an internal error.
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
            // Trimming means the status-code case holds just the number, which onPostExecute
            // matches; if an exception is thrown first, json stays null and that null later shows
            // the offline alert.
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
            HttpApiEnum item = HttpApiEnum.FindByTypeNumber(response.trim());
            if (item != null)
            {
                CustomToast.MakeInfoToast(_ctx, item.GetMessage()).show();
            }
            else
            {
                ControllerRow controller = ParseJson(response);
                if (controller != null){
                    Intent i = new Intent("controller-saved-events");
                    i.putExtra("id", controller.GetIdFromServer());
                    // The flag is true when the returned row carries a deletion date; ParseJson
                    // sets one to now when the reply reports a deletion.
                    i.putExtra("deleted", controller.GetDateDeleted() != null);
                    LocalBroadcastManager.getInstance(_ctx).sendBroadcast(i);
                }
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
     * Returns null when the reply is not a JSON object, lacks "dateDeleted", or a local delete
     * throws, and onPostExecute then sends no saved event.
     */
    private ControllerRow ParseJson(String response){
        try {
            if (response != null) {
                JSONObject jsonObj = new JSONObject(response);
                ControllerRow controller = ControllerRow.ParseJson(_ctx, jsonObj);
                // Android's getString turns a JSON null into the text "null", which is why the
                // check below compares against that string.
                String dateDeleted = jsonObj.getString("dateDeleted");
                if (controller != null){
                    // A deleted controller is removed locally along with its widgets
                    if (!dateDeleted.equals("null")) {
                        // The local deletion time is the current moment, not the server's
                        // dateDeleted value.
                        controller.SetDateDeleted(DateTime.now());
                        controller.Delete(_ctx);
                        // Gauge, switch and led rows are removed by the controller's server id,
                        // after the controller row itself.
                        GaugeRow.DeleteByController(_ctx, controller.GetIdFromServer());
                        SwitchRow.DeleteByController(_ctx, controller.GetIdFromServer());
                        LedRow.DeleteByController(_ctx, controller.GetIdFromServer());
                    }
                }
                return controller;
            }
        }
        catch (Exception ex){
        }
        return null;
    }
}
