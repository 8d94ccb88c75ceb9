/*
 * Watches whether a printer's serial port is still present and tries to relocate it by the printer
 * serial number when it disappears. start() launches a background thread that calls
 * checkConnection every 500 ms and publishes the result in the volatile fiscalPrinterConnected and
 * started flags, which other threads read through the getters. Presence is a device-file check on
 * Linux and a WinRegistryData lookup on Windows. When a port is found under a new name, portName
 * is replaced and needChangeMode is set. With usbConnection false, no thread runs and the printer
 * is always reported as connected and started.
 */
package org.quaterix.utils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import jssc.SerialPortList;

import org.quaterix.ProxyModel;
import org.quaterix.SystemInfo;
import org.quaterix.config.LinuxConnectorChecker;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HardwareChecker {

    private static final Logger LOG = LoggerFactory.getLogger(HardwareChecker.class);
    private static final int CHECK_CONNECTION_PAUSE = 500;
    /**
     * Set once the port has been seen missing; stays set until the port is seen again or found
     * under some name.
     */
    private boolean portWasLost = false;
    private boolean usbConnection = true;

    private final SystemInfo info;
    private String portName;
    private CheckConnectionThread checkConnectionThread;
    private ProxyConfig proxyConfig;
    /**
     * Written only by the polling thread; read from other threads, hence volatile.
     */
    private volatile boolean fiscalPrinterConnected = false;
    private volatile boolean needChangeMode = false;
    private String logMark = "";

    /**
     * True while no loss has been logged yet, so the loss message and registry cleaning happen
     * once per loss, not on every poll.
     */
    private boolean portLostLogMark = true;

    private volatile boolean started = false;
    private final ProxyModel model;

    public HardwareChecker(String portName, ProxyModel model) {
        this.portName = portName;
        this.model = model;
        logMark = model.getLogMark();
        info = new SystemInfo();
    }

    /**
     * Without USB checking, the printer is assumed to be connected.
     */
    public boolean isFiscalPrinterConnected() {
        return !usbConnection || fiscalPrinterConnected;
    }

    public boolean isStarted() {
        return !usbConnection || started;
    }

    public boolean isNeedChangeMode() {
        return needChangeMode;
    }

    public String getPortName() {
        return portName;
    }

    /**
     * The polling thread reads this config, so it must be set before start(); on Linux a null
     * config throws on the first poll and ends the thread.
     */
    public void setProxyConfig(ProxyConfig proxyConfig) {
        this.proxyConfig = proxyConfig;
    }

    public void setUsbConnection(boolean usbConnection) {
        this.usbConnection = usbConnection;
    }

    /**
     * Returns true only when the port exists now; a port found under a new name while absent still
     * returns false for this poll, and the next poll confirms it.
     */
    private boolean doubleCheckConnection(String portName) {
        boolean printerExistInRegistry = false;
        if (info.isLinux()) {
            printerExistInRegistry = new File(portName).exists();
        } else {
            printerExistInRegistry = isExistInUSBRegistry(portName);
        }
        if (printerExistInRegistry) {
            // The port is back after a loss; it is confirmed by serial number before being
            // reported, first under the current name, then by a full search.
            if (portWasLost) {
                // With no serial number known, the port cannot be verified, so its presence alone
                // counts as reconnected.
                if (model.getPrinterSerialNumber().equals("")) {
                    portWasLost = false;
                    portLostLogMark = true;
                    return true;
                }
                String tmpPortName = PortFinderModel.getInstance().checkPort(model.getPrinterSerialNumber(), this.proxyConfig, portName, logMark);
                if (tmpPortName != null) {
                    LOG.info("Port {} found without change name", this.portName);
                    portWasLost = false;
                    portLostLogMark = true;
                    return true;
                }
                tmpPortName = PortFinderModel.getInstance().findPort(model.getPrinterSerialNumber(), this.proxyConfig, logMark);
                // A search that returns the current name again is not taken as recovery and falls
                // through to the lost branch.
                if (tmpPortName != null && !tmpPortName.equals(portName)) {
                    this.portName = tmpPortName;
                    LOG.info("Port {} found for name {}", this.portName, model.getPrinterSerialNumber());
                    needChangeMode = true;
                    portWasLost = false;
                    portLostLogMark = true;
                    return true;
                }

                if (portLostLogMark && !info.isLinux()) {
                    WinRegistryData.cleanRegistry(portName);
                    LOG.error("Port {} not found by in registry", this.portName);
                }
                portLostLogMark = false;
                portWasLost = true;
                return false;

            }
            portLostLogMark = true;
            return true;
        } else {
            // Waiting here, on top of the loop's own pause, makes an absent port poll about once a
            // second; an interrupt restores the flag and returns so the polling loop ends.
            try {
                Thread.sleep(CHECK_CONNECTION_PAUSE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            if (!portWasLost && portLostLogMark) {
                if (!info.isLinux()) {
                    WinRegistryData.cleanRegistry(portName);
                    LOG.error("Port {} not found in registry", this.portName);
                }
                portLostLogMark = false;
            }
            portWasLost = true;

            // With no serial number there is nothing to search for, so the lost flag is cleared
            // and the port stays unreported.
            if (model.getPrinterSerialNumber().equals("")) {
                portWasLost = false;
                return false;
            }
            String tmpPortName = PortFinderModel.getInstance().findPort(model.getPrinterSerialNumber(), this.proxyConfig, logMark);
            if (tmpPortName != null) {
                if (!tmpPortName.equals(this.portName)) {
                    needChangeMode = true;
                }
                this.portName = tmpPortName;
                LOG.info("Port {} found for name {} with change id", this.portName, model.getPrinterSerialNumber());
                portWasLost = false;
            }
            return false;
        }
    }

    /**
     * Static and synchronized, so registry lookups from all checker instances run one at a time.
     */
    private static synchronized String checkWinRegistryPrinterConnection(String portName) {
        return WinRegistryData.getWinRegistryFiscalPrinterNumber(portName);
    }

    private boolean checkConnection() {
        if (!usbConnection) {
            return true;
        }
        // On Linux with PID/VID search enabled, a detected port name other than printer 1's
        // virtual port is stored as printer 1's physical port and adopted.
        if (info.isLinux() && proxyConfig.getFindPidVid()) {
            String tmpPortName = LinuxConnectorChecker.chekPiritLinuxConnection();
            if (!tmpPortName.equals("") && !tmpPortName.equals(proxyConfig.getVirtualPortPrinter1())) {
                proxyConfig.setPhysicalPortPrinter1(tmpPortName);
                this.portName = tmpPortName;
                LOG.error("Set PhysicalPort - {} in QuateRix.ini ", tmpPortName);
            }
        }
        return doubleCheckConnection(portName);
    }

    public void start() {
        if (!usbConnection) {
            return;
        }
        // On Windows, a port listed by jssc but unknown to the USB registry turns USB checking
        // off, so no thread starts and the getters report connected.
        if (isWindowsUSBPort(portName)) {
            LOG.debug("It seems {} is not virtual port (USB check connection will be disabled)", portName);
            usbConnection = false;
            return;
        }
        checkConnectionThread = new CheckConnectionThread(portName);
        checkConnectionThread.start();
    }

    /**
     * True only on Windows, for a port that jssc lists but that has no entry found by the USB
     * registry lookup.
     */
    private boolean isWindowsUSBPort(String portName) {
        if (info.isLinux()) {
            return false;
        }
        if (isExistInUSBRegistry(portName)) {
            return false;
        }
        Set<String> portNames = new HashSet<>(Arrays.asList(SerialPortList.getPortNames()));
        if (!portNames.contains(this.portName)) {
            return false;
        }
        return !isExistInUSBRegistry(portName);
    }

    private boolean isExistInUSBRegistry(String portName) {
        return checkWinRegistryPrinterConnection(portName) != null;
    }

    /**
     * Only interrupts the thread and does not wait; it ends at its next sleep or loop test.
     */
    public void stop() {
        if (checkConnectionThread != null) {
            LOG.info(logMark + " Stop HW checker for {}", portName);
            checkConnectionThread.interrupt();
        }
    }

    /**
     * portName here is the name at start and is used only for logging; the checks use the outer
     * field, which may change.
     */
    class CheckConnectionThread extends Thread {

        private String portName;

        CheckConnectionThread(String portName) {
            this.portName = portName;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("HardwareChecker");
            model.setLogMarkMdc();
            LOG.debug("Check connection thread start for {}", portName);
            try {
                while (!Thread.interrupted()) {
                    fiscalPrinterConnected = checkConnection();
                    // Set after the first check, so isStarted() turns true only once
                    // fiscalPrinterConnected holds a real result.
                    started = true;
                    Thread.sleep(CHECK_CONNECTION_PAUSE);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                LOG.error("CheckConnectionThread error", e);
                Thread.currentThread().interrupt();
            }
            LOG.debug("CheckConnectionThread stopped for {}", portName);
        }
    }

}
