/*
 * Immutable pair of a resolved address, which may be null, and the epoch-millisecond time after
 * which it counts as expired.
 */
package org.quaterix.tcp;

public class HostResolutionResult {

    private final String ip;
    private final long expiryTime;

    public HostResolutionResult(String ip, long expiryTime) {
        this.ip = ip;
        this.expiryTime = expiryTime;
    }

    public String getIp() {
        return ip;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

}
