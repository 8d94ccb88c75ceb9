package org.quaterix.tcp;

public class HostResolutionResult {

    private final String ip;
    private final long resolvedTime;

    public HostResolutionResult(String ip, long resolvedTime) {
        this.ip = ip;
        this.resolvedTime = resolvedTime;
    }

    public String getIp() {
        return ip;
    }

    public long getResolvedTime() {
        return resolvedTime;
    }

}
