/*
 * Patch request for the fixed project "QuateRix" and product "QuateRixAgent". It uses API version
 * v2, JSON content type, the default "patches" path and an empty parameter, and its responses are
 * parsed as RequestPatchResponse.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestClientPatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.quaterix.tcp.client.serverAPI.BaseGetPatch;
import org.quaterix.tcp.client.serverAPI.requestPatches.RequestPatchResponse;
import org.quaterix.tcp.client.serverAPI.requestPatches.RequestPatchResponseDeserializer;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

public class RequestClientPatch extends BaseGetPatch {

    /**
     * Static so the constants can be passed to super() in the constructor, where instance fields
     * are not yet usable.
     */
    private static final String projectName = "QuateRix";
    private static final String productName = "QuateRixAgent";

    public RequestClientPatch(String version) {
        super(projectName, productName, version);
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
        return RequestPatchResponse.class;
    }

    /**
     * переопределяем GSON для распаковки
     */
    @Override
    public Gson getGsonForResponse() {
        // Builds a fresh Gson on every call with RequestPatchResponseDeserializer registered, so
        // RequestPatchResponse is read from the nested "data" object rather than by field
        // reflection.
        return new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(RequestPatchResponse.class, new RequestPatchResponseDeserializer())
                .create();
    }
    @Override
    public String toString() {
        return "RequestClientPatch";
    }
}
