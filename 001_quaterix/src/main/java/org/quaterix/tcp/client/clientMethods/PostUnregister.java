/*
 * Posts an UnRegister request through BaseCabinetClient and returns a RequestResult, turning a
 * null reply into an empty RequestResult so callers always get an object.
 */
package org.quaterix.tcp.client.clientMethods;

import org.quaterix.tcp.client.BaseCabinetClient;
import org.quaterix.tcp.client.vikiAPI.RequestResult;
import org.quaterix.tcp.client.vikiAPI.v1.unregister.UnRegister;

public class PostUnregister extends BaseCabinetClient
{

    public PostUnregister(UnRegister unregister)
    {
        super(unregister);
    }

    @Override
    public RequestResult post()
    {

        LOG.debug("Post Unregister start");
        // A reply of any other class fails this cast with ClassCastException.
        RequestResult result = (RequestResult) super.post();

        if (result == null) {
            LOG.info("Result = null");
            result = new RequestResult();
        }
        LOG.info("Result Post Unregister - " + result);
        return result;
    }
}
