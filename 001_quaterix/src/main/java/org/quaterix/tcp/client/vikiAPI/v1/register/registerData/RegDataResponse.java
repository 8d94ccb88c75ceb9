/*
 * Holds an owner string, empty by default, which can be set but is never read here.
 */
package org.quaterix.tcp.client.vikiAPI.v1.register.registerData;

public class RegDataResponse {
    private String owner = "";

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
