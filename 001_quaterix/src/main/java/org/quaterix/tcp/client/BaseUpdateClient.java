/*
 * Fetches update or patch metadata with an HTTP GET and parses the JSON reply into the method's
 * response class. The URL is built once in the constructor from the configured update server path
 * and the method's fields. Subclasses can override getRequestUrl to request a different address.
 */
package org.quaterix.tcp.client;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.quaterix.config.ConfigDataHolder;
import org.quaterix.tcp.client.serverAPI.BaseGetPatch;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseUpdateClient {
    protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

    private BaseGetPatch method;
    // <server>/<api version>/<patches|updates>/<project>/<product>/<version><parameter>
    protected String baseUrl;

    /**
     * ConfigDataHolder must already be initialised, because the URL is read here. getParameter is
     * appended straight after the version with no separator, and later changes to method do not
     * alter baseUrl.
     */
    public BaseUpdateClient(BaseGetPatch method) {
        this.method = method;
        this.baseUrl = ConfigDataHolder.getInstance().getServerUpdatesPath() + method.getVersionApi() + "/"
                + method.getPathToUpdates() + "/" + method.getProjectName() + "/" + method.getProductName() + "/"
                + method.getVersion() + method.getParameter();
    }

    protected String getRequestUrl() {
        return baseUrl;
    }

    /**
     * Returns null on any exception, including error statuses for which getInputStream throws, so
     * callers must check for null.
     */
    public BaseApiResponse get() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(getRequestUrl());
            LOG.debug("GET {}", url);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", method.getContentType());
            LOG.debug("Response code {}", connection.getResponseCode());
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return method.getGsonForResponse().fromJson(reader, method.getClassResponse());
            }
        } catch (Exception e) {
            LOG.error("Error GET {} : {}", method, e.toString());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
