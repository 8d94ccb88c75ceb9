/*
 * Concrete response holding only the result string; CashInfoReport names it as its response class.
 */
package org.quaterix.tcp.client.vikiAPI;

public class RequestResult extends BaseApiResponse {

    @Override
    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String getResult() {
        return result;
    }

}
