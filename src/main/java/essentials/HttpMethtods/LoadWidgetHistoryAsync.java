/*
 * Fetches the value history of one controller port over a time range from the server in the
 * background and hands the parsed rows to the history screen. doInBackground builds a GET URL from
 * four Long parameters and reads the whole body as text. It returns null when there is no
 * connectivity or on any failure. onPostExecute then runs on the UI thread and does one of three
 * things: it shows an offline alert for null, shows a toast when the trimmed body matches a
 * HttpApiEnum entry, or parses a JSON array into WidgetHistoryRow objects for
 * WidgetLineHistoryActivity. Each run ends with a "cancel-loading-events" local broadcast.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanvinix.smart.house.WidgetLineHistoryActivity;

import essentials.DB.DBRows.WidgetHistoryRow;
import essentials.Enums.HttpApiEnum;
import essentials.HelperClasses.CustomToast;
import essentials.Network.Connectivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoadWidgetHistoryAsync extends AsyncTask<Long, Void, String> {

    private Context _ctx;
    private Connectivity _connectivity = new Connectivity();

    public LoadWidgetHistoryAsync(Context context) {
        _ctx = context;
    }

    @Override
    protected String doInBackground(Long... params) {
        // Connectivity is checked before any request is built, and a null result here reaches
        // onPostExecute the same way a network failure does, as the offline alert.
        _connectivity.CheckConnectivity();
        if (!_connectivity.GetGlobalAvailable() || !_connectivity.GetServiceAvailable())  return null;

        // Callers must pass at least four values in this order; fewer throws before the try block,
        // so that case is not turned into a null result.
        Long controllerId = params[0];
        Long port = params[1];
        Long start = params[2];
        Long end = params[3];

        // For example, controllerId 5, port 2, start 100 and end 200 give SERVER_ADDRESS +
        // "/api/WidgetsHistory/5/2/100/200".
        String jsonUrl = HttpParams.SERVER_ADDRESS + "/api/WidgetsHistory/"
                + controllerId + "/" + port + "/" + start + "/" + end;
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

            // HttpURLConnection throws here for an error status, and the catch below returns null,
            // so a server error also shows as the offline alert.
            InputStream inputStream = urlConnection.getInputStream();
            StringBuilder stringBuffer = new StringBuilder();
            if (inputStream == null) return null;

            reader = new BufferedReader(new InputStreamReader(inputStream));

            String line = null;
            // Each line gets a trailing newline, so the text ends with '\n'; onPostExecute trims
            // before matching codes, and JSONArray skips the whitespace.
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line).append('\n');
            }

            finalJson = stringBuffer.toString();
            return finalJson;
        }
        catch (Exception e)
        {
            return null;
        }
        finally {
            // The finally block runs after either return, so the connection is closed on success
            // and failure alike; reader stays null if the failure came before it was built.
            if (urlConnection != null)
                urlConnection.disconnect();
            if (reader != null) {
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.e("PlaceholderFragment", "Error closing stream", e);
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

            // The body is matched against known API status codes first, and only when no entry
            // matches is it treated as history JSON.
            HttpApiEnum item = HttpApiEnum.FindByTypeNumber(response.trim());
            if (item != null)
            {
                CustomToast.MakeInfoToast(_ctx, item.GetMessage()).show();
            }
            else
            {
                List<WidgetHistoryRow> list = ParseJson(response);

                // If Instance() returns null, the parsed rows are discarded.
                if (WidgetLineHistoryActivity.Instance() != null) {
                    WidgetLineHistoryActivity.Instance().DrawHistory(list);
                }
            }
        }
        catch (Exception e)
        {

        }
        finally {
            // This is sent from finally, so receivers get it after the null return, the toast, the
            // drawn history or a swallowed exception.
            Intent intent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
        }
    }


    /**
     * Builds one WidgetHistoryRow per array element, in server order. A missing key, wrong type or
     * unparsable date stops the loop and is logged. Rows built before it are still returned, so
     * the list may be partial or empty but is never null.
     */
    private List<WidgetHistoryRow> ParseJson(String response){
        List<WidgetHistoryRow> list = new ArrayList<>();
        try {
            if (response != null) {
                JSONArray array = new JSONArray(response);
                if (array != null) {
                    for (int i=0; i<array.length(); i++){
                        JSONObject jsonObj = array.getJSONObject(i);
                        if (jsonObj != null)
                        {
                            int id = jsonObj.getInt("id");
                            int controllerId = jsonObj.getInt("controllerId");
                            int userWidgetId = jsonObj.getInt("userWidgetId");
                            String value = jsonObj.getString("value");
                            // Joda's DateTime.parse expects an ISO-8601 string; anything else
                            // throws and ends parsing at this element.
                            DateTime dateCreated = DateTime.parse(jsonObj.getString("dateCreated"));

                            WidgetHistoryRow item = new WidgetHistoryRow();
                            item.SetId(id);
                            item.SetControllerId(controllerId);
                            item.SetUserWidgetId(userWidgetId);
                            item.SetValue(value);
                            item.SetDateCreated(dateCreated);
                            list.add(item);
                        }
                    }
                }
            }
        }
        catch (Exception ex){
            Log.e("tttttt", ex.getMessage());
        }
        return list;
    }
}
