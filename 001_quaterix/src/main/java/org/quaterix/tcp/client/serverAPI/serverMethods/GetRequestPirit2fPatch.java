/*
 * Runs the inherited BaseUpdateClient request with the given BaseGetPatch parameters and narrows
 * the result to RequestPatchResponse, logging the start and the result.
 */
package org.quaterix.tcp.client.serverAPI.serverMethods;

import org.quaterix.tcp.client.BaseUpdateClient;
import org.quaterix.tcp.client.serverAPI.BaseGetPatch;
import org.quaterix.tcp.client.serverAPI.requestPatches.RequestPatchResponse;

public class GetRequestPirit2fPatch extends BaseUpdateClient {

    public GetRequestPirit2fPatch(BaseGetPatch requestPatchMethodParams) throws Exception {
        super(requestPatchMethodParams);
    }

    @Override
    public RequestPatchResponse get() {
        LOG.debug("Get requestPirit2f start");
        // A null result passes through the cast unchanged; another type throws ClassCastException.
        RequestPatchResponse response = (RequestPatchResponse) super.get();
        LOG.info("Result requestPirit2f Get - " + response);
        return response;
    }
}
