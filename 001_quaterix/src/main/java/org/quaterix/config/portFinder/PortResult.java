/*
 * Immutable pair of a serial number and a port name, both fixed at construction and only read
 * afterwards.
 */
package org.quaterix.config.portFinder;

public class PortResult {
    private final String serialNumber;
    private final String portName;

    public PortResult(String serialNumber, String portName) {
        this.serialNumber = serialNumber;
        this.portName = portName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getPortName() {
        return portName;
    }
}
