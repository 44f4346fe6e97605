/*
 * Shared static server addresses and connection timeouts, in milliseconds, for the HTTP tasks.
 */
package essentials.HttpMethtods;

public class HttpParams {
	public static String SERVER_ADDRESS;
	public static String SERVER_ARDUINO = "http://192.168.4.1";
	public static int CONNECT_TIMEOUT = 5000;
	public static int READ_TIMEOUT = 5000;
}
