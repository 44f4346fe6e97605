/*
 * Decides whether the device can reach the internet and the app's server, and shows a toast when
 * either check fails. CheckConnectivity first resolves a fixed list of public host names through
 * DNS. Only when every lookup succeeds and service checking is on does it send a GET to the server
 * and compare the reply with an expected body. The outcomes stay in two flags that the getters
 * expose and OfflineAlert reads, so CheckConnectivity must run before OfflineAlert for the toast
 * to match the current state.
 */
package essentials.Network;

import android.content.Context;
import android.util.Log;

import com.lanvinix.smart.house.R;

import essentials.HelperClasses.CustomToast;
import essentials.HttpMethtods.HttpParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the result of the last two-stage check: DNS lookups of public hosts, then an HTTP probe of
 * the service. The flags keep their values until CheckConnectivity runs again.
 */
public class Connectivity
{
    private boolean _isServiceAvailable;
    /**
     * Starts true, so CheckConnectivity probes the service unless this is turned off. OfflineAlert also
     * skips the service warning while it is false.
     */
    private boolean _checkService = true;
    private boolean _isGlobalAvailable;

    /**
     * Base address that the probe appends "/api/values" to. It needs a scheme: an address without
     * one makes new URL throw, and the probe then reports false.
     */
    private String _serviceAddress;
    private List<String> _checkingPages;

    public Connectivity()
    {
        _isServiceAvailable = false;

        // Read once here, so a later reassignment of HttpParams.SERVER_ADDRESS does not reach this
        // object; SetServiceAddress replaces it.
        _serviceAddress = HttpParams.SERVER_ADDRESS;

        _isGlobalAvailable = false;

        _checkingPages = new ArrayList<String>();
        // Every one of these must resolve, so a single failed lookup marks the device offline even
        // if the others work.
        _checkingPages.add("www.google.com");
        _checkingPages.add("www.youtube.com");
        _checkingPages.add("www.msdn.microsoft.com");
        _checkingPages.add("www.wikipedia.org");
    }

    public boolean GetServiceAvailable()
    {
        return  _isServiceAvailable;
    }

    public void SetServiceAvailable(boolean serviceAvailable)
    {
        _isServiceAvailable = serviceAvailable;
    }

    public boolean GetGlobalAvailable()
    {
        return _isGlobalAvailable;
    }

    public void SetGlobalAvailable(boolean globalAvailable)
    {
        _isGlobalAvailable = globalAvailable;
    }

    public String GetServiceAddress()
    {
        return _serviceAddress;
    }

    public void SetServiceAddress(String serviceAddress)
    {
        _serviceAddress = serviceAddress;
    }

    public boolean GetCheckService()
    {
        return _checkService;
    }

    public void SetCheckService(boolean checkService)
    {
        _checkService = checkService;
    }

    /**
     * Returns the live list rather than a copy, so adding or removing names changes what the next
     * check resolves.
     */
    public List<String> GetCheckingPages()
    {
        return _checkingPages;
    }

    /**
     * Resolves the hosts in order and returns false at the first lookup that throws. An empty list
     * has nothing to fail and returns true.
     */
    private boolean IsGlobalAvailable(List<String> checkingPages)
    {
        try
        {
            // A failed lookup throws and is treated as offline
            for(String page : checkingPages)
            {
                InetAddress internetAddress = InetAddress.getByName(page);
                if(internetAddress.equals(""))
                {
                    return false;
                }
            }
        }
        catch (Exception exception)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a GET to A/api/values, for an address A, answers with the expected
     * body; every other path, including exceptions, ends as false.
     */
    private boolean IsServiceAvailable(String serviceAddress)
    {
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;

        String testAdd = serviceAddress + "/api/values";

        StringBuilder result = null;
        try
        {
            URL url = new URL(testAdd);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            // Both limits come from HttpParams; running past either throws, and the catch below
            // turns that into false.
            urlConnection.setConnectTimeout(HttpParams.CONNECT_TIMEOUT);
            urlConnection.setReadTimeout(HttpParams.READ_TIMEOUT);
            urlConnection.connect();

            // Reading the content throws for a 4xx or 5xx status, so error responses reach the
            // catch rather than the comparison below.
            if (urlConnection.getContent() == null)
            {
                return false;
            }

            InputStream inputStream = urlConnection.getInputStream();
            if (inputStream == null)
            {
                return false;
            }

            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            
            String line;
            result = new StringBuilder();
            // Lines are joined with '\n', which leaves a trailing newline that the trim below
            // removes, so a one-line body compares equal to the literal.
            while ((line = bufferedReader.readLine()) != null)
            {
                result.append(line);
                result.append('\n');
            }

            if(result == null)
            {
                return false;
            }
            else
            {
                // Any other reply from a reachable server, such as an empty body or a different
                // array, counts as unavailable.
                boolean isAvailable = result.toString().trim().equals("[\"value1\",\"value2\"]");
                Log.d("Networking", isAvailable ? "available" : "not available");
                return isAvailable;
            }
        }
        catch(Exception ex)
        {
            // String.valueOf keeps the log call working when the exception has no message;
            // execution then falls through to the final return false.
            Log.e("Errore", String.valueOf(ex.getMessage()));
        }
        finally
        {
            // Runs after the early returns too, so the connection is released on every path; a
            // failure while closing the reader is ignored.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
            if (bufferedReader != null)
            {
                try
                {
                    bufferedReader.close();
                }
                catch (IOException ex)
                {
                }
            }
        }

        return false;
    }

    /**
     * Blocks the calling thread for the DNS stage and, if that passes, for the HTTP stage, then
     * stores both outcomes for the getters and OfflineAlert.
     */
    public void CheckConnectivity()
    {
        try
        {
            _isGlobalAvailable = IsGlobalAvailable(_checkingPages);
            // When DNS fails or service checking is off, the service flag keeps its old value, and
            // OfflineAlert then shows at most the global warning.
            if(_isGlobalAvailable && _checkService)
            {
                _isServiceAvailable = IsServiceAvailable(_serviceAddress);
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Only reads the flags from the last CheckConnectivity and does no probing. The global failure is
     * tested first, so at most one toast shows.
     */
    public void OfflineAlert(Context context)
    {
        if(!_isGlobalAvailable)
        {
            ShowOfflineMessage(context);
        }
        else if(_checkService && !_isServiceAvailable)
        {
            ShowServiceOfflineMessage(context);
        }
    }

    private void ShowOfflineMessage(Context context)
    {
        ShowOfflineToast(context);
    }

    private void ShowServiceOfflineMessage(Context context)
    {
        ShowServiceOfflineToast(context);
    }

    /**
     * The offline case uses the warning style and the service case uses the info style. Both read
     * their text from string resources, so the context must not be null.
     */
    private void ShowOfflineToast(Context context)
    {
        String text = context.getResources().getString(R.string.network_warning_text);
        CustomToast customToast = CustomToast.MakeWarningToast(context, text);
        customToast.show();
    }

    private void ShowServiceOfflineToast(Context context)
    {
        String text = context.getResources().getString(R.string.service_warning_text);
        CustomToast customToast = CustomToast.MakeInfoToast(context, text);
        customToast.show();
    }
}
