/*
 * Patch request for project "connect" and product "pirit2f". Apart from those two constants it
 * sends and parses like the client patch request: API v2, JSON, the "patches" path, an empty
 * parameter and RequestPatchResponse.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestPirit2fPatch;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.quaterix.tcp.client.serverAPI.BaseGetPatch;
import org.quaterix.tcp.client.serverAPI.requestPatches.RequestPatchResponse;
import org.quaterix.tcp.client.serverAPI.requestPatches.RequestPatchResponseDeserializer;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

public class RequestPirit2fPatch extends BaseGetPatch {

    /**
     * Static constants, since the constructor hands them to super() before any instance field
     * exists.
     */
    private static final String projectName = "connect";
    private static final String productName = "pirit2f";

    public RequestPirit2fPatch(String version) {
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
        // A new Gson per call; the registered deserializer handles RequestPatchResponse, and
        // pretty printing only affects output.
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
