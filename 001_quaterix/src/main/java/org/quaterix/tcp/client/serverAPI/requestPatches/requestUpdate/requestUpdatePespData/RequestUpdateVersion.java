/*
 * Target and source versions of an update, both defaulting to empty strings. Only the target can
 * be read back.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData;

public class RequestUpdateVersion {
    private String to = "";
    private String from = "";

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setFrom(String from) {
        this.from = from;
    }
}
