/*
 * Sends a Poll request through BaseCabinetClient and returns a PollResponse; a null reply becomes
 * a freshly built PollResponse, so callers always receive an object.
 */
package org.quaterix.tcp.client.clientMethods;

import org.quaterix.tcp.client.BaseCabinetClient;
import org.quaterix.tcp.client.pollAPI.v3.poll.Poll;
import org.quaterix.tcp.client.pollAPI.v3.poll.PollResponse;

public class PostPoll extends BaseCabinetClient
{

    public PostPoll(Poll poll)
    {
        super(poll);
    }

    @Override
    public PollResponse post()
    {
        LOG.debug("Post Poll start");
        // Poll.getClassResponse names PollResponse, which matches this cast.
        PollResponse result = (PollResponse) super.post();
        if (result == null) {
            LOG.info("Result = null");
            result = new PollResponse();
        }
        LOG.info("Result Post Poll - " + result);
        return result;
    }
}
