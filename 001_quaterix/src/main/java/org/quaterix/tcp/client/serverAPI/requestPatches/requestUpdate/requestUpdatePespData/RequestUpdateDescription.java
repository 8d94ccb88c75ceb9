/*
 * Holds a notification text together with a list of RequestUpdateInfo entries, and passes the get,
 * add, remove and clear calls straight through to that list.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData;

import java.util.ArrayList;

public class RequestUpdateDescription {
    private String notificationText="";
    /**
     * Has no initializer, so it is whatever the constructor or setter supplied; the instance keeps
     * the caller's list itself, so changes through either side are seen by both, and a null list
     * makes the delegating methods throw NullPointerException.
     */
    private ArrayList<RequestUpdateInfo> updateInfo;

    public RequestUpdateDescription(String notificationText, ArrayList<RequestUpdateInfo> updateInfo) {
        this.notificationText = notificationText;
        this.updateInfo = updateInfo;
    }
    /**
     * Index rules are those of ArrayList: an index outside 0 to size minus 1 throws
     * IndexOutOfBoundsException.
     */
    public RequestUpdateInfo get(int index) {
        return updateInfo.get(index);
    }
    public boolean add(RequestUpdateInfo info) {
        return updateInfo.add(info);
    }
    public RequestUpdateInfo remove(int index) {
        return updateInfo.remove(index);
    }
    public void clear() {
        updateInfo.clear();
    }
    public String getNotificationText() {
        return notificationText;
    }
    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }
    public ArrayList<RequestUpdateInfo> getUpdateInfo() {
        return updateInfo;
    }
    public void setUpdateInfo(ArrayList<RequestUpdateInfo> updateInfo) {
        this.updateInfo = updateInfo;
    }
}
