/*
 * Gives the model code and readable name sent under "model" in a register request; the defaults
 * stay unless the setters overwrite them, as Register does with values read from the device.
 */
package org.quaterix.tcp.client.vikiAPI.v1.register.registerData;

import com.google.gson.annotations.SerializedName;

public class RegModelData {

    @SerializedName("model")
    private String model = "MINI_8";

    /**
     * The field keeps the JSON spelling, while the accessors call it ReadableModel.
     */
    @SerializedName("readable_model")
    private String readable_model = "Viki Mini";

    /**
     * @return model
     */
    public String getModel() {
        return model;
    }

    /**
     * @param model model code
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * @return readable_model
     */
    public String getReadableModel() {
        return readable_model;
    }

    /**
     * @param readable_model human-readable model name
     */
    public void setReadableModel(String readable_model) {
        this.readable_model = readable_model;
    }
}
