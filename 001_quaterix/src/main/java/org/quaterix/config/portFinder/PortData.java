/*
 * Immutable holder of one serial number, set once in the constructor.
 */
package org.quaterix.config.portFinder;

public class PortData {
    private final String serialNumber;

    public PortData(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
