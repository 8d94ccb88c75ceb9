/*
 * Base for request objects: subclasses supply the content type, API version, response class and
 * response Gson, while the shared fields hold the uuid sent as "uuid" and the parsed response. The
 * two protected helpers forward to ProxyModel's reader-writer: one sends a command, the other
 * reads its answer.
 */
package org.quaterix.tcp.client.vikiAPI;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.quaterix.ProxyModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseApiMethod {
	/**
	 * Being transient, the logger is left out when Gson serializes a request.
	 */
	protected final transient Logger LOG = LoggerFactory.getLogger(getClass().getName());

    @SerializedName("uuid")
    protected String uuid = "";

    protected transient String versionApi = "";

    protected transient BaseApiResponse apiResponse;

    public abstract void setUUID(String uuid);

    public abstract String getContentType();

    public abstract String getVersionApi();

    public abstract Class<? extends BaseApiResponse> getClassResponse();

    public abstract Gson getGsonForResponse();

    public BaseApiResponse getApiResponse() {
        return apiResponse;
    }

    public void setApiResponse(BaseApiResponse apiResponse) {
        this.apiResponse = apiResponse;
    }

    /**
     * The returned int is what callers pass on to requestAnswerFromFR. The synchronized keyword
     * locks only this object.
     */
    protected synchronized int sendDataToFR(String cmd, String data) throws Exception {
        return ProxyModel.getPiritReaderWriter().sendDataToFR(cmd, data);
    }

    protected synchronized String[] requestAnswerFromFR(int cmd) throws Exception {
        return ProxyModel.getPiritReaderWriter().requestAnswerFromFR(cmd);
    }

}
