/*
 * Probes one named serial port for the requested serial number instead of scanning all ports;
 * PortFinderModel.checkPort starts it.
 */
package org.quaterix.config.portFinder;

import org.quaterix.config.ProxyConfig;

public class PortCheckerBySerialThread extends PortFinderThread {

    private String portName;

    public PortCheckerBySerialThread(ProxyConfig proxyConfig, String portName, String instanceId) {
        super(proxyConfig,instanceId);
        this.portName = portName;
    }

    @Override
    protected PortResult checkSerialNumberHardware(PortData portData) {
        // Find by serial number //
        LOG.debug("{} Try find port name by serial number {} ",instanceId ,portData.getSerialNumber());
        // Gives null when the port does not answer or reports another serial.
        return checkPortBySerialNumberHardware(portData, portName);
    }

}
