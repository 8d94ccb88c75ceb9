/*
 * Sends one API method as a JSON POST and parses the reply into that method's response class. The
 * URL is the configured base URL, then the method's API version, a slash and method.toString().
 * The same Gson from the method both serializes the request and deserializes the response.
 */
package org.quaterix.tcp.client;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.quaterix.config.ConfigDataHolder;
import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCabinetClient {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    private BaseApiMethod method;

    public BaseCabinetClient(BaseApiMethod method) {
        this.method = method;
    }

    /**
     * Returns null on any exception. This includes HTTP error statuses of 400 and above, because
     * getInputStream throws for them, so callers must check for null.
     */
    public BaseApiResponse post() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(ConfigDataHolder.getInstance().getBaseUrl() + method.getVersionApi() + "/" + method.toString());
            Gson gson = method.getGsonForResponse();
            String request = gson.toJson(method);
            LOG.debug("POST {} : {}", url, request);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", method.getContentType());
            connection.setRequestProperty("Accept", method.getContentType());
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                // The request body is always sent as UTF-8, whatever the platform's default
                // charset is.
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            LOG.debug("Response code {}", connection.getResponseCode());
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return gson.fromJson(reader, method.getClassResponse());
            }
        } catch (Exception e) {
            LOG.error("Error POST {} : {}", method, e.toString());
            return null;
        } finally {
            // disconnect runs in finally, so the connection is released on both the success path
            // and the error path.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
