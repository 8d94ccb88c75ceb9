/*
 * One file of an update, described by size, checksum, path and URL, each defaulting to an empty
 * string. Only the URL can be read back.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData;

public class RequestUpdateFile {
    private String size = "";
    private String md5 = "";
    private String path = "";
    private String url = "";

    public void setSize(String size) {
        this.size = size;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
