/*
 * Sends one formula's server id, mute date and active flag to the server as a JSON POST, then acts
 * on the reply on the UI thread. doInBackground checks connectivity and builds the JSON from the
 * first row. It returns the trimmed reply body on status 200, the internal-error code number as
 * text on any other status, or null when offline or on any exception. onPostExecute turns null
 * into the offline alert and shows a toast for a known reply code. It then parses the reply into a
 * FormulaRow, deleting it locally if the server marks it deleted, and broadcasts
 * "formula-saved-events". "cancel-loading-events" is broadcast in the finally block after every
 * outcome.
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

public class SetFormulaSettingsAsync extends AsyncTask<FormulaRow, Void, String>
{
    /**
     * Used for the offline alert, toasts, local broadcasts and the local delete, all of which run
     * in onPostExecute.
     */
    private Context _ctx;
    private Connectivity _connectivity = new Connectivity();

    public SetFormulaSettingsAsync(Context context)
    {
        this._ctx = context;
    }

    @Override
    protected String doInBackground(FormulaRow... formulaRow)
    {
        // CheckConnectivity refreshes the flags that the next two checks read, so it must be called
        // first.
        _connectivity.CheckConnectivity();
        if (!_connectivity.GetGlobalAvailable())
            return null;
        if (!_connectivity.GetServiceAvailable())
            return null;

        HttpURLConnection urlConnection = null;
        String formulaJson = null;

        InputStreamReader inputStream = null;
        String finalJson = "";

        JSONObject jsonObjectCreate = new JSONObject();
        try
        {
            // Only the first argument is used; calling execute with no rows makes this index
            // throw, which the generic catch turns into null and so into the offline alert.
            FormulaRow row = formulaRow[0];

            if (row == null)
                return null;

            jsonObjectCreate.put("ID", row.GetIdFromServer());
            if (row.GetDateMuted() != null)
                jsonObjectCreate.put("DateMuted", row.GetDateMuted().toString(DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS")));
            // Active is sent as the string "true" or "false", not a JSON boolean, and any value
            // other than 1 counts as inactive.
            jsonObjectCreate.put("Active", row.GetActive() == 1 ? "true" : "false");
            finalJson = jsonObjectCreate.toString();

            String urlParam = HttpParams.SERVER_ADDRESS + "/api/Formulas/SetSettings";
            URL url = new URL(urlParam);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HttpParams.READ_TIMEOUT);
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            OutputStreamWriter out = new OutputStreamWriter(
                    urlConnection.getOutputStream());
            // The body must be written and flushed before getResponseCode, which completes the
            // request.
            out.write(finalJson);
            out.flush();

            StringBuilder sb = new StringBuilder();

            // On any status other than 200 the body is not read, and the server's failure is
            // shown as its internal error.
            if (urlConnection.getResponseCode() == 200)
            {
                inputStream = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader isr = new BufferedReader(inputStream);

                String line = "";
                while ((line = isr.readLine()) != null)
                {
                    // Each line gets a newline; the trim below removes the trailing one.
                    sb.append(line + "\n");
                }

                isr.close();
            }
            else
            {
                // The reply then is just that number as text, which FindByTypeNumber in
                // onPostExecute maps back to a message.
                sb.append(HttpApiEnum.InternalError.GetNumber());
            }

            formulaJson = sb.toString();
            formulaJson = formulaJson.trim();
        }
        catch (JSONException e)
        {
            // Every failure returns null, which onPostExecute reports the same way as having no
            // connection.
            Log.e("ErrorAsync", e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            Log.e("ErrorAsync", e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            Log.e("ErrorAsync", e.getMessage());
            return null;
        }
        finally
        {
            // Runs on success and on every failure path after the connection was opened.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return formulaJson;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            if (result == null)
            {
                _connectivity.OfflineAlert(_ctx);
                return;
            }

            // A known code shows its message but still reaches ParseJson, where a bare number is
            // not a JSON object, so null comes back and no save event is sent.
            HttpApiEnum apiEnum = HttpApiEnum.FindByTypeNumber(result.trim());
            if (apiEnum != null)
            {
                CustomToast.MakeInfoToast(_ctx, apiEnum.GetMessage()).show();
            }

            FormulaRow row = ParseJson(result);

            if (row != null)
            {
                Intent executeIntent = new Intent("formula-saved-events");
                executeIntent.putExtra("id", row.GetIdFromServer());
                // True when ParseJson set a delete date, which happens only when the server's
                // dateDeleted was not JSON null.
                executeIntent.putExtra("deleted", row.GetDateDeleted() == null ? false : true);
                LocalBroadcastManager.getInstance(_ctx)
                        .sendBroadcast(executeIntent);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Clears the loading state whether the save succeeded, failed or stopped early as
            // offline.
            Intent finishLoadingEvent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(finishLoadingEvent);
        }
    }

    private FormulaRow ParseJson(String rowsJson)
    {
        if (rowsJson == null)
            return null;

        try
        {
            JSONObject obj = new JSONObject(rowsJson);
            // getString throws if the key is missing, so such a reply yields null; a JSON null
            // value comes back as the text "null", hence the string comparison below.
            String deletedField = obj.getString("dateDeleted");
            FormulaRow formula = FormulaRow.ParseJson(_ctx, obj);
            // A formula the server reports as deleted is removed locally as well
            if (formula != null && !deletedField.equals("null"))
            {
                // The local delete time is the device's current time, not the server's value.
                formula.SetDateDeleted(DateTime.now());
                formula.Delete(_ctx);
            }

            return formula;
        }
        catch (Exception e)
        {
            android.util.Log.e("##########", e.getMessage());
            return null;
        }
    }
}
