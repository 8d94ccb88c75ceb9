package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData;

import java.util.ArrayList;

public class RequestUpdateDescription {
    private String notificationText="";
    private ArrayList<org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateInfo> updateInfo;

    public RequestUpdateDescription(String notificationText, ArrayList<org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateInfo> updateInfo) {
        this.notificationText = notificationText;
        this.updateInfo = updateInfo;
    }
    public RequestUpdateInfo get(int index) {
        return updateInfo.get(index);
    }
    public boolean add(org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateInfo taskData) {
        return updateInfo.add(taskData);
    }
    public RequestUpdateInfo remove(int taskData) {
        return updateInfo.remove(taskData);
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
    public ArrayList<org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateInfo> getUpdateInfo() {
        return updateInfo;
    }
    public void setUpdateInfo(ArrayList<org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData.RequestUpdateInfo> updateInfo) {
        this.updateInfo = updateInfo;
    }
}
