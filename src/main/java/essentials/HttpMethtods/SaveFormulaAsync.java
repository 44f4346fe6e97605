/*
 * Sends one formula row to the server's SaveFormula endpoint in the background and applies the
 * answer on the UI thread. doInBackground checks connectivity and posts the row as JSON. It
 * returns one of three things: the trimmed response body, the InternalError number for a non-200
 * status, or null when there is no connection or anything fails. onPostExecute shows null as an
 * offline alert and a known API number as a toast. Anything else is parsed into a formula, deleted
 * locally if the server marked it deleted, and announced on the "formula-saved-events" local
 * broadcast. Every run ends with a "cancel-loading-events" broadcast.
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

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveFormulaAsync extends AsyncTask<FormulaRow, Void, String>{

    /**
     * Used on the UI thread for the offline alert, toasts and local broadcasts, and by ParseJson
     * for the local deletion.
     */
    private Context _ctx;
    /**
     * Each task owns its own Connectivity; CheckConnectivity must run before the two availability
     * getters are read.
     */
    private Connectivity _connectivity = new Connectivity();

    public SaveFormulaAsync(Context ctx) {
        this._ctx = ctx;
    }

    @Override
    protected String doInBackground(FormulaRow... formulaRow) {

        // If either the network or the service is reported unavailable, the task returns null,
        // which onPostExecute shows as the offline alert.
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
            // Only the first row is sent and any further rows are ignored; a call with no rows
            // throws here and ends in the generic catch as null.
            FormulaRow formulaRowClass = formulaRow[0];

            if (formulaRowClass == null) {
                return null;
            }

            JSONObject postDataJson = new JSONObject();
            // Keys are PascalCase here, while the response is read with camelCase keys such as
            // "dateDeleted". In org.json, putting a null value removes the key, so null fields
            // such as an unset DateDeleted are left out of the body.
            postDataJson.put("ID", formulaRowClass.GetIdFromServer());
            postDataJson.put("UserId", formulaRowClass.GetUserId());
            postDataJson.put("Name", formulaRowClass.GetName());
            if (formulaRowClass.GetDateMuted() != null)
                postDataJson.put("DateMuted", formulaRowClass.GetDateMuted().toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS")));
            // Active is an int flag: 1 becomes the string "true" and any other value becomes
            // "false", sent as strings rather than JSON booleans.
            postDataJson.put("Active", formulaRowClass.GetActive() == 1 ? "true" : "false");
            postDataJson.put("MuteSeconds", formulaRowClass.GetMutedSeconds());
            postDataJson.put("ConditionFieldsJson", formulaRowClass.GetConditionFieldsJson());
            postDataJson.put("ConditionsJson", formulaRowClass.GetConditionsJson());
            postDataJson.put("ConditionsBlock", formulaRowClass.GetConditionsBlock());
            postDataJson.put("WorksJson", formulaRowClass.GetWorksJson());
            postDataJson.put("DateDeleted", formulaRowClass.GetDateDeleted());

            postData = postDataJson.toString();
            urlString = HttpParams.SERVER_ADDRESS + "/api/Formulas/SaveFormula";

            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HttpParams.READ_TIMEOUT);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // The body is flushed before getResponseCode, which completes the request and waits
            // for the status.
            wr = new OutputStreamWriter(urlConnection.getOutputStream());
            wr.write(postData);
            wr.flush();
            responseOutput = new StringBuilder();
            statusCode = urlConnection.getResponseCode();

            // A non-200 status is the server's failure, shown as its internal error.
            if(statusCode ==  200) {
                isw = new InputStreamReader(urlConnection.getInputStream());
                reader = new BufferedReader(isw);

                while((line = reader.readLine()) != null) {
                    // Lines are joined with "\n" and the trim below removes the trailing one, so a
                    // one-line body such as {"id":5} comes back unchanged.
                    responseOutput.append(line + "\n");
                }

                reader.close();
            } else {
                responseOutput.append(HttpApiEnum.InternalError.GetNumber());
            }
            response = responseOutput.toString().trim();

        } catch (JSONException ex) {
            Log.e("ErrorAsync", ex.getMessage());
            // Every failure yields null, which onPostExecute treats the same as being offline.
            response = null;
        } catch (IOException ex) {
            Log.e("ErrorAsync", ex.getMessage());
            response = null;
        } catch (Exception ex) {
            Log.e("ErrorAsync", ex.getMessage());
            response = null;
        }
        finally {
            // Runs on every path, including the early return for a null row.
            if(urlConnection != null)
                urlConnection.disconnect();
        }

        return response ;
    }

    @Override
    protected void onPostExecute(String s) {
        try {
            // Returning here still runs the finally block, so the cancel-loading broadcast goes
            // out even when offline.
            if (s == null) {
                _connectivity.OfflineAlert(_ctx);
                return;
            }

            // A response that matches a known HttpApiEnum number, such as the InternalError number
            // set for non-200 statuses, is shown as that entry's message and is not parsed.
            HttpApiEnum httpApi = HttpApiEnum.FindByTypeNumber(s.trim());

            if (httpApi != null) {
                CustomToast.MakeInfoToast(_ctx, httpApi.GetMessage()).show();
            }
            else {
                FormulaRow formulaRow = ParseJson(s);
                if (formulaRow != null) {
                    Intent intent = new Intent("formula-saved-events");
                    intent.putExtra("id", formulaRow.GetIdFromServer());
                    // Whether the date is set depends on ParseJson, which sets it only when the
                    // server returned a non-null dateDeleted.
                    intent.putExtra("deleted", formulaRow.GetDateDeleted() != null);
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
     * Builds a FormulaRow through FormulaRow.ParseJson. Returns null for a null string, a missing
     * "dateDeleted" key or any parse error.
     */
    private FormulaRow ParseJson(String json) {
        JSONObject jsonObj;
        FormulaRow currentFormulaRow = null;

        try {
            if (json != null) {
                jsonObj = new JSONObject(json);

                // org.json's getString renders a JSON null as the text "null", hence the string
                // comparison below; a missing key throws and yields null.
                String dateDeleted = jsonObj.getString("dateDeleted");

                currentFormulaRow = FormulaRow.ParseJson(_ctx, jsonObj);
                if (currentFormulaRow != null) {
                    if (!dateDeleted.equals("null")) {
                        // The local deletion date is the device's current time, not the server's
                        // value.
                        currentFormulaRow.SetDateDeleted(DateTime.now());
                        currentFormulaRow.Delete(_ctx);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("##########", ex.getMessage());
            currentFormulaRow = null;
        }

        return currentFormulaRow;
    }
}
