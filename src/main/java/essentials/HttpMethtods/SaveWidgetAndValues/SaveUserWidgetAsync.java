/*
 * Posts a widget's position, span and type-specific settings to the server as JSON off the UI
 * thread, then reacts to the reply on the UI thread. doInBackground builds the body from the
 * fields common to every row plus one DTO chosen by the row's concrete class. It returns the
 * trimmed response body on HTTP 200, the internal-error number as text on any other status, and
 * null when offline or when an I/O, JSON or other exception occurs. onPostExecute shows the
 * offline alert for null, an info toast when the text matches a known HttpApiEnum number, and
 * otherwise hands the body to ParseJson, which marks the matching local row as saved.
 */
package essentials.HttpMethtods.SaveWidgetAndValues;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import essentials.DB.DBRows.ViewRows.BaseWidgetRow;
import essentials.DB.DBRows.ViewRows.GaugeRow;
import essentials.DB.DBRows.ViewRows.LedRow;
import essentials.DB.DBRows.ViewRows.SwitchRow;
import essentials.Enums.HttpApiEnum;
import essentials.HelperClasses.CustomToast;
import essentials.HttpMethtods.HttpParams;
import essentials.Network.Connectivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveUserWidgetAsync extends AsyncTask<BaseWidgetRow, Void, String> {

    private Context _ctx;
    /**
     * CheckConnectivity in doInBackground sets the flags it reads there; OfflineAlert is used
     * later from onPostExecute.
     */
    private Connectivity _connectivity = new Connectivity();

    public SaveUserWidgetAsync(Context ctx) {
        _ctx = ctx;
    }

    @Override
    protected String doInBackground(BaseWidgetRow... params) {
        try {
            _connectivity.CheckConnectivity();
            if (_connectivity.GetGlobalAvailable() && _connectivity.GetServiceAvailable()) {

                // Only the first row is sent; it is read only after connectivity is confirmed, so
                // an empty call while offline returns null without touching params.
                BaseWidgetRow baseWidgetRow = params[0];
                String data = null;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ID", baseWidgetRow.GetIdParent());
                    jsonObject.put("ControllerID", baseWidgetRow.GetControllerId());
                    jsonObject.put("TabId", baseWidgetRow.GetTabId());
                    jsonObject.put("X", baseWidgetRow.GetX());
                    jsonObject.put("Y", baseWidgetRow.GetY());
                    jsonObject.put("SpanX", baseWidgetRow.GetRowSpan());
                    jsonObject.put("SpanY", baseWidgetRow.GetColumnSpan());

                    // GaugeRow is tested first, then SwitchRow, then LedRow; a row of any other
                    // subclass is sent with only the common fields and no DTO.
                    if (baseWidgetRow instanceof GaugeRow) {
                        jsonObject.put("GaugeDTO", GaugeRow.GetJsonObject((GaugeRow) baseWidgetRow));
                    } else if (baseWidgetRow instanceof SwitchRow) {
                        jsonObject.put("SwitchDTO", SwitchRow.GetJsonObject((SwitchRow) baseWidgetRow));
                    } else if (baseWidgetRow instanceof LedRow) {
                        jsonObject.put("LedDTO", LedRow.GetJsonObject((LedRow) baseWidgetRow));
                    }

                    data = jsonObject.toString();
                    URL url = new URL(HttpParams.SERVER_ADDRESS + "/api/Widgets/SaveWidget");
                    HttpURLConnection connection = null;

                    try {
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
                        connection.setReadTimeout(HttpParams.READ_TIMEOUT);
                        connection.setDoOutput(true);
                        connection.setDoInput(true);
                        // Unlike the switch value save, the whole widget goes by POST to a fixed
                        // path with no user or device segments.
                        connection.setRequestMethod("POST");
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Accept", "application/json");
                        OutputStreamWriter outputStream = new OutputStreamWriter(connection.getOutputStream());
                        outputStream.write(data);
                        outputStream.flush();

                        StringBuilder response = new StringBuilder();
                        // A non-200 status is the server's failure, shown as its internal error.
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line;
                            while ((line = input.readLine()) != null) {
                                response.append(line + "\n");
                            }
                            input.close();
                        } else {
                            // The error body is not read; the internal-error number is returned as
                            // text so that onPostExecute resolves it through FindByTypeNumber and
                            // shows its message instead of parsing JSON.
                            response.append(HttpApiEnum.InternalError.GetNumber());
                        }
                        data = response.toString().trim();
                        return data;
                    } catch (IOException e) {
                        e.getMessage();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                } catch (JSONException ex) {

                }
            }
            // Reached when connectivity is unavailable, or when an IOException or JSONException is
            // caught inside; each case returns null, which onPostExecute reports with the offline
            // alert.
            return null;
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        try {
            if (result == null) {
                _connectivity.OfflineAlert(_ctx);
            } else {

                // The body is compared against the enum's numbers, as with the internal-error
                // fallback; any body that matches no number gives null and is treated as the saved
                // widget's JSON.
                HttpApiEnum returnedEnum = HttpApiEnum.FindByTypeNumber(result.trim());
                if (returnedEnum != null) {

                    Toast customToast = CustomToast.MakeInfoToast(_ctx, returnedEnum.GetMessage());
                    customToast.show();
                } else {

                    // a JSON body means the widget was saved; mark the matching local row as saved
                    ParseJson(result);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the server's reply, whose keys are lowercase (gaugeDTO, switchDTO, ledDTO), and acts
     * on only the first present object in that order. The "id" it holds is the server's widget ID,
     * looked up locally through GetByIdFromServer. Malformed JSON, a missing "id" or a lookup that
     * finds nothing leaves every local row unchanged, and exceptions are absorbed here.
     */
    private void ParseJson(String result) {
        if (result != null) {
            try {
                JSONObject mainJsonObject = new JSONObject(result);
                if (mainJsonObject != null) {

                    // isNull is true both for an absent key and for an explicit JSON null, so
                    // either case leaves the object null and skips its branch.
                    JSONObject gaugeJsonObject = mainJsonObject.isNull("gaugeDTO") ? null : mainJsonObject.getJSONObject("gaugeDTO");
                    JSONObject switchJsonObject = mainJsonObject.isNull("switchDTO") ? null : mainJsonObject.getJSONObject("switchDTO");
                    JSONObject ledJsonObject = mainJsonObject.isNull("ledDTO") ? null : mainJsonObject.getJSONObject("ledDTO");

                    if (gaugeJsonObject != null) {
                        // getLong throws JSONException when "id" is missing or not numeric, which
                        // the catch below absorbs without marking any row.
                        long widgetId = gaugeJsonObject.getLong("id");
                        GaugeRow gaugeRow = GaugeRow.GetByIdFromServer(_ctx, widgetId);
                        if (gaugeRow != null) {
                            // SavedSuccessfully takes the context, so the saved state is recorded
                            // through the local store rather than only on this in-memory row.
                            gaugeRow.SavedSuccessfully(_ctx);
                        }
                    } else if (switchJsonObject != null) {
                        long widgetId = switchJsonObject.getLong("id");
                        SwitchRow switchRow = SwitchRow.GetByIdFromServer(_ctx, widgetId);
                        if (switchRow != null) {
                            switchRow.SavedSuccessfully(_ctx);
                        }
                    } else if (ledJsonObject != null) {
                        long widgetId = ledJsonObject.getLong("id");
                        LedRow ledRow = LedRow.GetByIdFromServer(_ctx, widgetId);
                        if (ledRow != null) {
                            ledRow.SavedSuccessfully(_ctx);
                        }
                    }
                }
            } catch (JSONException exJson) {

            } catch (Exception e) {

            }
        }
    }
}
