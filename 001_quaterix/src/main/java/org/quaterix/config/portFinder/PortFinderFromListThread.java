/*
 * Port-finder thread that probes every serial port the system lists, leaving out the proxy's
 * configured virtual ports. It stops at the first port whose device reports the requested serial
 * number.
 */
package org.quaterix.config.portFinder;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import jssc.SerialPortList;

import org.quaterix.config.ProxyConfig;

public class PortFinderFromListThread extends PortFinderThread {

	public PortFinderFromListThread(ProxyConfig proxyConfig, String instanceId) {
		super(proxyConfig, instanceId);
	}

	/**
	 * Ports are tried in listed order, and the first non-null result is returned. The method
	 * returns null when the list is empty or no port matches.
	 */
	@Override
	protected PortResult checkSerialNumberHardware(final PortData portData) {
		LOG.debug("{} Try find port name for serial number {} ", instanceId, portData.getSerialNumber());
		PortResult portResult = null;
		List<String> ports = getPortList();
		LOG.debug("{} Try find port in portList {} ", instanceId, ports);
		for(String portName:ports){
			portResult = checkPortBySerialNumberHardware(portData, portName);
			if (portResult != null) {
				return portResult;
			}
		}
		return null;
	}

	/**
	 * The array is copied into a LinkedList because the list from Arrays.asList rejects remove.
	 * List.remove(Object) on a name that is not present leaves the list unchanged.
	 */
	private List<String> getPortList() {
		List<String> ports = new LinkedList<>(Arrays.asList(SerialPortList.getPortNames()));
		
		// Printer 1's four virtual ports are always excluded. Two-printer mode also excludes
		// printer 2's four.
		if (!twoFrMode) {
			ports.remove(proxyConfig.getVirtualPortPrinter1());
			ports.remove(proxyConfig.getCashVirtualPortPrinter1());
			ports.remove(proxyConfig.getCashVirtualPortPrinter1Out());
			ports.remove(proxyConfig.getVirtualPortPrinter1Out());
		} else {
			ports.remove(proxyConfig.getVirtualPortPrinter1());
			ports.remove(proxyConfig.getCashVirtualPortPrinter1());
			ports.remove(proxyConfig.getCashVirtualPortPrinter1Out());
			ports.remove(proxyConfig.getVirtualPortPrinter1Out());
			ports.remove(proxyConfig.getVirtualPortPrinter2());
			ports.remove(proxyConfig.getCashVirtualPortPrinter2());
			ports.remove(proxyConfig.getCashVirtualPortPrinter2Out());
			ports.remove(proxyConfig.getVirtualPortPrinter2Out());
		}
		return ports;
	}

}
