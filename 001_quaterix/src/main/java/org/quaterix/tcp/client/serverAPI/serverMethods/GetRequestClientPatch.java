/*
 * Runs the inherited BaseUpdateClient request with the given BaseGetPatch parameters and narrows
 * the result to RequestPatchResponse, logging the start and the result.
 */
package org.quaterix.tcp.client.serverAPI.serverMethods;

import org.quaterix.tcp.client.BaseUpdateClient;
import org.quaterix.tcp.client.serverAPI.BaseGetPatch;
import org.quaterix.tcp.client.serverAPI.requestPatches.RequestPatchResponse;

public class GetRequestClientPatch extends BaseUpdateClient {

    public GetRequestClientPatch(BaseGetPatch requestPatchMethodParams) throws Exception {
        super(requestPatchMethodParams);
    }

    @Override
    public RequestPatchResponse get() {
        LOG.debug("Get requestClientPatch start");
        // A null result passes through the cast unchanged; any non-null result of another type
        // throws ClassCastException.
        RequestPatchResponse response = (RequestPatchResponse) super.get();
        LOG.info("Result requestClientPatch Get - " + response);
        return response;
    }
}
