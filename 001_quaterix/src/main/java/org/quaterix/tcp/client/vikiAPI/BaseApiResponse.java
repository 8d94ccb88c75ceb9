/*
 * Base for parsed replies: holds the result string, read from the JSON key "result" and empty
 * until set.
 */
package org.quaterix.tcp.client.vikiAPI;

import com.google.gson.annotations.SerializedName;

public abstract class BaseApiResponse {
    @SerializedName("result")
    protected String result = "";

    public abstract String getResult();

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "BaseApiResponse - result: " + result;
    }
}
