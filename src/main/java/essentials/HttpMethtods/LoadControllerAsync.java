/*
 * Downloads a controller by serial number and stores it locally. doInBackground checks
 * connectivity and GETs the controller JSON, returning the raw body or null. onPostExecute toasts
 * a body that trims to a known HttpApiEnum code as a server message. Any other body goes to
 * ParseJson, which writes the controller and widget rows and returns a count message broadcast as
 * "controller-loaded-events". "cancel-loading-events" is always broadcast last.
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoadControllerAsync extends AsyncTask<String, Void, String> {
	private Context _ctx;
	private Connectivity _connectivity = new Connectivity();

	public LoadControllerAsync(Context ctx) {
		_ctx = ctx;
	}

	@Override
	protected String doInBackground(String... strings) {
		_connectivity.CheckConnectivity();

		if (_connectivity.GetGlobalAvailable() && _connectivity.GetServiceAvailable()) {
			URL urlObj = null;
			HttpURLConnection connection = null;
			BufferedReader reader = null;
			String resultJson = null;

			String serialNumber = strings[0];
			// The serial is appended as given, so serial AB12 gives SERVER_ADDRESS plus
			// "/api/controllers/GetControllerBySerialNumber/AB12".
			String fullPath = HttpParams.SERVER_ADDRESS + "/api/controllers/GetControllerBySerialNumber/" + serialNumber;

			try {
				urlObj = new URL(fullPath);
				connection = (HttpURLConnection) urlObj.openConnection();
				connection.setRequestMethod("GET");
				connection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
				connection.setReadTimeout(HttpParams.READ_TIMEOUT);
				connection.connect();

				// HttpURLConnection throws here on error statuses; the catch below turns that into
				// null and so into the offline alert.
				InputStream inputStream = connection.getInputStream();
				if (inputStream == null) {
					return null; // Nothing to do.
				}
				reader = new BufferedReader(new InputStreamReader(inputStream));

				StringBuilder buffer = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					// Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
					// But it does make debugging a *lot* easier if you print out the completed
					// buffer for debugging.
					buffer.append(line);
					buffer.append('\n');
				}

				resultJson = buffer.toString();
			} catch (Exception ex) {
				return null;
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (reader != null) {
					try {
						reader.close();
					} catch (final IOException e) {
						Log.e("PlaceholderFragment", "Error closing stream", e);
					}
				}
			}

			return resultJson;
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

			// The trimmed body is first tested as a status code; only a body that matches no code
			// is parsed as controller JSON.
			HttpApiEnum apiEnum = HttpApiEnum.FindByTypeNumber(result.trim());

			//Parse json object to local db
			if (apiEnum != null) {
				CustomToast.MakeInfoToast(_ctx, apiEnum.GetMessage()).show();
			} else {
				String resultMsg = ParseJson(result);
				Intent intent = new Intent("controller-loaded-events");
				intent.putExtra("controlsCreated", resultMsg);
				LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
			}
		} catch (Exception ex) {
		} finally {
			Intent intent = new Intent("cancel-loading-events");
			LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
		}
	}

	/**
	 * Counts widgets in n: each entry of userWidgetsDTO goes to GaugeRow, SwitchRow and LedRow,
	 * and n rises only when all three return. With three entries the result is "3 controls
	 * created."; if the second entry throws, parsing stops at "1 controls created.". When n stays
	 * 0, the text keeps its leading space and has no number.
	 */
	private String ParseJson(String json) {
		int n = 0;
		String finalMsg = " controls created.";

		if (json == null) {
			return finalMsg;
		}

		try {
			JSONObject jsonControllerDTO = new JSONObject(json);
			ControllerRow.ParseJson(_ctx, jsonControllerDTO);

			if (jsonControllerDTO != null) {
				// getJSONArray throws if the key is missing, which ends parsing with n at 0.
				JSONArray jsonObjectArray = jsonControllerDTO.getJSONArray("userWidgetsDTO");
				if (jsonObjectArray == null) {
					return finalMsg;
				}

				for(int i = 0; i < jsonObjectArray.length(); i++){

					JSONObject jsonUserWidgets = jsonObjectArray.getJSONObject(i);

					//Create & insert new rows
					GaugeRow.ParseJson(_ctx, jsonUserWidgets);
					SwitchRow.ParseJson(_ctx, jsonUserWidgets);
					LedRow.ParseJson(_ctx, jsonUserWidgets);

					n++;
				}
			}


		} catch (Exception e) {
			if(n > 0) finalMsg = n + " controls created.";
		} finally {
			// finally builds the message whether or not parsing threw, so a partial load still
			// reports how many widgets were stored.
			if(n > 0) finalMsg = n + " controls created.";
		}

		return finalMsg;
	}
}
