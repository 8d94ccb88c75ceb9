/*
 * Port-finder thread that probes only the single port name it was given, and reports it as a
 * result when the device answering there has the task's serial number.
 */
package org.quaterix.config.portFinder;

import org.quaterix.config.ProxyConfig;

public class PortCheckerBySerialThread extends PortFinderThread {
	private String portName;

	public PortCheckerBySerialThread(ProxyConfig proxyConfig, String portName, String instanceId) {
		super(proxyConfig, instanceId);
		this.portName = portName; 
	}
	
	/**
	 * Returns the base-class probe result for the fixed port, or null when the reply does not
	 * match.
	 */
	@Override
	protected PortResult checkSerialNumberHardware(PortData portData) {
		LOG.debug("{} Try find port name for serial number {} ", instanceId, portData.getSerialNumber());
		return checkPortBySerialNumberHardware(portData, portName);
	}

}
