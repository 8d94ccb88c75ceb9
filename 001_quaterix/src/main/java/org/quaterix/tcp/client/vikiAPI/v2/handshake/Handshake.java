/*
 * Builds the v2 handshake call. The no-argument constructor asks the device for its identity by
 * sending command "A7" through sendDataToFR and requestAnswerFromFR, then takes the first answer
 * element as the UUID; the other constructor receives the UUID directly. Gson writes cashData
 * under "data", and getGsonForResponse parses replies into RequestResult through
 * HandShakeDeserializer.
 */
package org.quaterix.tcp.client.vikiAPI.v2.handshake;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.RequestResult;
import org.quaterix.tcp.client.vikiAPI.v2.handshake.handShakeData.CashData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Handshake extends BaseApiMethod {

    private static final Logger LOG = LoggerFactory.getLogger(Handshake.class);

    public Handshake() {
        LOG.debug("****** Create Handshake ******");
        // The device query runs before apiResponse and versionApi are set; if it fails, the
        // constructor throws IllegalStateException and no object is returned.
        requestCashInfoFromFR();
        apiResponse = new RequestResult();
        versionApi = "v2";
        LOG.debug("***** Handshake created ******");
    }

    public Handshake(String uuid) {
        // This assigns the field directly instead of calling setUUID, so this path logs no UUID.
        this.uuid = uuid;
        apiResponse = new RequestResult();
        versionApi = "v2";
    }

    @SerializedName("data")
    private CashData cashData = new CashData();

    @Override
    public String toString() {
        return "handshake";
    }

    @Override
    public String getVersionApi() {
        return versionApi;
    }

    /**
     * Get contentType for request and response
     */
    @Override
    public String getContentType() {
        return "application/json";
    }

    /**
     * Set UUID for this API method
     *
     * @param uuid String - unique identity of Cash
     */
    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
        LOG.info(" Set UUID {}", uuid);
    }

    /**
     * @return Class of object that holds the API response
     */
    @Override
    public Class<? extends BaseApiResponse> getClassResponse() {
        return RequestResult.class;
    }

    /**
     * Get Gson with custom deserializer for class RequestResult from API response
     */
    @Override
    public Gson getGsonForResponse() {
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(RequestResult.class, new HandShakeDeserializer())
                .create();
    }


    /**
     * Request info from cash and set its uuid
     *
     */
    private void requestCashInfoFromFR(){
        // The catch rethrows, so result[0] below is only read from a real answer; an empty answer
        // would throw ArrayIndexOutOfBoundsException.
        String[] result = new String[0];
        try {
            LOG.info("RequestInfoFromFR ");
            result = requestAnswerFromFR(sendDataToFR("A7", ""));
            LOG.info("End requestInfoFromFR ");
        } catch (Exception e) {
            LOG.error("Error RequestInfoFromFR {}", e.getMessage());
            throw new IllegalStateException(e);
        }
        setUUID(result[0]);
    }
}
