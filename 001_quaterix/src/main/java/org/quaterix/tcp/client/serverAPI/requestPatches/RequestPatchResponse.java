/*
 * Reply describing an update patch, with every field held as text. It has setters only, apart from
 * getResult, which returns the inherited result field.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches;

import org.quaterix.tcp.client.vikiAPI.BaseApiResponse;

public class RequestPatchResponse extends BaseApiResponse {
    /**
     * Each field starts as an empty string, so a field that is never set reads as empty rather
     * than null.
     */
    private String version = "";
    private String versionFrom = "";
    private String url = "";
    private String md5 = "";
    /**
     * size and enabled are kept as the text received and are not parsed into a number or a boolean
     * here.
     */
    private String size = "";
    private String barrier = "";
    private String enabled = "";
    private String date = "";
    private String info = "";
    private String notificationText = "";

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionFrom(String versionFrom) {
        this.versionFrom = versionFrom;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setBarrier(String barrier) {
        this.barrier = barrier;
    }

    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    @Override
    public String getResult() {
        return result;
    }
}
