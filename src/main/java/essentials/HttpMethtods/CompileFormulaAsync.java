/*
 * Sends one FormulaRow to the server's TryCompile endpoint and reports the answer. doInBackground
 * checks connectivity, posts the row's fields as JSON and returns the trimmed response body or a
 * code string; any failure yields null. onPostExecute maps that string to an HttpApiEnum. OK
 * broadcasts "formula-compiled-events" and shows a toast, other known values only show a toast,
 * and null triggers the offline alert. A "cancel-loading-events" broadcast always follows.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import essentials.DB.DBRows.FormulaRow;
import essentials.Enums.HttpApiEnum;
import essentials.HelperClasses.CustomToast;
import essentials.Network.Connectivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CompileFormulaAsync extends AsyncTask<FormulaRow, Void, String> {
    private Context _ctx;
    /**
     * Shared by both phases: the background check fills it, and onPostExecute uses it for
     * OfflineAlert.
     */
    private Connectivity _connectivity = new Connectivity();

    public CompileFormulaAsync(Context ctx) {
        _ctx = ctx;
    }

    @Override
    protected String doInBackground(FormulaRow... rows) {
        _connectivity.CheckConnectivity();

        // Both global and service availability must hold; otherwise no request is made and null is
        // returned.
        if (_connectivity.GetGlobalAvailable() && _connectivity.GetServiceAvailable()) {
            URL url;
            HttpURLConnection httpURLConnection = null;
            String result = null;

            try {
                FormulaRow formulaRow = rows[0];
                // A null row also returns null, which onPostExecute treats the same as being
                // offline.
                if (formulaRow == null) {
                    return null;
                }

                // The body is one object with keys ID, ConditionFieldsJson, ConditionsJson,
                // ConditionsBlock and WorksJson, filled from the row's getters.
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ID", formulaRow.GetIdFromServer());
                jsonObject.put("ConditionFieldsJson", formulaRow.GetConditionFieldsJson());
                jsonObject.put("ConditionsJson", formulaRow.GetConditionsJson());
                jsonObject.put("ConditionsBlock", formulaRow.GetConditionsBlock());
                jsonObject.put("WorksJson", formulaRow.GetWorksJson());
                String json;
                json = jsonObject.toString();

                StringBuilder stringBuilder = new StringBuilder();
                String address = HttpParams.SERVER_ADDRESS + "/api/Formulas/TryCompile";
                url = new URL(address);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
                httpURLConnection.setReadTimeout(HttpParams.READ_TIMEOUT);
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                httpURLConnection.setRequestProperty("Accept", "application/json");

                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(httpURLConnection.getOutputStream());
                outputStreamWriter.write(json);
                // flush pushes the JSON out before getResponseCode sends the request and waits for
                // the status.
                outputStreamWriter.flush();

                // On any status other than 200 the server's failure is shown as its internal
                // error.
                if (httpURLConnection.getResponseCode() == 200) {
                    InputStreamReader streamReader = new InputStreamReader(httpURLConnection.getInputStream());
                    //Create a new buffered reader
                    BufferedReader reader = new BufferedReader(streamReader);
                    //Check if the line we are reading is not null
                    String inputLine;
                    while ((inputLine = reader.readLine()) != null) {
                        // Lines are rejoined with newlines; trim below removes the trailing one.
                        stringBuilder.append(inputLine + "\n");
                    }
                    //Close our InputStream and Buffered reader
                    reader.close();
                } else {
                    // The InternalError number is stored as the result, so onPostExecute looks it
                    // up through FindByTypeNumber like a code sent by the server.
                    stringBuilder.append(HttpApiEnum.InternalError.GetNumber());
                }

                result = stringBuilder.toString().trim();
            } catch (JSONException jsonEx) {
                Log.e("ErrorAsync", jsonEx.getMessage());
            } catch (IOException ioEx) {
                Log.e("ErrorAsync", ioEx.getMessage());
            } catch (Exception ex) {
                Log.e("ErrorAsync", ex.getMessage());
            } finally {
                // Disconnect runs on every path that opened a connection, including after
                // exceptions.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
            }

            return result;
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result == null) {
                _connectivity.OfflineAlert(_ctx);
                return;
            }

            HttpApiEnum apiEnum = HttpApiEnum.FindByTypeNumber(result.trim());
            if (apiEnum == HttpApiEnum.OK) {
                Intent intent = new Intent("formula-compiled-events");
                LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
                CustomToast.MakeInfoToast(_ctx, apiEnum.GetMessage()).show();
            } else if (apiEnum != null) {
                CustomToast.MakeInfoToast(_ctx, apiEnum.GetMessage()).show();
            }

        } catch (Exception ex) {

        } finally {
            // Sent from finally, so it goes out even after the early return for a null result.
            Intent intent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
        }
    }
}
