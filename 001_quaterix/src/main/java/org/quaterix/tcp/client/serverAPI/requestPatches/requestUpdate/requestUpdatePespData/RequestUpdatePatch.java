/*
 * Pairs a RequestUpdateFile with a RequestUpdateVersion; both come from the constructor, can be
 * replaced through setters, and neither is checked for null.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData;

public class RequestUpdatePatch {
    private RequestUpdateFile file;
    private RequestUpdateVersion version;
    public RequestUpdatePatch(RequestUpdateFile file, RequestUpdateVersion version) {
        this.file = file;
        this.version = version;
    }
    public RequestUpdateFile getFile() {
        return file;
    }
    public void setFile(RequestUpdateFile file) {
        this.file = file;
    }
    public RequestUpdateVersion getVersion() {
        return version;
    }
    public void setVersion(RequestUpdateVersion version) {
        this.version = version;
    }
}
