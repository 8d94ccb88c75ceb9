/*
 * Holds the "data" payload of a register request: the model pair under "model" and the PIN under
 * "pin", both set once in the constructor since there are no setters.
 */
package org.quaterix.tcp.client.vikiAPI.v1.register.registerData;

import com.google.gson.annotations.SerializedName;

public class RegModel {

    @SerializedName("model")
    private RegModelData regModelData;

    @SerializedName("pin")
    private String pin;

    public RegModel(RegModelData regModelData, String pin) {
        this.regModelData = regModelData;
        this.pin = pin;
    }

    public RegModelData getRegModelData() {
        return regModelData;
    }

    public String getPin() {
        return pin;
    }
}
