/*
 * Posts a CashInfoReport through the inherited BaseCabinetClient post and narrows the reply to
 * RequestResult, so callers always get a RequestResult object, never null.
 */
package org.quaterix.tcp.client.clientMethods;

import org.quaterix.tcp.client.BaseCabinetClient;
import org.quaterix.tcp.client.vikiAPI.RequestResult;
import org.quaterix.tcp.client.vikiAPI.v1.cash_info_report.CashInfoReport;

public class PostCashInfoReport extends BaseCabinetClient
{

    public PostCashInfoReport(CashInfoReport cashInfoReport)
    {
        super(cashInfoReport);
    }

    @Override
    public RequestResult post()
    {
        LOG.debug("Post CashInfoReport start");
        // If the base post returns another type, this cast throws ClassCastException.
        RequestResult result = (RequestResult) super.post();

        if (result == null) {
            LOG.info("Result = null");
            result = new RequestResult();
        }
        LOG.debug("Result Post CashInfoReport - " + result);
        return result;
    }
}
