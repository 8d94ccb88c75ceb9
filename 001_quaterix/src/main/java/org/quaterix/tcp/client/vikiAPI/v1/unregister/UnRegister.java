package org.quaterix.tcp.client.vikiAPI.v1.unregister;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.RequestResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnRegister extends BaseApiMethod {

    private static final Logger LOG = LoggerFactory.getLogger(UnRegister.class);

    /**
     * Constructor, requests UUID from cash
     */
    public UnRegister() {
        LOG.debug("****** Create UnRegister ******");
        // Queries the device first. A failure throws before apiResponse and versionApi are set, so
        // construction never completes.
        requestCashInfoFromFR();
        apiResponse = new RequestResult();
        versionApi = "v1";
        LOG.debug("****** UnRegister created ******");
    }

    /**
     * Constructor with given UUID
     */
    public UnRegister(String uuid) {
        // Skips the device query, and the caller supplies the UUID.
        setUUID(uuid);
        apiResponse = new RequestResult();
        versionApi = "v1";
    }

    @Override
    public String toString() {
        return "unregister";
    }

    /**
     * Set UUID for this API method
     *
     * @param uuid String - unique identify of Cash
     */
    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Get contentType for request and response
     */
    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getVersionApi() {
        return versionApi;
    }

    @Override
    public Class<? extends BaseApiResponse> getClassResponse() {
        return RequestResult.class;
    }

    /**
     * Get Gson with custom deserializer for class RequestResult from API response
     */
    @Override
    public Gson getGsonForResponse() {
        // A new Gson is built on each call. The adapter maps the reply to a RequestResult holding
        // only result.
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(RequestResult.class, new UnRegisterDeserializer())
                .create();
    }

    /**
     * Request info from cash and set uuid
     *
     */
    private void requestCashInfoFromFR() {
        // Only the first item of the A7 reply, the UUID, is used. An empty reply throws
        // ArrayIndexOutOfBoundsException.
        String[] result = new String[0];
        try {
            result = requestAnswerFromFR(sendDataToFR("A7", ""));
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new IllegalStateException(e);
        }
        setUUID(result[0]);
    }
}
