/*
 * Standalone entry point that sends one HTTP request with an empty body to a stop path on a local
 * monitor service and prints the response status code. Because setDoOutput(true) is set,
 * HttpURLConnection sends the request as a POST. Any error, including a refused connection or a
 * 5-second timeout, is swallowed, and nothing is printed.
 */
package org.quaterix;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SendStop {
    public static void main(String[] args) {
        try {
                HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:5321/stopMonitor& HTTP").openConnection();
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                con.setDoOutput(true);
                con.connect();
                OutputStream os = con.getOutputStream();
                os.flush();
                os.close();
                int responseCode = con.getResponseCode();
                System.out.println(responseCode);
        } catch (Throwable t) {
            // ignore
        }
    }
}
