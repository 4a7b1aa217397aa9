/*
 * Reports a logging event to a remote HTTP service by sending a GET whose path is log, then type,
 * from and to, on the host held in address. Nothing is sent while ToLog is false, which is its
 * default, and connection or I/O failures are only logged.
 */
package ua;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Wlogger {

	public static String address = "localhost";
	public static Boolean ToLog = false;
	
	public static void send(String type, String from, String to) {
		try {
			if (!ToLog) return;
			URLConnection conn = new URL("http://" + address + "/log/" + type + "/" + from + "/" + to).openConnection();

			// The connection attempt gives up after one second.
			conn.setConnectTimeout(1000);
			conn.setDoOutput(false);
			BufferedReader in = new BufferedReader(
					new InputStreamReader(conn.getInputStream()));

			String inputLine;

			// drain the response
			while ((inputLine = in.readLine()) != null) {
			}
			in.close();
			
		} catch (MalformedURLException ex) {
			Logger.getLogger(Wlogger.class.getName()).log(Level.SEVERE, null, ex);
		} catch (IOException ex) {
			Logger.getLogger(Wlogger.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
}
