/*
 * Wraps one WifiManager to join, look up and forget Wi-Fi networks by SSID. Instance builds a
 * single shared helper whose manager and context come from its first call. ConnectToAP first calls
 * ForgetNetwork, then reads the latest scan results and classifies each matching access point with
 * GetScanResultSecurity. It then adds and enables an open, WEP or WPA entry. GetCurrentWifiSSID
 * and SearchInScanResult are read-only lookups that turn any exception into null or false.
 */
package essentials.HelperClasses;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.List;

public class WifiHelper {
	private static WifiHelper _instance = null;
	private WifiManager _wifiManager;
	private Context _context;
	private String TAG = "wifiTag";

	/**
	 * Only the first call stores ctx and wifiManager; later calls return that same instance and
	 * ignore their arguments.
	 */
	public static WifiHelper Instance(Context ctx, WifiManager wifiManager){
		if(_instance == null){
			_instance = new WifiHelper();
			_instance._wifiManager = wifiManager;
			_instance._context = ctx;
		}

		return _instance;
	}

	/**
	 * Wraps s in double quotes, so Home becomes "Home", the form WifiConfiguration uses for SSIDs
	 * and passphrases.
	 */
	private static String quote(String s) {
		return String.format("\"%s\"", s);
	}

	/**
	 * When no scan result carries ssid, nothing happens beyond the forget step. Every exception is
	 * caught and logged, including those from ForgetNetwork, so callers get no failure signal.
	 */
	public void ConnectToAP(String ssid, String passkey){
		try{
			// Saved entries for ssid are removed before a new entry is added.
			ForgetNetwork(ssid);

			Log.i(TAG, "* connectToAP");

			WifiConfiguration wifiConfig = new WifiConfiguration();
			Log.d(TAG, "# password received");

			List<ScanResult> scanResultList = null;

			// Reads the results of the latest scan without starting a new one, so an access point
			// missing from that scan is not joined.
			scanResultList = _wifiManager.getScanResults();
			for (ScanResult result : scanResultList) {
				if (result.SSID.equals(ssid)) {

					String security = GetScanResultSecurity(result);

					// An open network gets an entry with no key management; enableNetwork with
					// true also disables the other saved networks.
					if(security.equalsIgnoreCase("OPEN")){
						wifiConfig.SSID = "\""+ssid+"\"";
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						int res = _wifiManager.addNetwork(wifiConfig);
						Log.d(TAG, "# add Network returned " + res);
						boolean b = _wifiManager.enableNetwork(res, true);
						Log.d(TAG, "# enableNetwork returned " + b);
						_wifiManager.setWifiEnabled(true);
						continue;
					}

					else if(security.equalsIgnoreCase("WEP")){
						wifiConfig.SSID = "\"" + ssid + "\"";
						// The WEP key is quoted like the SSID and stored in slot 0, which
						// wepTxKeyIndex then selects for sending.
						wifiConfig.wepKeys[0] = "\"" + passkey + "\"";
						wifiConfig.wepTxKeyIndex = 0;
						wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
						wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
						int res = _wifiManager.addNetwork(wifiConfig);
						Log.d(TAG, "### 1 ### add Network returned " + res);
						boolean b = _wifiManager.enableNetwork(res, true);
						Log.d(TAG, "# enableNetwork returned " + b);
						_wifiManager.setWifiEnabled(true);
						continue;
					}

					// Open and WEP networks end above; the others get this WPA entry.
					wifiConfig.SSID = quote(ssid); // Please note the quotes. String should contain ssid in quotes
					wifiConfig.preSharedKey = quote(passkey);
					wifiConfig.hiddenSSID = true;
					wifiConfig.status = WifiConfiguration.Status.ENABLED;
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
					wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
					wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
					wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
					wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
					wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

					int res = _wifiManager.addNetwork(wifiConfig);
					Log.d(TAG, "### 2 ### add Network returned " + res);
					_wifiManager.enableNetwork(res, true);

					boolean changeHappen = false;
					changeHappen = _wifiManager.saveConfiguration();

					// Success needs both a real network id, since addNetwork returns -1 on
					// failure, and a true result from saveConfiguration, which only this WPA path
					// calls.
					if(res != -1 && changeHappen){
						Log.d(TAG, "### Change happen");
						Log.d(TAG, "*** Change NOT happen");
					}
					else{
						Log.d(TAG, "*** Change NOT happen");
					}

					_wifiManager.setWifiEnabled(true);
				}
			}
		}
		catch(Exception ex){
			Log.e(TAG, ex.getMessage());
		}
	}

	public String GetScanResultSecurity(ScanResult scanResult) {
		Log.i(TAG, "* getScanResultSecurity");

		final String cap = scanResult.capabilities;
		final String[] securityModes = { "WEP", "PSK", "EAP" };
		// Modes are tried from last to first: EAP, then PSK, then WEP. The first substring found
		// in capabilities wins, so "[WPA2-PSK-CCMP][ESS]" gives PSK and "[ESS]" falls through to
		// OPEN.
		for (int i = securityModes.length - 1; i >= 0; i--) {
			if (cap.contains(securityModes[i])) {
				return securityModes[i];
			}
		}

		return "OPEN";
	}

	public String GetCurrentWifiSSID(){
		try {
			// Returns null both when no connection info exists and when the manager call throws.
			WifiInfo info = _wifiManager.getConnectionInfo();
			if (info != null) {
				return info.getSSID();
			}
			return null;
		}
		catch(Exception ex){
			return null;
		}
	}

	public boolean SearchInScanResult(String ssid){
		try {
			List<ScanResult> scanResultList = null;

			scanResultList = _wifiManager.getScanResults();
			for (ScanResult result : scanResultList) {
				// Matches the raw scan SSID exactly and case-sensitively, without the quotes that
				// saved configurations carry.
				if (result.SSID.equals(ssid)) {
					return true;
				}
			}
			return false;
		}
		catch(Exception ex){
			return false;
		}
	}

	/**
	 * Not guarded, so exceptions reach the caller. Every matching entry is removed and saved one
	 * at a time. Saved SSIDs are quoted, so ssid is compared in quotes.
	 */
	public void ForgetNetwork(String ssid){
		List<WifiConfiguration> networks = _wifiManager.getConfiguredNetworks();

		for (WifiConfiguration wifiConfiguration : networks) {
			if (wifiConfiguration.SSID.equals(quote(ssid))) {
				_wifiManager.removeNetwork(wifiConfiguration.networkId);
				_wifiManager.saveConfiguration();
			}
		}
	}
}
