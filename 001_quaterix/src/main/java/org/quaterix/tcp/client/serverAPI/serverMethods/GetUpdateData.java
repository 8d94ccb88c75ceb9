/*
 * Runs the inherited BaseUpdateClient request for update data and narrows the result to
 * RequestUpdateResponse, which CheckUpdateThread then checks for a new agent or KKT version.
 */
package org.quaterix.tcp.client.serverAPI.serverMethods;

import org.quaterix.tcp.client.BaseUpdateClient;
import org.quaterix.tcp.client.serverAPI.BaseGetPatch;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.RequestUpdateResponse;

public class GetUpdateData extends BaseUpdateClient {

    public GetUpdateData(BaseGetPatch requestUpdateMethodParams) throws Exception {
        super(requestUpdateMethodParams);
    }

    @Override
    public RequestUpdateResponse get() {
        LOG.debug("Get updateData start");
        // A null result passes through the cast, and CheckUpdateThread treats null as a failed
        // read.
        RequestUpdateResponse response = (RequestUpdateResponse) super.get();
        LOG.info("Result updateData get - " + response);
        return response;
    }

    /**
     * Supplies the inherited baseUrl unchanged as the request address, with nothing appended.
     */
    protected String getRequestUrl() {
        return baseUrl;
    }
}
