/*
 * Parsed update answer holding a description plus the list of available patches, in the order the
 * deserializer read them. Its lookups pick a download URL or a target version from that list.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate;

import java.util.ArrayList;

import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateDescription;
import org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdatePatch;
import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

public class RequestUpdateResponse extends BaseApiResponse {
    private RequestUpdateDescription requestUpdateDescription;
    /**
     * The initial empty list is replaced by whatever the constructor receives.
     */
    ArrayList<RequestUpdatePatch> requestUpdatePatches = new ArrayList<>();

    public RequestUpdateResponse(RequestUpdateDescription requestUpdateDescription, ArrayList<RequestUpdatePatch> requestUpdatePatches) {
        this.requestUpdateDescription = requestUpdateDescription;
        this.requestUpdatePatches = requestUpdatePatches;
    }

    public RequestUpdateDescription getRequestUpdateDescription() {
        return requestUpdateDescription;
    }

    public void setRequestUpdateDescription(RequestUpdateDescription requestUpdateDescription) {
        this.requestUpdateDescription = requestUpdateDescription;
    }

    public ArrayList<RequestUpdatePatch> getRequestUpdatePatches() {
        return requestUpdatePatches;
    }

    public void setRequestUpdatePatches(ArrayList<RequestUpdatePatch> requestUpdatePatches) {
        this.requestUpdatePatches = requestUpdatePatches;
    }

    /**
     * Linear scan that returns the file URL of the first patch whose target version equals
     * versionTo, or "" when none matches. For example, with targets "2.1" then "2.0", asking for
     * "2.0" yields the second patch's URL.
     */
    public String getUrlVersionTo(String versionTo) {
        for (RequestUpdatePatch requestUpdatePatch : requestUpdatePatches) {
            if (!requestUpdatePatch.getVersion().getTo().equals(versionTo)) continue;
            return requestUpdatePatch.getFile().getUrl();

        }
        return "";
    }

    /**
     * Treats the first patch as the newest, as getNewVersion does; no sorting happens, so the
     * result depends on the server's order. Returns "" for an empty list.
     */
    public String getUrlNewVersion() {
        if (!requestUpdatePatches.isEmpty()) {
            return requestUpdatePatches.get(0).getFile().getUrl();
        }
        return "";
    }

    public String getNewVersion() {
        if (!requestUpdatePatches.isEmpty()) {
            return requestUpdatePatches.get(0).getVersion().getTo();
        }
        return "";
    }

    @Override
    public String getResult() {
        return result;
    }
}
