/*
 * Holds one header string and a list of content lines, with get, add, remove and clear delegating
 * to that list.
 */
package org.quaterix.tcp.client.serverAPI.requestPatches.requestUpdate.requestUpdatePespData;

import java.util.ArrayList;

public class RequestUpdateInfo {
    private String header="";
    /**
     * Starts as an empty list, so add works on a fresh instance; after setContant the instance
     * holds the caller's list and both see each other's changes.
     */
    private ArrayList<String> contant = new ArrayList<>();

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setContant(ArrayList<String> contant) {
        this.contant = contant;
    }

    public RequestUpdateInfo() {
    }

    public ArrayList<String> getContant() {
        return contant;
    }

    /**
     * An index outside the list range throws IndexOutOfBoundsException.
     */
    public String get(int index) {
        return contant.get(index);
    }

    public boolean add(String line) {
        return contant.add(line);
    }

    public String remove(int index) {
        return contant.remove(index);
    }

    public void clear() {
        contant.clear();
    }
}
