/*
 * Reacts to each broadcast it receives by starting a connectivity check against the configured
 * server, then sends a local "network-change-events" broadcast for in-app listeners. EnableWifi is
 * a separate helper that turns Wi-Fi on only when it is off.
 */
package essentials.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import essentials.HttpMethtods.CheckConnectivityAsync;
import essentials.HttpMethtods.HttpParams;

public class NetworkManager extends BroadcastReceiver
{
    public static void EnableWifi(Context context)
    {
        try
        {
            // Any failure, such as a missing permission, is swallowed, and the method returns
            // without enabling Wi-Fi.
            if (!((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled())
            {
                ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
            }
        }
        catch(Exception exception)
        {
            return;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        new CheckConnectivityAsync(context).execute(HttpParams.SERVER_ADDRESS);
        Log.d("Networking", "changed");
        Intent myIntent = new Intent("network-change-events");
        LocalBroadcastManager.getInstance(context).sendBroadcast(myIntent);
    }
}
