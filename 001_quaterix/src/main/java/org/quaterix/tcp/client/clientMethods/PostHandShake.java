/*
 * Sends a Handshake through the inherited BaseCabinetClient post and returns a RequestResult; a
 * null reply is replaced by a new empty RequestResult, so callers need no null check.
 */
package org.quaterix.tcp.client.clientMethods;

import org.quaterix.tcp.client.BaseCabinetClient;
import org.quaterix.tcp.client.vikiAPI.RequestResult;
import org.quaterix.tcp.client.vikiAPI.v2.handshake.Handshake;

public class PostHandShake extends BaseCabinetClient
{

    public PostHandShake(Handshake handshake)
    {
        super(handshake);
    }

    @Override
    public RequestResult post()
    {
        LOG.debug("Post Handshake start");
        // Any non-null reply of another type fails this cast.
        RequestResult result = (RequestResult) super.post();
        if (result == null) {
            LOG.info("Result = null");
            result = new RequestResult();
        }
        LOG.info("Result Post Handshake - " + result);
        return result;
    }
}
