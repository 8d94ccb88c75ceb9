package org.quaterix.tcp.client.vikiAPI.v1.register;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import org.quaterix.tcp.client.vikiAPI.BaseApiMethod;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;
import org.quaterix.tcp.client.vikiAPI.v1.register.registerData.RegDataAnswerDeserializer;
import org.quaterix.tcp.client.vikiAPI.v1.register.registerData.RegDataResponse;
import org.quaterix.tcp.client.vikiAPI.v1.register.registerData.RegModel;
import org.quaterix.tcp.client.vikiAPI.v1.register.registerData.RegModelData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Register request. Its JSON body nests the pin and the model info under the "data" key.
 */
public class Register extends BaseApiMethod {

    private static final Logger LOG = LoggerFactory.getLogger(Register.class);

    @SerializedName("data")
    private RegModel regModel;

    /**
     * Constructor, requests UUID and model info from cash
     */
    public Register(String pin) {
        LOG.debug("****** Create Register ******");
        // requestInfoFromFR also sets the UUID from the device reply, so this constructor needs no
        // separate setUUID call.
        regModel = new RegModel(requestInfoFromFR(), pin);
        versionApi = "v1";
        LOG.debug("****** Register created ******");
    }

    /**
     * Constructor with given UUID and default model info
     */
    public Register(String uuid, String pin) {
        setUUID(uuid);
        // Keeps the RegModelData defaults, MINI_8 and Viki Mini, without querying the device.
        regModel = new RegModel(new RegModelData(), pin);
        versionApi = "v1";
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
     * @param uuid String - unique identify of Cash
     */
    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Class<? extends BaseApiResponse> getClassResponse() {
        return RegisterResponse.class;
    }

    /**
     * Get Gson with custom deserializer for class RegisterResponse from API response
     */
    @Override
    public Gson getGsonForResponse() {
        // Both adapters must sit on this one builder. RegAnswerDeserializer reaches
        // RegDataResponse through the context, and the context only sees adapters registered here.
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(RegisterResponse.class, new RegAnswerDeserializer())
                .registerTypeAdapter(RegDataResponse.class, new RegDataAnswerDeserializer())
                .create();
    }

    @Override
    public String toString() {
        return "register";
    }

    /**
     * Request info from cash and transform to RegModelData
     *
     * @return Info from cash
     */
    private RegModelData requestInfoFromFR() {
        LOG.debug("Register requestInfoFromFR");
        String[] result = new String[0];
        try {
            // Any failure aborts construction with an IllegalStateException that wraps the cause.
            result = requestAnswerFromFR(sendDataToFR("A7", ""));
        } catch (Exception e) {
            LOG.error(e.getMessage());
            throw new IllegalStateException(e);
        }
        // The A7 reply must hold at least three items in this order: UUID, model code, readable
        // model. A shorter reply throws ArrayIndexOutOfBoundsException.
        setUUID(result[0]);
        RegModelData regModelData = new RegModelData();
        regModelData.setModel(result[1]);
        regModelData.setReadableModel(result[2]);
        return regModelData;
    }
}
