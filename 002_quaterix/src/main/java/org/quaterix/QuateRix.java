/*
 * Builds and runs one printer proxy instance. The constructor creates a ten-thread scheduled pool,
 * then builds the serial connectors for the physical port, the virtual port and an optional
 * POS-side port from this instance's settings. It then wires a ProxyModel and starts the worker
 * threads on the pool. A printer's configured physical port may be replaced by a port found from
 * its serial number, so setComConnectors must run before init. stop shuts the pool down, then
 * stops the threads and closes the connectors and the POS traffic server.
 */
package org.quaterix;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quaterix.com.ComConnector;
import org.quaterix.com.classic.PhysicalComThread;
import org.quaterix.com.classic.PosVirtualComThread;
import org.quaterix.com.classic.VirtualComThread;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.quaterix.tcp.BackgroundHostResolver;
import org.quaterix.tcp.TCPService;
import org.quaterix.tcp.TCPThread;
import org.quaterix.tcp.posIpTransport.PosIpTrafficServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuateRix {

    private static final Logger LOG = LoggerFactory.getLogger(QuateRix.class);
    private ScheduledExecutorService pool;
    private PhysicalComThread physicalCom;
    private VirtualComThread virtualCom;
    private PosVirtualComThread posVirtualComThread;
    private PosIpTrafficServer cashTrafficServer;
    private ProxyModel model;
    private ComConnector physicalConnector;
    private ComConnector virtualConnector;
    private ComConnector posVirtualConnector;
    private ProxyConfig proxyConfig;
    /**
     * Prefix for every log line of this instance; for instance 2 it is "P2".
     */
    private final String logMark;
    private boolean posIpMode = false;
    /**
     * Guards the serial-number port search loop; setComConnectors clears it before searching.
     */
    private boolean portFounded = false;
    private int instanceNumber;
    private String printerSerialNumber = "";
    /**
     * Default POS TCP server port, always overwritten in setComConnectors from the printer's
     * configured POS TCP port setting.
     */
    private int posServerPort = 50001;
    /**
     * Captured in the constructor, before a serial-number search can write a found port back into
     * the config. getPortNameBySerialNumber returns it directly when fast start is on.
     */
    private String configuredPort;

    private BackgroundHostResolver hostResolver;

    public QuateRix(ProxyConfig proxyConfig, int instanceNumber) throws Exception {
        this.proxyConfig = proxyConfig;
        this.logMark = "P" + instanceNumber;
        this.instanceNumber = instanceNumber;
        // Only instance 2 reads the printer-2 port here; any other number reads printer 1.
        if (instanceNumber == 2) {
            this.configuredPort = proxyConfig.getPhysicalPortPrinter2();
        } else {
            this.configuredPort = proxyConfig.getPhysicalPortPrinter1();
        }
        // Order matters: connectors need the pool, and init needs the connectors and the posIpMode
        // flag that setComConnectors sets. Any exception is logged with the instance mark and
        // rethrown to the caller.
        try {
            initPoolExecutor();
            setComConnectors();
            init();
        } catch (Exception ex) {
            LOG.error("{} ", logMark, ex);
            throw ex;
        }
    }

    public ProxyModel getModel() {
        return model;
    }


    private void initPoolExecutor() {
        // Ten core threads are shared by the connectors, the host resolver and the worker threads
        // submitted in init.
        pool = Executors.newScheduledThreadPool(10, new ThreadFactory() {
            private AtomicInteger threadIndex = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                // The counter makes every name unique; the first thread is
                // Proxy-Internal-Pool-Executor_0.
                final String nameCommon = "Proxy-Internal-Pool-Executor_" + threadIndex.getAndIncrement();
                // When the task is itself a Thread, that object is renamed with its class name
                // appended and returned, instead of being wrapped in a new Thread.
                if (r instanceof Thread) {
                    Thread thread =  (Thread) r;
                    thread.setName(nameCommon + "_" + r.getClass().getName());
                    return thread;
                }
                return new Thread(r, nameCommon);
            }
        });
    }

    private void init() throws Exception {
        LOG.debug(logMark + " {}", "Service load COM mode");
        hostResolver = new BackgroundHostResolver(pool, proxyConfig);
        // Receives the connectors and printerSerialNumber that setComConnectors filled in. It must
        // exist before setInstanceParams, which configures its hardware checker.
        model = new ProxyModel(physicalConnector, virtualConnector, logMark, printerSerialNumber, hostResolver, proxyConfig);
        setInstanceParams();
        model.setUpdateCommandTimeOut(proxyConfig.getTimeOutUpdateCmd());
        physicalCom = new PhysicalComThread(model);
        virtualCom = new VirtualComThread(model);
        TCPThread tcp = new TCPThread(model);
        model.setTcpService(new TCPService(model));
        // POS IP mode adds a second virtual connector thread and a TCP server on posServerPort.
        // Both start before the hardware checker and before the other workers.
        if (posIpMode) {
            model.setPosVirtualConnector(posVirtualConnector);
            posVirtualComThread = new PosVirtualComThread(model);
            cashTrafficServer = new PosIpTrafficServer(model);
            cashTrafficServer.setLogMark(logMark);
            cashTrafficServer.setServerPort(posServerPort); // передаем серверу из настроек номер порта
            pool.execute(posVirtualComThread);
            cashTrafficServer.start();
        }
        startHardwareChecker();
        // Called before the virtual, physical and TCP workers are submitted, so those start only
        // after it returns.
        model.waitForFRConnected();
        pool.execute(virtualCom);
        pool.execute(physicalCom);
        // Runs after the physical thread is submitted and before the TCP thread starts.
        model.sendFailTcpCommandToPhysic();
        pool.execute(tcp);
    }

    private void setComConnectors() {
        portFounded = false;  // инициализация переменной для поиска com-порта принтера
        // Numbers below 2 take the printer-1 settings; every other number takes the printer-2
        // settings.
        if (instanceNumber < 2) {
            LOG.info(logMark + " setComConnectors {}", instanceNumber);
            // An empty serial number keeps the configured port. A non-empty one waits in
            // getPortNameBySerialNumber until a port is found and writes that port into the shared
            // proxyConfig before the connector reads it.
            if (!proxyConfig.getPrinterSerialNumber1().equals("")) {
                printerSerialNumber = proxyConfig.getPrinterSerialNumber1();
                proxyConfig.setPhysicalPortPrinter1(getPortNameBySerialNumber(printerSerialNumber));
            }
            physicalConnector = new ComConnector(pool, proxyConfig.getPhysicalPortPrinter1(), proxyConfig.getPhysicalSpeedPrinter1(), logMark, false);
            physicalConnector.setPhysicalPort(true);
            virtualConnector = new ComConnector(pool, proxyConfig.getVirtualPortPrinter1(), proxyConfig.getVirtualSpeedPrinter1(), logMark, false);
            // A non-numeric setting makes parseInt throw NumberFormatException, which propagates
            // out of the constructor.
            posServerPort = Integer.parseInt(proxyConfig.getPosTcpPortFr1());
            posIpMode = proxyConfig.getStartPosIp1();
            if (posIpMode) {
                // The POS-side connector uses the printer's Out virtual port at the same speed as
                // the main virtual port.
                posVirtualConnector = new ComConnector(pool, proxyConfig.getVirtualPortPrinter1Out(), proxyConfig.getVirtualSpeedPrinter1(), logMark, false);
            }
        } else {
            LOG.info(logMark + " setComConnectors {}", instanceNumber);
            if (!proxyConfig.getPrinterSerialNumber2().equals("")) {
                printerSerialNumber = proxyConfig.getPrinterSerialNumber2();
                // сохраняем найденный по серийному номеру port-name
                proxyConfig.setPhysicalPortPrinter2(getPortNameBySerialNumber(printerSerialNumber));
            }
            LOG.info(logMark + " Founded PortNameBySerialNumber  2");
            physicalConnector = new ComConnector(pool, proxyConfig.getPhysicalPortPrinter2(), proxyConfig.getPhysicalSpeedPrinter2(), logMark, false);
            physicalConnector.setPhysicalPort(true);
            virtualConnector = new ComConnector(pool, proxyConfig.getVirtualPortPrinter2(), proxyConfig.getVirtualSpeedPrinter2(), logMark, false);
            posServerPort = Integer.parseInt(proxyConfig.getPosTcpPortFr2());
            posIpMode = proxyConfig.getStartPosIp2();
            if (posIpMode) {
                posVirtualConnector = new ComConnector(pool, proxyConfig.getVirtualPortPrinter2Out(), proxyConfig.getVirtualSpeedPrinter2(), logMark, false);
            }
        }
    }

    private void setInstanceParams() {
        model.getHardwareChecker().setProxyConfig(proxyConfig);
        model.setInstanceNumber(instanceNumber);
        // Same split as setComConnectors: below 2 uses the printer-1 USB flag, otherwise the
        // printer-2 flag.
        if (instanceNumber < 2) {
            model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter1());
        } else {
            model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter2());

        }
    }

    private void startHardwareChecker() {
        model.getHardwareChecker().start();
    }

    private void stopHardwareChecker() {
        model.getHardwareChecker().stop();
    }

    /**
     * Polls until a non-null port is found, sleeping 3 seconds between attempts. With fast start
     * on, it returns configuredPort at once; if that value is null, it keeps looping. Otherwise
     * PortFinderModel searches by serial number on each pass.
     */
    private String getPortNameBySerialNumber(String serialNumber) {
        //получить port_name по заданному serial_number
        String portResult;
        LOG.info(logMark + " getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);
        while (!portFounded) {
            LOG.debug(logMark + " {} FIND FOR {} portFounded {}", this, serialNumber, portFounded);
            if(proxyConfig.isFastStart()){
                portResult = this.configuredPort;
            }else{
                portResult = PortFinderModel.getInstance().findPort(serialNumber, proxyConfig, logMark);
            }
            if (portResult != null) {
                portFounded = true;
                LOG.debug(logMark + " Init Find port name for serial number {} stop find  portFounded {}", serialNumber,
                        portFounded);
                return portResult;
            }
            try {
                LOG.debug(logMark + " Can not find port name for serial number {} ", serialNumber);
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps looping; nothing here ends the search on
                // interrupt.
                Thread.currentThread().interrupt();
            }
        }
        LOG.info(logMark + " return getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);
        // Reached only when portFounded is already true on entry, because otherwise the loop exits
        // only through the return above.
        return "";
    }

    /**
     * The hardware checker is stopped first. Then shutdownNow interrupts the pooled tasks and the
     * method waits up to 15 seconds for them to end. The finally block stops the threads and
     * closes the connectors whether or not that wait succeeds.
     */
    public void stop() {
        try {
            LOG.debug(logMark + " Stop HW {} {} ", model.getLogMark(), model.getHardwareChecker());
            stopHardwareChecker();
            pool.shutdownNow();
            if (!pool.awaitTermination(15, TimeUnit.SECONDS)) {
                LOG.error(logMark + " Pool did not terminate");
            }

        } catch (InterruptedException ie) {
            // If the wait itself is interrupted, shutdownNow is issued again and cleanup continues
            // in finally.
            pool.shutdownNow();
        } catch (Exception e) {
            // Any other failure is logged by its message only; the cleanup below still runs.
            LOG.error(logMark + " stopMonitor Exeption {}", e.getMessage());
        } finally {
            if (physicalCom != null) {
                physicalCom.stopThread();
            }
            if (virtualCom != null) {
                virtualCom.stopThread();
            }
            // The POS-side thread, connector and server stay null unless POS IP mode was on, hence
            // these checks.
            if (posVirtualComThread != null) {
                posVirtualComThread.stopThread();
            }
            if (physicalConnector != null) {
                physicalConnector.close();
            }
            if (virtualConnector != null) {
                virtualConnector.close();
            }
            if (posVirtualConnector != null) {
                posVirtualConnector.close();
            }
            if (cashTrafficServer != null) {
                cashTrafficServer.stopServer();
            }
        }
    }
}
