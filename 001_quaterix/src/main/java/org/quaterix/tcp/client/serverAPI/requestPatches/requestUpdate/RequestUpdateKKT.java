/*
 * Update request for project "connect" in which the caller chooses the product name. Otherwise it
 * is built like the client update request: "updates" path, "?uuid=" parameter, API v2, JSON, and
 * RequestUpdateResponse parsing.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.quaterix.tcp.client.serverAPI.BaseGetPatch;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

public class RequestUpdateKKT extends BaseGetPatch {

    private static final String projectName = "connect";


    public RequestUpdateKKT(String version, String productName) throws Exception {
        super(projectName, productName, version);
        // Queries the device before the parameter is built, since the parameter concatenates the
        // uuid just stored; an exception from the query leaves no object constructed.
        requestCashInfoFromFR();
        setParameter("?uuid=" + uuid);
        setPathToUpdates("updates");
    }

    public RequestUpdateKKT(String version, String productName, String uuid) throws Exception {
        super(projectName, productName, version);
        // Caller-supplied UUID; no device exchange happens in this constructor.
        this.uuid = uuid;
        setParameter("?uuid=" + this.uuid);
        setPathToUpdates("updates");
    }

    @Override
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public String getVersionApi() {
        return "v2";
    }

    @Override
    public Class<? extends BaseApiResponse> getClassResponse() {
        return RequestUpdateResponse.class;
    }

    /**
     * переопределяем GSON для распаковки
     */
    @Override
    public Gson getGsonForResponse() {
        // New Gson each call, with the update deserializer bound to RequestUpdateResponse.
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(RequestUpdateResponse.class, new RequestUpdateResponseDeserializer())
                .create();
    }

    @Override
    public String toString() {
        return "RequestUpdateKKT";
    }
}
