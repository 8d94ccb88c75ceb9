/*
 * Builds, runs and tears down one proxy instance, choosing printer 1 or printer 2 settings from
 * ProxyConfig by its instance number. The constructor creates the thread pool, then the
 * ComConnectors, then a ProxyModel with worker threads for the configured "com" or "tcp" mode, and
 * finally the optional agent. Every connector and worker shares the one scheduled pool, and the
 * model is handed to every thread. stop shuts all of this down, and changeMode calls stop and then
 * repeats the same start-up sequence. A ServiceModeObserver is given this instance and its model.
 */
package org.quaterix;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.quaterix.com.ComConnector;
import org.quaterix.com.classic.CashVirtualComThread;
import org.quaterix.com.classic.PhysicalComThread;
import org.quaterix.com.classic.PosVirtualComThread;
import org.quaterix.com.classic.VirtualComThread;
import org.quaterix.com.tunnel.PhysicalComThreadTunnel;
import org.quaterix.com.tunnel.VirtualComThreadTunnel;
import org.quaterix.config.ProxyConfig;
import org.quaterix.config.portFinder.PortFinderModel;
import org.quaterix.tcp.AgentTCPThread;
import org.quaterix.tcp.CashTCPThread;
import org.quaterix.tcp.MonitorTrafficFromCashTCPThread;
import org.quaterix.tcp.MonitorTrafficFromPrinterTCPThread;
import org.quaterix.tcp.OFDTCPThread;
import org.quaterix.tcp.agentIpTransport.AgentIpTrafficServer;
import org.quaterix.tcp.client.DaemonClient;
import org.quaterix.tcp.posIpTransport.PosIpTrafficServer;
import org.quaterix.utils.ComUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuateRix {

    private static final Logger LOG = LoggerFactory.getLogger(QuateRix.class);

    /**
     * Recreated by initPoolExecutor on each start, because a pool that has been shut down cannot
     * accept new tasks; connectors and worker threads all run on it.
     */
    private ScheduledExecutorService pool;
    private PhysicalComThread physicalCom;
    private VirtualComThread virtualCom;
    private PosVirtualComThread posVirtualComThread;
    private PhysicalComThreadTunnel physicalComTunnel;
    private VirtualComThreadTunnel virtualComTunnel;
    private CashVirtualComThread cashVirtualCom;
    private OFDTCPThread tcp;

    private AgentTCPThread agentComTcp;
    private CashTCPThread cashTcpThread;
    private MonitorTrafficFromPrinterTCPThread monitorTrafficFromPrinterTCPThread;
    private MonitorTrafficFromCashTCPThread monitorTrafficFromCashTCPThread;
    private PosIpTrafficServer cashTrafficServer;
    private AgentIpTrafficServer agentIpTrafficServer;
    private ProxyModel model;
    private ComConnector physicalConnector;
    private ComConnector virtualConnector;
    private ComConnector cashVirtualConnector;
    private ComConnector posVirtualConnector;
    /**
     * Stays "com" until init reads the mode from the config.
     */
    private String quateRixMode = "com";
    private ProxyConfig proxyConfig;
    private ServiceModeObserver serviceModeObserver;

    private DaemonClient daemonClient;

    /**
     * Prefix for every log line of this instance; for example, instance 2 gives "-P2-".
     */
    private String logMark = "";
    private String ipAddressFr = "";
    private String modemPortName = "";
    /**
     * Set from the config only in tcp mode and forced to false in com mode; when true, the cash
     * virtual COM and cash TCP threads are not started.
     */
    private boolean cashIpMode = false;
    /**
     * Set only in com mode; when true, an extra POS connector, a POS thread and a POS traffic
     * server are created.
     */
    private boolean posIpMode = false;


    /**
     * Loop flag for getPortNameBySerialNumber. setComConnectors resets it to false, and changeMode
     * sets it to true so that a search still running ends.
     */
    private boolean portFounded = false;
    private int instanceNumber;
    private String printerSerialNumber = "";
    /**
     * Default listening port of the POS traffic server; in com mode the config value replaces it.
     */
    private int posServerPort = 50001;

    private final String javaPath = "java -Dfile.encoding=UTF-8 -jar";
    private String currentDir = new File("").getAbsoluteFile().getAbsolutePath();
    /**
     * Resolved once against the working directory when the instance is created.
     */
    private String agentServiceFileName = currentDir + File.separator + "AgentService.jar";
    private Process proc = null;

    public String getQuateRixMode() {
        return quateRixMode;
    }

    public ProxyModel getModel() {
        return model;
    }


    /**
     * Order matters: the pool must exist before the connectors, which receive it, and the
     * connectors must exist before init, which passes them to ProxyModel. Any exception is logged
     * with the instance mark and rethrown, so no half-built instance is returned.
     */
    public QuateRix(ProxyConfig proxyConfig, int instanceNumber) throws Exception {
        this.proxyConfig = proxyConfig;
        logMark = "-P" + String.valueOf(instanceNumber) + "-";
        this.instanceNumber = instanceNumber;

        org.quaterix.Main.configureLogger(proxyConfig);

        try {
            initPoolExecutor();
            setComConnectors();
            init();
            if (!ComUtils.checkConfigForTwoPrinters(proxyConfig)) {
                startAgent();
            }
        } catch (Exception ex) {
            LOG.error(this.logMark + " ", ex);
            throw ex;
        }
    }

    private void initPoolExecutor() {
        // Ten threads are shared by all workers. The counter names them
        // "Proxy-Internal-Pool-Executor_0", "_1" and so on. If the task is itself a Thread, that
        // object is renamed with its class name appended and returned as the worker instead of
        // being wrapped.
        pool = Executors.newScheduledThreadPool(10, new ThreadFactory() {
            private AtomicInteger threadIndex = new AtomicInteger(0);

            @Override
            public Thread newThread(Runnable r) {
                String nameCommon = "Proxy-Internal-Pool-Executor_" + threadIndex.getAndIncrement();
                if (r instanceof Thread) {
                    Thread thread = (Thread) r;
                    thread.setName(nameCommon + "_" + r.getClass().getName());
                    return thread;
                }
                return new Thread(r, nameCommon);
            }
        });
    }


    private void init() throws Exception {
        // The tcp branch gives the model the fiscal IP address and modem port, starts the remote
        // access service, and runs the tunnel threads and the agent TCP thread.
        if (proxyConfig.getQuateRixMode().equals("tcp")) {
            LOG.error(logMark + " {}", "Service load TUNNEL-TCP mode");
            quateRixMode = "tcp";
            this.model = new ProxyModel(physicalConnector, virtualConnector, cashVirtualConnector, this.ipAddressFr, modemPortName, logMark, this.printerSerialNumber);
            setInstanceParams();
            this.model.getHardwareChecker().startRemoteAccessService(this.proxyConfig);
            this.model.setStartGui(this.proxyConfig.getStartGui());
            this.model.setHexData(this.proxyConfig.getHexData());

            physicalComTunnel = new PhysicalComThreadTunnel(model);
            model.setPhysicalComTunnel(physicalComTunnel);
            virtualComTunnel = new VirtualComThreadTunnel(model);
            cashVirtualCom = new CashVirtualComThread(model);
            cashTcpThread = new CashTCPThread(model);
            agentComTcp = new AgentTCPThread(model);
            // With a two-printer config the hardware checker is not started in tcp mode, and the
            // agent is not started either.
            if (!ComUtils.checkConfigForTwoPrinters(proxyConfig)) {
                startHardwareChecker();
            }


            // In cash IP mode the cash side arrives over IP, so the cash virtual COM and cash TCP
            // threads are skipped.
            if (!cashIpMode) {
                pool.execute(cashVirtualCom);
                pool.execute(cashTcpThread);
            }
            pool.execute(physicalComTunnel);
            pool.execute(virtualComTunnel);
            pool.execute(agentComTcp);
            // The daemon client is created only in tcp mode; stopAgent stops it if it exists.
            daemonClient = new DaemonClient(model, proxyConfig);
            daemonClient.start();
        }


        if (proxyConfig.getQuateRixMode().equals("com")) {
            LOG.debug(logMark + " {}", "Service load COM mode");
            quateRixMode = "com";
            // Com mode has no cash connector, IP address or modem port, so those arguments are
            // null.
            this.model = new ProxyModel(physicalConnector, virtualConnector, null, null, null, logMark, this.printerSerialNumber);
            setInstanceParams();
            this.model.setStartGui(this.proxyConfig.getStartGui());
            this.model.setHexData(this.proxyConfig.getHexData());

            physicalCom = new PhysicalComThread(model);
            virtualCom = new VirtualComThread(model);
            tcp = new OFDTCPThread(model);
            model.sendFailTcpCommandToPhysic();
            model.sendCheckKKTVersion();

            // The POS connector is placed in the model before PosVirtualComThread is built from
            // that model, and the server is bound to posServerPort.
            if (posIpMode) {
                model.setPosVirtualConnector(posVirtualConnector);
                posVirtualComThread = new PosVirtualComThread(model);
                cashTrafficServer = new PosIpTrafficServer(model);
                cashTrafficServer.setLogMark(logMark);
                cashTrafficServer.setServerPort(posServerPort);
                pool.execute(posVirtualComThread);
                cashTrafficServer.start();
            }

            pool.execute(virtualCom);
            pool.execute(physicalCom);
            pool.execute(tcp);

            // Unlike tcp mode, com mode starts the hardware checker whatever the printer count.
            startHardwareChecker();
        }

        // The flag read here was copied from the config by setInstanceParams. The model is
        // assigned only in one of the two branches above, so this line relies on the mode being
        // "tcp" or "com".
        if (model.isDataMonitor()) {
            monitorTrafficFromPrinterTCPThread = new MonitorTrafficFromPrinterTCPThread(model);
            monitorTrafficFromCashTCPThread = new MonitorTrafficFromCashTCPThread(model);
            pool.execute(monitorTrafficFromPrinterTCPThread);
            pool.execute(monitorTrafficFromCashTCPThread);
        }

        // Started last, after every worker has been submitted.
        startServiceModeObserver();

    }

    /**
     * Instance numbers below 2 use the printer 1 settings, and all others use printer 2. In com
     * mode the virtual connector opens the cash virtual port setting. In tcp mode it opens the
     * virtual port, and a separate cash connector is added.
     */
    private void setComConnectors() throws Exception {
        portFounded = false;
        if (instanceNumber < 2) {
            LOG.info(logMark + " setComConnectors {}", instanceNumber);
            if (proxyConfig.getQuateRixMode().equals("com")) {
                // When a serial number is configured, the port search blocks until a port is
                // found. Its result is written into the config so that the physical connector
                // below opens that port.
                if (!(proxyConfig.getPrinterSerialNumber1().equals(""))) {
                    printerSerialNumber = proxyConfig.getPrinterSerialNumber1();
                    //findPort and set physical port name in props
                    proxyConfig.setPhysicalPortPrinter1(this.getPortNameBySerialNumber(printerSerialNumber));
                }
                LOG.info(logMark + " Founded PortNameBySerialNumber  1");
                physicalConnector = new ComConnector(pool,
                        proxyConfig.getPhysicalPortPrinter1(),
                        proxyConfig.getPhysicalSpeedPrinter1(),
                        logMark, false);
                physicalConnector.setPhysicalPort(true);
                virtualConnector = new ComConnector(pool,
                        proxyConfig.getCashVirtualPortPrinter1(),
                        proxyConfig.getCashVirtualSpeedPrinter1(),
                        logMark, false);

                // Integer.valueOf throws NumberFormatException for a non-numeric port, and the
                // constructor logs and rethrows it.
                posServerPort = Integer.valueOf(proxyConfig.getPosTcpPortFr1());
                posIpMode = proxyConfig.getStartPosIp1();
                if (posIpMode) {
                    posVirtualConnector = new ComConnector(pool,
                            proxyConfig.getCashVirtualPortPrinter1Out(),
                            proxyConfig.getCashVirtualSpeedPrinter1(),
                            logMark, false);
                }
                // Com mode never uses cash IP mode.
                cashIpMode = false;

            }

            if (proxyConfig.getQuateRixMode().equals("tcp")) {
                physicalConnector = new ComConnector(pool,
                        proxyConfig.getPhysicalPortPrinter1(),
                        proxyConfig.getPhysicalSpeedPrinter1(),
                        logMark, false);
                physicalConnector.setPhysicalPort(true);
                virtualConnector = new ComConnector(pool,
                        proxyConfig.getVirtualPortPrinter1(),
                        proxyConfig.getVirtualSpeedPrinter1(),
                        logMark, false);
                cashVirtualConnector = new ComConnector(pool,
                        proxyConfig.getCashVirtualPortPrinter1(),
                        proxyConfig.getCashVirtualSpeedPrinter1(),
                        logMark, false);
                ipAddressFr = proxyConfig.getFiscalIpAddressPrinter1();
                modemPortName = proxyConfig.getVirtualPortPrinter1Out();

                // The connectors are always created, even when the cash side uses IP; init then
                // simply does not start the threads for the cash COM side.
                cashIpMode = proxyConfig.isIPconnectionOfCashPrinter1();
            }
        } else {
            LOG.info(logMark + " setComConnectors {}", instanceNumber);
            // Mirrors the printer 1 branch above, reading the printer 2 settings.
            if (proxyConfig.getQuateRixMode().equals("com")) {
                if (!(proxyConfig.getPrinterSerialNumber2().equals(""))) {
                    printerSerialNumber = proxyConfig.getPrinterSerialNumber2();
                    //findPort and set physical port name in props
                    proxyConfig.setPhysicalPortPrinter2(this.getPortNameBySerialNumber(printerSerialNumber));
                }
                LOG.info(logMark + " Founded PortNameBySerialNumber  2");
                physicalConnector = new ComConnector(pool,
                        proxyConfig.getPhysicalPortPrinter2(),
                        proxyConfig.getPhysicalSpeedPrinter2(),
                        logMark, false);
                physicalConnector.setPhysicalPort(true);
                virtualConnector = new ComConnector(pool,
                        proxyConfig.getCashVirtualPortPrinter2(),
                        proxyConfig.getCashVirtualSpeedPrinter2(),
                        logMark, false);

                posServerPort = Integer.valueOf(proxyConfig.getPosTcpPortFr2());
                posIpMode = proxyConfig.getStartPosIp2();
                if (posIpMode) {
                    posVirtualConnector = new ComConnector(pool,
                            proxyConfig.getCashVirtualPortPrinter2Out(),
                            proxyConfig.getCashVirtualSpeedPrinter2(),
                            logMark, false);
                }
                cashIpMode = false;
            }

            if (proxyConfig.getQuateRixMode().equals("tcp")) {
                physicalConnector = new ComConnector(pool,
                        proxyConfig.getPhysicalPortPrinter2(),
                        proxyConfig.getPhysicalSpeedPrinter2(),
                        logMark, false);
                physicalConnector.setPhysicalPort(true);
                virtualConnector = new ComConnector(pool,
                        proxyConfig.getVirtualPortPrinter2(),
                        proxyConfig.getVirtualSpeedPrinter2(),
                        logMark, false);
                cashVirtualConnector = new ComConnector(pool,
                        proxyConfig.getCashVirtualPortPrinter2(),
                        proxyConfig.getCashVirtualSpeedPrinter2(),
                        logMark, false);
                ipAddressFr = proxyConfig.getFiscalIpAddressPrinter2();
                modemPortName = proxyConfig.getVirtualPortPrinter2Out();

                cashIpMode = proxyConfig.isIPconnectionOfCashPrinter2();
            }
        }
    }

    /**
     * Must run after ProxyModel is created. It picks the printer's IP address and USB flag by the
     * same instanceNumber < 2 rule as setComConnectors.
     */
    private void setInstanceParams() {
        this.model.getHardwareChecker().setProxyConfig(this.proxyConfig);
        if (instanceNumber < 2) {
            this.model.setCashIpAddress(proxyConfig.getFiscalIpAddressPrinter1());
            this.model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter1());
        } else {
            this.model.setCashIpAddress(proxyConfig.getFiscalIpAddressPrinter2());
            this.model.getHardwareChecker().setUsbConnection(proxyConfig.isUSBconnectionOfPrinter2());
        }
        this.model.setDataMonitor(this.proxyConfig.getDataMonitor());
    }


    private void startHardwareChecker() {
        this.model.getHardwareChecker().start();
    }

    private void stopHardwareChecker() {
        this.model.getHardwareChecker().stop();
    }

    private void startServiceModeObserver() {
        serviceModeObserver = new ServiceModeObserver(this, this.model);
        serviceModeObserver.start();
    }

    /**
     * Asks PortFinderModel every 3 seconds until it returns a non-null port name. It returns ""
     * only when portFounded becomes true without a result, or at once if the flag is already true
     * on entry. After an interrupt it restores the interrupt flag and keeps looping.
     */
    private String getPortNameBySerialNumber(String serialNumber) {

        LOG.info(logMark + " getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);
        String portResult;
        while (!portFounded) {
            LOG.debug(logMark + " {} FIND FOR {} portFounded {}", this, serialNumber, portFounded);
            portResult = PortFinderModel.getInstance().findPort(serialNumber, this.proxyConfig, logMark);
            if (portResult != null) {
                portFounded = true;
                LOG.debug(logMark + " Init Find port name for serial number {} stop find  portFounded {}", serialNumber, portFounded);
                return portResult;
            } else {
                try {
                    LOG.debug(logMark + " Can not find port name for serial number {} ", serialNumber);
                    Thread.sleep(3 * 1000); //wait 3 seconds to next try
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        LOG.info(logMark + " return getPortNameBySerialNumber {} portFounded {}", serialNumber, portFounded);
        return "";
    }

    /**
     * Restarts this instance in place with the current config. Unlike the constructor, it only
     * logs exceptions and does not throw them.
     */
    public void changeMode() {
        LOG.error(logMark + " Start Change Mode");
        // Set before stopping so that a port search still looping ends.
        portFounded = true;
        stop();
        try {

            System.gc();
            // A new pool is needed because stop has shut down the old one.
            initPoolExecutor();
            setComConnectors();
            init();
            if (!ComUtils.checkConfigForTwoPrinters(proxyConfig)) {
                startAgent();
            }
        } catch (Exception e) {
            LOG.error(logMark + " changeMode Exception {}", e.getMessage());

        }
    }

    /**
     * Stops the agent first, then the remote access service and the hardware checker. It then
     * interrupts the pool tasks with shutdownNow and waits up to 15 seconds for them to end.
     */
    public void stop() {
        try {
            stopAgent();
            LOG.error(logMark + " Stop pool threads please wait 15 seconds ");
            this.model.getHardwareChecker().stopRemoteAccessService();
            LOG.info(this.logMark + " Stop HW {} {} ", this.model.getLogMark(), this.model.getHardwareChecker());

            stopHardwareChecker();

            pool.shutdownNow();
            if (!pool.awaitTermination(15, TimeUnit.SECONDS)) {
                LOG.error(logMark + " Pool did not terminate");
            }
        } catch (InterruptedException ie) {
            // When the wait is interrupted, the pool is told to shut down again and the finally
            // block still runs.
            pool.shutdownNow();
        } catch (Exception e) {
            LOG.error(logMark + " stopMonitor Exeption {}", e.getMessage());

        } finally {
            // Runs even after an error or a timeout. The null checks are needed because only the
            // threads and connectors of the mode that last ran were created.
            if (physicalComTunnel != null) physicalComTunnel.stopThread();
            if (virtualComTunnel != null) virtualComTunnel.stopThread();
            if (cashVirtualCom != null) cashVirtualCom.stopThread();

            if (physicalCom != null) physicalCom.stopThread();
            if (virtualCom != null) virtualCom.stopThread();
            if (posVirtualComThread != null) posVirtualComThread.stopThread();

            if (physicalConnector != null) physicalConnector.close();
            if (virtualConnector != null) virtualConnector.close();
            if (cashVirtualConnector != null) cashVirtualConnector.close();
            if (posVirtualConnector != null) posVirtualConnector.close();
            if (cashTrafficServer != null) cashTrafficServer.stopServer();
        }
    }


    /**
     * The agent IP traffic server is started on the configured agent data port before the agent
     * jar is loaded and started.
     */
    private void startAgent() {
        if (proxyConfig.isStartAgent()) {
            agentIpTrafficServer = new AgentIpTrafficServer(model);
            agentIpTrafficServer.setLogMark(logMark);
            agentIpTrafficServer.setServerPort(proxyConfig.getAgentDataPort());
            agentIpTrafficServer.start();
            AgentServiceController.startAgentService(agentServiceFileName);
        } else {
            LOG.debug(logMark + " TCP mode start without agent");
        }
    }

    /**
     * Each step does nothing for a part that was never started. AgentServiceController ignores the
     * call while no agent class is loaded, and the server and daemon client are checked for null.
     */
    private void stopAgent() {
        AgentServiceController.stopAgentService(agentServiceFileName);
        if (agentIpTrafficServer != null) agentIpTrafficServer.stopServer();
        if (daemonClient != null) daemonClient.stop();
    }

}
