/*
 * Runs a Connectivity check on a background thread for the address given as the first argument. It
 * then broadcasts the outcome locally as "connectivity-events" with Address, IsServiceAvailable
 * and IsGlobalAvailable extras.
 */
package essentials.HttpMethtods;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import essentials.Network.Connectivity;

public class CheckConnectivityAsync extends AsyncTask<String, Void, Connectivity> {

    private Context _ctx;

    public CheckConnectivityAsync(Context ctx) {
        _ctx = ctx;
    }

    @Override
    protected Connectivity doInBackground(String... strings) {
        String address;

        // At least one argument is required; executing with none throws here.
        address = strings[0];

        Connectivity connectivity = new Connectivity();
        connectivity.SetServiceAddress(address);
        connectivity.CheckConnectivity();

        return connectivity;
    }

    @Override
    protected void onPostExecute(Connectivity connectivity) {
        try {
            boolean isGlobalAvailable = false;
            boolean isServiceAvailable = false;
            String address = null;

            // A null result still broadcasts, with both flags false and a null address.
            if (connectivity != null) {
                isGlobalAvailable = connectivity.GetGlobalAvailable();
                isServiceAvailable = connectivity.GetServiceAvailable();
                address = connectivity.GetServiceAddress();
            }

            Intent intent = new Intent("connectivity-events");
            intent.putExtra("Address", address);
            intent.putExtra("IsServiceAvailable", isServiceAvailable);
            intent.putExtra("IsGlobalAvailable", isGlobalAvailable);
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);

        } catch (Exception ex) {

        } finally {
            // Sent from finally, so "cancel-loading-events" goes out even if the first broadcast
            // throws.
            Intent intent = new Intent("cancel-loading-events");
            LocalBroadcastManager.getInstance(_ctx).sendBroadcast(intent);
        }
    }
}
